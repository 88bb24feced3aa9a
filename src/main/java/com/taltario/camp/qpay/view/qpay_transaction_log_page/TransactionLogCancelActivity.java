/*
 * Shows a transaction's cancellation code as a QR code and a CODE_128 barcode, then waits for word
 * that the merchant has processed it. onCreate reads the transaction ID, payment number, system ID
 * and amount from the intent, configures a RabbitMQ connection factory and starts a background
 * thread. That thread binds a queue to the "Transaction" topic exchange under the routing key
 * systemID + paymentNO. A delivered message goes through the main-thread handler, is parsed as a
 * PaymentConfirmModel and opens CodeScanPaymentSuccessActivity. If the broker cannot be reached, a
 * timer keeps polling API_Payment_QueryPaymentResult instead. onResume lays out the views and
 * builds both codes, and onStop cancels the timers, restores brightness and closes the connection,
 * using mqStopped and the activity's monitor to coordinate with the subscriber thread.
 */
package com.taltario.camp.qpay.view.qpay_transaction_log_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.syriza.cmp.library.AppSharedSystemPreference;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PaymentConfirmModel;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.restapi.mycar.API_Payment_QueryPaymentResult;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanPaymentSuccessActivity;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.TopologyRecoveryException;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TransactionLogCancelActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_ACTIVITY_MY_PROFILE_SETTING = 1;

    /**
     * Full-screen dialog that shows the enlarged barcode. createBarcodeBitmap dismisses the
     * previous instance and builds a new one each time it runs, so only the latest dialog is live.
     */
    private Dialog dialog;
    private boolean mIsFirstTime = true;
    /**
     * The activity itself, assigned at the end of onCreate. It is the Context for the dialog, the
     * API call and the success intent, and the exception handler casts it to Activity.
     */
    private Context content;
    /**
     * resultTimer is the polling timer made by checkTransactionResultTimer, and any earlier one is
     * cancelled before a new one is made. onStop cancels both timers when they are non-null.
     */
    private CountDownTimer countDownTimer,resultTimer;
    private int countdownTime = 3000;

    /**
     * Transaction ID that is encoded in both codes and sent to the query API. onCreate overwrites
     * it with the "transactionID" extra, or an empty string when that extra is absent.
     */
    private String codeText = "229279-7635-7246-4871-xuyd";
    /**
     * paymentNO and systemID are joined into ROUTING_KEY, so they must be read before
     * setUpConnectionFactory runs.
     */
    private String paymentNO = "";
    private String systemID = "";
    private String org_Text = "";

    /**
     * Whether the enlarged-code dialog should be visible. createBarcodeBitmap reads it after
     * rebuilding the dialog, so an enlarged view that was open stays open when onResume rebuilds
     * the screen.
     */
    private boolean showDialog = false;

    private boolean authResult = false;
    private int failedCount = 0;

    private int amount = 0;
    private String store = "";
    private String store_desc = "";
    private String mCurrentUser;
    private String mCompanyId;

    private ImageView imageViewBitmap;
    /**
     * Window brightness captured in onCreate before QueryUserData forces full brightness; onStop
     * writes it back.
     */
    private float screenBrightness;

    TextView txt_cancel_store_name,txt_title_hint_cancel_value,txt_title_hint_cancel_code;
    MenuItem action_car_confirm,action_goto_scan,action_car_close;

    private UserData mUserData;
    View imgEntryView;
    Display display;
    /**
     * Topic routing key the subscriber queue is bound with, so that only messages for this payment
     * are delivered.
     */
    String ROUTING_KEY = "";
    /**
     * Replaced by a fresh factory in setUpConnectionFactory before subscribe uses it.
     */
    ConnectionFactory factory = new ConnectionFactory();

    /**
     * Current broker connection. subscribe assigns it and onStop's closer thread clears it, each
     * while holding the activity's monitor, so a connection opened during onStop is either
     * published before the close or aborted.
     */
    private Connection mq_connection;
    /**
     * Volatile so the subscriber thread sees onStop's write. Only onStop sets it, to true, and
     * nothing in this class sets it back to false, so after the first stop the activity relies on
     * polling.
     */
    private volatile boolean mqStopped = false;
    /**
     * Background thread that opens the connection and registers the consumer; subscribe will not
     * start a second one while this one is alive.
     */
    Thread subscribeMsgThread;

    /**
     * Builds a new factory pointed at the broker on port 5672 with a fixed virtual host. The user
     * name and password are decrypted through CommonFunction.DecryptAES, and the connection
     * timeout is 300 ms.
     */
    private void setUpConnectionFactory() {
        factory = new ConnectionFactory();

        factory.setHost("broker.example");
        factory.setPort(5672);
        factory.setVirtualHost("QPAYMQPRODUCTION");

        factory.setUsername(new CommonFunction().DecryptAES("l8AarMXd7qZYOWZHl4M9mg=="));
        factory.setPassword(new CommonFunction().DecryptAES("fE6gJRayIMv+tCVXooM3Al=="));
        factory.setConnectionTimeout(300);

        new AppSharedSystemPreference(this);

        new CommonFunction().getUniquePsuedoID();

        // Relies on onCreate having read the extras first. For example, systemID "A1" and
        // paymentNO "99" give the key "A199"; if both are empty the key is empty.
        ROUTING_KEY = systemID + paymentNO;
        // Automatic connection and topology recovery are off, so a dropped connection is not
        // reopened by the client itself. The driver-exception callback below starts polling
        // instead.
        factory.setAutomaticRecoveryEnabled(false);
        factory.setTopologyRecoveryEnabled(false);
        factory.setNetworkRecoveryInterval(5000);  //連線有問題時重試的時間間隔
        // Only an unexpected connection-driver exception changes behaviour, by starting the
        // polling timer. Every other callback just logs.
        factory.setExceptionHandler(new ExceptionHandler() {
            @Override
            public void handleUnexpectedConnectionDriverException(com.rabbitmq.client.Connection connection, Throwable throwable) {
                Log.e("Exception",">>>handleUnexpectedConnectionDriverException");
                // This callback runs on a client library thread, so the timer is created on the UI
                // thread. content must already be assigned for the cast to work.
                Activity a = (Activity) content;
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkTransactionResultTimer();
                    }
                });
            }

            @Override
            public void handleReturnListenerException(com.rabbitmq.client.Channel channel, Throwable throwable) {
                Log.e("Exception",">>>handleReturnListenerException");
            }

            @Override
            public void handleFlowListenerException(com.rabbitmq.client.Channel channel, Throwable throwable) {
                Log.e("Exception",">>>handleFlowListenerException");
            }

            @Override
            public void handleConfirmListenerException(com.rabbitmq.client.Channel channel, Throwable throwable) {
                Log.e("Exception",">>>handleConfirmListenerException");
            }

            @Override
            public void handleBlockedListenerException(com.rabbitmq.client.Connection connection, Throwable throwable) {
                Log.e("Exception",">>>handleBlockedListenerException");
            }

            @Override
            public void handleConsumerException(com.rabbitmq.client.Channel channel, Throwable throwable, Consumer consumer, String s, String s1) {
                Log.e("Exception",">>>handleConsumerException");
            }

            @Override
            public void handleConnectionRecoveryException(com.rabbitmq.client.Connection connection, Throwable throwable) {
                Log.e("Exception",">>>handleConnectionRecoveryException");
            }

            @Override
            public void handleChannelRecoveryException(com.rabbitmq.client.Channel channel, Throwable throwable) {
                Log.e("Exception",">>>handleChannelRecoveryException");
            }

            @Override
            public void handleTopologyRecoveryException(com.rabbitmq.client.Connection connection, com.rabbitmq.client.Channel channel, TopologyRecoveryException e) {
                Log.e("Exception",">>>handleTopologyRecoveryException");
            }
        });
    }

    /**
     * Starts the subscriber thread unless one is still running. The Handler receives each message
     * so that UI work happens on the main thread.
     */
    void subscribe(final Handler handler) {
        if (subscribeMsgThread != null && subscribeMsgThread.isAlive())
            return;

        subscribeMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to five connection attempts made back to back, with no pause between them;
                // the loop stops at the first one that registers a consumer, or as soon as onStop
                // has run.
                int retryTime = 5;
                // try to connect up to retryTime times, stop at the first success
                for (int i = 0; i < retryTime; i++) {
                    try {
                        if (mqStopped)
                            break;
                        // Closes a connection left from an earlier attempt. If close throws, the
                        // reference is dropped so the next step replaces it.
                        if(mq_connection!=null){
                            try{
                                mq_connection.close();
                            }catch (Exception ee){
                                mq_connection = null;
                            }
                        }

                        // newConnection blocks for up to the factory's connection timeout. It runs
                        // outside the lock so that onStop's closer thread is not held up by a slow
                        // connect.
                        Connection connection = factory.newConnection();
                        // Re-checks mqStopped under the monitor. If onStop ran during the connect,
                        // the new connection is aborted and never published; otherwise it is
                        // published where onStop's closer will find it.
                        synchronized (TransactionLogCancelActivity.this) {
                            if (mqStopped) {
                                connection.abort();
                                break;
                            }
                            mq_connection = connection;
                        }

                        Channel channel = mq_connection.createChannel();

                        // Asks the broker to send at most one unacknowledged delivery at a time on
                        // this channel.
                        channel.basicQos(1);
                        // The queue is named after the device pseudo ID from CommonFunction.
                        // Deleting it and then declaring it again (durable, not exclusive, not
                        // auto-delete) discards any messages left in an earlier queue of the same
                        // name before the new binding takes effect.
                        String uuid = new CommonFunction().getUniquePsuedoID();
                        channel.queueDelete(uuid);
                        channel.exchangeDeclare("Transaction", "topic", true);
                        AMQP.Queue.DeclareOk q = channel.queueDeclare(uuid, true, false, false, null);
                        // Binds the queue to the durable topic exchange "Transaction" with
                        // ROUTING_KEY, so only messages published under that exact key reach this
                        // device.
                        channel.queueBind(q.getQueue(), "Transaction", ROUTING_KEY);

                        // handleDelivery runs on the client's consumer thread. It decodes the body
                        // as UTF-8 and passes the JSON to the handler in a Bundle under "msg", and
                        // the handler processes it on the main thread.
                        Consumer consumer = new DefaultConsumer(channel) {
                            @Override
                            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                                super.handleDelivery(consumerTag, envelope, properties, body);

                                String msgJson = new String(body, "UTF-8");

                                Message message = handler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", msgJson);
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                        };
                        // With auto-acknowledge set to true, the broker treats each message as
                        // acknowledged as soon as it is delivered.
                        channel.basicConsume(q.getQueue(), true, consumer);

                        // Stops retrying once the consumer is registered; the thread then ends
                        // while the client keeps delivering.
                        break;
                    } catch (Exception e1) {
                        e1.getMessage();
                        // No broker after the last try: the polling fallback waits for the merchant.
                        if (i == retryTime - 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkTransactionResultTimer();
                                }
                            });
                        }
                        continue;
                    }
                }
            }
        });
        subscribeMsgThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_log_cancel);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        screenBrightness = lp.screenBrightness;
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);

        TextView textView = getSupportActionBar().getCustomView().findViewById(R.id.textView);
        textView.setText(R.string.txt_title_po_cancel_code);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        amount = getIntent().getIntExtra("amount",0);
        codeText = getIntent().getExtras().getString("transactionID","");
        paymentNO =  getIntent().getExtras().getString("paymentNO","");
        systemID = getIntent().getExtras().getString("systemID","");

        // Must run after the extras are read, because the routing key is built from systemID and
        // paymentNO.
        setUpConnectionFactory();
        // Only starts the broker subscription; the views and codes are built later, in onResume
        // through QueryUserData.
        subscribe(inComingMessageHandler); // this line will spawn a new thread for receiving the messages

        content = this;

    }

    /**
     * Encodes text as a QR code, after a round trip through the given charset, into an ARGB_4444
     * bitmap. It overlays the logo, scaled to one tenth of the code size, at the centre, and any
     * exception is swallowed, leaving the ImageView unchanged.
     */
    public void CreateQRCode(String text,String charset,Map hintMap,int height,int width){
        try
        {
            BitMatrix bitMatrix = new MultiFormatWriter().encode(new String(text.getBytes(charset),
                    charset), BarcodeFormat.QR_CODE, width, height, hintMap);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w *h];
            for(int y = 0;y <h;y++){
                // The pixel array is row-major, so a module at (x, y) lands at index y * w + x.
                // For example, with w = 200, (5, 2) maps to 405.
                int offset = y * w;
                for(int x =0; x< w;x++){
                    pixels[offset + x] = bitMatrix.get(x,y) ?ResourcesCompat.getColor(getResources(), R.color.black,null):0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

            Bitmap parojBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.img_code_qpay);
            Bitmap resizedProjBitmap = getResizedBitmap(parojBitmap, height/10, width/10);

            ImageView imgView = (ImageView) findViewById(R.id.imageview7777);
            imgView.setImageBitmap(mergeBitmaps(resizedProjBitmap, bitmap));
        }
        catch (Exception e){

        }
    }

    /**
     * Scales by the ratio of requested to current size. For example, 200x100 resized to 50x50
     * gives factors 0.25 and 0.5. The source bitmap is recycled, so callers must not use it
     * afterwards.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Copies the base bitmap into a new one of the same size and config, then draws the overlay
     * centred on it. For example, a 540 px base and a 105 px overlay give an offset of (540 - 105)
     * / 2 = 217. A larger overlay gives a negative offset and is clipped.
     */
    public Bitmap mergeBitmaps(Bitmap overlay, Bitmap bitmap) {

        int height = bitmap.getHeight();
        int width = bitmap .getWidth();

        Bitmap combined = Bitmap.createBitmap(width,
                height, bitmap.getConfig());
        Canvas canvas = new Canvas(combined);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        canvas.drawBitmap(bitmap, new Matrix(), null);

        int centreX = (canvasWidth - overlay.getWidth()) /2 ;
        int centreY = (canvasHeight - overlay.getHeight()) /2 ;
        canvas .drawBitmap(overlay, centreX, centreY, null);

        return combined;
    }

    /**
     * Encodes a fixed string into a 512x512 RGB_565 bitmap one pixel at a time. A WriterException
     * leaves the ImageView unchanged.
     */
    private void generateQrCode(){
        QRCodeWriter writer = new QRCodeWriter();
        ImageView imageView = (ImageView) findViewById(R.id.imageview7777);

        try {
            BitMatrix bitMatrix = writer.encode("bitcoin:?amount=", BarcodeFormat.QR_CODE, 512, 512);
            Bitmap bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565);

            for (int x = 0; x < 512; x++) {
                for (int y = 0; y < 512; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK : Color.WHITE);
                }
            }
            imageView.setImageBitmap(bmp);
        } catch (WriterException e) {
        }
    }

    /**
     * Draws the code as a CODE_128 barcode and fits the barcode view, then rebuilds the
     * enlarged-code dialog. It reads totalHeight and content, so QueryUserData must have computed
     * the height and onCreate must have assigned content first.
     */
    private Bitmap createBarcodeBitmap(String data, int width, int height) throws WriterException {

        // Barcode: 1. We set our multiformat support barcode writer
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        // The data is URI-encoded before encoding, so characters outside the unreserved set appear
        // in the barcode as percent escapes.
        String barcodeData = Uri.encode(data);

        // Barcode: 2. We set up our barcode attributes
        Map<EncodeHintType,Object> hintMap = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.MARGIN, 0);
        // Barcode: 3. We mix and process all of our data and get a big matrix with all the info about the barcode
        BitMatrix matrix = multiFormatWriter.encode(barcodeData, BarcodeFormat.CODE_128, width, 1, hintMap);
        int widthBar = matrix.getWidth();

        Bitmap bitmap = Bitmap.createBitmap(widthBar, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[height];
        // Barcode: 4. Let's transform our matrix into a colored bitmap
        for (int i = 0; i < widthBar; ++i) {
            // Fills a buffer that is one column tall with that column's colour. setPixels with
            // stride 1 then writes it as a vertical line at x = i, which stretches the one-row
            // matrix to the full height.
            Arrays.fill(pixels, matrix.get(i, 0) ?   Color.BLACK : Color.WHITE);
            bitmap.setPixels(pixels, 0, 1, i, 0, 1, height);
        }
        ImageView imageView = (ImageView) findViewById(R.id.barcodeImg);
        imageView.getLayoutParams().width  = width;
        imageView.getLayoutParams().height = height;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        // Top margin of 4.425% of the usable height; for example, a totalHeight of 1800 gives 79
        // px.
        int marginTop = (int)(totalHeight * 0.04425);
        params.setMargins(params.leftMargin, marginTop, params.rightMargin, params.bottomMargin);
        imageView.setImageBitmap(bitmap);


        imgEntryView = LayoutInflater.from(content).inflate(R.layout.dialog_userhearder, null);
        if(dialog!=null){
            dialog.dismiss();
        }
        // On attach the dialog window raises its brightness to maximum, so the enlarged code is
        // shown at full brightness.
        dialog = new Dialog(content, android.R.style.Theme_Black_NoTitleBar_Fullscreen){
            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = 1;
                getWindow().setAttributes(lp);
            }
        };

        ImageView imgView = (ImageView) imgEntryView.findViewById(R.id.usericon_large);
        imgView.setImageBitmap(bitmap);
        // The enlarged view reuses the same bitmap and scales it by 1.3 on both axes instead of
        // making a larger bitmap.
        imgView.setScaleY(1.3f);
        imgView.setScaleX(1.3f);


        TextView txt_code_dialog = imgEntryView.findViewById(R.id.txt_code_dialog);
        txt_code_dialog.setText(new CommonFunction().ConvertToCodeTextString(codeText));
        txt_code_dialog.setGravity(Gravity.CENTER_HORIZONTAL);
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) txt_code_dialog.getLayoutParams();
        params1.setMargins( 0, 0, params1.rightMargin, params1.bottomMargin);  // substitute parameters for left, top, right, bottom
        dialog.setContentView(imgEntryView);

        // Restores the previous visibility so an open enlarged view survives the rebuild in
        // onResume.
        if(showDialog) {
            dialog.show();
        }
        else{
            dialog.hide();
        }

        // Tapping the enlarged view hides it, and tapping the small barcode shows it; both keep
        // showDialog in step.
        imgEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.hide();
                showDialog = false;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                showDialog = true;
            }
        });
        return bitmap;
    }

    /**
     * AES in CBC mode with PKCS5 padding. The key must be 16, 24 or 32 bytes and the IV 16 bytes.
     * Any exception, including a bad key or IV, returns null, so callers must check for it.
     */
    public static byte[] encryptAES(byte[] iv, byte[] skey, byte[] data) {

        try {
            IvParameterSpec initialVector = new IvParameterSpec(iv);
            SecretKeySpec secretKey = new SecretKeySpec(skey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, initialVector);
            return cipher.doFinal(data);

        } catch (Exception e) {

            return null;

        }
    }

    /**
     * Builds the on-screen QR code for codeText at 180x180 dp with no margin and puts a 35x35 dp
     * logo at its centre. It needs content and totalHeight to be set, and any exception leaves the
     * ImageView unchanged.
     */
    public void GenerateQrCodeNew(){
        String source = codeText;

        CommonFunction commonFunc = new CommonFunction();

        int BarcodeWidth = commonFunc.pxFromDp(content, 180);
        int BarcodeHeight = commonFunc.pxFromDp(content, 180);

        int LOGO_HEIGHT = 35, LOGO_WIDTH = 35;
        try
        {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 0);
            // Level H is the highest QR error correction, which leaves room for the logo drawn
            // over the centre modules.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            BitMatrix bitMatrix = new MultiFormatWriter().encode(source, BarcodeFormat.QR_CODE, BarcodeWidth, BarcodeHeight, hintMap);

            Bitmap bitmap = new BarcodeEncoder().createBitmap(bitMatrix);

            Bitmap parojBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.img_code_qpay_1);
            Bitmap resizedProjBitmap = getResizedBitmap(parojBitmap, commonFunc.pxFromDp(content, LOGO_WIDTH), commonFunc.pxFromDp(content, LOGO_HEIGHT));

            ImageView imgView = (ImageView) findViewById(R.id.imageview7777);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imgView.getLayoutParams();
            // Top margin of 32.3008% of the usable height; for example, a totalHeight of 1800
            // gives 581 px.
            int marginTop = (int)(totalHeight * 0.323008);
            params.setMargins(params.leftMargin, marginTop, params.rightMargin, params.bottomMargin);
            imgView.setImageBitmap(mergeBitmaps(resizedProjBitmap, bitmap));
        }
        catch (Exception e){

        }
    }

    /**
     * Maps dark modules to 0xFF5ACF00 and light modules to opaque white in an ARGB_8888 bitmap of
     * the matrix's size. The width argument serves as both the row count of the loop and the row
     * stride into the pixel array.
     */
    public Bitmap createBitmap(BitMatrix bm, int width) {
        int matrixWidth = bm.getWidth();
        int matrixHeight = bm.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < width; y++){
            for (int x = 0; x < matrixHeight; x++){
                if (bm.get(x, y))
                {
                    pixels[y * width + x] = 0xFF5ACF00;
                }
                else
                {
                    pixels[y * width + x] = 0xFFFFFFFF;
                }
            }
        }

        final Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

    /**
     * Sizes the grid from the measured height of its first item. With more than 14 items the
     * height is multiplied by the truncated value of items / 5 + 1; for example, 17 items gives
     * 3.4 + 1 = 4.4, truncated to 4, so four item heights. With 14 or fewer items the grid is one
     * item high, and without an adapter nothing changes.
     */
    private void setDynamicHeight(GridView gridView) {
        ListAdapter gridViewAdapter = gridView.getAdapter();
        if (gridViewAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int items = gridViewAdapter.getCount();
        View listItem = gridViewAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();

        if(items > 14) {
            totalHeight = totalHeight * (int)(((float)items / 5.0f) + 1);
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * totalHeight is the screen height minus the status and action bars, set by QueryUserData; it
     * stays 0 until then, which would make every margin derived from it 0.
     */
    int totalHeight = 0,ScreenWidth = 0,ScreenHeight = 0;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qpay_local_auth, menu);
        action_car_confirm = menu.findItem(R.id.action_car_confirm);
        action_car_confirm.setTitle(R.string.btn_title_shortcut);
        action_car_confirm.setVisible(false);

        action_goto_scan = menu.findItem(R.id.action_goto_scan);
        action_goto_scan.setTitle(R.string.icon_scan);
        action_goto_scan.setVisible(false);

        action_car_close = menu.findItem(R.id.action_car_close);
        action_car_close.setVisible(true);

        return true;
    }

    /**
     * Schedules a single result check after a random delay. The cast covers the sum, so the delay
     * is 1000, 2000 or 3000 ms; for example, random 0.7 gives 2.1 + 1 = 3.1, truncated to 3, so
     * 3000 ms. Any earlier timer is cancelled so only one is pending.
     */
    private void checkTransactionResultTimer(){
        int currentTime = (int)((Math.random() * 3) + 1) * 1000;
        if(resultTimer!=null) {
            resultTimer.cancel();
        }
        // Ticks only log; the work happens in onFinish.
        resultTimer = new CountDownTimer(currentTime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                int CurrentSecond = (int)(millisUntilFinished/1000) % 60;
                Log.e("Exception",">>>>>>" + CurrentSecond);
            }

            @Override
            public void onFinish() {
                Log.e("Exception",">>>>>>>>>>>>>>Finish");
                if(resultTimer!=null) {
                    resultTimer.cancel();
                }
                CheckTransactionResult();
            }
        }.start();
    }

    /**
     * Asks the server for the result of codeText with error messages suppressed. A non-null model
     * opens the success screen. A null model schedules another timer, so polling continues until a
     * result arrives or onStop cancels the timer.
     */
    private void CheckTransactionResult(){

        API_Payment_QueryPaymentResult api = new API_Payment_QueryPaymentResult(content,codeText,"3",false);
        api.setCallBack(new API_Payment_QueryPaymentResult.API_Payment_QueryPaymentResultCallBack() {
            @Override
            public void handleResponse(Context context, PaymentConfirmModel model, String errorCode) {
                if(model != null){
                    if (resultTimer != null) {
                        resultTimer.cancel();
                    }
                    Intent intent = new Intent(context, CodeScanPaymentSuccessActivity.class);
                    intent.putExtra("amount", model.getAmount());
                    intent.putExtra("store",model.getCounterName());
                    intent.putExtra("store_desc",model.getDescription());
                    intent.putExtra("transactionID",model.getTransactionID());
                    intent.putExtra("sourceCollection",new Gson().toJson(model.getSourceCollection()));
                    intent.putExtra("paymentDate",model.getPaymentDate());
                    intent.putExtra("paymentNO",model.getPaymentNO());
                    // isCancel marks the success screen as showing a cancellation; the request
                    // code is used again in onActivityResult.
                    intent.putExtra("isCancel", true);
                    startActivityForResult(intent, CommonFunction.BACK_MAIN_PAGE);
                }
                else{
                    checkTransactionResultTimer();
                }
            }
        });
        api.isShowErrorMessage(false);
        api.post();
    }

    /**
     * Computes the usable height, forces full brightness and positions each view with a top margin
     * that is a fixed fraction of that height. It then builds both codes and wires the taps that
     * open the enlarged view. It runs on every onResume, so it must be able to repeat safely.
     */
    private void QueryUserData(){
        com.taltario.camp.qpay.library.AppSharedSystemPreference preference = new com.taltario.camp.qpay.library.AppSharedSystemPreference(content);
        String companyID = preference.getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(content.getApplicationContext(), companyID);
        // Screen size is cached in AppSharedRouteData per company ID. When no size is stored, it
        // is read from the default display and saved for later.
        if(routeData.getDisplayWidth()>0 && routeData.getDisplayWidth()>0){
            ScreenWidth = routeData.getDisplayWidth();
            ScreenHeight = routeData.getDisplayHeight();
        }
        else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            routeData.setDisplayWidth(display.getWidth());
            routeData.setDisplayHeight(display.getHeight());
        }

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resId > 0)
            statusBarHeight = getResources().getDimensionPixelSize(resId);

        // For example, a screen 1920 px high with a 63 px status bar and a 147 px action bar gives
        // a totalHeight of 1710.
        totalHeight =  ScreenHeight - statusBarHeight - actionBarHeight;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);

        CardView cardView = (CardView) findViewById(R.id.view_code_card);
        cardView.setVisibility(View.VISIBLE);
        txt_cancel_store_name = (TextView)findViewById(R.id.txt_cancel_store_name);
        txt_cancel_store_name.setText(getIntent().getExtras().getString("store",""));

        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) txt_cancel_store_name.getLayoutParams();
        int marginTop = (int)(totalHeight * 0.04424);
        params0.setMargins(params0.leftMargin, marginTop, params0.rightMargin,  params0.bottomMargin);  // substitute parameters for left, top, right, bottom

        View separator = findViewById(R.id.separator);
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) separator.getLayoutParams();
        marginTop = (int)(totalHeight * 0.10029);
        params1.setMargins(params1.leftMargin, marginTop, params1.rightMargin,  params1.bottomMargin);  // substitute parameters for left, top, right, bottom

        txt_title_hint_cancel_code = (TextView)findViewById(R.id.txt_title_hint_cancel_code);
        txt_title_hint_cancel_code.setText(R.string.txt_title_hint_cancel_code);

        // Masks the text colour with 0x4a4a4a, which drops alpha and caps each channel, and
        // formats it as #RRGGBB. For example, opaque white 0xFFFFFFFF becomes "#4A4A4A". The
        // middle part of the hint is drawn in red.
        String baseColor =   String.format("#%06X", (txt_title_hint_cancel_code.getCurrentTextColor() & 0x4a4a4a));

        String hint_text1 = new CommonFunction().getColoredSpanned(content.getString(R.string.txt_title_hint_cancel_code1), baseColor);
        String hint_text2 = new CommonFunction().getColoredSpanned(content.getString(R.string.txt_title_hint_cancel_code2), "#D0021B");
        String hint_text3 = new CommonFunction().getColoredSpanned(content.getString(R.string.txt_title_hint_cancel_code3), baseColor);
        txt_title_hint_cancel_code.setText(Html.fromHtml(hint_text1 + hint_text2 + hint_text3));

        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) txt_title_hint_cancel_code.getLayoutParams();
        marginTop = (int)(totalHeight * 0.15339);
        params2.setMargins(params2.leftMargin, marginTop, params2.rightMargin,  params2.bottomMargin);  // substitute parameters for left, top, right, bottom

        txt_title_hint_cancel_value = (TextView)findViewById(R.id.txt_title_hint_cancel_value);
        // The sign of the amount is dropped, so a negative amount is shown as its absolute value.
        txt_title_hint_cancel_value.setText(new CommonFunction().FormatCost(Math.abs(amount)));
        txt_title_hint_cancel_value.setTextSize(42);
        ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) txt_title_hint_cancel_value.getLayoutParams();
        marginTop = (int)(totalHeight * 0.21829);
        params3.setMargins(params3.leftMargin, marginTop, params3.rightMargin,  params3.bottomMargin);  // substitute parameters for left, top, right, bottom

        try {

            Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            // GenerateQrCodeNew builds its own encoding hints.
            GenerateQrCodeNew();
        }
        catch (Exception ex){

        }

        try{
            // Scales a 345x90 design on a 414x736 reference screen. For example, on a 1080x1920
            // screen integer arithmetic gives 1080 * 345 / 414 = 900 and 1920 * 90 / 736 = 234.
            int BarcodeWidth =  (int)(ScreenWidth * 345 / 414);
            int BarcodeHeight =  (int)(ScreenHeight * 90 / 736);

            createBarcodeBitmap(codeText, BarcodeWidth, BarcodeHeight);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        TextView enlarge = (TextView)findViewById( R.id.txt_enLarge);
        enlarge.setText("點擊條碼放大");
        enlarge.setVisibility(View.GONE);

        TextView txt_code = (TextView)findViewById( R.id.txt_code);

        // This local shadows the field and holds the display form of the ID from
        // ConvertToCodeTextString, while the field keeps the raw value used in the codes.
        String codeText = new CommonFunction().ConvertToCodeTextString(this.codeText);
        txt_code.setText(codeText);
        ConstraintLayout.LayoutParams params4 = (ConstraintLayout.LayoutParams) txt_code.getLayoutParams();
        marginTop = (int)(totalHeight * 0.21829);
        params4.setMargins(params4.leftMargin, marginTop, params4.rightMargin,  params4.bottomMargin);  // substitute parameters for left, top, right, bottom
        txt_code.setGravity(Gravity.CENTER_HORIZONTAL);

        // These taps reuse the dialog built by createBarcodeBitmap above.
        txt_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                showDialog = true;
            }
        });

        ImageView imv = (ImageView)findViewById( R.id.img_enLarge);
        imv.setImageResource(R.mipmap.img_plusing);

        imv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                showDialog = true;
            }
        });

    }

    /**
     * Wires a keypad button to the passcode field. The text "del" removes the last character,
     * doing nothing when the field is empty, and any other text is appended.
     */
    public void digitClick(final Button btn) {
        final EditText edt_passcode_input = (EditText) findViewById(R.id.edt_passcode_input);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String buttonText = btn.getText().toString();
                switch (buttonText){
                    case "del":
                        if(edt_passcode_input.getText().length() > 0) {
                            edt_passcode_input.setText(edt_passcode_input.getText().toString().substring(0, edt_passcode_input.getText().toString().length() - 1));
                        }
                        break;
                    default:
                        edt_passcode_input.setText(edt_passcode_input.getText().toString() + btn.getText().toString());
                        break;
                }
            }
        });
    }

    /**
     * Divides by display density; for example, 30 px at density 3 is 10 dp. pxFromDp below
     * multiplies instead.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }



    /**
     * True only when the fingerprint permission is granted and fingerprint hardware is detected.
     */
    private boolean isSensorAvialable(){
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && getSystemService(FingerprintManager.class).isHardwareDetected()) {
            return true;
        }
        else
        {
            return false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finishAffinity();
                System.exit(0);
                return true;
            case R.id.action_car_close:
                setResult(CommonFunction.BACK_TRANSACTIONLOG_CANCEL);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (resultCode == 1) {
            finish();
        } else if (resultCode == CommonFunction.BACK_MYACCOUNTFRAGMENT) {
            finish();
        }
        else if (resultCode == CommonFunction.BACK_MAIN_PAGE) {
            setResult(CommonFunction.BACK_MAIN_PAGE);
        }
        finish();

    }

    public void hideSoftKeyboard() {
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view,0);
    }

    @Override
    public void onResume() {     /*     這方法在每次重新進入這個畫面都會重新執行    */
        super.onResume();

        QueryUserData();
        // A new subscription would delete the queue and a result sent while stopped, so polling
        // looks for the result instead.
        if (mqStopped) {
            checkTransactionResultTimer();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        if(resultTimer!=null){
            resultTimer.cancel();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = screenBrightness;
        getWindow().setAttributes(lp);
        org_Text = "";
        authResult = false;
        mqStopped = true;

        // The close runs on a new thread because it does network I/O, which Android does not allow
        // on the main thread. Holding the activity's monitor keeps it from interleaving with the
        // subscriber thread publishing a connection.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TransactionLogCancelActivity.this) {
                try {
                    if(mq_connection!=null) {
                        mq_connection.close();
                        mq_connection = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    mq_connection = null;
                }
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(CommonFunction.BACK_TRANSACTIONLOG_CANCEL);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created during construction on the main thread, so messages are handled there. Each message
     * is a payment result from the broker, which opens the success screen with the same extras as
     * the polling path.
     */
    private Handler inComingMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String msgJson = msg.getData().getString("msg");
            try {
                // Interrupts the subscriber thread if one exists; that thread has usually finished
                // once its consumer is registered.
                if (subscribeMsgThread != null)
                    subscribeMsgThread.interrupt();

                Gson gson = new Gson();
                // Malformed JSON, or a body that parses to null, throws inside this try block. The
                // exception is printed and no navigation happens.
                PaymentConfirmModel model = gson.fromJson(msgJson, PaymentConfirmModel.class);

                Intent intent = new Intent(content, CodeScanPaymentSuccessActivity.class);
                intent.putExtra("amount", model.getAmount());
                intent.putExtra("store",model.getCounterName());
                intent.putExtra("store_desc",model.getDescription());
                intent.putExtra("transactionID",model.getTransactionID());
                intent.putExtra("sourceCollection",new Gson().toJson(model.getSourceCollection()));
                intent.putExtra("paymentDate",model.getPaymentDate());
                intent.putExtra("paymentNO",model.getPaymentNO());
                intent.putExtra("isCancel", true);
                startActivityForResult(intent, CommonFunction.BACK_MAIN_PAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
}
