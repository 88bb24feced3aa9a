/*
 * Maps the real-time and overtime status tabs to their label string resource ids; the final return
 * repeats the first label.
 */
package com.taltario.camp.qpay.data;

import com.taltario.camp.qpay.R;

public enum MyCarStatusTab {
    realtime,
    overtime;

    public int getStringResId() {
        switch (this) {
            case realtime:
                return R.string.mycar_status0;
            case overtime:
                return R.string.mycar_status1;
        }
        return R.string.mycar_status0;
    }
}
