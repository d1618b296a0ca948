/*
 * Drives each screen, receiver and service through Robolectric and checks what it leaves behind:
 * files in the folder named by dropbox.folder, the "MAIN" prefs, started services and activities,
 * dialogs, toasts, notifications and logs. setUp points dropbox.folder at a fresh temporary folder
 * and creates WallpaperSyncFolder, so every test starts with an empty Dropbox folder. Work the app
 * does on its own threads is awaited with waitFor, which idles the main looper between polls. The
 * GCM test also starts GcmSendServer on a free local port.
 */
package com.aldavio.wallpapersync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import gcmserver.GcmSendServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Each part of the app from its start, with the Dropbox stand-in in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSyncTest {

    /**
     * Two ids, A and B, in the |s|id|e| form that GCMClass parses.
     */
    static final String IDS = "|s|A|e||s|B|e|";

    @Rule
    public TemporaryFolder dropboxFolder = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    File syncFolder;

    @Before
    public void setUp() {
        System.setProperty("dropbox.folder", dropboxFolder.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        // The same "MAIN" prefs the app reads and writes.
        prefs = app.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
        syncFolder = new File(Environment.getExternalStorageDirectory(), "WallpaperSyncFolder");
        syncFolder.mkdirs();
    }

    @Test
    public void launcherLinksRegistersAndAddsOwnIdToDropboxIds() throws Exception {
        write(new File(dropboxFolder.getRoot(), "ids.txt"), "|s|OTHER|e|\n");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume. With no regid, the REGISTER service starts. The
        // sign-in begun in onCreate is finished in onResume, which saves the token pair. The ids
        // upload still waits for a regid.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("YOUR_SENDER_ID", register.getStringExtra("sender"));

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "ME"));
        // Runs the receiver, which stores "ME" as regid; the second resume then finds a linked
        // session and a regid and starts addOwnId.
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().resume();

        assertEquals("Success! Check your devices", waitForNotification());
        assertTrue(prefs.getString("YOUR_APP_KEY", "").length() > 0);
        assertTrue(prefs.getString("YOUR_APP_SECRET", "").length() > 0);
        // Dropbox's entry comes first, then this device's appended one.
        assertEquals("|s|OTHER|e|\n|s|ME|e|\n", read(new File(dropboxFolder.getRoot(), "ids.txt")));
    }

    @Test
    public void withNoIdsInDropboxOwnIdIsUploadedAlone() throws Exception {
        prefs.edit().putString("regid", "ME").commit();
        // With regid already set no REGISTER service starts, and the single resume both links and
        // uploads.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        // Dropbox has no ids.txt, so getFile fails and only the own entry is written.
        waitForNotification();
        assertEquals("|s|ME|e|\n", read(new File(dropboxFolder.getRoot(), "ids.txt")));
    }

    @Test
    public void ownIdAlreadyInDropboxIsNotAddedAgain() throws Exception {
        write(new File(dropboxFolder.getRoot(), "ids.txt"), "|s|ME|e|\n|s|OTHER|e|\n");
        prefs.edit().putString("regid", "ME").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForNotification();
        // contains finds |s|ME|e| among the joined lines, so the file is uploaded unchanged.
        assertEquals("|s|ME|e|\n|s|OTHER|e|\n", read(new File(dropboxFolder.getRoot(), "ids.txt")));
    }

    @Test
    public void gcmBroadcastsStoreRegidAndOpenDownload() {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "ME"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ME", prefs.getString("regid", null));
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(receiveImageFromDropbox.class.getName(), download.getComponent().getClassName());
    }

    @Test
    public void sharedImageStartsUploadWithoutOwnIdAndChooser() throws Exception {
        // ME is this device's regid; EMPFAENGERIDS below must list only A and B, in file order.
        write(new File(syncFolder, "ids.txt"), "|s|A|e|\n|s|ME|e|\n|s|B|e|\n");
        prefs.edit().putString("regid", "ME").commit();
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DISPLAY_NAME, "shared.jpg");
        media.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The picture goes through MediaStore so the screen reads it from a content Uri, as it
        // would for a real share.
        Uri shared = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        OutputStream picture = app.getContentResolver().openOutputStream(shared);
        picture.write("picture".getBytes());
        picture.close();
        Robolectric.buildActivity(receiveImageFromStorage.class, new Intent(Intent.ACTION_SEND)
                .setType("image/*").putExtra(Intent.EXTRA_STREAM, shared)).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sent this Image to all connected devices?", shadowOf(dialog).getMessage());
        // Confirming the dialog starts UploadClass with a copy of the picture at HANDYORDNER and
        // opens a chooser.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadClass.class.getName(), upload.getComponent().getClassName());
        assertEquals("picture", read(new File(upload.getStringExtra("HANDYORDNER"))));
        assertEquals("/NewestWallpaper/Wallpaper.jpg", upload.getStringExtra("DROPBOXORDNER"));
        assertTrue(upload.getBooleanExtra("SENTGCM", false));
        assertEquals(IDS, upload.getStringExtra("EMPFAENGERIDS"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutIdsFileToastGivesPathAndNoDialog() throws Exception {
        // With no ids.txt, the screen shows the path it looked in as a toast and asks nothing.
        Robolectric.buildActivity(receiveImageFromStorage.class, new Intent(Intent.ACTION_SEND)).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Keine Id Datei gefunden unter: " + new File(syncFolder, "ids.txt"),
                ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void uploadPutsPictureInDropboxNotifiesAndStartsGcm() throws Exception {
        // Linked first, since an upload through an unlinked session is refused.
        link();
        File picture = write(new File(syncFolder, "shared.jpg"), "picture");
        startUpload(picture.getPath());
        assertEquals("Success! Check your devices", waitForNotification());
        // The bytes land at DROPBOXORDNER under the app folder, and GCMClass is started with the
        // same ids.
        assertEquals("picture", read(new File(dropboxFolder.getRoot(), "NewestWallpaper/Wallpaper.jpg")));
        Intent gcm = shadowOf(app).getNextStartedService();
        assertEquals(GCMClass.class.getName(), gcm.getComponent().getClassName());
        assertEquals(IDS, gcm.getStringExtra("EMPFAENGERIDS"));
    }

    @Test
    public void uploadOfMissingFileNotifiesError() throws Exception {
        link();
        // gone.jpg is never written.
        startUpload(new File(syncFolder, "gone.jpg").getPath());
        assertEquals("Error! File not found...", waitForNotification());
    }

    @Test
    public void uploadThatDropboxRefusesNotifiesErrorAndStartsNoGcm() throws Exception {
        // Without link the session has no token, so putFileOverwrite throws; the failure
        // notification comes and GCMClass is not started.
        startUpload(write(new File(syncFolder, "shared.jpg"), "picture").getPath());
        assertEquals("Error! Upload failed...", waitForNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gcmPostsEveryIdToSendServer() throws Exception {
        // Binding port 0 picks a free port, which is released again so GcmSendServer can bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        GcmSendServer.main(new String[] {"" + port});
        prefs.edit().putString("GCM_URL", "http://127.0.0.1:" + port + "/gcm/send").commit();
        ServiceController<GCMClass> gcm = startGcm(IDS);
        waitFor(() -> shadowOf(gcm.get()).isStoppedBySelf());
        // The server answers with a message_id of "0:" plus the id for each posted id, so A and B
        // in this order show that both ids reached the body.
        assertTrue(ShadowLog.getLogsForTag("GCMClass").get(0).msg.contains("\"results\":[{\"message_id\":\"0:A\"},{\"message_id\":\"0:B\"}]"));
    }

    @Test
    public void gcmWithNoIdsSendsNothing() {
        // With no ids GCMClass stops inside onStartCommand, so no waiting is needed and nothing is
        // logged.
        assertTrue(shadowOf(startGcm("").get()).isStoppedBySelf());
        assertTrue(ShadowLog.getLogsForTag("GCMClass").isEmpty());
    }

    @Test
    public void downloadAndSetCopiesWallpaperAndKeepsRegid() throws Exception {
        link();
        prefs.edit().putString("regid", "ME").commit();
        // These bytes are compared exactly after the download, so any change made while copying
        // fails the test.
        byte[] wallpaper = {(byte) 0xFF, (byte) 0xD8, 0, 10, 13, (byte) 0x80};
        File remote = new File(dropboxFolder.getRoot(), "NewestWallpaper/Wallpaper.jpg");
        remote.getParentFile().mkdirs();
        Files.write(remote.toPath(), wallpaper);
        Robolectric.buildActivity(receiveImageFromDropbox.class).setup();
        // Confirming starts the download off the main thread; the chooser appears once the file is
        // copied to WallpaperSyncFolder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertArrayEquals(wallpaper, Files.readAllBytes(new File(syncFolder, "Wallpaper.jpg").toPath()));
        assertEquals("ME", prefs.getString("regid", null));
    }

    @Test
    public void failedDownloadOpensNoChooser() throws Exception {
        link();
        // No remote wallpaper exists, so the download fails and the screen finishes without a
        // chooser.
        receiveImageFromDropbox screen = Robolectric.buildActivity(receiveImageFromDropbox.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dismissFinishesDownloadScreen() {
        receiveImageFromDropbox screen = Robolectric.buildActivity(receiveImageFromDropbox.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /**
     * Stores a token pair under the keys buildSession reads, so sessions built afterwards are
     * linked.
     */
    void link() {
        prefs.edit().putString("YOUR_APP_KEY", "key").putString("YOUR_APP_SECRET", "secret").commit();
    }

    /**
     * SENTGCM is true, so a successful upload also starts GCMClass with IDS.
     */
    void startUpload(String picturePath) {
        Robolectric.buildService(UploadClass.class, new Intent()
                .putExtra("HANDYORDNER", picturePath)
                .putExtra("DROPBOXORDNER", "/NewestWallpaper/Wallpaper.jpg")
                .putExtra("SENTGCM", true)
                .putExtra("EMPFAENGERIDS", IDS)).create().startCommand(0, 1);
    }

    ServiceController<GCMClass> startGcm(String ids) {
        return Robolectric.buildService(GCMClass.class, new Intent().putExtra("EMPFAENGERIDS", ids))
                .create().startCommand(0, 1);
    }

    /** Runs the main looper until background threads have handed on what done looks for. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times 10 ms, about five seconds, idling the main looper so posted
        // callbacks run; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    String waitForNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // The first notification's text carries the success or error message.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static File write(File file, String text) throws Exception {
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    static String read(File file) throws Exception {
        // Decodes with the platform's default charset, the same one write uses to encode.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
