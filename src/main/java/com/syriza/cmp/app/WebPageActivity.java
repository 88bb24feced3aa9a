/*
 * Shows one web page in a WebView, reading the URL and an optional action-bar title from the
 * launching intent's extras. onCreate opens a cancelable progress dialog first, then configures
 * the WebView, and loads the URL only when its scheme is http or https; any other scheme gets a
 * toast instead. When a page finishes, the WebViewClient sets webviewDoneWork and closes the
 * dialog. If the user closes the dialog before that, its dismiss listener stops loading. onDestroy
 * hides and destroys the WebView.
 */
package com.syriza.cmp.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;

/**
 * This activity will <br>
 * - Display a progress dialog during webpage loading <br>
 * - Display a website <br>
 * - Handling SSL cert error <br>
 */
public class WebPageActivity extends Activity {

    /**
     * Extra keys the caller must use when putting the URL and title into the intent.
     */
    private static final String PARA_URL = "Url";
    private static final String PARA_TITLE = "Title";

    private WebView webPage = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Set to true by onPageFinished, and read by the dialog's dismiss listener to tell a finished
     * load from a user cancel.
     */
    private boolean webviewDoneWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webpage);

        // The dialog is shown before the WebView exists, so the user sees it during setup and
        // loading.
        showProgressDialog();

        //////////////////////////////////////////////////
        // Get parameters passed in
        Bundle b = getIntent().getExtras();
        String url = b.getString(PARA_URL);
        String title = b.getString(PARA_TITLE);

        //////////////////////////////////////////////////
        // Init context

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // A null or empty title leaves the activity's default action-bar title in place.
        if(title != null && title.length() > 0)
            getActionBar().setTitle(title);
        //////////////////////////////////////////////////////////////////
        // Setup browser

        webviewDoneWork = false;
        webPage = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webPage.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // JavaScript and DOM storage are turned on for the page, while file access from the
        // WebView is turned off.
        webSettings.setAllowFileAccess(false);

        // The WebChromeClient class handles interactions with JavaScript and javascript's alerts
        webPage.setWebChromeClient(new WebChromeClient());

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Wide viewport with overview mode fits wide pages to the screen; pinch zoom works without
        // on-screen zoom buttons.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        //////////////////////////////////////////////////////////////////
        // Use WebViewClient instead of default web browser

        webPage.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The flag must be set before dismissing, because dismissing runs the dismiss
                // listener, which would otherwise call stopLoading.
                webviewDoneWork = true;
                dismissProgressDialog();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The super call keeps the platform's default handling; the alert that follows
                // only tells the user about the certificate problem.
                super.onReceivedSslError(view, handler, error);

                new AlertDialog.Builder(view.getContext())
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(" ")
                        .setMessage(R.string.alert_notification_error_ssl_cert_invalid)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // OK only closes the alert and takes no action on the SSL
                                        // handler.
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        });


        //////////////////////////////////////////////////////////////////
        // Start loading the specified URL
        Uri i = Uri.parse(url);
        String scheme = i.getScheme();

        // Only accept HTTP and HTTPS
        if (!("https".equals(scheme) || "http".equals(scheme))) {
            Toast.makeText(this, "The URL is invalid, so skip loading", Toast.LENGTH_SHORT).show();
        } else {
            webPage.loadUrl(i.toString());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back button.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onDestroy() {
        if (webPage != null) {
            // The WebView is hidden and destroyed before super.onDestroy so it stops its work
            // while the activity is still valid.
            webPage.setVisibility(View.GONE);
            webPage.destroy();
        }

        super.onDestroy();
    }


    //////////////////////////////////////////////////
    // ProgressDialog handler

    private void showProgressDialog() {
        // Make sure that we have only one progress dialog showed up at the same time
        if (mProgressDialog == null) {
            // The dialog is created once and reused; later calls only reset its settings and show
            // it again.
            mProgressDialog = new QProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(getResources().getString(R.string.loading_webpage));
        mProgressDialog.show();

        // The listener runs on every dismissal, whether a user cancel or a dismissProgressDialog
        // call.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!webviewDoneWork){
                    webPage.stopLoading();
                }
            }
        });
    }


    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // Any exception from dismiss is ignored, so a failed dismiss never reaches the page
            // callback.
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {}
        }
    }

}
