/*
 * Handles GCM broadcasts: a registration stores this device's id in the "MAIN" prefs, and any
 * other action opens the download screen.
 */
package com.aldavio.wallpapersync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes GCM's broadcasts: REGISTRATION hands over this device's registration id, RECEIVE announces
 * a new wallpaper in Dropbox.
 */
public class GCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            // receiveImageFromStorage reads it to leave this device out of the recipients.
            context.getSharedPreferences("MAIN", Context.MODE_MULTI_PROCESS).edit()
                    .putString("regid", intent.getStringExtra("registration_id")).commit();
        } else {
            Intent download = new Intent(context, receiveImageFromDropbox.class);
            // A receiver has no task of its own, so starting an activity from its context needs
            // NEW_TASK.
            download.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(download);
        }
    }
}
