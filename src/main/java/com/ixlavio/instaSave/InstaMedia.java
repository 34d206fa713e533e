/*
 * Plain mutable holder for one Instagram item, filled by MediaParser from post, profile or story
 * JSON and from database cursor rows. It does no parsing or checking itself, and unset fields stay
 * null, false or 0. A post with several items keeps each extra item as a nested InstaMedia in its
 * children list.
 */
package com.ixlavio.instaSave;

import java.util.ArrayList;

public class InstaMedia {

    private String displayUrl;
    private String videoUrl;
    private boolean isStory;
    private String username;
    private String profilePicUrl;
    private String title;
    private String location;
    private String shareUrl;
    /**
     * Set separately from children. MediaParser sets it from whether the sidecar key exists, and
     * database rows set it while leaving children empty.
     */
    private boolean hasChildren;
    private boolean isVideo;
    /**
     * Id of the owning account, distinct from id, which fromCursor fills from the row's _id
     * column.
     */
    private long profileId;
    private long id;

    /**
     * Filled only by MediaParser.parseProfile; the other parse paths leave it null.
     */
    private String hdProfilePicUrl;

    /**
     * Starts empty, so getChildren returns a list until setChildren is called. setChildren stores
     * the given reference as is, so the caller and this object share one list.
     */
    private ArrayList<InstaMedia> children = new ArrayList<>();

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getLocation() {
        return location;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getHdProfilePicUrl() {
        return hdProfilePicUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public long getProfileId() {
        return profileId;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public boolean isStory() {
        return isStory;
    }

    public ArrayList<InstaMedia> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public long getId() {
        return id;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public void setIsStory(boolean isStory) {
        this.isStory = isStory;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public void setHdProfilePicUrl(String hdProfilePicUrl) {
        this.hdProfilePicUrl = hdProfilePicUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setChildren(ArrayList<InstaMedia> children) {
        this.children = children;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Joins six fields with a blank line between each; unset fields appear as the text null.
        return getDisplayUrl() + "\n\n" + getVideoUrl() + "\n\n" + getProfilePicUrl() + "\n\n" +
                getUsername() + "\n\n" + getLocation() + "\n\n" + getTitle();
    }
}
