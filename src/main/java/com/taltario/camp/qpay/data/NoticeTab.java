/*
 * Maps the three notice tabs (my car, parking space and carpool) to their title string resource
 * ids; the final return repeats the my-car title.
 */
package com.taltario.camp.qpay.data;

import com.taltario.camp.qpay.R;

public enum NoticeTab {
    mycar,
    parkingspace,
    carpool;

    public int getStringResId() {
        switch (this) {
            case mycar:
                return R.string.title_mycar;
            case parkingspace:
                return R.string.title_activity_notice_parkingspace;
            case carpool:
                return R.string.title_activity_notice_carpool;
        }
        return R.string.title_mycar;
    }
}
