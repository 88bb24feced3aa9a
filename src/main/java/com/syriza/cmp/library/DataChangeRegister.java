package com.syriza.cmp.library;

import android.os.Bundle;

/**
 * <p>DataChangeRegister interface.</p>
 *
 */
public interface DataChangeRegister {
    /**
     * <p>onDataChange.</p>
     *
     * @param bundle a {@link android.os.Bundle} object.
     * @param entryPoint a {@link java.lang.String} object.
     */
    void onDataChange(Bundle bundle, String entryPoint);

    /**
     * <p>registerDataChangeListener.</p>
     *
     * @param id a int.
     * @param listener a {@link com.syriza.cmp.library.DataChangeListener} object.
     */
    void registerDataChangeListener(int id, DataChangeListener listener);

    /**
     * <p>unregisterDataChangeListener.</p>
     *
     * @param id a int.
     */
    void unregisterDataChangeListener(int id);
}
