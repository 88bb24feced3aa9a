/*
 * Sends the whole current text to an optional callback each time the text in a watched field
 * changes. It does nothing while no callback is set, and it ignores the before and after events.
 */
package com.syriza.cmp.library;

import android.text.Editable;
import android.text.TextWatcher;

public class EditTextWatcher implements TextWatcher {

    private EditTextWatcherCallBack mCallBack;

    public void setCallBack(EditTextWatcherCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s,
                                  int start,
                                  int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s,
                              int start,
                              int before,
                              int count) {
        // Called for each change, so a typed word reaches the callback once per character.
        if (mCallBack != null)
            mCallBack.handleResponse(s.toString());
    }

    public interface EditTextWatcherCallBack {
        public void handleResponse(String changedText);
    }
}
