/*
 * Creates and shows progress dialogs for an Activity context. There are three kinds: an
 * indeterminate spinner with a message, a bare spinner on a transparent Dialog, and a horizontal
 * progress bar with a cancel button. Each factory returns null when the context is not an
 * Activity. The spinner and bar factories also return null when showing fails. dismiss is wrapped
 * so that exceptions are swallowed, and the static dismiss also accepts null.
 */
package com.syriza.cmp.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.syriza.cmp.R;

public class QProgressDialog extends ProgressDialog {
    public QProgressDialog(Context context) {
        super(context);
    }

    /**
     * Looks up the message from a string resource and shows a non-cancelable spinner.
     */
    public static QProgressDialog show(Context context, int messageId) {
        return _show(context, context.getString(messageId), false);
    }

    public static QProgressDialog show(Context context, int messageId, boolean cancelable) {
        return _show(context, context.getString(messageId), cancelable);
    }

    public static QProgressDialog show(Context context, String message) {
        return _show(context, message, false);
    }

    public static QProgressDialog show(Context context, String message, boolean cancelable) {
        return _show(context, message, cancelable);
    }

    /**
     * Builds an indeterminate ProgressDialog. It returns null for a non-Activity context, and also
     * returns null if showing or tinting throws.
     */
    private static QProgressDialog _show(Context context, String message, boolean cancelable) {

        QProgressDialog qProgressDialog = null;
        if (context instanceof Activity) {
            QProgressDialog progressDialog = new QProgressDialog(context);
            if (message != null)
                progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(cancelable);
            try {
                // The tint is applied after show because ProgressDialog builds its content views,
                // including the progress bar, when it is first shown. Before that, findViewById
                // finds nothing.
                progressDialog.show();
                ProgressBar bar = progressDialog.findViewById(android.R.id.progress);
                if (bar != null) {
                    bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color
                            .colorPrimary), PorterDuff.Mode.SRC_IN);
                }
                // The dialog is assigned only after show and tinting succeed. On an exception it
                // is dismissed if visible, and the method returns null.
                qProgressDialog = progressDialog;
            } catch (Exception ex) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }

        return qProgressDialog;
    }

    /**
     * Any exception from dismissing is swallowed, for example when the dialog's window is no
     * longer attached, so callers can dismiss without guarding.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    public static Dialog show(Context context) {

        return _show2(context, false);
    }

    public static Dialog show(Context context, boolean cancelable) {
        return _show2(context, cancelable);
    }

    /**
     * Shows a plain Dialog that contains only a large indeterminate ProgressBar. It is returned as
     * Dialog, not QProgressDialog, and its anonymous subclass also swallows dismiss exceptions.
     */
    private static Dialog _show2(Context context, boolean cancelable) {

        Dialog progressDialog2 = null;
        if (context instanceof Activity) {
            progressDialog2 = new Dialog(context) {
                @Override
                public void dismiss() {
                    try {
                        super.dismiss();
                    } catch (Exception e) {
                    }
                }
            };
            Window window2 = progressDialog2.getWindow();
            // The transparent background and the cleared dim flag leave only the spinner visible
            // over the current screen.
            window2.setBackgroundDrawableResource(android.R.color.transparent);
            window2.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // requestFeature must run before setContentView, because Android rejects feature
            // requests once content has been added.
            window2.requestFeature(Window.FEATURE_NO_TITLE);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT);
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            bar.setIndeterminate(true);
            progressDialog2.setContentView(bar, params);
            progressDialog2.setCancelable(cancelable);
            progressDialog2.setCanceledOnTouchOutside(cancelable);
            // This bar is created in code, so it can be tinted before show, unlike the
            // ProgressDialog variants.
            bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color
                    .colorPrimary), PorterDuff.Mode.SRC_IN);
            try {
                progressDialog2.show();
            } catch (Exception ex) {
                progressDialog2 = null;
            }
        }

        return progressDialog2;
    }

    /**
     * Builds a determinate horizontal progress dialog whose negative button is a Cancel button. It
     * returns null if the context is not an Activity or if show throws.
     */
    public static QProgressDialog showProgressDialog(Context context, String title, String message, boolean
            cancelable, DialogInterface.OnCancelListener cancelListener) {

        QProgressDialog progressDialog = null;
        if (context instanceof Activity) {
            progressDialog = new QProgressDialog(context);
            if (title != null)
                progressDialog.setTitle(title);
            if (message != null)
                progressDialog.setMessage(message);

            progressDialog.setProgressStyle(QProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(cancelable);
            progressDialog.setButton(QProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel, rather than dismiss, is what fires the OnCancelListener set
                            // below, so the Cancel button and a back press reach the same
                            // listener.
                            dialog.cancel();
                        }
                    });
            progressDialog.setOnCancelListener(cancelListener);

            try {
                progressDialog.show();
            } catch (Exception ex) {
                progressDialog = null;
            }
        }

        return progressDialog;
    }

    /**
     * Generic factory that lets the caller choose indeterminate mode and a cancel listener. Title
     * and message are set only when non-null.
     */
    public static QProgressDialog show(Context context, CharSequence title, CharSequence message, boolean
            indeterminate,
                                       boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        QProgressDialog progressDialog = null;
        if (context instanceof Activity) {
            progressDialog = new QProgressDialog(context);
            if (title != null)
                progressDialog.setTitle(title);
            if (message != null)
                progressDialog.setMessage(message);

            progressDialog.setIndeterminate(indeterminate);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(cancelable);
            progressDialog.setOnCancelListener(cancelListener);

            try {
                progressDialog.show();
                ProgressBar bar = progressDialog.findViewById(android.R.id.progress);
                if (bar != null) {
                    bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color
                            .colorPrimary), PorterDuff.Mode.SRC_IN);
                }
            } catch (Exception ex) {
                // On failure the dialog is dismissed if it got as far as showing, and then null is
                // returned.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        }

        return progressDialog;
    }

    /**
     * A null dialog is ignored, and any exception from dismiss is swallowed.
     */
    public static void dismiss(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
