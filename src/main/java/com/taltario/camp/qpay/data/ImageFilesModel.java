/*
 * Holds an image entry's title, link url, image url, description and type as strings, with no
 * behavior beyond storing them.
 */
package com.taltario.camp.qpay.data;

public class ImageFilesModel {

    /**
     * Each field starts null, and its getter calls isEmpty, so reading it before the matching
     * setter has run with a non-null value throws NullPointerException.
     */
    private String title;

    public String getTitle() {
        return title.isEmpty() ? "" : title;
    }

    public void setTitle(String value) {
        title = value.isEmpty() ? "" : value;
    }

    /**
     * url and imageUrl are separate fields; setting one leaves the other unchanged.
     */
    private String url;

    public String getUrl() {
        return url.isEmpty() ? "" : url;
    }

    public void setUrl(String value) {
        url = value.isEmpty() ? "" : value;
    }


    private String imageUrl;

    public String getImageUrl() {
        return imageUrl.isEmpty() ? "" : imageUrl;
    }

    public void setImageUrl(String value) {
        imageUrl = value.isEmpty() ? "" : value;
    }

    private String description;

    public String getDescription() {
        return description.isEmpty() ? "" : description;
    }

    public void setDescription(String value) {
        description = value.isEmpty() ? "" : value;
    }

    private String type;

    public String getType() {
        return type.isEmpty() ? "" : type;
    }

    public void setType(String value) {
        type = value.isEmpty() ? "" : value;
    }



}
