/*
 * Builds an explicit Intent for TransactionLogActivity from the given context; starting it is left
 * to the caller.
 */
package com.taltario.camp.qpay.view.notice;

import android.content.Context;
import android.content.Intent;

import com.taltario.camp.qpay.data.NoticeModel;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogActivity;

public class NoticeHelper {

    public static Intent getNoticeContentActivityIntent(Context context, NoticeModel data) {
        return new Intent(context, TransactionLogActivity.class);
    }

}
