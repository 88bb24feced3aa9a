/*
 * Keeps, per user id, the url of that user's picture and puts the picture into an ImageView,
 * reading it from a local file when one exists and downloading it otherwise. The two static maps
 * are shared by every caller: one holds the known url per user, the other holds views waiting on a
 * download already in flight. The constructor must run before the static methods, since it creates
 * the maps and stores the Context that file lookups and downloads use. A caller normally goes
 * through downloadtPicture, which uses hasUserId, getPicture and addUserId in turn.
 */
package com.taltario.camp.qpay.view.qpay_announcement_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.widget.ImageView;

import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.DownloadImageToFileTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CampUserPicture {

    /**
     * User id to the picture url last recorded for that user; the download callbacks remove an
     * entry when no file results.
     */
    private static HashMap<String, String> mCampUserPictureMap;
    private static Context mContext;
    // Image views waiting for a picture that is not yet available, keyed by user id
    private static HashMap<String, ArrayList<ImageView>> mCampUserPictureImageViewMap;

    /**
     * Creates each map only once, but replaces the stored Context on every call, so the latest
     * instance's Context is used.
     */
    public CampUserPicture(Context context) {
        if(mCampUserPictureMap == null){
            mCampUserPictureMap = new HashMap<>();
        }
        mContext = context;
        if(mCampUserPictureImageViewMap == null){
            mCampUserPictureImageViewMap = new HashMap<>();
        }
    }

    // True if the user's picture url is already known, or its file already exists on disk
    public static boolean hasUserId(String userId, String filePath){

        // A known id counts only if its stored url matches this one, so a user whose url changed
        // returns false and is downloaded again.
        if(mCampUserPictureMap.containsKey(userId)){
            return mCampUserPictureMap.get(userId).equals(filePath);
        }else if(filePath != null){
            String fileUrl = CommonUtilities.getFileUrlWithoutQueryString(filePath);
            // Takes the text after the last '/', so "a/b/u1.png" gives "u1.png"; with no '/',
            // lastIndexOf gives -1 and the whole string is kept.
            String fileName = fileUrl.substring(fileUrl.lastIndexOf('/')+1, fileUrl.length());

            if (CommonUtilities.ifPictureFileExist(mContext, fileName) != null) {
                // A file found on disk is recorded, so later calls take the map branch and skip
                // the disk check.
                mCampUserPictureMap.put(userId, filePath);
                return true;
            }
        }

        return false;

    }

    /**
     * Returns null for an empty id, an unknown id or a missing file; otherwise it decodes the file
     * again on each call, with no bitmap kept in memory.
     */
    public static Bitmap getPicture(String userId){
        if(mCampUserPictureMap == null) return null;

        if(userId != null && userId.length() != 0) {
            if (mCampUserPictureMap.containsKey(userId)) {

                String fileName = CommonUtilities.getFileUrlWithoutQueryString(mCampUserPictureMap.get(userId));
                fileName = fileName.substring(fileName.lastIndexOf('/')+1, fileName.length());
                // A non-null result is used as the path of the local file.
                String filePath = CommonUtilities.ifPictureFileExist(mContext, fileName);
                if(filePath != null){
                    return BitmapFactory.decodeFile(filePath);
                }else{
                    return null;
                }
            }
        }

        return null;
    }

    public static void addUserId(String userId, String filePath){
        if(mCampUserPictureMap == null){
            mCampUserPictureMap = new HashMap<>();
        }
        // Overwrites any url already stored for this id.
        mCampUserPictureMap.put(userId, filePath);
    }

    public static void downloadtPicture(final ImageView icon, final String createUserId, String createUserPicture, int defaultImage){
        boolean hasUserId;

        if(icon != null) {
            // The default image shows until a bitmap arrives, and the tag marks which user this
            // view currently belongs to, so a reused view can turn away a late result for a
            // different user.
            icon.setImageResource(defaultImage);
            icon.setTag(createUserId);
        }else{
            return;
        }

        if(createUserPicture != null) {

            hasUserId = CampUserPicture.hasUserId(createUserId, createUserPicture);
            Bitmap pictureBmp = null;
            if (hasUserId) {
                pictureBmp = CampUserPicture.getPicture(createUserId);
                if (icon.getTag().equals(createUserId)) {
                    if (pictureBmp != null) {
                        icon.setImageBitmap(pictureBmp);
                    } else {
                        // The url is known but no file exists yet, so a download is taken to be
                        // under way and the view is queued for its callback to fill.
                        if (mCampUserPictureImageViewMap.containsKey(createUserId)) {
                            mCampUserPictureImageViewMap.get(createUserId).add(icon);
                        } else {
                            ArrayList<ImageView> iconImageViewList = new ArrayList<>();
                            iconImageViewList.add(icon);
                            mCampUserPictureImageViewMap.put(createUserId, iconImageViewList);
                        }
                    }
                }
            } else {
                // The url is recorded before the download starts, so further requests for this
                // user queue their views instead of starting a second download.
                CampUserPicture.addUserId(createUserId, createUserPicture);

                String fileName = CommonUtilities.getFileUrlWithoutQueryString(createUserPicture);
                fileName = fileName.substring(fileName.lastIndexOf('/')+1, fileName.length());

                DownloadImageToFileTask downloadImage = new DownloadImageToFileTask(mContext, createUserId, fileName) {
                    @Override
                    protected void onPostExecute(Pair<Integer, byte[]> value) {
                        super.onPostExecute(value);
                        // A failed download gets no callback, so the url and the queued views are
                        // forgotten here and a later request downloads again.
                        if (value == null) {
                            mCampUserPictureMap.remove(createUserId);
                            mCampUserPictureImageViewMap.remove(createUserId);
                        }
                    }
                };
                downloadImage.setCallBack(new DownloadImageToFileTask.DownloadImageToFileTaskCallBack() {
                    @Override
                    public void handleResponse(String userId, String picturePath) {

                        Bitmap bitmap = null;
                        // The bitmap is decoded only if the view is still tagged with this user.
                        if(icon.getTag().equals(userId) && picturePath != ""){
                            bitmap = BitmapFactory.decodeFile(picturePath);
                            if(bitmap != null) {
                                icon.setImageBitmap(bitmap);
                            }
                        }

                        // Also fill the image views that were queued while downloading
                        if(mCampUserPictureImageViewMap.containsKey(userId)){
                            if(picturePath != ""){
                                if(bitmap == null){
                                    // A bitmap already decoded for the first view is reused for
                                    // the queued views.
                                    bitmap = BitmapFactory.decodeFile(picturePath);
                                }
                                if(bitmap != null){
                                    ArrayList<ImageView> iconArray = mCampUserPictureImageViewMap.get(userId);
                                    for (ImageView icon : iconArray) {

                                        // Each queued view is checked again, since it may have
                                        // been reused for another user while it waited.
                                        if (userId.equals(icon.getTag())) {
                                            icon.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            }

                            // The queue is cleared once handled, so views queued later wait for a
                            // new download.
                            mCampUserPictureImageViewMap.remove(userId);
                        }

                        // With no file written, the url is forgotten so a later request downloads again.
                        if(picturePath == null || picturePath.length() == 0 || !new File(picturePath).exists()){
                            mCampUserPictureMap.remove(userId);
                        }

                    }
                });
                // The download is given the full url, while the file name passed to the
                // constructor is the part after the last '/'.
                downloadImage.execute(createUserPicture);
            }
        }
    }
}
