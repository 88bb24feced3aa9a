/*
 * Holds one community post: its id, sharing type, author details, community, text content,
 * attached images and reply time. Images are kept both as a list of ImageFilesModel objects and as
 * a separate string, and nothing here keeps the two in step. Getters differ in how they treat
 * unset fields: some return "" for null, while others call isEmpty directly and so require the
 * matching setter to have run first.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class AnnouncementModel {
    /**
     * Starts as an empty list rather than null, so getImageFiles returns a usable list on a new
     * instance; setImageFiles replaces the reference and may set it to null.
     */
    private ArrayList<ImageFilesModel> imageFiles = new ArrayList<ImageFilesModel>();

    private int articleId;
    private int sharingType;
    private String createUserId;
    private String createUserName;
    private String createUserPhoto;
    private String createDate;

    private String communityId;
    private String communityName;
    private String content;
    private String imageFilesString;
    private String replyDateTime;
    private String modifyOrDeletePost;

    public int getSharingType() {
        return sharingType;
    }

    public void setSharingType(int sharingType) {
        this.sharingType = sharingType;
    }

    public ArrayList<ImageFilesModel> getImageFiles() {
        // Returns the stored list itself, so a caller adding to it changes this model's contents.
        return imageFiles;
    }

    public void setImageFiles (ArrayList<ImageFilesModel> imageFiles) {
        this.imageFiles = imageFiles;
    }

    public String getImageFilesString() {
        return imageFilesString != null && !imageFilesString.isEmpty() ? imageFilesString : "";
    }

    public void setImageFilesString(String imageFilesString) {
        this.imageFilesString = imageFilesString.isEmpty() ? "" : imageFilesString;
    }

    public int getArticleId() { return articleId; }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    /**
     * Unlike getContent, this getter has no null check, so reading communityName before
     * setCommunityName throws NullPointerException; the same applies to the createUserName,
     * createUserPhoto, createDate, createUserId and communityId getters.
     */
    public String getCommunityName() { return communityName.isEmpty() ? "" : communityName; }

    public void setCommunityName(String communityName) {
        this.communityName = communityName.isEmpty() ? "" : communityName;
    }

    /**
     * Returns "" for a null or empty field; getImageFilesString, getReplyDateTime and
     * getModifyOrDeletePost do the same.
     */
    public String getContent() { return content != null && !content.isEmpty() ? content : "";
    }

    public void setContent(String content) {
        // Every setter taking a String calls isEmpty on its argument, so a null argument throws
        // NullPointerException.
        this.content = content.isEmpty() ? "" : content;
    }

    public String getCreateUserName() { return createUserName.isEmpty() ? "" : createUserName; }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName.isEmpty() ? "" : createUserName;
    }

    public String getCreateUserPhoto() {
        return createUserPhoto.isEmpty() ? "" : createUserPhoto;
    }

    public void setCreateUserPhoto(String createUserPhoto) {
        this.createUserPhoto = createUserPhoto.isEmpty() ? "" : createUserPhoto;
    }

    public String getCreateDate() { return createDate.isEmpty() ? "" : createDate; }

    public void setCreateDate(String createDate) {
        this.createDate = createDate.isEmpty() ? "" : createDate;
    }

    public String getCreateUserId() { return createUserId.isEmpty() ? "" : createUserId; }

    public void setCreateUserId(String createUserId) { this.createUserId = createUserId.isEmpty() ? "" : createUserId; }

    public String getReplyDateTime() {
        return replyDateTime != null && !replyDateTime.isEmpty() ? replyDateTime : "";
    }

    public void setReplyDateTime(String replyDateTime) {
        this.replyDateTime = replyDateTime.isEmpty() ? "" : replyDateTime;
    }

    public String getModifyOrDeletePost() {
        return modifyOrDeletePost != null && !modifyOrDeletePost.isEmpty() ? modifyOrDeletePost : "";
    }

    public void setModifyOrDeletePost(String modifyOrDeletePost) {
        this.modifyOrDeletePost = modifyOrDeletePost.isEmpty() ? "" : modifyOrDeletePost;
    }

    public String getCommunityId() {
        return communityId.isEmpty() ? "" : communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId.isEmpty() ? "" : communityId;
    }
}
