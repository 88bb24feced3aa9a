package com.syriza.cmp.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.syriza.cmp.R;
import com.syriza.cmp.data.ImageFileType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the library and the app: language, versions, network state, files in
 * the download folder, and picture files.
 */
public class CommonUtilities {

    /** Longest side, in pixels, of a picture compressed for upload */
    private static final int COMPRESS_IMAGE_WIDTH_HEIGHT = 1024;
    private static final int COMPRESS_IMAGE_QUALITY = 80;

    //region language, version, network

    /**
     * The language as a browser sends it: "zh-CN" for Chinese in China, "zh-TW" for any other
     * Chinese, and "en-US" for every other language.
     */
    public static String getLanguageLikeBrowser() {
        String languageCode = Locale.getDefault().getLanguage();
        if (languageCode.equals("zh")) {
            if (Locale.getDefault().getCountry().equalsIgnoreCase("cn")) {
                return "zh-CN";
            }
            return "zh-TW";
        }
        return "en-US";
    }

    /**
     * The app's versionName, or "" when the package cannot be looked up.
     */
    public static String getAPPVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The active network for error logs, e.g. "WIFI CONNECTED", or "none".
     */
    public static String getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (activeNetInfo == null) {
            return "none";
        }
        return activeNetInfo.getTypeName() + " " + activeNetInfo.getState();
    }

    //endregion

    //region text

    /**
     * Parses "true" or "false" in any case, with surrounding blanks.
     * @throws IllegalArgumentException for any other text
     */
    public static boolean stringToBool(String value) {
        String text = value.trim();
        if (text.equalsIgnoreCase("true")) {
            return true;
        }
        if (text.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean: " + value);
    }

    public static String getDateTime(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(date);
    }

    /**
     * Drops the query string, e.g. "a/b/p.png?v=2" gives "a/b/p.png".
     */
    public static String getFileUrlWithoutQueryString(String fileUrl) {
        int index = fileUrl.indexOf('?');
        return index >= 0 ? fileUrl.substring(0, index) : fileUrl;
    }

    //endregion

    //region download folder

    /**
     * The app's own download folder, its external files folder (which holds the downloaded
     * pictures), created when missing; null when external storage is unavailable.
     */
    public static File getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Copies the file into the download folder under its own name, and tells the user the result.
     */
    public static void saveFileToExternalDownloadDir(Context context, String filePath) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(context, R.string.save_check_external, Toast.LENGTH_LONG).show();
            return;
        }

        File srcFile = new File(FileUtilities.clearPathManipulationOnly(filePath));
        File destFile = new File(getDownloadDir(context), srcFile.getName());
        try {
            FileUtilities.copyFileUsingFileChannels(srcFile, destFile);
            // Makes the copy visible to other apps without waiting for a system rescan.
            MediaScannerConnection.scanFile(context, new String[] { destFile.getPath() }, null, null);
            Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(context, R.string.download_file_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the file into the document the user picked (a content URI from ACTION_CREATE_DOCUMENT),
     * and tells the user the result.
     */
    public static void saveFileToExternal(Context context, String filePath, Uri destUri) {
        File srcFile = new File(FileUtilities.clearPathManipulationOnly(filePath));
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(srcFile);
            output = context.getContentResolver().openOutputStream(destUri);
            if (output == null) {
                throw new IOException("Cannot open " + destUri);
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(context, R.string.download_file_failed, Toast.LENGTH_SHORT).show();
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    //endregion

    //region pictures by file name (app files folder)

    private static File getPictureDir(Context context) {
        File dir = new File(context.getFilesDir(), "pictures");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File getPictureFile(Context context, String fileName) {
        return new File(getPictureDir(context), new File(fileName).getName());
    }

    /**
     * Saves the bytes as a picture file.
     * @return the file's path, or "" when it could not be written
     */
    public static String writePictureFile(Context context, String fileName, byte[] data) {
        File file = getPictureFile(context, fileName);
        if (writeFile(file, data)) {
            return file.getAbsolutePath();
        }
        return "";
    }

    /**
     * @return the picture file's path, or null when there is no such file
     */
    public static String ifPictureFileExist(Context context, String fileName) {
        File file = getPictureFile(context, fileName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Deletes a picture file, given by name or by the path writePictureFile or compressImage
     * returned.
     */
    public static boolean deletePictureFile(Context context, String fileName) {
        return getPictureFile(context, fileName).delete();
    }

    /**
     * Makes a JPEG copy no larger than 1024 pixels a side for upload.
     * @return the copy's path, or null when the image cannot be decoded or written
     */
    public static String compressImage(Context context, String imageFilePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFilePath, options);

        BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
        resizeOptions.inSampleSize = getSampleSizeToFit(options, COMPRESS_IMAGE_WIDTH_HEIGHT);
        return writeCompressedImage(context, BitmapFactory.decodeFile(imageFilePath, resizeOptions));
    }

    /**
     * As compressImage(Context, String), reading the image from a descriptor. The descriptor is
     * read twice, so it must be a seekable file.
     */
    public static String compressImage(Context context, FileDescriptor fd) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
        resizeOptions.inSampleSize = getSampleSizeToFit(options, COMPRESS_IMAGE_WIDTH_HEIGHT);
        return writeCompressedImage(context, BitmapFactory.decodeFileDescriptor(fd, null, resizeOptions));
    }

    private static String writeCompressedImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_IMAGE_QUALITY, stream);
        bitmap.recycle();

        String path = writePictureFile(context, "compress_" + new Date().getTime() + ".jpg", stream.toByteArray());
        return path.length() > 0 ? path : null;
    }

    /**
     * The file path behind a MediaStore image URI, or null when the provider gives none.
     */
    public static String getImageFilePath(Context context, Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            path = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    //endregion

    //region pictures by user id (external storage)

    /**
     * User pictures are kept as "<userid>.png" or "<userid>.jpg" in one folder on external
     * storage, like the server's CampImage/User.
     */
    private static File getUserPictureFile(String userid, ImageFileType filetype) {
        File dir = new File(Environment.getExternalStorageDirectory(), "CampImage/User");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, FileUtilities.clearPathManipulation(userid) + ImageFileType.getFileExtension(filetype));
    }

    public static boolean hasPicture(String userid, ImageFileType filetype) {
        return getUserPictureFile(userid, filetype).exists();
    }

    public static String getPicturePathIfExist(String userid, ImageFileType filetype) {
        File file = getUserPictureFile(userid, filetype);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public static boolean savePicture(String userid, byte[] data, ImageFileType filetype) {
        return writeFile(getUserPictureFile(userid, filetype), data);
    }

    public static boolean deletePicture(String userid, ImageFileType filetype) {
        return getUserPictureFile(userid, filetype).delete();
    }

    //endregion

    //region bitmaps and bytes

    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        return Bitmap2Bytes(bitmap, ImageFileType.PNG);
    }

    /**
     * JPEG for ImageFileType.JPEG, otherwise PNG; null for a null bitmap.
     */
    public static byte[] Bitmap2Bytes(Bitmap bitmap, ImageFileType filetype) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(filetype == ImageFileType.JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Scales the image down by halving until one side would reach the requested size, and returns
     * it as PNG. Bytes that do not decode are returned unchanged.
     */
    public static byte[] resizeBitmap(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
        resizeOptions.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, resizeOptions);
        if (bitmap == null) {
            return data;
        }

        byte[] result = Bitmap2Bytes(bitmap);
        bitmap.recycle();
        return result;
    }

    private static int getSampleSizeToFit(BitmapFactory.Options options, int maxSide) {
        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > maxSide
                || options.outHeight / inSampleSize > maxSide) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static int getSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // A power of 2 gives the best quality rendering.
        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > reqWidth
                && options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Reads the whole body of a GET request.
     * @return the bytes, or null when the request fails or the status is not 200
     */
    public static byte[] byteFromUrl(String url) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(input);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //endregion

    private static boolean writeFile(File file, byte[] data) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(output);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
