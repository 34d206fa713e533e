/*
 * Turns Instagram JSON replies and database rows into InstaMedia objects. parseMedia walks a
 * post's graphql.shortcode_media object step by step, and each step catches its own JSONException,
 * so a missing field leaves only that part unset. parseProfile and parseStory read simpler flat
 * objects. fromCursor reads one full row at the cursor's current position, while listFromCursor
 * reads every row with only the display, video, type and id columns.
 */
package com.ixlavio.instaSave;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaParser {

    /**
     * Steps run in order on the same object. If getShortcodeMedia returned null, the first step
     * throws a NullPointerException, caught here, and an empty InstaMedia comes back. A
     * JSONException inside one step stops only that step.
     */
    public static InstaMedia parseMedia(String html) {
        InstaMedia media = new InstaMedia();

        try {
            JSONObject shortCodeMedia = getShortcodeMedia(html);

            parseCaption(media, shortCodeMedia);

            parseOwner(media, shortCodeMedia);

            parseLocation(media, shortCodeMedia);

            parseMediaType(media, shortCodeMedia);

            // Children are parsed only when the sidecar key is present.
            if (parseHasChildren(media, shortCodeMedia)) {
                parseChildren(media, shortCodeMedia);

            }
        } catch (NullPointerException npe) {

        }

        return media;
    }

    /**
     * Returns null when the text isn't JSON or lacks graphql.shortcode_media.
     */
    private static JSONObject getShortcodeMedia(String html) {
        JSONObject shortCodeObject = null;

        try {
            shortCodeObject = new JSONObject(html).getJSONObject("graphql")
                    .getJSONObject("shortcode_media");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return shortCodeObject;
    }

    private static void parseCaption(InstaMedia media, JSONObject shortCodeMediaObject) {
        try {
            // Only the first caption edge is read. An empty edges array makes getJSONObject(0)
            // throw, leaving the title null.
            String title = shortCodeMediaObject.getJSONObject("edge_media_to_caption")
                    .getJSONArray("edges")
                    .getJSONObject(0)
                    .getJSONObject("node")
                    .getString("text");

            media.setTitle(title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void parseOwner(InstaMedia media, JSONObject shortCodeMediaObject) {
        JSONObject owner;

        try {
            // Fields are set in order, so a missing username also leaves profileId unset while the
            // picture URL is kept.
            owner = shortCodeMediaObject.getJSONObject("owner");
            media.setProfilePicUrl(owner.getString("profile_pic_url"));
            media.setUsername(owner.getString("username"));
            media.setProfileId(owner.getLong("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void parseLocation(InstaMedia media, JSONObject shortCodeMediaObject) {
        JSONObject location;

        try {
            // isNull is true both for an absent key and for JSON null, so either case skips the
            // location without an exception.
            if (!shortCodeMediaObject.isNull("location")) {
                location = shortCodeMediaObject.getJSONObject("location");
                media.setLocation(location.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void parseMediaType(InstaMedia media, JSONObject shortCodeMediaObject) {
        boolean isVideo;
        try {
            isVideo = shortCodeMediaObject.getBoolean("is_video");
            media.setIsVideo(isVideo);
            // In the video branch video_url is read first, so if it is missing the display URL is
            // not set either.
            if (isVideo) {
                media.setVideoUrl(shortCodeMediaObject.getString("video_url"));
                media.setDisplayUrl(shortCodeMediaObject.getString("display_url"));
            } else {
                media.setDisplayUrl(shortCodeMediaObject.getString("display_url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean parseHasChildren(InstaMedia media, JSONObject shortCodeMediaObject) {
        // Only the key's presence matters; an empty edges array still sets the flag.
        media.setHasChildren(shortCodeMediaObject.has("edge_sidecar_to_children"));
        return media.hasChildren();
    }

    /**
     * Each child gets only the type and URL fields from parseMediaType. The list is assigned after
     * the try, so a bad edge keeps the children parsed before it and drops the rest.
     */
    private static void parseChildren(InstaMedia currentMedia, JSONObject shortCodeMediaObject) {
        ArrayList<InstaMedia> children = new ArrayList<>();

        try {
            JSONArray edges = shortCodeMediaObject.getJSONObject("edge_sidecar_to_children")
                    .getJSONArray("edges");

            for (int index = 0; index < edges.length(); index++) {
                InstaMedia media = new InstaMedia();
                JSONObject node = edges.getJSONObject(index).getJSONObject("node");

                parseMediaType(media, node);

                children.add(media);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        currentMedia.setChildren(children);
    }

    public static InstaMedia parseProfile(String html) {
        InstaMedia media = new InstaMedia();

        JSONObject userObject = null;
        try {
            userObject = new JSONObject(html)
                    .getJSONObject("user");
            // Prefers hd_profile_pic_url_info, otherwise takes the last entry of
            // hd_profile_pic_versions, for example index 2 of a three-entry array. An empty array
            // makes get(-1) throw, and since the username is read after this, it is then left
            // unset too.
            if (userObject.has("hd_profile_pic_url_info")) {
                JSONObject infoObject =
                        userObject.getJSONObject("hd_profile_pic_url_info");
                media.setHdProfilePicUrl(infoObject.getString("url"));
            } else if (userObject.has("hd_profile_pic_versions")) {
                JSONArray info = userObject.getJSONArray("hd_profile_pic_versions");
                media.setHdProfilePicUrl(((JSONObject) info.get(info.length() - 1))
                        .getString("url"));
            }
            media.setUsername(userObject.getString("username"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return media;
    }

    /**
     * Reads a flat object in which video_url is read for every story, video or not. When it is
     * missing, the earlier fields stay set and videoUrl stays null.
     */
    public static InstaMedia parseStory(String json) {
        InstaMedia media = new InstaMedia();

        try {
            JSONObject storyObject = new JSONObject(json);
            media.setProfilePicUrl(storyObject.getString("profile_pic_url"));
            media.setDisplayUrl(storyObject.getString("display_url"));
            media.setUsername(storyObject.getString("username"));
            media.setIsVideo(storyObject.getBoolean("is_video"));
            media.setVideoUrl(storyObject.getString("video_url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return media;
    }

    /**
     * Reads the row at the cursor's current position without moving it. is_video and has_children
     * count as true only when stored as 1. Children are not restored, so hasChildren can be true
     * with an empty list.
     */
    public static InstaMedia fromCursor(Cursor cursor) {
        InstaMedia media = new InstaMedia();

        media.setProfilePicUrl(cursor.getString(cursor
                .getColumnIndex("profile_pic_url")));
        media.setDisplayUrl(cursor.getString(cursor
                .getColumnIndex("display_url")));
        media.setVideoUrl(cursor.getString(cursor
                .getColumnIndex("video_url")));
        media.setProfileId(cursor.getLong(cursor
                .getColumnIndex("profile_id")));
        media.setLocation(cursor.getString(cursor
                .getColumnIndex("location")));
        media.setUsername(cursor.getString(cursor
                .getColumnIndex("username")));
        media.setShareUrl(cursor.getString(cursor
                .getColumnIndex("share_url")));
        media.setTitle(cursor.getString(cursor
                .getColumnIndex("title")));
        media.setIsVideo(1 == cursor.getInt(cursor
                .getColumnIndex("is_video")));
        media.setHasChildren(1 == cursor.getInt(cursor
                .getColumnIndex("has_children")));
        media.setId(cursor.getLong(cursor
                .getColumnIndex("_id")));

        return media;
    }

    /**
     * Starts at the first row and reads until past the last, leaving the cursor after the end; an
     * empty cursor gives an empty list. The cursor is not closed here.
     */
    public static ArrayList<InstaMedia> listFromCursor(Cursor cursor) {
        ArrayList<InstaMedia> list = new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            InstaMedia media = new InstaMedia();

            media.setDisplayUrl(cursor.getString(cursor
                    .getColumnIndex("display_url")));
            media.setVideoUrl(cursor.getString(cursor
                    .getColumnIndex("video_url")));
            media.setIsVideo(1 == cursor.getInt(cursor
                    .getColumnIndex("is_video")));
            media.setId(cursor.getLong(cursor
                    .getColumnIndex("_id")));

            list.add(media);

            cursor.moveToNext();
        }

        return list;
    }
}
