/*
 * Lists PNG and JPEG image types; getFileExtension maps JPEG to ".jpg" and anything else, even
 * null, to ".png".
 */
package com.syriza.cmp.data;

public enum ImageFileType {
    PNG,
    JPEG;

    public static String getFileExtension(ImageFileType imageType) {
        if (imageType == ImageFileType.JPEG) {
            return ".jpg";
        }

        // Default to return png;
        return ".png";
    }

}
