package com.ixlavio.instaSave.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ixlavio.instaSave.InstaMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MediaShare {
    /**
     *
     * @param context
     * @param media Full path to file
     * @param isVideo This file is video ?
     * @param caption Share media caption
     */
    public static void shareMedia(Context context,File media,boolean isVideo,String caption){
        // Extension including the dot, e.g. "/x/a.mp4" gives ".mp4". It becomes the temp-file
        // suffix, so the receiver sees the type. A path with no '.' makes substring(-1) throw.
        String extension  = media.getAbsolutePath().substring(media.getAbsolutePath().lastIndexOf("."));
        File file = null;
        try {
            // Copied into the external cache so FileProvider can hand out a content URI. The name
            // is "Bwxcha_", then a generated part, then the suffix.
            file = File.createTempFile("Bwxcha_", extension, context.getExternalCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        byte[] buffer = new byte[1024];
        // Both streams are closed whether the copy ends or fails, and a failed copy is not handed
        // on.
        try (InputStream in = new FileInputStream(media); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
            }
        } catch (Exception e) {
            Log.e("Something went wrong.", e.getMessage());
            return;
        }
        // The authority must match a provider declared as package name + ".provider", and the file
        // must sit under a path that provider exposes.
        Uri imageUri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        share.setType(isVideo?"video/*":"image/*");
        // Lets the receiving app read this one content URI through this intent.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(caption!=null)
            share.putExtra(Intent.EXTRA_TEXT,caption);
        context.startActivity(Intent.createChooser(share,isVideo?"Share video using":"Share image using"));
    }

    /**
     * @param context
     * @param media Full path to file
     * @param isVideo This file is video ?
     * @param caption Share media caption
     * This shares the media into Instagram only.
     */
    public static void shareToInstagram(Context context,File media,boolean isVideo,String caption){
        String extension  = media.getAbsolutePath().substring(media.getAbsolutePath().lastIndexOf("."));
        File file = null;
        try {
            file = File.createTempFile("Bwxcha_", extension, context.getExternalCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        byte[] buffer = new byte[1024];
        // Both streams are closed whether the copy ends or fails, and a failed copy is not handed
        // on.
        try (InputStream in = new FileInputStream(media); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
            }
        } catch (Exception e) {
            Log.e("Something went wrong.", e.getMessage());
            return;
        }
        Uri imageUri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Only activities in this package can receive the intent.
        share.setPackage("com.instagram.android");
        share.setType(isVideo?"video/*":"image/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(caption!=null)
            share.putExtra(Intent.EXTRA_TEXT,caption);
        context.startActivity(Intent.createChooser(share,isVideo?"Share video using":"Share image using"));
    }

    /**
     * @param context
     * @param media Full path to file
     * @param isVideo This file is video ?
     */
    public static void viewMedia(Context context,File media,boolean isVideo){
        String extension  = media.getAbsolutePath().substring(media.getAbsolutePath().lastIndexOf("."));
        File file = null;
        try {
            file = File.createTempFile("Bwxcha_", extension, context.getExternalCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        byte[] buffer = new byte[1024];
        // Both streams are closed whether the copy ends or fails, and a failed copy is not handed
        // on.
        try (InputStream in = new FileInputStream(media); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
            }
        } catch (Exception e) {
            Log.e("Something went wrong.", e.getMessage());
            return;
        }
        Log.d("file",file.getPath());
        Uri imageUri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider", file);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_VIEW);
        // ACTION_VIEW takes the URI as intent data rather than EXTRA_STREAM.
        share.setDataAndType(imageUri, isVideo ?"video/*":"image/*");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(share);
    }

    /**
     * @param context
     * @param mediaList list of Medias
     */
    public static boolean saveMediaList(Context context,ArrayList<InstaMedia> mediaList){
        // Uses the video path for videos and the image path otherwise. Each item is copied and
        // indexed separately, and true means every one was saved.
        boolean saved = true;
        for(InstaMedia media: mediaList){
            saved &= saveMedia(context,new File(media.isVideo()?media.getVideoUrl():media.getDisplayUrl()),media.isVideo());
        }
        return saved;
    }

    public static boolean saveMedia(Context context,File media,boolean isVideo){
        return copyToFolder(context, media, isVideo?"Bwxcha Video/":"Bwxcha Picture/",isVideo);
    }

    /**
     * Save media in path
     * @param context
     * @param media Full path to file
     * @param path Path to Storage external
     * @param isVideo This file is video ?
     * @return false when the media could not be copied
     */
    public static boolean copyToFolder(Context context, File media, String path,boolean isVideo){

        File newFolder = new File(Environment.getExternalStorageDirectory(), path);
        if (!newFolder.isDirectory()) {
            newFolder.mkdirs();
        }
        // Destination name is "Bwxcha_" plus the source file name. FileOutputStream overwrites an
        // existing file of that name.
        File file = new File(newFolder,"Bwxcha_"+ media.getAbsolutePath().substring(media.getAbsolutePath().lastIndexOf("/") +1));
        Log.d("File_path",file.getPath());
        byte[] buffer = new byte[1024];
        // Both streams are closed whether the copy ends or fails. A missing or partial copy is not
        // indexed, and false tells the caller.
        try (InputStream in = new FileInputStream(media); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
            }
        } catch (Exception e) {
            Log.e("Something went wrong.", e.getMessage());
            return false;
        }
        ContentValues image = new ContentValues();

        image.put(MediaStore.Images.Media.TITLE, media.getName());
        image.put(MediaStore.Images.Media.DESCRIPTION, "");
        image.put(MediaStore.Images.ImageColumns.DATE_TAKEN,System.currentTimeMillis());
        // Bucket ID is the hashCode of the lowercased destination folder path.
        image.put(MediaStore.Images.ImageColumns.BUCKET_ID, newFolder.toString().toLowerCase(Locale.US).hashCode());
        image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, newFolder.getName().toLowerCase(Locale.US));
        // "_data" gives MediaStore the file's path so gallery apps list it.
        image.put("_data", file.getAbsolutePath());

        ContentResolver cr = context.getContentResolver();
        // These column names are the same strings in the video table, so one ContentValues serves
        // both inserts.
        if (!isVideo)
        {
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        else
        {
            cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, image);
        }
        return true;
    }
}
