/*
 * Provides a static factory that returns null as the intent for any context and announcement.
 */
package com.taltario.camp.qpay.view.qpay_announcement_page;

import android.content.Context;
import android.content.Intent;

import com.taltario.camp.qpay.data.Announcement;

public class AnnouncementHelper {
    public static Intent getAnnouncementContentActivityIntent(Context context, Announcement announcement) {
        return null;
    }
}
