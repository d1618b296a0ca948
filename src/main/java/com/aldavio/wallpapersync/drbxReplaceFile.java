/*
 * Uploads a local file to a Dropbox path off the UI thread, overwriting whatever is stored there,
 * and then reports the outcome with a notification. doInBackground marks a missing file in the
 * error field and returns true only if putFileOverwrite finishes without an exception.
 * onPostExecute reads both values to pick the error or success notification. It then starts
 * serviceGCM only when the gcm flag is set and the upload succeeded, and it stops the UploadClass
 * service in every case.
 */
package com.aldavio.wallpapersync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class drbxReplaceFile extends AsyncTask<Void, Void, Boolean> {

    private DropboxAPI<?> dropbox;
    private Context context;
    private String filePath;
    private String drbxPath;
    boolean error = false;
    boolean gcm = false;
    Intent serviceGCM;
    protected MainActivity mainActivity;

    public drbxReplaceFile(Context context, DropboxAPI<?> dropbox,
                              String drbxPath, MainActivity mainActivity, String filePath, boolean gcm, Intent serviceGCM) {
        // Keeping the application context instead of the caller's lets onPostExecute post
        // notifications and start or stop services even if the calling component has finished.
        this.context = context.getApplicationContext();
        this.dropbox = dropbox;
        this.drbxPath = drbxPath;
        this.filePath = filePath;
        this.gcm = gcm;
        this.serviceGCM = serviceGCM;
        this.mainActivity = mainActivity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // error and the upload's result pick the notification. The upload below is attempted
        // either way.
        if (!new File(filePath).exists()) {
            // Setting error does not return early, so the upload below still runs. With a missing
            // file, opening the stream throws, which sends the method to return false.
            error = true;
        }

        File wallpaper = new File(filePath);
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(wallpaper);
            // The file's length is passed as the upload size. The null listener means no progress
            // callbacks.
            dropbox.putFileOverwrite(drbxPath, fileInputStream,
                    wallpaper.length(), null);
            // The finally block still runs after this return, so the stream is closed on success
            // as well as on failure.
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (DropboxException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached after any IOException or DropboxException, including the FileNotFoundException
        // thrown for a missing file.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A missing file takes priority in the message, so "File not found" is shown even though
        // result is also false in that case.
        if(error == true || !result) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.error)
                            .setContentTitle("Wallpaper Sync")
                            .setContentText(error ? "Error! File not found..." : "Error! Upload failed...")
                            .setTicker("Error!");
            // Both branches use id 1, so each run's notification replaces the one from the
            // previous run.
            int mNotificationId = 1;
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ready)
                            .setContentTitle("Wallpaper Sync")
                            .setContentText("Success! Check your devices")
                            .setTicker("Success!");
            int mNotificationId = 1;
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }

        Intent service = new Intent(context, UploadClass.class);
        // With gcm true but a failed upload, serviceGCM is not started.
        if(gcm == true && result) {
            context.startService(serviceGCM);
        }
        context.stopService(service);
    }
}
