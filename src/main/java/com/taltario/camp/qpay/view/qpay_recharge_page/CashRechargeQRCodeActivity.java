/*
 * Shows a transfer QR code for one recharge entry, which arrives as a JSON DepositCollectionModel
 * in the "rechargeHistory" extra. onCreate parses the entry and GenerateQrCodeNew fills its bank
 * account ID and amount into a fixed payload template. ZXing encodes the payload into a 180 dp
 * square with high error correction and no margin. A 35 dp logo is then scaled and drawn over the
 * centre of the code. The home button sets result 777, and the close item finishes without setting
 * a result.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.DepositCollectionModel;

import java.util.EnumMap;
import java.util.Map;

public class CashRechargeQRCodeActivity extends AppCompatActivity
{
    Context context;
    private DepositCollectionModel rechargeHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_recharge_qrcode);
        context = this;
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, R.string.txt_qrcode_recharge, getResources());

        String info = getIntent().getExtras().getString("rechargeHistory", "");
        // An empty or missing entry leaves rechargeHistory unset.
        if (!info.isEmpty())
        {
            Gson gson = new Gson();
            rechargeHistory = gson.fromJson(info, DepositCollectionModel.class);
        }

        GenerateQrCodeNew();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Use getMenuInflater() to get a MenuInflater instance, then call inflate on it
        // to render your menu resource file into the menu that Android passes into the onCreateOptionsMenu method.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);

        final MenuItem itemconfirm = menu.findItem(R.id.action_car_confirm);
        itemconfirm.setVisible(false);

        final MenuItem itemclose = menu.findItem(R.id.action_car_close);
        itemclose.setVisible(true);

        return true;
    }

    public void GenerateQrCodeNew()
    {
        // The account ID is parsed as a long and zero-padded to 16 digits, e.g. "12345" becomes
        // "0000000000012345"; the #AMOUNT# placeholder is filled in below.
        String TRANSFER_QR_CODE = "TWQRP://822NTTransfer/158/02/V1?D6=" + String.format("%016d",Long.parseLong(rechargeHistory.getBankAccountID())) + "&D5=822&D1=#AMOUNT#00&D10=901";

        String QRcode = TRANSFER_QR_CODE;
        if (TRANSFER_QR_CODE != null)
        {
            // Example: an amount of 500 makes the D1 field read "50000", because of the "00" that
            // follows the placeholder.
            QRcode = QRcode.replace("#AMOUNT#",String.valueOf(rechargeHistory.getAmount()));
        }

        // The bitmap size is in pixels, e.g. 540 at density 3.0.
        int QRCODE_WIDTH = new CommonFunction().pxFromDp(context,180);
        int QRCODE_HEIGHT = new CommonFunction().pxFromDp(context,180);
        Bitmap bitmap;

        // Any failure while encoding or drawing is swallowed, and the image view is left
        // unchanged.
        try
        {
            BitMatrix bitMatrix;
            Map<EncodeHintType, Object> hintMap =
                    new EnumMap<EncodeHintType, Object>(
                            EncodeHintType.class);

            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 0);
            // Level H lets a QR code survive damage to part of its area, which leaves room for the
            // logo drawn over its centre.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H);

            bitMatrix = new MultiFormatWriter().encode(QRcode, BarcodeFormat.QR_CODE, QRCODE_WIDTH, QRCODE_HEIGHT, hintMap);


            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);

            Bitmap liveQR = null;
            Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.mipmap.img_code_qpay_1);
            // getResizedBitmap recycles the decoded logo, so only the resized bitmap it returns
            // may be used afterwards.
            bitmap1 = getResizedBitmap(bitmap1, new CommonFunction().pxFromDp(context,35),new CommonFunction().pxFromDp(context,35) );
            liveQR = mergeBitmaps(bitmap1,bitmap);



            ImageView img_qrcode = findViewById(R.id.img_qrcode);
            ConstraintLayout.LayoutParams ly_layoutParams1 = (ConstraintLayout.LayoutParams) img_qrcode.getLayoutParams();
            img_qrcode.setImageBitmap(liveQR);
        }
        catch (Exception e)
        {

        }

    }


    /**
     * Scales by per-axis factors, e.g. a 120x120 image resized to 105x105 gets 0.875 on both axes;
     * the input bitmap is recycled and must not be reused.
     */
    public Bitmap getResizedBitmap(Bitmap image, int newWidth, int newHeight)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        float scaleWidth = ((float) newWidth) / (float)width;
        float scaleHeight = ((float) newHeight) / (float)height;
// CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
// RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

// "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                image, 0, 0, width, height, matrix, false);
        image.recycle();
        return resizedBitmap;
    }

    /**
     * Copies the base bitmap onto a new one of the same size and config, then draws the overlay
     * centred; e.g. a 105 px logo on a 540 px code starts at (540-105)/2 = 217 on each axis.
     */
    public Bitmap mergeBitmaps(Bitmap overlay, Bitmap bitmap)
    {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        Bitmap combined = Bitmap.createBitmap(width, height, bitmap.getConfig());

        Canvas canvas = new Canvas(combined);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        canvas.drawBitmap(bitmap, new Matrix(), null);

        int centreX = (canvasWidth - overlay.getWidth()) / 2;
        int centreY = (canvasHeight - overlay.getHeight()) / 2;
        canvas.drawBitmap(overlay, centreX, centreY, null);
        return combined;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home://返回鈕被點選
                // Result code 777 is set before back navigation, while the close item finishes
                // without setting a result.
                setResult(777,null);
                onBackPressed();
                return true;
            case R.id.action_car_close:
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
