/*
 * Keeps user profile pictures on disk and tracks each user id in a static map whose Status joins
 * two facts: whether a local file exists, and the state of the last download. getPicture and
 * downloadPicture go through _downloadPicture, which starts a DownloadFileTask2 and marks the id
 * as Downloading. The task's callback hands the response to addPicture, which saves a resized
 * copy, deletes the file after a 404, or records a failure. When a picture is saved, addPicture
 * tells the listeners registered with the DownloadPictureCallBack singleton. The first query for
 * an id seeds its map entry from disk.
 */
package com.syriza.cmp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;

import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.DataChangeListener;
import com.syriza.cmp.library.DataChangeRegister;
import com.syriza.cmp.library.DownloadFileTask2;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class UserPicture {
	
	/**
	 * Used as both the target width and height, so a default resize aims at a square bound.
	 */
	private static final int RESIZE_DEFAULT = 128;
	
	/**
	 * The first half of each name says whether a local file exists and the second gives the last
	 * download state; the HaveFile_* values count as having a picture.
	 */
	public enum Status
	{
		NotHaveFile,						// NoFile, NoDownload
		HaveFile,							// WithFile, NoDownload
		NotHaveFile_Downloading,			// NoFile, Downloading
		HaveFile_Downloading,				// WithFile, Downloading
		NotHaveFile_Download, 				// NoFile, Downloaded
		HaveFile_Download,					// WithFile, Downloaded
		NotHaveFile_DownloadFailed,			// NoFile, DownloadedFailed
		HaveFile_DownloadFailed				// WithFile, DownloadedFailed
	}
	
	/**
	 * Created lazily by addUserId, so it stays null until the first status is recorded.
	 */
	private static HashMap<String, Status> mUserPictureMap;
	
	/**
	 * Returns null both when the map does not exist yet and when the id was never recorded;
	 * callers take null to mean the disk has not been checked.
	 */
	private static Status getStatus(String userid)
	{
		if (mUserPictureMap != null)
			return mUserPictureMap.get(userid);
		return null;
	}
	
	/**
	 * After clearing, the next call for an id checks the disk again, and getPicture also starts a
	 * fresh download.
	 */
	public static void resetUserPictureMap()
	{
		if (mUserPictureMap != null)
			mUserPictureMap.clear();
	}
	
	public static String getUserPictureURL(String userid)
	{
		// The current time in milliseconds makes the URL differ from call to call, for example two
		// calls one millisecond apart get different query values.
		return "https://fs.userpictures.example/CampImage/User/" + userid + ".png?ModifyDate=" + (new Date()).getTime() ;
	}
	
	public static boolean hasUserId(String userid)
	{
		return hasUserId(userid, ImageFileType.PNG);
	}
	
	public static boolean hasUserId(String userid, ImageFileType filetype)
	{
		boolean result = false;
		Status status = getStatus(userid);
		if (status != null)
			result = status == Status.HaveFile ||
					status == Status.HaveFile_Downloading ||
					status == Status.HaveFile_Download ||
					status == Status.HaveFile_DownloadFailed;
		
		// Only the first query for an id touches the disk; the recorded HaveFile or NotHaveFile
		// answers later calls from the map.
		if (status == null)
		{
			if (CommonUtilities.hasPicture(userid, filetype)) // if file exists
			{
				result = true;
				addUserId(userid, Status.HaveFile);
			}
			else
				addUserId(userid, Status.NotHaveFile);
		}
		
		return result;
	}
	
	public static boolean hasUserPicture(String userid)
	{
		return hasUserPicture(userid, ImageFileType.PNG);
	}
	
	/**
	 * Same logic as hasUserId: an id already in the map is answered from its Status, and an unseen
	 * id is looked up on disk and recorded.
	 */
	public static boolean hasUserPicture(String userid, ImageFileType filetype)
	{
		boolean result = false;
		Status status = getStatus(userid);
		if (status == null) // userid is not in map	
		{
			// check file exists
			if (CommonUtilities.hasPicture(userid, filetype)) // if file exists
			{
				result = true;
				addUserId(userid, Status.HaveFile);
			}
			else
				addUserId(userid, Status.NotHaveFile);
		}
		else
		{
			if (status == Status.HaveFile || 
					status == Status.HaveFile_Downloading ||
					status == Status.HaveFile_Download ||
					status == Status.HaveFile_DownloadFailed)
			{
				result = true;
			}
		}
		return result;
	}
	
	public static Bitmap getPicture(Context context, String userid)
	{
		return getPicture(context, userid, getUserPictureURL(userid), RESIZE_DEFAULT, ImageFileType.PNG);
	}
	
	public static Bitmap getPicture(Context context, String userid, int resize)
	{
		return getPicture(context, userid, getUserPictureURL(userid), resize, ImageFileType.PNG);
	}
	
	public static Bitmap getPicture(Context context, String userid, int resize, ImageFileType filetype)
	{
		return getPicture(context, userid, getUserPictureURL(userid), resize, filetype);
	}
	
	public static Bitmap getPicture(Context context, String userid, String userurl, int resize)
	{
		return getPicture(context, userid, userurl, resize, ImageFileType.PNG);
	}

	/**
	 * Starts a download unless one is in flight or already finished, then returns the local file
	 * decoded, or null when no picture is on disk.
	 */
	public static Bitmap getPicture(Context context, String userid, String userurl, int resize, ImageFileType filetype)
	{
		Bitmap result = null;
		// A null or empty id returns null and leaves the map untouched.
		if (userid != null && userid.length() != 0)
		{
			Status status = getStatus(userid);
			if (status == null) // userid is not in map
			{
				String filename = CommonUtilities.getPicturePathIfExist(userid, filetype);
				if (filename != null)
				{
					// The bitmap returned is the file as it is on disk now; a newer copy is
					// reported later through DownloadPictureCallBack listeners.
					_downloadPicture(context, userid, userurl, resize, true, filetype);
					result = BitmapFactory.decodeFile(filename);
				}
				else
				{
					_downloadPicture(context, userid, userurl, resize, false, filetype);
				}
			}
			else
			{
				// HaveFile and HaveFile_DownloadFailed start another download;
				// HaveFile_Downloading and HaveFile_Download skip this chain and go straight to
				// decoding the file.
				if (status == Status.HaveFile)
				{
					_downloadPicture(context, userid, userurl, resize, true, filetype);
				}
				else if (status == Status.HaveFile_DownloadFailed)
				{
					_downloadPicture(context, userid, userurl, resize, true, filetype);
				}
				else if (status == Status.NotHaveFile)
				{
					// No file yet, so the download is started and null is returned at once.
					_downloadPicture(context, userid, userurl, resize, false, filetype);
					return result;
				}
				else if (status == Status.NotHaveFile_DownloadFailed)
				{
					_downloadPicture(context, userid, userurl, resize, false, filetype);
					return result;
				}
				else if (status == Status.NotHaveFile_Downloading)
				{
					// No new request is made while one is in flight, or after the server answered
					// 404 (NotHaveFile_Download); such an id stays without a picture until the map
					// is reset.
					return result;
				}
				else if (status == Status.NotHaveFile_Download)
				{
					return result;
				}
				
				// check file
				String filename = CommonUtilities.getPicturePathIfExist(userid, filetype);
				if (filename != null)
					result = BitmapFactory.decodeFile(filename);
			}
		}
		return result;
	}
	
	/**
	 * Overwrites any earlier status for the id.
	 */
	public static void addUserId(String userid, Status status)
	{
		if (mUserPictureMap == null)
			mUserPictureMap = new HashMap<String, Status>();
		mUserPictureMap.put(userid, status);
	}
	
	public static void addPicture(String userid, byte[] data, boolean doredirect)
	{
		addPicture(userid, data, doredirect, RESIZE_DEFAULT);
	}
	
	public static void addPicture(String userid, byte[] data, boolean doredirect, ImageFileType filetype)
	{
		addPicture(userid, data, doredirect, RESIZE_DEFAULT, filetype);
	}
	
	public static void addPicture(String userid, byte[] data, boolean doredirect, int resize)
	{
		addPicture(userid, data, doredirect, resize, ImageFileType.PNG);
	}
	
	/**
	 * doredirect true means the server gave a usable answer, with data holding the body or null
	 * for 404; false means the request failed and data is ignored.
	 */
	public static void addPicture(String userid, byte[] data, boolean doredirect, int resize, ImageFileType filetype)
	{
		int ilen = 0;
		if (doredirect)
		{
			if (data != null)
			{
				byte[] resizedata = data;
				// An HTTP 200 with no body arrives as a zero-length array, which is saved without
				// decoding and still marked HaveFile_Download.
				if (data.length >  ilen) // empty data is saved as is
					resizedata = resizeBitmap(data, resize, resize, filetype);
				CommonUtilities.savePicture(userid, resizedata, filetype);
				addUserId(userid, Status.HaveFile_Download);
				// notify user file is downloaded and present it to user
				Bundle extra = new Bundle();
				extra.putString(DownloadPictureCallBack.KEY_USERID, userid);
				// Listeners hear only about saved files; deletions and failures change the map
				// without any notice.
				DownloadPictureCallBack.getDownloadPictureCallBack().onDataChange(extra, null);
			}
			else
			{
				// A 404 removes any old local file, so hasUserPicture then reports false.
				CommonUtilities.deletePicture(userid, filetype);
				addUserId(userid, Status.NotHaveFile_Download);
			}
		}
		else
		{
			// HaveFile_Download: WithFile
			// HaveFile_DownloadFailed: WithFile
			// NotHaveFile_DownloadFailed: NoFile
			Status status = getStatus(userid);
			// On failure the file half of the status is kept: HaveFile_Downloading becomes
			// HaveFile_DownloadFailed, while null or any NotHaveFile state becomes
			// NotHaveFile_DownloadFailed, which getPicture retries on its next call.
			if (status != null && 
					(status == Status.HaveFile_Downloading ||
							status == Status.HaveFile || 
							status == Status.HaveFile_DownloadFailed ||
							status == Status.HaveFile_Download))
				addUserId(userid, Status.HaveFile_DownloadFailed);
			else
				addUserId(userid, Status.NotHaveFile_DownloadFailed);
		}
	}
	
	public static void addPicture(String userid, Bitmap data, boolean doredirect)
	{
		// Converted with Bitmap2Bytes, then saved with the default resize and file type.
		byte[] picdata = CommonUtilities.Bitmap2Bytes(data);
		addPicture(userid, picdata, doredirect);
	}
	
	public static void addPicture(String userid, Bitmap data, boolean doredirect, ImageFileType filetype)
	{
		byte[] picdata = CommonUtilities.Bitmap2Bytes(data, filetype);
		addPicture(userid, picdata, doredirect, filetype);
	}
	
	// run post in background
	public static void downloadPicture(Context context, String userid)
	{
		// hasUserPicture both supplies haspic and seeds the map entry for an id not seen before.
		_downloadPicture(context, userid, getUserPictureURL(userid), RESIZE_DEFAULT, hasUserPicture(userid), ImageFileType.PNG);
	}
	
	public static void downloadPicture(Context context, String userid, ImageFileType filetype)
	{
		_downloadPicture(context, userid, getUserPictureURL(userid), RESIZE_DEFAULT, hasUserPicture(userid), filetype);
	}
	
	public static void downloadPicture(Context context, String userid, String userurl, int resize)
	{
		_downloadPicture(context, userid, userurl, resize, hasUserPicture(userid), ImageFileType.PNG);
	}
	
	public static void downloadPicture(Context context, String userid, String userurl, int resize, ImageFileType filetype)
	{
		_downloadPicture(context, userid, userurl, resize, hasUserPicture(userid), filetype);
	}
	
	
	/**
	 * A null or empty URL does nothing, and the status is left as it was.
	 */
	private static void _downloadPicture(Context context, String userid, String userurl, final int resize, boolean haspic, ImageFileType filetype)
	{
		if (userurl != null && !userurl.isEmpty())
		{
			// The id and file type travel in the Bundle and are read back in the callback, while
			// resize is captured as a final local.
			Bundle extra = new Bundle();
			extra.putString(DownloadPictureCallBack.KEY_USERID, userid);
			extra.putSerializable(DownloadPictureCallBack.KEY_IMAGE_FILE_TYPE, filetype);
			DownloadFileTask2 downloadfiletask = new DownloadFileTask2 (context, extra);
			downloadfiletask.setCallBack(new DownloadFileTask2.DownloadFileTaskCallBack() {
				@Override
				public void handleResponse(Pair<Integer, Pair<String, byte[]>> data, Bundle extra) {
					String userid = extra.getString(DownloadPictureCallBack.KEY_USERID);
					ImageFileType filetype = (ImageFileType) extra.getSerializable(DownloadPictureCallBack.KEY_IMAGE_FILE_TYPE);
					if (data != null)
					{
						if (data.first == HttpURLConnection.HTTP_OK)
						{
							if (data.second != null)
								addPicture(userid, data.second.second, true, resize, filetype);
							else
								addPicture(userid, new byte[0], true, resize, filetype);
						}
						else if (data.first == HttpURLConnection.HTTP_NOT_FOUND) // 404
						{
							addPicture(userid, null, true, resize, filetype);
						}
						else
						{
							addPicture(userid, null, false, resize, filetype);
						}
					}
					else
					{
						// no response from server
						addPicture(userid, null, false, resize, filetype);
					}
				}
			});
			// The Downloading status is set only after execute returns normally; if execute
			// throws, the earlier status stays.
			try {
				downloadfiletask.execute(userurl);
				if (haspic)
					addUserId(userid, Status.HaveFile_Downloading);
				else
				{
					addUserId(userid, Status.NotHaveFile_Downloading);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Downsamples by a power of two and re-encodes; if the bytes cannot be decoded, the original
	 * array is returned.
	 */
	private static byte[] resizeBitmap(byte[] data, int reqWidth, int reqHeight, ImageFileType filetype)
	{
		// Get original image size without loading image into memory
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        
        // Calculate sample size.
        // This value must be power of 2, in order to get the best quality rendering.
        int inSampleSize = 1;
        // Doubles only while both sides still exceed the target: for 1000x600 with target 128 the
        // factor goes 2, 4, 8, then stops at 125x75, so the result can end up slightly smaller
        // than the target.
        while (options.outWidth / inSampleSize > reqWidth
                && options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        
        final BitmapFactory.Options resize_options;
        // A factor of 1 passes null options, which decodes at full size.
        if (inSampleSize > 1)
        {
        	resize_options = new BitmapFactory.Options();
        	resize_options.inSampleSize = inSampleSize;
        }
        else
        	resize_options = null;
        
        // Decode the bitmap with the sample size
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, resize_options);
        
        byte[] result = data;
        if (bitmap != null)
        {
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
        	
        	// Re-encodes at quality 100 in the requested type; any type other than JPEG becomes
        	// PNG.
        	if (filetype == ImageFileType.JPEG)
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        	else
        		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        	// The bitmap is no longer needed once compressed, so its pixel memory is released
        	// here.
        	bitmap.recycle();
        	result = stream.toByteArray();
        }
        return result;
	}
	
	/**
	 * Uses the same power-of-two rule as resizeBitmap, but decodes from a file path and returns
	 * the Bitmap itself, or null when decoding fails.
	 */
	public static Bitmap getResizeImage(String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
        while (options.outWidth / inSampleSize > reqWidth
                && options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        
        if (inSampleSize > 1)
        {
        	BitmapFactory.Options resize_options = new BitmapFactory.Options();
        	resize_options.inSampleSize = inSampleSize;
        	return BitmapFactory.decodeFile(path, resize_options);
        }
        
		return BitmapFactory.decodeFile(path);
	}
	
	/**
	 * A shared registry of listeners keyed by int id; registering an id a second time replaces the
	 * earlier listener.
	 */
	public static class DownloadPictureCallBack implements DataChangeRegister
	{
		public static final String KEY_USERID = "userid";
		public static final String KEY_IMAGE_FILE_TYPE = "filetype";
		
		private static DownloadPictureCallBack mDownloadPictureCallBack; 
		private HashMap<Integer, DataChangeListener> mDataChangeListenerMap;
		
		/**
		 * Created on the first call; every caller gets the same instance.
		 */
		public static DownloadPictureCallBack getDownloadPictureCallBack()
		{
			if (mDownloadPictureCallBack == null)
				mDownloadPictureCallBack = new DownloadPictureCallBack();
			return mDownloadPictureCallBack;
		}
		
		// Make download callback class singleton
		private DownloadPictureCallBack() {}
		
		// Implement DownloadCallBack mechanism
		@Override
		public synchronized void registerDataChangeListener(int id, DataChangeListener listener) 
		{
			if (mDataChangeListenerMap == null)
				mDataChangeListenerMap = new HashMap<Integer, DataChangeListener>();
			mDataChangeListenerMap.put(id, listener);
		}

		@Override
		public synchronized void unregisterDataChangeListener(int id) 
		{
			if (mDataChangeListenerMap != null)
				mDataChangeListenerMap.remove(id);
		}

		@Override
		public synchronized void onDataChange(Bundle extra, String keyword) {
			// Every listener receives the same Bundle; addPicture passes a null keyword. Because
			// the methods are synchronized, registering or removing a listener cannot run in the
			// middle of this loop.
			if (mDataChangeListenerMap != null && mDataChangeListenerMap.size() > 0)
			{
				Collection<DataChangeListener> listeners = mDataChangeListenerMap.values();
				for (DataChangeListener listener : listeners)
				{
					listener.onDataChange(extra, keyword);
				}
			}
		}
	}
}
