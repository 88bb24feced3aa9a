/*
 * Serves files from the app's download directories to other apps through content URIs, and answers
 * one user-id lookup. Static builders make URIs whose path is file followed by a canonical
 * absolute path. openFile, getType and query turn such a URI back into a File through
 * getFileForUri, which canonicalizes the path and throws SecurityException for anything outside
 * the allowed roots. A userinfo URI is handled only by query, which returns the current user from
 * preferences. Insert, update and delete always throw.
 */
package com.syriza.cmp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.FileUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class ShareFileProvider extends ContentProvider {

    /**
     * Default projection for file queries, and the column set of the empty cursor returned when no
     * requested column is known.
     */
    private static final String[] COLUMNS = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /**
     * Path prefixes for the URI kinds. The builders prepend them without a slash, and the parsers
     * look for them right after the leading slash of the encoded path.
     */
    private static final String PATH_FILE = "file";
    private static final String PATH_USERINFO = "userinfo/";
    private static final String PATH_DATABASE = "database/";

    private static final String COLUMNS_INFO_USER_ID = "user_id";

    /**
     * Every URI built here carries this authority, so the provider has to be registered under the
     * same one for the resolver to route those URIs to it.
     */
    private static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; the context is fetched later through getContext when a request
        // needs it.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // For a path outside the allowed roots, getFileForUri throws SecurityException, which
        // reaches the caller instead of a null return.
        final File file = getFileForUri(uri);
        if (file != null) {
            return ParcelFileDescriptor.open(file, modeToMode(mode));
        }
        return null;
    }

    @Override
    public String getType(final Uri uri) {
        final File file = getFileForUri(uri);
        if (file != null) {
            final String fileName = getFileName(file);
            // lastDot is the index just after the last dot, so 0 means there is no dot. For
            // report.PDF it is 7 and the extension becomes pdf; for archive. it equals the length,
            // so the generic type is used.
            final int lastDot = fileName.lastIndexOf(".") + 1;
            if ((lastDot > 0) && (lastDot < fileName.length())) {
                final String extension = fileName.substring(lastDot).toLowerCase(Locale.US);
                final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (type != null) {
                    return type;
                }
            }
        }
        // Fallback for a file with no extension or an unknown one, and for a URI that is not a
        // file URI.
        return "application/octet-stream";
    }

    @SuppressWarnings("resource")
    private File getFileForUri(final Uri uri) {
        String path = uri.getEncodedPath();
        if (path != null) {
            // Decoding undoes the escapes that Uri.encode added in getUriForFile before any check
            // runs.
            path = Uri.decode(path);
            if (path != null) {
                // Expects /file followed by an absolute path. For
                // /file/storage/emulated/0/Download/a.pdf both checks pass, and substring(5)
                // leaves /storage/emulated/0/Download/a.pdf.
                if ((path.length() > 4) && path.startsWith(PATH_FILE, 1)) {
                    final String target = path.substring(5);
                    final File f = new File(FileUtilities.clearPathManipulationOnly(target));
                    File canonicalFile;
                    try {
                        // Canonicalizing resolves dot-dot segments and symbolic links, so the root
                        // check below sees the real location rather than the spelled one.
                        canonicalFile = f.getCanonicalFile();
                    }
                    catch (final IOException e) {
                        throw new IllegalArgumentException("Failed to resolve canonical path for " + f);
                    }
                    if (!checkAllowFilePath(canonicalFile.getAbsolutePath())) {
                        throw new SecurityException("Resolved path jumped beyond configured root");
                    }
                    return canonicalFile;
                }
            }
        }
        return null;
    }

    /**
     * Check if the file is allowed to access or not.
     *
     * @param absPath the file path to check
     * @return true if the path lies under one of the allowed download directories
     */
    protected boolean checkAllowFilePath(String absPath) {
        // Two roots are tried in turn: the app's own download directory, then the shared public
        // Downloads directory. A null root is skipped, and each root's absolute path is compared
        // as it is, without canonicalizing.
        File file = CommonUtilities.getDownloadDir(getContext());
        if (file != null && isUnderRoot(absPath, file)) {
            return true;
        }
        if ((file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) != null
                && isUnderRoot(absPath, file)) {
            return true;
        }
        return false;
    }

    /**
     * A path counts as under the root when it equals the root or starts with the root plus a
     * separator. For root /sdcard/Download, /sdcard/Download/a.txt matches but
     * /sdcard/Download2/a.txt does not, although a bare prefix test would accept it.
     */
    private static boolean isUnderRoot(String absPath, File root) {
        final String rootPath = root.getAbsolutePath();
        if (absPath.equals(rootPath)) {
            return true;
        }
        final String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return absPath.startsWith(prefix);
    }

    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context, file, null);
    }

    public static Uri getUriForFile(Context context, File file, String displayName) {
        String path;
        try {
            // The canonical path is what gets embedded, so getFileForUri later resolves to the
            // same location.
            path = file.getCanonicalPath();
        }
        catch (final IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        final String authority = getAuthority(context);
        // Slashes stay unescaped so the path keeps its segments. For /storage/My File.pdf the
        // encoded path is file/storage/My%20File.pdf, and the builder adds a leading slash because
        // an authority is set.
        final String encodedPath = PATH_FILE + Uri.encode(path, "/");

        Builder builder = new Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .encodedPath(encodedPath);

        if (displayName != null) {
            // query returns this value as DISPLAY_NAME in place of the file's real name; openFile
            // and getType ignore it.
            builder = builder.appendQueryParameter("fileName", displayName);
        }
        return builder.build();
    }

    public static Uri getUriForDatabase(Context context, String databaseName) {
        final String authority = getAuthority(context);
        // The database prefix lacks the file prefix, so getFileForUri returns null for these URIs
        // and they are handled like any other non-file URI.
        final String encodedPath = PATH_DATABASE + Uri.encode(databaseName, "/");
        return new Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).encodedPath(encodedPath)
                .build();
    }

    public static Uri getUriForUserInfo(Context context) {
        final String authority = getAuthority(context);
        // The path /userinfo/ has length 10, so it passes the length and prefix checks in query.
        return new Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).encodedPath(PATH_USERINFO)
                .build();
    }

    @Override
    public int delete(final Uri uri, final String s, final String[] as) {
        throw new UnsupportedOperationException("No external delete");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentvalues) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public Cursor query(final Uri uri, String[] projection, final String s, final String[] as, final String s1) {
        // Userinfo is matched on the raw encoded path before any file handling, so it never
        // reaches getFileForUri.
        final String path = uri.getEncodedPath();
        if ((path != null) && (path.length() > 9) && path.startsWith(PATH_USERINFO, 1)) {
            MatrixCursor cursor = null;
            // Only a one-column projection is answered; any other shape, including null, returns a
            // null cursor. If that column is user_id, its value is the current user from
            // preferences; otherwise the single row holds null.
            if (projection != null && projection.length == 1) {
                final Object[] values = new String[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (COLUMNS_INFO_USER_ID.equals(projection[i])) {
                        values[i] = new AppSharedSystemPreference(getContext()).getCurrentUserFromPreference();
                    }
                }
                cursor = new MatrixCursor(projection, 1);
                cursor.addRow(values);
            }
            return cursor;
        }
        // For file URIs the requested columns are filtered down to DISPLAY_NAME and SIZE, in
        // request order, and unknown columns are dropped.
        final File file = getFileForUri(uri);
        if (file != null) {
            if (projection == null) {
                projection = ShareFileProvider.COLUMNS;
            }
            final String fileName = uri.getQueryParameter("fileName");
            String[] cols = new String[projection.length];
            Object[] values = new Object[projection.length];
            int length = 0;
            // For a projection of _data and DISPLAY_NAME, only DISPLAY_NAME is kept, so length
            // ends at 1 and both arrays are trimmed to one slot.
            for (final String col : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                    cols[length] = OpenableColumns.DISPLAY_NAME;
                    values[length++] = (fileName != null) ? fileName : getFileName(file);
                }
                else if (OpenableColumns.SIZE.equals(col)) {
                    cols[length] = OpenableColumns.SIZE;
                    values[length++] = file.length();
                }
            }
            if (length > 0) {
                cols = copyOf(cols, length);
                values = copyOf(values, length);
                final MatrixCursor cursor = new MatrixCursor(cols, 1);
                cursor.addRow(values);
                return cursor;
            }
            // None of the requested columns is known, so the result is a cursor with the default
            // columns and no rows.
            return new MatrixCursor(ShareFileProvider.COLUMNS, 1);
        }
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues contentvalues, final String s, final String[] as) {
        throw new UnsupportedOperationException("No external update");
    }

    /**
     * Overridable, so a subclass can change the name that getType and query report when no
     * fileName parameter is given.
     */
    protected String getFileName(final File file) {
        return file.getName();
    }

    private static int modeToMode(final String mode) {
        // Each accepted mode string maps to a fixed flag value for ParcelFileDescriptor.open; any
        // other string, including null, throws IllegalArgumentException.
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        }
        if ("w".equals(mode) || "wt".equals(mode)) {
            return 738197504;
        }
        if ("wa".equals(mode)) {
            return 704643072;
        }
        if ("rw".equals(mode)) {
            return 939524096;
        }
        if ("rwt".equals(mode)) {
            return 1006632960;
        }
        throw new IllegalArgumentException("Invalid mode: " + mode);
    }

    /**
     * Keeps the first newLength entries, trimming the column array to the columns actually filled.
     */
    private static String[] copyOf(final String[] original, final int newLength) {
        final String[] result = new String[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    /**
     * Same trimming for the values, which mix String names and Long sizes.
     */
    private static Object[] copyOf(final Object[] original, final int newLength) {
        final Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }
}
