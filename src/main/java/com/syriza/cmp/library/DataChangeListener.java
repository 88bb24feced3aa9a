/*
 * Callback that receives a Bundle of changed data and an entry-point string.
 */
package com.syriza.cmp.library;

import android.os.Bundle;

public interface DataChangeListener {
    void onDataChange(Bundle bundle, String entryPoint);
}
