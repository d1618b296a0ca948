/*
 * Turns each start intent into one drbxReplaceFile task, with a session built fresh from the
 * tokens MainActivity saved. With no tokens saved the session is unlinked and the upload is
 * refused.
 */
package com.aldavio.wallpapersync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

/**
 * Started by receiveImageFromStorage: uploads HANDYORDNER to DROPBOXORDNER through drbxReplaceFile,
 * which then starts GCMClass for EMPFAENGERIDS when SENTGCM is set, and stops this service.
 */
public class UploadClass extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DropboxAPI<AndroidAuthSession> dropbox = new DropboxAPI<AndroidAuthSession>(
                MainActivity.buildSession(getSharedPreferences("MAIN", Context.MODE_MULTI_PROCESS)));
        // Built on every start, whether or not SENTGCM asks for a push.
        Intent serviceGCM = new Intent(this, GCMClass.class);
        serviceGCM.putExtra("EMPFAENGERIDS", intent.getStringExtra("EMPFAENGERIDS"));
        new drbxReplaceFile(this, dropbox, intent.getStringExtra("DROPBOXORDNER"), null,
                intent.getStringExtra("HANDYORDNER"), intent.getBooleanExtra("SENTGCM", false),
                serviceGCM).execute();
        // NOT_STICKY: if the process is killed the service is not restarted, so the upload is not
        // repeated.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
