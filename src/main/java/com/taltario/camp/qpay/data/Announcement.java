/*
 * Plain data holder for one announcement: an int id and seven string fields. It is filled either
 * all at once through the eight-argument constructor or one by one through the no-argument
 * constructor and the setters. No getter or setter checks or converts its value, so nulls pass
 * through unchanged.
 */
package com.taltario.camp.qpay.data;

public class Announcement {
    /**
     * The fields have no access modifier, so other classes in this package can read and write them
     * directly without going through the accessors.
     */
    int AnnouncementId;
    String AnnouncementTitle;
    String AnnouncementReleaseDate;
    String AnnouncementContent;
    String AnnouncementURL;
    String AnnouncementImage;
    String AnnouncementValidityPeriod;
    String AnnouncementShowOrHide;

    /**
     * Leaves every string field null and the id 0 until setters are called.
     */
    public Announcement() {
    }

    /**
     * Arguments are assigned in declaration order; the parameter names differ from the capitalised
     * field names, so no this qualifier is needed here.
     */
    public Announcement( int announcementId, String announcementTitle, String announcementReleaseDate,
                         String announcementContent, String announcementURL, String announcementImage,
                         String announcementValidityPeriod, String announcementShowOrHide ) {
        AnnouncementId = announcementId;
        AnnouncementTitle = announcementTitle;
        AnnouncementReleaseDate = announcementReleaseDate;
        AnnouncementContent = announcementContent;
        AnnouncementURL = announcementURL;
        AnnouncementImage = announcementImage;
        AnnouncementValidityPeriod = announcementValidityPeriod;
        AnnouncementShowOrHide = announcementShowOrHide;
    }

    public int getAnnouncementId() {
        return AnnouncementId;
    }

    public void setAnnouncementId(int AnnouncementId) {
        // The parameter has the same name as the field, so this. is required; without it the
        // assignment would write the parameter to itself and leave the field unchanged. The other
        // setters follow the same pattern.
        this.AnnouncementId = AnnouncementId;
    }

    public String getAnnouncementTitle() {
        return AnnouncementTitle;
    }

    public void setAnnouncementTitle(String AnnouncementTitle) {
        this.AnnouncementTitle = AnnouncementTitle;
    }

    public String getAnnouncementReleaseDate() {
        return AnnouncementReleaseDate;
    }

    public void setAnnouncementReleaseDate(String AnnouncementReleaseDate) {
        this.AnnouncementReleaseDate = AnnouncementReleaseDate;
    }

    public String getAnnouncementContent() {
        return AnnouncementContent;
    }

    public void setAnnouncementContent(String AnnouncementContent) {
        this.AnnouncementContent = AnnouncementContent;
    }

    public String getAnnouncementURL() {
        return AnnouncementURL;
    }

    public void setAnnouncementURL(String AnnouncementURL) {
        this.AnnouncementURL = AnnouncementURL;
    }

    public String getAnnouncementImage() {
        return AnnouncementImage;
    }

    public void setAnnouncementImage(String AnnouncementImage) {
        this.AnnouncementImage = AnnouncementImage;
    }

    public String getAnnouncementValidityPeriod() {
        return AnnouncementValidityPeriod;
    }

    public void setAnnouncementValidityPeriod(String AnnouncementValidityPeriod) {
        this.AnnouncementValidityPeriod = AnnouncementValidityPeriod;
    }

    public String getAnnouncementShowOrHide() {
        return AnnouncementShowOrHide;
    }

    public void setAnnouncementShowOrHide(String AnnouncementShowOrHide) {
        this.AnnouncementShowOrHide = AnnouncementShowOrHide;
    }
}
