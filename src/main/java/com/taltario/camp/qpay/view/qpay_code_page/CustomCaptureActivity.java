/*
 * Shows a camera barcode scanner sized from a cached screen size, with a manual code-entry path
 * and a menu shortcut to local authentication. Screen dimensions come from AppSharedRouteData when
 * a width is stored; otherwise they are read from the default display and written back so later
 * screens can reuse them. The CaptureManager is created in onCreate, and the resume, pause,
 * destroy, save-state and permission callbacks all forward to it, so none of them may run before
 * onCreate. Both the text label and the image open EnterCodeNumberActivity for a result, and a
 * BACK_MAIN_PAGE result is passed up as this screen finishes.
 */
package com.taltario.camp.qpay.view.qpay_code_page;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;

public class CustomCaptureActivity extends AppCompatActivity {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    TextView txt_enter_code_number;
    ImageView img_enter_code_number;
    int ScreenWidth = 0;
    int ScreenHeight = 0;
    Display display;
    /**
     * True when either the launching intent's "isTransfer" extra or the stored route data says so;
     * when true, the confirm menu item is hidden.
     */
    private boolean isTransfer = false;
    /**
     * Read from route data; false also hides the confirm menu item.
     */
    private boolean showButton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_capture);
        CommonFunction commonFunction = new CommonFunction();
        commonFunction.setActionBarAndStatusBarAndArrow(CustomCaptureActivity.this, CustomCaptureActivity.this, R.string.icon_scan, getResources());
        isTransfer = getIntent().getBooleanExtra("isTransfer", false);
        String companyId = new AppSharedSystemPreference(getApplicationContext()).getCompanyID();
        AppSharedRouteData mAppSharedRouteData = new AppSharedRouteData(getApplicationContext(), companyId);

        // The cached size is used only when the stored width is positive; otherwise the display is
        // measured once and both values are stored, so later openings skip the measurement.
        if(mAppSharedRouteData.getDisplayWidth() > 0 && mAppSharedRouteData.getDisplayWidth() > 0) {
            ScreenWidth = mAppSharedRouteData.getDisplayWidth();
            ScreenHeight = mAppSharedRouteData.getDisplayHeight();
        }
        else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            mAppSharedRouteData.setDisplayWidth(display.getWidth());
            mAppSharedRouteData.setDisplayHeight(display.getHeight());
        }
        showButton = mAppSharedRouteData.getShowButton();
        // OR-ing keeps a true intent flag even when the stored flag is false.
        isTransfer = isTransfer || mAppSharedRouteData.getIsTransfer();

        barcodeScannerView = findViewById(R.id.dbv_custom);
        ViewGroup.LayoutParams params = barcodeScannerView.getLayoutParams();
        // The scanner view takes 90% of the width and half the height, e.g. 1080x1920 gives
        // 972x960 pixels.
        params.width = (int) (ScreenWidth * 0.9);
        params.height = (int) ((double) ScreenHeight * 0.5);

        capture = new CaptureManager(this, barcodeScannerView);
        // Scan options from the intent and any saved state are applied before decode() starts
        // reading the camera.
        capture.initializeFromIntent(getIntent(), savedInstanceState);

        capture.decode();

        txt_enter_code_number = findViewById(R.id.txt_enter_code_number);
        txt_enter_code_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), EnterCodeNumberActivity.class);
                // Request code 0 is not checked on return; only the result code matters in
                // onActivityResult.
                startActivityForResult(intent, 0);
            }
        });

        TextView textView = (TextView)findViewById(R.id.txt_hint_code_scan);
        textView.setText(R.string.txt_hint_code_scan);
        // This is the same view as txt_enter_code_number, looked up again to set its label text.
        TextView txt_enter_code_number_title = (TextView) findViewById(R.id.txt_enter_code_number);
        txt_enter_code_number_title.setText(R.string.txt_enter_code_number);

        img_enter_code_number = findViewById(R.id.img_enter_code_number);
        img_enter_code_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), EnterCodeNumberActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // No super call, so permission results go only to the CaptureManager.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view sees each key first; the default handling runs only when it does not
        // consume the key.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qpay_local_auth, menu);
        MenuItem confirmItem = menu.findItem(R.id.action_car_confirm);
        confirmItem.setTitle(R.string.txt_title_icon_code);
        confirmItem.setIcon(R.mipmap.btn_qrcode);
        // The confirm item is visible only when not in transfer mode and showButton is true.
        if(isTransfer || !showButton) {
            confirmItem.setVisible(false);
        }
        else {
            confirmItem.setVisible(true);
        }
        MenuItem gotoScanItem = menu.findItem(R.id.action_goto_scan);
        // The menu resource is shared, so the scan and close items are hidden here.
        gotoScanItem.setVisible(false);
        MenuItem closeItem = menu.findItem(R.id.action_car_close);
        closeItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The result is set before the back press so that the caller receives
                // BACK_MYACCOUNTFRAGMENT.
                setResult(CommonFunction.BACK_MYACCOUNTFRAGMENT);
                onBackPressed();
                return true;
            case R.id.action_car_confirm:
                Intent mIntent = new Intent(CustomCaptureActivity.this, LocalAuthenticationActivity.class);
                mIntent.putExtra("shortcut", false);
                startActivityForResult(mIntent, 0);
                // This screen finishes right after starting local authentication, so it is gone
                // from the stack and never receives that result.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code is ignored, and the scanner stays open.
        if(resultCode == CommonFunction.BACK_MAIN_PAGE) {
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        }
    }
}
