/*
 * Stores, reads, shares and deletes chat images and audio under one per-app root folder: the
 * external files dir when available, else internal storage, each with a "routemage" folder holding
 * per-window folders and "thumbs", "sending" and "media" subfolders. Saving an image copies it and
 * then writes a small thumbnail by power-of-two downsampling. Downloads go through
 * DownloadFileTask2. A static key list keeps a second download for the same message and kind from
 * starting, and the inner callback writes the bytes and reports to the caller's
 * DownloadFileTaskCallBack. Root paths are cached in static fields by the Context-taking getters;
 * the no-Context getters see only what those have cached.
 */
package com.taltario.camp.qpay.library;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.ShareFileProvider;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.FileUtilities;
import com.taltario.camp.qpay.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Every member is static, so all callers in the process share the cached roots, the temp file
 * holder and the running-download list.
 */
public class ChatImageHelper {
	
	/**
	 * Path of <filesDir>/routemage, set by the first getRootFolder_Internal(Context) call; null
	 * before that.
	 */
	private static String ROOT_FOLDER_INTERNAL = null;
	/**
	 * Path of <externalFilesDir>/routemage, set by the first getRootFolder_External(Context) call
	 * that finds external storage; stays null while getExternalFilesDir returns null.
	 */
	private static String ROOT_FOLDER_EXTERNAL = null;
	
	private static final int IMAGE_RESIZE_WIDTH_HEIGHT = 2048;
	private static final long IMAGE_MAXSIZE_UPLOAD = 1024 * 1024 * 512;
	/**
	 * Thumbnail limit in pixels, used with rule true, so sampling stops as soon as either side is
	 * at most 100.
	 */
	private static final int THUMBS_IMAGE_RESIZE_WIDTH_HEIGHT = 100;
	
	/**
	 * Process-wide holder that callers set and read; no other method here uses it.
	 */
	private static File CURRENT_TEMP_IMAGE_FILE = null;
	
	public static void setCurrentTempImageFile(File currentTempImageFile)
	{
		CURRENT_TEMP_IMAGE_FILE = currentTempImageFile;
	}
	
	public static File getCurrentTempImageFile()
	{
		return CURRENT_TEMP_IMAGE_FILE;
	}
	
	private static File getRootFolder(Context context) {
		// Called only to fill ROOT_FOLDER_INTERNAL, so the no-Context getRootFolder_Internal()
		// used by moveSendingAudio has a path even when the external root is chosen.
		if (ROOT_FOLDER_INTERNAL == null) {
			getRootFolder_Internal(context);
		} // if
	
		// External storage wins; when getExternalFilesDir is null or the cached external folder no
		// longer exists, the internal root is used.
		File root = getRootFolder_External(context);
		if (root == null) {
			root = getRootFolder_Internal(context);
		} // if
		
		return root;
	} // getRootFolder
	
	/**
	 * Once a path is cached it is not recreated: if the folder is later removed this returns null
	 * and getRootFolder falls back to internal. The first call returns the folder without checking
	 * mkdir's result.
	 */
	public static File getRootFolder_External(Context context) {
		if (ROOT_FOLDER_EXTERNAL == null) {
			File externalRoot = context.getExternalFilesDir(null);
			if (externalRoot == null) return null;
			
			File root = new File(externalRoot, "routemage");
			if (!root.exists()) {
				root.mkdir();	
			} // if
			
			ROOT_FOLDER_EXTERNAL = root.getPath();
		
			return root;
		} else {
			File root = new File(ROOT_FOLDER_EXTERNAL);
			if (root.exists()) {
				return root;
			} else {
				return null;
			} // if
		} // if
	} // getRootFolder_External
	
	/**
	 * Behaves like the Context version after caching, but returns null until some Context call has
	 * filled the cache.
	 */
	private static File getRootFolder_External() {
		if (ROOT_FOLDER_EXTERNAL == null) {
			return null;
		} else {
			File root = new File(ROOT_FOLDER_EXTERNAL);
			if (root.exists()) {
				return root;
			} else {
				return null;
			} // if
		} // if
	} // getRootFolder_External
	
	/**
	 * Creates and caches <filesDir>/routemage on the first call; later calls return the cached
	 * path without checking that it still exists.
	 */
	public static File getRootFolder_Internal(Context context) {
		if (ROOT_FOLDER_INTERNAL == null) {
			File inrernalRoot = context.getFilesDir();
			
			File root = new File(inrernalRoot, "routemage");
			if (!root.exists()) {
				root.mkdir();	
			} // if
			
			ROOT_FOLDER_INTERNAL = root.getPath();
		
			return root;
		} else {
			return new File(ROOT_FOLDER_INTERNAL);
		} // if
	} // getRootFolder_Internal
	
	/**
	 * Returns null until getRootFolder_Internal(Context) or getRootFolder has run in this process.
	 */
	private static File getRootFolder_Internal() {
		if (ROOT_FOLDER_INTERNAL == null) return null;
		return new File(ROOT_FOLDER_INTERNAL);
	} // getRootFolder_Internal
	
	/** The thumbnail's name: destFile's name, with ".jpg" added when missing. */
	private static String thumbsImageName(File destFile) {
		String name = destFile.getName();
		return name.endsWith(".jpg") ? name : name + ".jpg";
	}

	/**
	 * The copy failure is only logged, and the thumbnail step still runs on whatever destFile
	 * holds. The thumbnail goes to a "sending" folder beside destFile under the same name, with
	 * ".jpg" added when missing. So destFile should sit in a window folder, as createImageFile
	 * returns.
	 */
	public static void saveImageFile(File srcFile, File destFile) {
		try {
			copyFile(srcFile, destFile);
		} catch (IOException e) {
			e.printStackTrace();
		} // try-catch
		
		File sendingFolder = new File(destFile.getParentFile(), "sending");
		if (!sendingFolder.exists()) {
			sendingFolder.mkdir();
		} // if
		
		File thumbsImageFile = new File(sendingFolder, thumbsImageName(destFile));
		resizeOrCopyImageFile(destFile, thumbsImageFile, THUMBS_IMAGE_RESIZE_WIDTH_HEIGHT, THUMBS_IMAGE_RESIZE_WIDTH_HEIGHT, true);
	} // saveImageFile
	
	/**
	 * Same steps as the File overload with a FileDescriptor source; the thumbnail is built from
	 * the copied destFile, not from the descriptor, and a failed copy is only logged.
	 */
	public static void saveImageFile(FileDescriptor imageFD, File destFile) {
		try {
			copyFile(imageFD, destFile);
		} catch (IOException e) {
			e.printStackTrace();
		} // try-catch
			
		File sendingFolder = new File(destFile.getParentFile(), "sending");
		if (!sendingFolder.exists()) {
			sendingFolder.mkdir();
		} // if
			
		File thumbsImageFile = new File(sendingFolder, thumbsImageName(destFile));
		resizeOrCopyImageFile(destFile, thumbsImageFile, THUMBS_IMAGE_RESIZE_WIDTH_HEIGHT, THUMBS_IMAGE_RESIZE_WIDTH_HEIGHT, true);
	} // saveImageFile
	
	/**
	 * Writes only the thumbnail, for an image that is already at destFile.
	 */
	public static void saveImageFile(File destFile) {
		File sendingFolder = new File(destFile.getParentFile(), "sending");
		if (!sendingFolder.exists()) {
			sendingFolder.mkdir();
		} // if
		
		File thumbsImageFile = new File(sendingFolder, thumbsImageName(destFile));
		resizeOrCopyImageFile(destFile, thumbsImageFile, THUMBS_IMAGE_RESIZE_WIDTH_HEIGHT, THUMBS_IMAGE_RESIZE_WIDTH_HEIGHT, true);
	} // saveImageFile

	private static void resizeImageFile(File destFile, int widthLimit, int heightLimit, boolean rule) {
		Bitmap bp = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(destFile.getPath(), options);

		// calculate recommended scale size
		int scale = 1;
	    if(!rule) {
	    	while (options.outWidth / scale > widthLimit || options.outHeight / scale > heightLimit) {
	    		scale *= 2;
	        } // while
	    } else {
	    	while (options.outWidth / scale > widthLimit && options.outHeight / scale > heightLimit) {
	    		scale *= 2;
	        } // while
	    } // if
	    
	    if (scale > 1) {
		    // decode to bitmap with inSampleSize set
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    	o2.inSampleSize = scale;
	    	bp = BitmapFactory.decodeFile(destFile.getPath(), o2);
	    	
	    	if (bp != null) {
	    		try {
		    		FileOutputStream stream = new FileOutputStream(destFile);
		    		bp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		    		stream.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	} // try-catch
		    	
		    	bp.recycle();
	    	} // if
	    } // if
	} // resizeImageFile
	
	/**
	 * Reads only the bounds first, then doubles scale. With rule false (||) both sides must fit
	 * the limits; with rule true (&&) it stops once either side fits. Example with limits 100x100:
	 * a 400x250 image under rule true goes to scale 2 (200x125, both still over), then 4 (100x62,
	 * and 100>100 fails), so about 100x62 is written. A 400x50 image stops at scale 1 under rule
	 * true and is copied unchanged.
	 */
	private static void resizeOrCopyImageFile(File srcFile, File destFile, int widthLimit, int heightLimit, boolean rule) {
		Bitmap bp = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// If the file cannot be decoded, BitmapFactory sets outWidth and outHeight to -1, the
		// loops never run and the file is copied as it is.
		BitmapFactory.decodeFile(srcFile.getPath(), options);

		// calculate recommended scale size
		int scale = 1;
	    if(!rule) {
	    	while (options.outWidth / scale > widthLimit || options.outHeight / scale > heightLimit) {
	    		scale *= 2;
	        } // while
	    } else {
	    	while (options.outWidth / scale > widthLimit && options.outHeight / scale > heightLimit) {
	    		scale *= 2;
	        } // while
	    } // if
	    
	    // Only a sampled image is re-encoded, as JPEG at quality 100; at scale 1 the bytes are
	    // copied, so the source format is kept even under a .jpg name.
	    if (scale > 1) {
		    // decode to bitmap with inSampleSize set
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    	o2.inSampleSize = scale;
	    	bp = BitmapFactory.decodeFile(srcFile.getPath(), o2);
	    	
	    	// A null decode here leaves destFile unwritten.
	    	if (bp != null) {
	    		try {
		    		FileOutputStream stream = new FileOutputStream(destFile);
		    		bp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		    		stream.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	} // try-catch
		    	
		    	bp.recycle();
	    	} // if
	    } else {
	    	try {
	    		copyFile(srcFile, destFile);
			} catch (IOException e) {
				e.printStackTrace();
			} // try-catch
	    } // if
	} // resizeOrCopyImageFile
	
	private static void resizeOrCopyImageFile(FileDescriptor imageFL, File destFile, int widthLimit, int heightLimit, boolean rule) {
		Bitmap bp = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(imageFL, null, options);

		// calculate recommended scale size
		int scale = 1;
	    if(!rule) {
	    	while (options.outWidth / scale > widthLimit || options.outHeight / scale > heightLimit) {
	    		scale *= 2;
	        } // while
	    } else {
	    	while (options.outWidth / scale > widthLimit && options.outHeight / scale > heightLimit) {
	    		scale *= 2;
	        } // while
	    } // if
	    
	    if (scale > 1) {
		    // decode to bitmap with inSampleSize set
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    	o2.inSampleSize = scale;
	    	bp = BitmapFactory.decodeFileDescriptor(imageFL, null, o2);
	    	
	    	if (bp != null) {
	    		try {
		    		FileOutputStream stream = new FileOutputStream(destFile);
		    		bp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		    		stream.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	} // try-catch
		    	
		    	bp.recycle();
	    	} // if
	    } else {
	    	try {
	    		copyFile(imageFL, destFile);
			} catch (IOException e) {
				e.printStackTrace();
			} // try-catch
	    } // if
	} // resizeOrCopyImageFile
	
	/**
	 * Unlike resizeOrCopyImageFile, both sides must fit (||) and the bitmap is always decoded,
	 * scale 1 meaning full size. Returns null when the file cannot be decoded; the caller owns the
	 * returned bitmap.
	 */
	private static Bitmap getResizeImage(String fileName, int widthLimit, int heightLimit) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		
		// calculate recommended scale size
		int scale = 1;
	    while (options.outWidth / scale > widthLimit || options.outHeight / scale > heightLimit) {
	    	scale *= 2;
	    } // while

	    Bitmap bp = null;
	    
	    // decode to bitmap with inSampleSize set
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
	    bp = BitmapFactory.decodeFile(fileName, o2);
	    
	    return bp;
	} // getResizeImage
	
	/**
	 * Descriptor counterpart of the method above, reading the same descriptor once for bounds and
	 * once for pixels.
	 */
	private static Bitmap getResizeImage(FileDescriptor fileDescriptor, int widthLimit, int heightLimit) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		
		// calculate recommended scale size
		int scale = 1;
	    while (options.outWidth / scale > widthLimit || options.outHeight / scale > heightLimit) {
	    	scale *= 2;
	    } // while

	    Bitmap bp = null;
	    
	    // decode to bitmap with inSampleSize set
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
	    bp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o2);
	    
	    return bp;
	} // getResizeImage
	
	/**
	 * Example with the 3379 cap: for a 4000x3000 image, 4000>3379 so scale becomes 2, giving
	 * 2000x1500, which fits.
	 */
	public static Bitmap getResizeImage(String fileName) {
		return getResizeImage(fileName, 3379, 3379);
	} // getResizeImage
	
	public static Bitmap getResizeImage(FileDescriptor fileDescriptor) {
		return getResizeImage(fileDescriptor, 3379, 3379);
	} // getResizeImage
	
	/**
	 * Builds <root>/<window>/sending/<yyyyMMddHHmmss>.jpg and creates the folders but not the
	 * file. Two calls within the same second return the same path. window_id passes through
	 * clearPathManipulation before it is used as a folder name.
	 */
	public static File createTempImageFile(Context context, String window_id) {
		File rootFolder = getRootFolder(context);
		File windowFolder = new File(rootFolder, FileUtilities.clearPathManipulation(window_id));
		if (!windowFolder.exists()) {
			windowFolder.mkdir();
		} // if
		
		File sendingFolder = new File(windowFolder, "sending");
		if (!sendingFolder.exists()) {
			sendingFolder.mkdir();
		} // if
		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Date date = new Date();
		String fileName = dateFormat.format(date) + ".jpg";
		
		File destFile = new File(sendingFolder, fileName);
		return destFile;
	} // createTempImageFile
	
	/**
	 * The full-size file sits directly in the window folder under the bare time_stamp, with no
	 * extension. The thumbs folder is created here too, as a side effect.
	 */
	public static File createImageFile(Context context, String window_id, String time_stamp) {
		File rootFolder = getRootFolder(context);
		File windowFolder = new File(rootFolder, FileUtilities.clearPathManipulation(window_id));

		if (!windowFolder.exists()) {
			windowFolder.mkdir();
		} // if
		
		File thumbsFolder = new File(windowFolder, "thumbs");
		if (!thumbsFolder.exists()) {
			thumbsFolder.mkdir();
		} // if
		
		File imageFile = new File(windowFolder, FileUtilities.clearPathManipulation(time_stamp));
		return imageFile;
	} // createImageFile
	
	/**
	 * Thumbnail path <window>/thumbs/<time_stamp>.jpg; like the other create methods it makes
	 * folders but never the file.
	 */
	public static File createThumbsImageFile(Context context, String window_id, String time_stamp) {
		File rootFolder = getRootFolder(context);
		File windowFolder = new File(rootFolder, FileUtilities.clearPathManipulation(window_id));
		if (!windowFolder.exists()) {
			windowFolder.mkdir();
		} // if
		
		File mediaFolder = new File(windowFolder, "thumbs");
		if (!mediaFolder.exists()) {
			mediaFolder.mkdir();
		} // if
		
		File imageFile = new File(mediaFolder, FileUtilities.clearPathManipulation(time_stamp) + ".jpg");
		return imageFile;
	} // createThumbsImageFile
	
	/**
	 * Path <window>/sending/<time_stamp>.jpg, the same file saveImageFile writes its thumbnail to
	 * when destFile comes from createImageFile.
	 */
	public static File createSendingImageFile(Context context, String window_id, String time_stamp) {
		File rootFolder = getRootFolder(context);
		File windowFolder = new File(rootFolder, FileUtilities.clearPathManipulation(window_id));
		if (!windowFolder.exists()) {
			windowFolder.mkdir();
		} // if
		
		File mediaFolder = new File(windowFolder, "sending");
		if (!mediaFolder.exists()) {
			mediaFolder.mkdir();
		} // if

		File imageFile = new File(mediaFolder, FileUtilities.clearPathManipulation(time_stamp) + ".jpg");
		return imageFile;
	} // createSendingImageFile
	
	/**
	 * Decodes the thumbnail at full size; null when the file is missing or cannot be decoded.
	 * Calling it also creates the window and thumbs folders.
	 */
	public static Bitmap getThumbsImage(Context context, String window_id, String time_stamp) {
		File thumbsImageFile = createThumbsImageFile(context, window_id, time_stamp);
		if (thumbsImageFile.exists()) {
			return BitmapFactory.decodeFile(thumbsImageFile.getPath());
		} else {
			return null;
		} // if
	} // getThumbsImage
	
	/**
	 * Reads the sending copy, which for a saved image is the thumbnail saveImageFile wrote.
	 */
	public static Bitmap getSendingImage(Context context, String window_id, String time_stamp) {
		File thumbsImageFile = createSendingImageFile(context, window_id, time_stamp);
		if(thumbsImageFile.exists()) {
			return BitmapFactory.decodeFile(thumbsImageFile.getPath());
		} else {
			return null;
		} // if
	} // getSendingImage
	
	/**
	 * The full-size image is decoded through getResizeImage, so neither side of the result exceeds
	 * 3379 pixels.
	 */
	public static Bitmap getImage(Context context, String window_id, String time_stamp) {
		File imageFile = createImageFile(context, window_id, time_stamp);
		if (imageFile.exists()) {
			return getResizeImage(imageFile.getPath());
		} else {
			return null;
		} // if
	} // getImage
	
	/**
	 * Returns false only when a new download has started; its callback then shares or shows a
	 * toast and dismisses _progressDialog. True means the caller handles the dialog: the file
	 * existed and was shared, no URL was given and a toast was shown, or no task was created. An
	 * empty media_url also yields a null task, so true comes back with no toast.
	 */
	public static boolean shareImage(Context _context, 
			String _windowId, 
			String _messageId, 
			String media_url,
			Dialog _progressDialog) {
		File imageFile = createImageFile(_context, _windowId, _messageId);
		if (imageFile.exists()) {
			shareImage(_context, imageFile);
		} else {
			if (media_url != null) {
				// If a download for this message is already running, downloadFile returns null
				// without registering this callback. Then true is returned, so the caller closes
				// the dialog as on the other true paths.
				DownloadFileTask2 task = downloadImageFile(_context, media_url, _windowId, _messageId, false, null, new DownloadFileTaskCallBack() {
					
					@Override
					public void onDownloadProgressChanged(int percent) {
						
					} // onDownloadProgressChanged
					
					@Override
					public void onDownloadCompleted(boolean success) {
						if (success) {
							// Rebuilds the path the download wrote to, since handleResponse uses
							// createImageFile with these ids when no filePath is passed.
							File imageFile = createImageFile(_context, _windowId, _messageId);
							shareImage(_context, imageFile);
						} else {
							Toast.makeText(_context, R.string.download_file_failed, Toast.LENGTH_SHORT).show();
						} // if
						
						if (_progressDialog != null) {
							_progressDialog.dismiss();
						} // if
						
					} // onDownloadCompleted
					
				});
				if (task == null) {
					return true;
				} // if
				return false;
			} else {
				Toast.makeText(_context, R.string.download_file_failed, Toast.LENGTH_SHORT).show();
			} // if
		} // if
		
		return true;
	} // shareImage
	
	/**
	 * The file is exposed through ShareFileProvider as a content URI, and the read-grant flag lets
	 * the receiving app open it. setFlags replaces any earlier flags. If no activity handles
	 * ACTION_SEND the exception is swallowed and nothing is shown.
	 */
	private static void shareImage(Context _context, File imageFile) {
		android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		Uri uri = null;
		
		uri = ShareFileProvider.getUriForFile(_context, imageFile);
		shareIntent.setType("image/*");
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		try {
			_context.startActivity(shareIntent);	
		} catch (ActivityNotFoundException anfe) { }
	} // shareImage
	
	/**
	 * Deletes the sending copy under both roots, since it may have been written under either one
	 * depending on whether external storage was available then. A missing file is skipped without
	 * error.
	 */
	public static void deleteSendingImage(Context _context, String window_id, String time_stamp) {
		window_id = FileUtilities.clearPathManipulation(window_id);
		String fileName = FileUtilities.clearPathManipulation(time_stamp) + ".jpg";
		
		File rootExternal = getRootFolder_External(_context);
		if (rootExternal != null) {
			File windowFolder2 = new File(rootExternal, window_id);
			File mediaFolder2 = new File(windowFolder2, "sending");
			new File(mediaFolder2, fileName).delete();
		} // if
		
		File rootInternal = getRootFolder_Internal(_context);
		File windowFolder1 = new File(rootInternal, window_id);
		File mediaFolder1 = new File(windowFolder1, "sending");
		new File(mediaFolder1, fileName).delete();
	} // deleteSendingImage
	
	/**
	 * Removes the three files of one message in each root: the extensionless full-size image,
	 * thumbs/<ts>.jpg and sending/<ts>.jpg.
	 */
	public static void deleteAllImage(Context _context, String window_id, String time_stamp) {
		window_id = FileUtilities.clearPathManipulation(window_id);
		String fileName = FileUtilities.clearPathManipulation(time_stamp) + ".jpg";
		
		File rootExternal = getRootFolder_External(_context);
		if (rootExternal != null) {
			File windowFolder2 = new File(rootExternal, window_id);
			new File(windowFolder2, FileUtilities.clearPathManipulation(time_stamp)).delete();
			File thumbsFolder2 = new File(windowFolder2, "thumbs");
			new File(thumbsFolder2, fileName).delete();
			File mediaFolder2 = new File(windowFolder2, "sending");
			new File(mediaFolder2, fileName).delete();
		} // if
		
		File rootInternal = getRootFolder_Internal(_context);
		File windowFolder1 = new File(rootInternal, window_id);
		new File(windowFolder1, FileUtilities.clearPathManipulation(time_stamp)).delete();
		File thumbsFolder1 = new File(windowFolder1, "thumbs");
		new File(thumbsFolder1, fileName).delete();
		File mediaFolder1 = new File(windowFolder1, "sending");
		new File(mediaFolder1, fileName).delete();
	} // deleteAllImage
	
	/**
	 * For each entry directly under each root, deleteDirectoryFile removes only plain files inside
	 * it, so full-size images in window folders go while the thumbs, sending and media folders and
	 * their contents stay.
	 */
	public static void deleteAllOriImage(Context context)
	{
		File rootExternal = getRootFolder_External(context);
		if(rootExternal != null)
		{
			
			 File[] listMdir = rootExternal.listFiles();
			 
			 if (listMdir != null) { 
				   for(File mdir : listMdir) 
				   { 
					   deleteDirectoryFile(mdir); 
				   }
			 }
		}
		
		File rootInternal = getRootFolder_Internal(context);
		File[] listMdir = rootInternal.listFiles();
		if (listMdir != null) { 
			   for(File mdir : listMdir) 
			   { 
				   deleteDirectoryFile(mdir); 
			   } 
		}
	}
	
	/**
	 * The thumbs and sending folders are emptied and removed first because File.delete removes
	 * only an empty folder; the window folder can then be deleted last, which succeeds only if
	 * nothing else is left in it, such as a non-empty media folder.
	 */
	public static void deleteAllImage(Context _context, String window_id) {
		window_id = FileUtilities.clearPathManipulation(window_id);
		File rootExternal = getRootFolder_External(_context);
		if (rootExternal != null) {
			File windowFolder2 = new File(rootExternal, window_id);
			File mediaFolder2 = new File(windowFolder2, "sending");
			deleteDirectory(new File(windowFolder2, "thumbs"));
			deleteDirectory(mediaFolder2);
			deleteDirectory(windowFolder2);
		} // if
		
		File rootInternal = getRootFolder_Internal(_context);
		File windowFolder1 = new File(rootInternal, window_id);
		File mediaFolder1 = new File(windowFolder1, "sending");
		deleteDirectory(new File(windowFolder1, "thumbs"));
		deleteDirectory(mediaFolder1);
		deleteDirectory(windowFolder1);
	} // deleteAllImage
	
	/**
	 * Deletes the direct children, then the folder itself; returns false if path is missing or the
	 * final delete fails.
	 */
	private static boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      if(files != null) {
	        for(int i=0; i<files.length; ++i) {
	          files[i].delete();
	        }
	      }
	    } else {
	    	return false;
	    }
	    return( path.delete() );
	}
	
	/**
	 * Deletes only plain files directly inside path. Returns true whenever path exists, even if it
	 * is a file (listFiles is then null) or a delete fails.
	 */
	private static boolean deleteDirectoryFile(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      if(files != null) {
	        for(int i=0; i<files.length; ++i) {
	        	File f = files[i];
	        	if(f.isFile())
	        	{
	        		f.delete();
	        	}	        	
	        }
	      }
	    } else {
	    	return false;
	    }
	    return true;
	}
	
	private static void copyFile(File srcFile, File destFile)
			throws IOException {
		com.syriza.cmp.library.FileUtilities.copyFileUsingFileChannels(srcFile, destFile);
	} // copyFile

	private static void copyFile(FileDescriptor imageFL, File destFile)
			throws IOException {
		com.syriza.cmp.library.FileUtilities.copyFileUsingFileChannels(imageFL, destFile);
	} // copyFile
	
	public static DownloadFileTask2 downloadImageFile(Context _context,
			String media_url,
			String window_id,
			String time_stamp,
			boolean toThumbs,
			String outputFilePath,
			DownloadFileTaskCallBack _callBack) { 
		return downloadFile(_context, 
				media_url, 
				window_id, 
				time_stamp, 
				toThumbs, 
				2, outputFilePath, _callBack);
	} // downloadImageFile
	
	/**
	 * Keys of running downloads, time_stamp followed by the toThumbs flag, so "m42" with true
	 * gives "m42true". Created on the first download; handleResponse removes a key when its task
	 * reports back.
	 */
	private static ArrayList<String> mDownloadingFileList = null;
	
	/**
	 * Returns null without starting anything when media_url is null or empty, or when the same key
	 * is already running. Until handleResponse runs, repeat requests for that key get null. Audio
	 * passes toThumbs false, so an audio and a full-size image download for the same time_stamp
	 * share one key.
	 */
	private static DownloadFileTask2 downloadFile(Context _context,
			String media_url,
			String window_id,
			String time_stamp,
			boolean toThumbs,
			int type, String outputFilePath,
			DownloadFileTaskCallBack _callBack) {
		DownloadFileTask2 downloadTask = null;
		
		if (media_url != null && media_url.length() != 0) {
			String key = time_stamp + String.valueOf(toThumbs);
			
			if (mDownloadingFileList == null) {
				mDownloadingFileList = new ArrayList<String>();
			} else {
				if(mDownloadingFileList.contains(key)) {
					return null;
				} // if
			} // if			
			
			mDownloadingFileList.add(key);
			
			// These bundle keys are read back by DownloadPictureTaskCallBack.handleResponse and
			// must match it.
			Bundle downloadTaskData = new Bundle();
			downloadTaskData.putString("windowId", window_id);
			downloadTaskData.putString("messageId", time_stamp);
			downloadTaskData.putBoolean("isThumbs", toThumbs);
			downloadTaskData.putInt("fileType", type);
			downloadTaskData.putString("filePath", outputFilePath);

			// The wrapper keeps the application context, which outlives the caller's context, for
			// building the output path later.
			DownloadPictureTaskCallBack callBack = new DownloadPictureTaskCallBack(_context.getApplicationContext(), _callBack);
			downloadTask = new DownloadFileTask2(_context, downloadTaskData);
			downloadTask.setCallBack(callBack);
			downloadTask.setProgressCallBack(callBack);
			// Runs on the thread pool executor, so several downloads can run at once.
			downloadTask.executeOnExecutor(DownloadFileTask2.THREAD_POOL_EXECUTOR, media_url);
		} // if
		
		return downloadTask;
	} // downloadFile
	
	/**
	 * Writes the downloaded bytes to the chosen file, clears the running key, then reports to the
	 * caller's callback.
	 */
	private static class DownloadPictureTaskCallBack implements DownloadFileTask2.DownloadFileTaskCallBack, DownloadFileTask2.DownloadFileProgressCallBack {

		private Context mContext;
		private DownloadFileTaskCallBack mCallBack;
		
		public DownloadPictureTaskCallBack(Context _context, DownloadFileTaskCallBack callBack) {
			mContext = _context;
			mCallBack = callBack;
		} // DownloadPictureTaskCallBack
		
		@Override
		public void handleResponse(Pair<Integer, Pair<String, byte[]>> result, Bundle data) {
			boolean saved = false;
			
			// sWindowId holds the message id and outputFile the window id; they are passed in that
			// order to the create methods, matching their (window_id, time_stamp) parameters.
			String sWindowId = data.getString("messageId");
			boolean bThumbs = data.getBoolean("isThumbs");
			int nTask = data.getInt("fileType");
			// Only a result whose first value is 200 and whose byte array is non-null gets saved;
			// otherwise saved stays false.
			if (result != null && result.first == 200 && result.second != null && result.second.second != null) {				
				String outputFile = data.getString("windowId");
				String filePath = data.getString("filePath");

				File imageFile = null;
				
				// A non-empty filePath from the caller overrides the computed location; with any
				// fileType other than 2 or 5 and no filePath, nothing is written.
				if(filePath != null && filePath.length() > 0){
					imageFile = new File(filePath);
				}else{
					// 2 = image, 5 = audio
					if(nTask == 2){
						imageFile = bThumbs ? createThumbsImageFile(mContext, outputFile, sWindowId) :
							createImageFile(mContext, outputFile, sWindowId);
					} // if
					else if (nTask == 5) {
						imageFile = createAudioFile(mContext, outputFile, sWindowId);
					} // else if
				} // if
				if (imageFile != null) {
					BufferedOutputStream output = null;
					// An IOException while writing is dropped and saved stays false, so the caller
					// is told the download failed.
					try {
						output = new BufferedOutputStream(new FileOutputStream(imageFile));
						
						output.write(result.second.second);
						output.flush();
						output.close();
						
						saved = true;
					} catch (IOException ioe) {

					} finally {
						if (output != null) {
							try {
								output.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							} // try-catch
						} // if
					} // try-catch-finally
				} // if
			} // if
			
			// Rebuilt from the same bundle values downloadFile used, so it equals the key added
			// there. It is removed before the callback, so the callback can start a new download
			// for the same message.
			String key = sWindowId + String.valueOf(bThumbs);
			mDownloadingFileList.remove(key);
			
			if (mCallBack != null) {
				mCallBack.onDownloadCompleted(saved);
			} // if
		} // handleResponse

		/**
		 * Only percent is forwarded; totalLen and len are dropped.
		 */
		@Override
		public void onProgressChanged(
				int percent,
				long totalLen, 
				long len) {
			if(mCallBack != null) {
				mCallBack.onDownloadProgressChanged(percent);
			} // if
		} // onProgressChanged
		
	} // DownloadPictureTaskCallBack
	
	/**
	 * Caller-side callback; success is true only when the bytes were written to disk.
	 */
	public interface DownloadFileTaskCallBack {
		public void onDownloadCompleted(boolean success);
		public void onDownloadProgressChanged(int percent);
	} // DownloadFileTaskCallBack
	
	/**
	 * Same folder setup as createTempImageFile, returning the sending folder itself, for example
	 * as the folder for createTempAudioFile.
	 */
	public static File createTempMediaFileFolder(Context context, String window_id) {
		File rootFolder = getRootFolder(context);
		File windowFolder = new File(rootFolder, FileUtilities.clearPathManipulation(window_id));
		if (!windowFolder.exists()) {
			windowFolder.mkdir();
		} // if
		
		File sendingFolder = new File(windowFolder, "sending");
		if (!sendingFolder.exists()) {
			sendingFolder.mkdir();
		} // if
		
		return sendingFolder;
	} // createTempMediaFileFolder
	
	/**
	 * Name from the current second plus .m4a inside audioFolder; neither the folder nor the file
	 * is created here.
	 */
	public static File createTempAudioFile(Context context, String audioFolder) {
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Date date = new Date();
		String fileName = dateFormat.format(date) + ".m4a";
		
		File destFile = new File(audioFolder, fileName);
		return destFile;
	} // createTempAudioFile
	
	/**
	 * Sending copy of an audio message: <window>/sending/<time_stamp>.m4a.
	 */
	public static File createSendingAudioFile(Context context, String window_id, String time_stamp) {
		File rootFolder = getRootFolder(context);
		File windowFolder = new File(rootFolder, FileUtilities.clearPathManipulation(window_id));
		if (!windowFolder.exists()) {
			windowFolder.mkdir();
		} // if
		
		File sendingFolder = new File(windowFolder, "sending");
		if (!sendingFolder.exists()) {
			sendingFolder.mkdir();
		} // if

		File audioFile = new File(sendingFolder, FileUtilities.clearPathManipulation(time_stamp) + ".m4a");
		return audioFile;
	} // createSendingAudioFile
	
	/**
	 * Received audio lives under "media", the folder moveSendingAudio moves sent files into.
	 */
	public static File createAudioFile(Context context, String window_id, String time_stamp) {
		File rootFolder = getRootFolder(context);
		File windowFolder = new File(rootFolder, FileUtilities.clearPathManipulation(window_id));
		if (!windowFolder.exists()) {
			windowFolder.mkdir();
		} // if
		
		File mediaFolder = new File(windowFolder, "media");
		if (!mediaFolder.exists()) {
			mediaFolder.mkdir();
		} // if
		
		File audioFile = new File(mediaFolder, FileUtilities.clearPathManipulation(time_stamp) + ".m4a");
		return audioFile;
	} // createAudioFile
	  
	/**
	 * Audio downloads use fileType 5 and never the thumbs flag.
	 */
	public static DownloadFileTask2 downloadAudioFile(Context _context,
			String media_url,
			String window_id,
			String time_stamp,
			String outputFilePath,
			DownloadFileTaskCallBack _callBack) { 
		return downloadFile(_context, 
				media_url, 
				window_id, 
				time_stamp, 
				false, 
				5, outputFilePath, _callBack);
	} // downloadAudioFile
	
	/**
	 * Audio counterpart of deleteSendingImage, for <ts>.m4a in the sending folder of both roots.
	 */
	public static void deleteSendingAudio(Context _context, String window_id, String time_stamp) {
		window_id = FileUtilities.clearPathManipulation(window_id);
		String fileName = FileUtilities.clearPathManipulation(time_stamp) + ".m4a";
		
		File rootExternal = getRootFolder_External(_context);
		if (rootExternal != null) {
			File windowFolder1 = new File(rootExternal, window_id);
			File mediaFolder1 = new File(windowFolder1, "sending");
			new File(mediaFolder1, fileName).delete();
		} // if
		
		File rootInternal = getRootFolder_Internal(_context);
		File windowFolder2 = new File(rootInternal, window_id);
		File mediaFolder2 = new File(windowFolder2, "sending");
		new File(mediaFolder2, fileName).delete();
	} // deleteSendingAudio
	
	/**
	 * Takes no Context, so it uses only the cached roots and does nothing for a root no Context
	 * call has filled. The external root is tried first and a successful rename returns; otherwise
	 * the internal root is tried. Each rename stays inside one root, so source and target share a
	 * filesystem.
	 */
	public static void moveSendingAudio(String window_id, String time_stamp) {
		window_id = FileUtilities.clearPathManipulation(window_id);
		String fileName = FileUtilities.clearPathManipulation(time_stamp) + ".m4a";
		
		File rootExternal = getRootFolder_External();
		if (rootExternal != null) {
			File windowFolder1 = new File(rootExternal, window_id);
			File mediaFolder1 = new File(windowFolder1, "sending");
			File srcFile = new File(mediaFolder1, fileName);
			if (srcFile.exists()) {
				File mediaFolder = new File(windowFolder1, "media");
				if (!mediaFolder.exists()) {
					mediaFolder.mkdir();
				} // if
				
				File destFile = new File(mediaFolder, fileName);
				if (srcFile.renameTo(destFile)) {
					return;
				} // if
			} // if
		} // if
		
		File rootInternal = getRootFolder_Internal();
		if (rootInternal != null) {
			File windowFolder2 = new File(rootInternal, window_id);
			File mediaFolder2 = new File(windowFolder2, "sending");
			File srcFile = new File(mediaFolder2, fileName);
			if (srcFile.exists()) {
				File mediaFolder = new File(windowFolder2, "media");
				if (!mediaFolder.exists()) {
					mediaFolder.mkdir();
				} // if
				
				File destFile = new File(mediaFolder, fileName);
				srcFile.renameTo(destFile);
			} // if
		} // if
	} // moveSendingAudio
	
	/**
	 * Always returns true; the outcome shows only as a toast. Prefers the received media copy and
	 * falls back to the sending copy; both are named <time_stamp>.m4a, so destFile's name fits
	 * either.
	 */
	public static boolean saveAudioToExternal(Context context, String window_id, String time_stamp) {
		// check external memory card
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(context, R.string.save_check_external, Toast.LENGTH_LONG).show();
			return true;
		} // if
		
		File externalFolder = CommonUtilities.getDownloadDir(context);
		File srcFile = ChatImageHelper.createAudioFile(context, window_id, time_stamp);
		File destFile = new File(externalFolder, srcFile.getName());

		if (!srcFile.exists()) {
			srcFile = ChatImageHelper.createSendingAudioFile(context, window_id, time_stamp);
		} // if
		
		if (srcFile.exists()) {
			try {
				copyFile(srcFile, destFile);
				
				// Asks the media scanner to index the new file so it shows up in other apps.
				MediaScannerConnection.scanFile(context, 
						new String[] { destFile.getPath() }, 
						null, null);

				Toast.makeText(context, R.string.ok, Toast.LENGTH_SHORT).show();
			} catch (IOException ioe) {
				Toast.makeText(context, R.string.download_file_failed, Toast.LENGTH_SHORT).show();
			} // try-catch
		} else {
			Toast.makeText(context, R.string.download_file_failed, Toast.LENGTH_SHORT).show();	
		} // if
		
		return true;
	} // saveAudioToExternal

	public static void moveSendingImage(String s, String s1)
	{
		   return;
	}
}
