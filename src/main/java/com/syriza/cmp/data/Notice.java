/*
 * Holds one notice as received, with its content type and read status stored as plain strings and
 * not as the nested enums. Everything is set once through the constructor. After that, only the
 * read status can change, through setReadStatus, which stores the enum constant's name. The fields
 * are package-private, so other classes in the same package can read or change them without the
 * getters.
 */
package com.syriza.cmp.data;

public class Notice {
    int mNoticeId;
    String mNoticeTitle;
    String mNoticeContent;
    String mNoticeShortContent;
    String mNoticeContentType;
    String mReadStatus;
    String mCreateDate;
    String mDisplayPhoto;
    String mDisplayPhotoDir;
    /**
     * A boxed Long, so it can be null when a notice has no article, unlike the primitive int id.
     */
    Long mArticleId;
    String mAllowReply;
    String mCommunityId;
    String mCommunityName;
    String mCommunityAuthority;
    String mAppParameter;

    /**
     * getNoticeContentType returns a String, so to test for a constant, compare that string with
     * the constant's name().
     */
    public enum NoticeContentType {
        H,
        T,
        A,
        C,
        CI
    }

    public enum NoticeReadStatus {
        I,
        R
    }

    public Notice(int noticeId, String noticeTitle, String noticeContent, String noticeShortContent, String noticeContentType, String readStatus,
                  String createDate, String displayPhoto, Long articleId, String allowReply, String communityId, String communityName,
                  String communityAuthority, String appParameter) {
        // Values are stored as given, with no checks; null strings pass straight through to the
        // getters.
        mNoticeId = noticeId;
        mNoticeTitle = noticeTitle;
        mNoticeContent = noticeContent;
        mNoticeShortContent = noticeShortContent;
        mNoticeContentType = noticeContentType;
        mReadStatus = readStatus;
        mCreateDate = createDate;
        mDisplayPhoto = displayPhoto;
        mArticleId = articleId;
        mAllowReply = allowReply;
        mCommunityId = communityId;
        mCommunityName = communityName;
        mCommunityAuthority = communityAuthority;
        mAppParameter = appParameter;
    }

    public int getNoticeId() {
        return mNoticeId;
    }

    public String getNoticeTitle() {
        return mNoticeTitle;
    }

    public String getNoticeContent() {
        return mNoticeContent;
    }

    public String getNoticeShortContent() {
        return mNoticeShortContent;
    }

    public String getNoticeContentType() {
        return mNoticeContentType;
    }

    public String getReadStatus() {
        return mReadStatus;
    }

    /**
     * Stores the constant's name, for example NoticeReadStatus.R becomes "R"; passing null throws
     * a NullPointerException.
     */
    public void setReadStatus(NoticeReadStatus readStatus) {
        mReadStatus = readStatus.toString();
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public String getDisplayPhoto() {
        return mDisplayPhoto;
    }

    public Long getArticleId() {
        return mArticleId;
    }

    public String getAllowReply() {
        return mAllowReply;
    }

    public String getCommunityId() {
        return mCommunityId;
    }

    public String getCommunityName() {
        return mCommunityName;
    }

    public String getCommunityAuthority() {
        return mCommunityAuthority;
    }

    public String getAppParameter() {
        return mAppParameter;
    }
}
