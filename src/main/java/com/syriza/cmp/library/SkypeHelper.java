/*
 * Starts a Skype voice call for an account name from any Context. call chooses the URI form from
 * the name, and initiateSkypeUri checks whether the Skype package is installed. If it is,
 * initiateSkypeUri fires an explicit VIEW intent at it; if not, it asks the user whether to open
 * the store listing, which goToMarket does with a web fallback.
 */
package com.syriza.cmp.library;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.syriza.cmp.R;

public class SkypeHelper {
    private Context mContext;
    public SkypeHelper(Context context) {
        mContext = context;
    }

    public void call(String username) {
        if (username == null || username.length() <= 0)
            return;

        int sepPos = username.indexOf('@');
        if (sepPos > 0) {
            String liveName = username.substring(0, sepPos);
            callByWindowsLive(liveName);
        } else {
            callBySkypeUser(username);
        }

    }

    private void callBySkypeUser(String username) {
        String uriString = "skype:" + username + "?call=true";
        initiateSkypeUri(uriString);
    }

    private void callByWindowsLive(String username){
        String uriString = "skype:live:" + username + "?call=true";
        initiateSkypeUri(uriString);
    }

    private void initiateSkypeUri(String uriString) {
        // With no client installed, the call is dropped and the dialog only offers the store page.
        if (!isSkypeClientInstalled()) {
            new AlertDialog.Builder(mContext)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage(R.string.dial_skype_confirm)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToMarket();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return;
        }

        Uri uri = Uri.parse(uriString);
        // The intent names Skype's component directly, and FLAG_ACTIVITY_NEW_TASK lets it start
        // from a Context that is not an Activity.
        Intent sendIntent = new Intent("android.intent.action.VIEW", uri);
        sendIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(sendIntent);
    }

    private boolean isSkypeClientInstalled() {
        PackageManager myPackageMgr = mContext.getPackageManager();
        try {
            // A NameNotFoundException from this lookup is the signal that the package is absent.
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    private void goToMarket() {
        try {
            Uri uri = Uri.parse("market://details?id=com.skype.raider");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.skype.raider");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(goToMarket);
        }
    }
}
