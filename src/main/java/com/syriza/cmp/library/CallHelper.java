/*
 * Places a phone call, but opens the dialer instead when the number or its first three characters
 * is recognised as an emergency number.
 */
package com.syriza.cmp.library;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class CallHelper {
    public static void startCall(Context context, String contactNumber) throws ActivityNotFoundException {
        if (context != null && contactNumber != null && contactNumber.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // A three-character number is checked whole, and longer numbers are checked by their
            // prefix, so "1125550100" tests "112". One or two characters always place a direct
            // call.
            if (contactNumber.length() == 3) {
                if (PhoneNumberUtils.isEmergencyNumber(contactNumber))
                    intent.setAction(Intent.ACTION_DIAL);
            } else if (contactNumber.length() > 3) {
                if (PhoneNumberUtils.isEmergencyNumber(contactNumber.substring(0, 3)))
                    intent.setAction(Intent.ACTION_DIAL);
            }
            intent.setData(Uri.parse("tel:" + contactNumber));
            context.startActivity(intent);
        }
    }
}
