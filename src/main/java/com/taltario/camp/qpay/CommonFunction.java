package com.taltario.camp.qpay;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.syriza.cmp.library.FileUtilities;
import com.syriza.cmp.library.UserTokenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the QPay screens and APIs: sizes, the QPay API's AES encoding, date and amount
 * texts, the message dialog, the action bar and image downloads. Instances hold no state, so
 * callers just use new CommonFunction().
 */
public class CommonFunction {

    /**
     * Result codes that unwind a chain of screens. Each screen passes the code it gets on to its
     * own caller until the screen named by the code handles it. They differ from RESULT_CANCELED
     * (0), RESULT_OK (-1) and 1, which the screens use to close the chain. BACK_MAIN_PAGE is also
     * used as a request code, so all of them stay within the 16 bits a request code may use.
     */
    public static final int BACK_MAIN_PAGE = 1001;
    public static final int BACK_TRANSACTIONLOG_CANCEL = 1002;
    public static final int BACK_MY_SETTING = 1003;
    public static final int BACK_MY_PAGE = 1004;
    public static final int BACK_MYACCOUNTFRAGMENT = 1005;
    public static final int BACK_TRANSFER = 1006;

    // Dates of transactions and deposits, e.g. "2018/11/01 09:06:59". The transaction log's date
    // query compares this text, so it must keep this form.
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    // Dates of notices, e.g. "2018-11-01 09:06:59". Notices.get30Days reads them with SQLite's
    // strftime, which needs dashes.
    private static final String NOTICE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public int pxFromDp(final Context context, final float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    //region QPay API encoding
    /**
     * Every QPay request body and reply is AES/CBC/PKCS5Padding with the key and IV of
     * R.string.qpay_aes_key and R.string.qpay_aes_iv (UTF-8 bytes, 16 each), sent as Base64
     * without line breaks. Returns null if the text cannot be encrypted.
     */
    public String EncryptAES(String text) {
        try {
            Cipher cipher = getAESCipher(Cipher.ENCRYPT_MODE);
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the text is not Base64 of a text encrypted with this key, callers check
     * for it. An empty text (e.g. an empty error reply) holds no block, so it is null too.
     */
    public String DecryptAES(String text) {
        try {
            if (text.isEmpty()) return null;
            Cipher cipher = getAESCipher(Cipher.DECRYPT_MODE);
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The callers have no Context at hand (new CommonFunction().EncryptAES(...)), so the key is
     * read from the resources of the running application.
     */
    private Cipher getAESCipher(int mode) throws Exception {
        Context context = getApplicationContext();
        byte[] key = context.getString(R.string.qpay_aes_key).getBytes("UTF-8");
        byte[] iv = context.getString(R.string.qpay_aes_iv).getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * ActivityThread.currentApplication() is the application of this process; it is reached by
     * reflection because the SDK does not publish it.
     */
    private static Context getApplicationContext() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
    //endregion

    /**
     * The same device gives the same ID: a UUID made from the lengths of its build names and its
     * serial ("unknown" where the serial is not readable).
     */
    public String getUniquePsuedoID() {
        String devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        String serial = Build.SERIAL;
        return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Builds, but does not show, the one-button message dialog (R.layout.dialog) sized to the
     * screen: 75% of the width with a 1.8:1 ratio, the text centred above a green button. The
     * button dismisses the dialog until the caller sets its own listener on R.id.btn_confirm.
     */
    public Dialog showProgressDialog(int ScreenWidth, int ScreenHeight, Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog);
        dialog.setCanceledOnTouchOutside(false);
        View lldialog = dialog.findViewById(R.id.lldialog);
        lldialog.getLayoutParams().width = (int) (ScreenWidth * 0.75);
        lldialog.getLayoutParams().height = (int) (ScreenWidth * 0.75 / 1.8);

        TextView txt_dialog = (TextView) dialog.findViewById(R.id.txt_dialog);
        txt_dialog.setText(message);
        // The text is measured on one line, then split over the dialog width less 30dp.
        txt_dialog.measure(0, 0);
        int messageLineCount = (int) Math.ceil((double) txt_dialog.getMeasuredWidth() / (ScreenWidth * 0.75 - pxFromDp(context, 30)));
        int totalMessageHeight = txt_dialog.getMeasuredHeight() * messageLineCount;
        int messagePadding = (int) (((ScreenWidth * 0.75 / 1.8) - pxFromDp(context, 20) - (ScreenHeight * 0.06) - totalMessageHeight) / 2);
        txt_dialog.setPadding(txt_dialog.getPaddingLeft(), messagePadding, txt_dialog.getPaddingRight(), txt_dialog.getPaddingBottom());

        Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        btn_confirm.setWidth((int) (ScreenWidth * 0.75 - pxFromDp(context, 20)));
        btn_confirm.setHeight((int) (ScreenHeight * 0.06));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(pxFromDp(context, 12));
        gd.setColor(Color.parseColor("#05803C"));
        btn_confirm.setBackground(gd);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Points with thousands separators, e.g. 1234 gives "1,234" and -800 gives "-800". The comma
     * does not depend on the locale, because callers remove it again with replace(",", "").
     */
    public String FormatCost(int cost) {
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(cost);
    }

    //region dates
    /**
     * Returns null when the text is not a transaction date such as "2018/11/01 09:06:59".
     */
    public Date ConvertToDate(String date) {
        return parseDate(date, DATE_FORMAT);
    }

    /**
     * Returns null when the text is not a notice date such as "2018-11-01 09:06:59".
     */
    public Date ConvertNoticeDate(String date) {
        return parseDate(date, NOTICE_DATE_FORMAT);
    }

    /**
     * The shown form of a transaction or notice date: "yyyy/MM/dd HH:mm:ss", a date and a time
     * with one space between them. Text in neither form is returned as it is.
     */
    public String ConvertToDateString(String date) {
        Date value = parseDate(date, DATE_FORMAT);
        if (value == null) value = parseDate(date, NOTICE_DATE_FORMAT);
        if (value == null) return date;
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(value);
    }

    /**
     * The date of the newest notice one second later, in the notice form, so that the next
     * notice list request starts after it. An empty text (no notice yet) stays empty; text in
     * neither date form is returned as it is.
     */
    public String DateAddOneSecondString2(String date) {
        if (date == null || date.isEmpty()) return "";
        Date value = parseDate(date, NOTICE_DATE_FORMAT);
        if (value == null) value = parseDate(date, DATE_FORMAT);
        if (value == null) return date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        calendar.add(Calendar.SECOND, 1);
        return new SimpleDateFormat(NOTICE_DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    /**
     * The date and time sent with a payment and hashed into its check number, e.g.
     * "20181101090659".
     */
    public String dateNowForCheckNO() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    private Date parseDate(String date, String format) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setLenient(false);
            return dateFormat.parse(date);
        } catch (Exception e) {
            return null;
        }
    }
    //endregion

    /**
     * The check number of a payment: the SHA-512 of the text as lowercase hex.
     */
    public String checkNumberForPayment(String text) {
        return UserTokenHelper.computeSha512Hash(text);
    }

    /**
     * The code shown under a barcode, in groups: "229279-7635-7246-4871-xuyd" gives
     * "229279 7635 7246 4871 xuyd".
     */
    public String ConvertToCodeTextString(String code) {
        return code.replace("-", " ");
    }

    /**
     * HTML for Html.fromHtml: the text in the given colour, e.g. "#D0021B".
     */
    public String getColoredSpanned(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * Dims the view while it is pressed. The touch is not consumed, so its click listener still
     * runs.
     */
    public void addClickEffect(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Opens url in whichever app handles ACTION_VIEW. A null url, or no app able to handle it,
     * does nothing.
     */
    public void openUrl(Context context, String url) {
        if (url == null)
            return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * The back arrow in dark grey, for the white action bar.
     */
    public Drawable getColoredArrow(Resources resources) {
        Drawable arrow = resources.getDrawable(R.drawable.abc_ic_ab_back_material).mutate();
        arrow.setColorFilter(Color.parseColor("#4A4A4A"), PorterDuff.Mode.SRC_ATOP);
        return arrow;
    }

    //region action bar
    /**
     * A white action bar showing the title in R.layout.custom_actionbar, with no back arrow, and
     * a white status bar with dark icons.
     */
    public void setActionBarAndStatusBar(Context context, AppCompatActivity activity, int titleRes) {
        setActionBar(activity, context.getString(titleRes));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void setActionBarAndStatusBarAndArrow(Context context, AppCompatActivity activity, int titleRes, Resources resources) {
        setActionBarAndStatusBarAndArrow(context, activity, context.getString(titleRes), resources);
    }

    /**
     * As setActionBarAndStatusBar, with the dark back arrow.
     */
    public void setActionBarAndStatusBarAndArrow(Context context, AppCompatActivity activity, String title, Resources resources) {
        setActionBar(activity, title);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(getColoredArrow(resources));
    }

    private void setActionBar(AppCompatActivity activity, String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_actionbar);
        TextView textTitle = (TextView) actionBar.getCustomView().findViewById(R.id.textView);
        textTitle.setText(title);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        activity.getWindow().setStatusBarColor(Color.WHITE);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    //endregion

    //region image downloads
    /**
     * Shows the picture at the given url in the image view.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView mImageView;

        public DownloadImageTask(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try (InputStream in = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // A failed download leaves the view as it was.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Shows the picture at the given url in the image view and keeps it as the file named fileId
     * in the cache folder. With isReload false an existing file is shown without downloading
     * (user photos, keyed by user id); with isReload true the picture is always downloaded again
     * (article pictures, whose keys "<articleId>00" and "<articleId>01" are shared by several
     * pictures). The file is read back through the content resolver.
     */
    public static class DownloadImageFileContextTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView mImageView;
        private final Context mContext;
        private final String mFileId;
        private final boolean mIsReload;
        private final ContentResolver mContentResolver;

        public DownloadImageFileContextTask(ImageView imageView, Context context, String fileId, boolean isReload, ContentResolver contentResolver) {
            mImageView = imageView;
            mContext = context;
            mFileId = fileId;
            mIsReload = isReload;
            mContentResolver = contentResolver;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            File file = new File(mContext.getCacheDir(), FileUtilities.clearPathManipulation(mFileId));
            try {
                if (mIsReload || !file.exists()) {
                    try (InputStream in = new URL(urls[0]).openStream();
                         FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = in.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                        }
                    }
                }
                try (InputStream in = mContentResolver.openInputStream(Uri.fromFile(file))) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A half-written file must not be shown later as the picture.
                file.delete();
                return null;
            }
        }

        // A failed download leaves the view as it was.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
    //endregion
}
