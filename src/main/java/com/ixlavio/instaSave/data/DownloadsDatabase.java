/*
 * Keeps saved posts, carousel children, stories and profiles in the SQLite file InstaPlayer.db,
 * and deletes the matching files on disk along with their rows. Posts and stories share the
 * downloaded table and are told apart by is_stories. Carousel items sit in children, linked to
 * their parent's _id through mid, and the parent's has_children flag says whether to look there.
 * Each query that returns a cursor first moves it to the first row and leaves closing it to the
 * caller, while the count and existence checks close their own cursors. The profile table and the
 * is_stories column are added one second after construction, and every query that filters on
 * is_stories relies on that step having run.
 */
package com.ixlavio.instaSave.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.ixlavio.instaSave.InstaMedia;
import com.ixlavio.instaSave.MediaParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class DownloadsDatabase extends BaseDatabaseHelper {
    private final String downloadedTable = "downloaded";
    private final String childrenTable = "children";

    /**
     * Selects which is_video values queryByFilter returns.
     */
    public enum MediaFilter {
        ALL,
        VIDEO,
        PICTURE
    }

    public DownloadsDatabase(Context context) {
        super(context, "InstaPlayer.db", null, 1);
        // Schema additions run shortly after the helper is created
        new Handler().postDelayed(() -> initTables(),1000);
    }

    private void initTables()
    {
        createProfileTable();
        addStoriesColumn();
    }

    private void createProfileTable()
    {
        // With IF NOT EXISTS, running this on every start does nothing once the table is there.
        String CREATE_PROFILE_TABLE = "CREATE TABLE IF NOT EXISTS profile" +
                " (" +
                ("_id integer PRIMARY KEY," + //0
                        "profile_pic_url text not NULL," + //1
                        "username text not NULL," + //2
                        "share_url text not NULL);");

        // This method and all the writes below go through getReadableDatabase, which
        // SQLiteOpenHelper normally opens read-write.
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(CREATE_PROFILE_TABLE);
    }

    private void addStoriesColumn()
    {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Once the column exists, ALTER TABLE throws SQLiteException and the exception is
            // swallowed, so the column is added only once in effect. Rows that already existed get
            // 0 and count as posts.
            db.execSQL("ALTER TABLE downloaded ADD COLUMN is_stories INTEGER default 0");
        }catch(SQLiteException e){}
    }

    public Cursor queryByFilter(MediaFilter filter)
    {
        String filterString;
        // ALL matches either flag value. Under SQL comparison, a row whose is_video is NULL
        // matches none of the three filters.
        if (filter == MediaFilter.ALL)
            filterString = "(is_video = 1 OR is_video = 0)";
        else if (filter == MediaFilter.VIDEO)
            filterString = "is_video = 1";
        else
            filterString = "is_video = 0";
        // Stories are always left out, and the newest _id comes first.
        Cursor res =  getReadableDatabase().rawQuery( "SELECT * FROM " + downloadedTable + " WHERE " + filterString + " AND is_stories = 0 order by _id desc", null );
        res.moveToFirst();
        return res;
    }

    public Cursor queryMediaById(long id, boolean includeStories)
    {
        // Example: with id 7 and includeStories false, the query reads WHERE _id = '7' AND
        // is_stories = 0. deleteMediaById passes true so that stories can be found as well.
        Cursor res =  getReadableDatabase().rawQuery( "SELECT * FROM " + downloadedTable + " WHERE _id = '" + id + "'" + (includeStories ? "" : " AND is_stories = 0 ") + "order by _id desc", null );
        res.moveToFirst();
        return res;
    }

    public Cursor queryMediaByIdVisible(long id)
    {
        return queryMediaById(id, false);
    }

    public boolean isPostSaved(String shareUrl) {
        SQLiteDatabase myDatabase = this.getReadableDatabase();
        String query = "SELECT * FROM " + downloadedTable + " WHERE share_url = ? ";
        try {
            Cursor cursor = myDatabase.rawQuery(query, new String[]{shareUrl});
            // Any matching row counts as saved, and a query error is reported as not saved.
            boolean exists = (cursor.getCount() > 0);
            cursor.close();
            return exists;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public Cursor queryChildren(long mId)
    {
        // mid holds the parent's downloaded _id, which insertMedia took from the parent's insert.
        Cursor res =  getReadableDatabase().rawQuery( "SELECT * FROM " + childrenTable + " WHERE mid = '" + mId + "'", null );
        res.moveToFirst();
        return res;
    }


    public int countAll()
    {
        Cursor res =  getReadableDatabase().rawQuery( "SELECT * FROM " + downloadedTable, null );
        int count = res.getCount();
        res.close();

        // Adds every downloaded row, stories included, to the profile rows, and children rows are
        // not counted. Example: 5 downloaded rows and 2 profiles give 7.
        return countProfiles() + count;
    }

    public int countProfiles()
    {
        Cursor res = getReadableDatabase().rawQuery( "SELECT * FROM profile", null );
        int count = res.getCount();
        res.close();
        return count;
    }

    public int countByProfile(long profileId)
    {
        // Stories count too, since there is no is_stories filter. deleteMediaById calls this
        // before deleting, so a result of 1 means the row being removed is the profile's last.
        Cursor res =  getReadableDatabase().rawQuery( "SELECT * FROM " + downloadedTable + " WHERE profile_id = '" + profileId + "'", null );
        int count = res.getCount();
        res.close();
        return count;
    }

    public Cursor queryByProfile(long profileId)
    {
        Cursor res =  getReadableDatabase().rawQuery( "SELECT * FROM " + downloadedTable + " WHERE profile_id = '" + profileId + "' order by _id desc", null );
        res.moveToFirst();

        return res;
    }


    public Cursor queryProfileGroups()
    {
        // One row comes back per profile_id, carrying its post count. The ungrouped columns _id,
        // username and profile_pic_url are taken from one row of the group as SQLite chooses, and
        // the groups are ordered by that _id.
        Cursor res = getReadableDatabase().rawQuery( "SELECT _id,profile_id,username,profile_pic_url,COUNT(_id) as count FROM downloaded WHERE is_stories = 0 GROUP BY profile_id ORDER BY _id DESC", null );
        res.moveToFirst();
        return res;
    }

    public Cursor searchProfiles(String username)
    {
        // Matches usernames that contain the given text, so "ann" becomes "%ann%". SQLite's LIKE
        // ignores case for ASCII letters, and a % or _ in the input acts as a wildcard.
        Cursor res = getReadableDatabase().rawQuery( "SELECT _id,profile_id,username,profile_pic_url,COUNT(_id) as count FROM downloaded WHERE username LIKE ?  AND is_stories = 0 GROUP BY profile_id ORDER BY _id DESC", new String[]{"%" + username + "%"} );
        res.moveToFirst();
        return res;
    }

    public Cursor queryProfiles()
    {
        Cursor res = getReadableDatabase().rawQuery( "SELECT * from profile ORDER BY _id DESC", null );
        res.moveToFirst();
        return res;
    }

    public Cursor queryStories()
    {
        Cursor res =  getReadableDatabase().rawQuery( "SELECT * FROM " + downloadedTable + " WHERE is_stories = '1' order by _id desc", null );
        res.moveToFirst();
        return res;
    }

    public void insertProfile(InstaMedia profile)
    {
        SQLiteDatabase myDatabase = this.getReadableDatabase();
        ContentValues contentValues = new ContentValues();

        // The HD picture path is stored as profile_pic_url, and SQLite assigns _id.
        contentValues.put("profile_pic_url", profile.getHdProfilePicUrl());
        contentValues.put("username", profile.getUsername());
        contentValues.put("share_url", profile.getShareUrl());

        myDatabase.insert("profile", null, contentValues);
    }

    public boolean isProfileSaved(String shareUrl) {
        SQLiteDatabase myDatabase = this.getReadableDatabase();
        String query = "SELECT * FROM profile WHERE share_url = ? ";
        try {
            Cursor cursor = myDatabase.rawQuery(query, new String[]{shareUrl});
            boolean exists = (cursor.getCount() > 0);
            cursor.close();
            return exists;
        } catch (SQLiteException e) {
          return false;
        }
    }

    public void insertMedia(InstaMedia media)
    {
        SQLiteDatabase myDatabase = this.getReadableDatabase();
        ContentValues contentValues = new ContentValues();
        // The insert time is stored as epoch milliseconds in date.
        Date date = new Date();
        long timeInMillis = date.getTime();

        contentValues.put("profile_id", media.getProfileId());
        contentValues.put("display_url", media.getDisplayUrl());
        contentValues.put("video_url", media.getVideoUrl());
        contentValues.put("is_video", media.isVideo());
        contentValues.put("title", media.getTitle());
        contentValues.put("profile_pic_url", media.getProfilePicUrl());
        contentValues.put("username", media.getUsername());
        contentValues.put("location", media.getLocation());
        contentValues.put("share_url", media.getShareUrl());
        contentValues.put("date", timeInMillis);
        contentValues.put("has_children", media.hasChildren() ? 1 : 0);
        contentValues.put("is_stories", media.isStory());

        // The parent must be inserted first because insert returns its new row id, which becomes
        // each child's mid.
        if(media.hasChildren())
            insertChildren(media, myDatabase.insert("downloaded", null, contentValues));
        else
            myDatabase.insert("downloaded", null, contentValues);

    }

    /**
     * A child row holds only its own file paths, its video flag and mid. Username, title and the
     * other post data stay on the parent row.
     */
    public void insertChildren(InstaMedia media, long mId)
    {
        SQLiteDatabase myDatabase = this.getReadableDatabase();

        for (InstaMedia child : media.getChildren()) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("display_url", child.getDisplayUrl());
            contentValues.put("video_url", child.getVideoUrl());
            contentValues.put("is_video", child.isVideo());
            contentValues.put("mid", mId);

            myDatabase.insert("children", null, contentValues);
        }
    }

    /**
     * Removes one carousel child. The branches treat profileItemCount as the number of children
     * its parent has: with 2 the parent is collapsed, and with 1 the whole post goes. The child's
     * files are deleted first, whatever the database does afterwards.
     */
    public boolean deleteItem(InstaMedia media, int profileItemCount)
    {
        SQLiteDatabase myDatabase = this.getReadableDatabase();
        File delete = new File(media.getDisplayUrl());
        if (delete.delete())
            Log.d("deleteItem",delete.getAbsolutePath());

        if(media.isVideo()) {
            delete = new File(media.getVideoUrl());
            if (delete.delete())
                Log.d("deleteItem",delete.getAbsolutePath());
        }

        if(profileItemCount > 1)
        {
            // With two children left, the remaining child is moved into the parent row
            if(profileItemCount == 2)
            {
                // The parent's id is looked up from the child's own _id.
                Cursor mediaCursor = myDatabase.rawQuery( "SELECT mid FROM " + childrenTable + " WHERE _id = '" + media.getId() + "'", null );
                mediaCursor.moveToFirst();
                if(mediaCursor.getCount() > 0) {
                    long mId = mediaCursor.getLong(0);
                    mediaCursor.close();

                    Cursor needToUpdate = queryChildren(mId);

                    // lastTwo.get(1) requires the query to return at least two children. Example:
                    // with children 11 and 12 and 12 being deleted, index 0 is chosen and child 11
                    // stays.
                    ArrayList<InstaMedia> lastTwo = MediaParser.listFromCursor(needToUpdate);
                    needToUpdate.close();
                    // The child that stays is the one not being deleted.
                    InstaMedia remainingChild = lastTwo.get(lastTwo.get(1).getId() == media.getId() ? 0 : 1);

                    ContentValues contentValues = new ContentValues();

                    contentValues.put("display_url", remainingChild.getDisplayUrl());
                    contentValues.put("video_url", remainingChild.getVideoUrl());
                    contentValues.put("is_video", remainingChild.isVideo());
                    contentValues.put("has_children", 0);

                    // The parent takes over the remaining child's paths and has_children drops to
                    // 0, so later reads treat it as a single post.
                    myDatabase.update("downloaded", contentValues, " _id = '" + mId + "'", null);

                    myDatabase.delete("children", " _id = ?", new String[]{String.valueOf(media.getId())});
                    // Both child rows are removed, but the result reflects only whether the
                    // remaining child's row was deleted.
                    if (myDatabase.delete("children", " _id = ?", new String[]{String.valueOf(remainingChild.getId())}) > 0) {
                        return true;
                    }else {
                        return false;
                    }
                }else
                    return false;
            }

            // With three or more children, only this child's row is removed and the parent keeps
            // has_children.
            return myDatabase.delete("children", " _id = ?", new String[]{String.valueOf(media.getId())}) > 0;
        }else {
            // With one child left, the whole parent goes through deleteMediaById. If the child's
            // row is not found, getLong throws CursorIndexOutOfBoundsException, which becomes
            // false.
            Cursor mediaCursor = myDatabase.rawQuery( "SELECT mid FROM " + childrenTable + " WHERE _id = '" + media.getId() + "'", null );
            mediaCursor.moveToFirst();
            try {
                return deleteMediaById(mediaCursor.getLong(0));
            }catch (CursorIndexOutOfBoundsException e)
            {
                return false;
            } finally {
                mediaCursor.close();
            }
        }
    }

    /**
     * Only the picture file and the profile row are removed. Rows in downloaded for that profile
     * are not touched.
     */
    public boolean deleteProfile(long profileId, String profilePicUrl)
    {
        SQLiteDatabase myDatabase = this.getReadableDatabase();

        //Delete pics
        File delete = new File(profilePicUrl);
        if (delete.delete())
            Log.d("deleteItem",delete.getAbsolutePath());

        return myDatabase.delete("profile", " _id = ?", new String[]{String.valueOf(profileId)}) > 0;
    }

    /**
     * Passes includeStories true so stories can be deleted too. The steps run in order: children
     * files and rows, then the parent's files, then the profile picture if this is the profile's
     * last item, then the parent row. Files are removed even when the final row delete fails, and
     * the result is true only when that downloaded row was deleted.
     */
    public boolean deleteMediaById(long mediaId)
    {
        SQLiteDatabase myDatabase = this.getReadableDatabase();
        InstaMedia media = MediaParser.fromCursor(queryMediaById(mediaId, true));
        //delete it regardless
        if(media.hasChildren())
        {
            media.setChildren(MediaParser.listFromCursor(queryChildren(mediaId)));
            for (InstaMedia child : media.getChildren()) {
                File delete = new File(child.getDisplayUrl());
                if (delete.delete())
                    Log.d("deleteItem",delete.getAbsolutePath());

                if(child.isVideo()) {
                    delete = new File(child.getVideoUrl());
                    if (delete.delete())
                        Log.d("deleteItem",delete.getAbsolutePath());
                }
            }

            // Removes every child row of this parent in one statement.
            myDatabase.delete("children", " mid = ?", new String[]{String.valueOf(mediaId)});
        }

        File delete = new File(media.getDisplayUrl());
        if (delete.delete())
            Log.d("deleteItem",delete.getAbsolutePath());

        if(media.isVideo()) {
            delete = new File(media.getVideoUrl());
            if (delete.delete())
                Log.d("deleteItem",delete.getAbsolutePath());
        }

        int count = countByProfile(media.getProfileId());
        // Rows of the same profile share the picture file, so it is deleted only along with the
        // profile's last remaining item.
        if(count <= 1)
        {
            delete = new File(media.getProfilePicUrl());
            if (delete.delete())
                Log.d("deleteItem",delete.getAbsolutePath());
        }

        return myDatabase.delete(downloadedTable, " _id = ?", new String[]{String.valueOf(mediaId)}) > 0;

    }
}
