/*
 * Shows a full-width modal dialog with a title, an edit field filled with a starting value, and
 * submit and cancel buttons. The constructor only stores the settings. Each call to show()
 * inflates a new dialog from them, so the same object can be shown more than once. Submit passes
 * the edit field to the caller's listener, and both buttons close the dialog.
 */
package com.syriza.cmp.library;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syriza.cmp.R;

public class EditDialog {

    private Context mContext;
    private String mTitle;
    private String mValue;
    /**
     * An InputType flag set; the shorter constructor uses plain text.
     */
    private int mInputType;
    /**
     * May be null, in which case submit only closes the dialog.
     */
    private OnClickListener mSubmitClick;

    public EditDialog(Context context,
                      String title,
                      String value,
                      int inputType,
                      OnClickListener submitOnClickListener) {

        mContext = context;
        mTitle = title;
        mValue = value;
        mInputType = inputType;
        mSubmitClick = submitOnClickListener;
    }

    public EditDialog(Context context,
                      String title,
                      String value,
                      OnClickListener submitOnClickListener) {

        this(context, title, value, InputType.TYPE_CLASS_TEXT, submitOnClickListener);
    }

    public void show() {

        final Dialog dialog = new Dialog(mContext);
        // The layout has its own title view, so the window's title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(R.layout.dialog_edit_personalinfo, null));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Widens the window to the screen width; the height is left as the layout asks.
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        final EditText input = (EditText) dialog.findViewById(R.id.personalinfo_value);
        input.setInputType(mInputType);
        input.setText(mValue);

        OnClickListener submitClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSubmitClick != null) {
                    // The EditText is passed instead of the clicked button, so the listener can
                    // cast the view and read the entered text.
                    mSubmitClick.onClick(input);
                }
                // Runs after the listener, so the field's value can still be read during the
                // callback.
                dialog.dismiss();
            }
        };

        OnClickListener cancelClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        ((TextView) dialog.findViewById(R.id.personalinfo_title)).setText(mTitle);
        // Both handlers must be attached before show(), since nothing is set up after the dialog
        // appears.
        dialog.findViewById(R.id.personalinfo_submit).setOnClickListener(submitClick);
        dialog.findViewById(R.id.personalinfo_cancel).setOnClickListener(cancelClick);
        dialog.show();
    }
}
