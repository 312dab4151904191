/*
 * Calls each handler that MainActivity registers the way the page would, then checks both the
 * effect on Android and the script sent back. Handlers that answer at once go through Page.call.
 * Those that work on a background thread are started with Page.handler and polled with answerTo. A
 * fresh MainActivity is started before every test with camera and storage permissions already
 * granted, so only other permissions lead to a request.
 */
package com.norvazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The handlers that MainActivity registers, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
    /**
     * Recreated before every test, so started intents and answers never carry over from one test
     * to the next.
     */
    private MainActivity main;

    @Before
    public void start() {
        main = Page.start();
        // RECORD_AUDIO is left out on purpose, so the permission tests can watch it being
        // requested.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Pops the next started intent and returns null when nothing was started, which the
     * unknown-package check relies on.
     */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits for the answer to a call of a handler that works on a background thread. */
    private String answerTo(int messageId) throws InterruptedException {
        // The prefix ends with the comma, so waiting for id 7 cannot match an answer for 70 or 77.
        String call = "App.system.callbackHandler(" + messageId + ",";
        // Polls up to 200 times at 25 ms each, roughly five seconds, and idles the looper each
        // round so an answer posted back to the main thread gets delivered. If the limit is
        // reached, it returns whatever answer is there, and the caller's assertion then fails.
        for (int i = 0; i < 200 && (Page.answer(main) == null || !Page.answer(main).startsWith(call)); i++) {
            Thread.sleep(25);
            Page.idle();
        }
        return Page.answer(main);
    }

    @Test
    public void getInfoAnswersTheManifestsVersionAndTheOs() {
        String answer = Page.call(main, "JSGetInfo", "{}");
        // Only the start and the os field are pinned; the version must be the manifest's 1.12, and
        // other fields may follow in any form.
        assertTrue(answer, answer.startsWith("App.system.callbackHandler(7,{v:'1.12', ") && answer.contains("os:'android'"));
    }

    @Test
    public void openInBrowserViewsTheUrl() {
        Page.call(main, "JSOpenInBrowser", "{url: 'https://example.org/plan'}");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/plan"), intent.getData());
    }

    @Test
    public void openAppStartsAnInstalledAppAndAnswersNotOkForAnUnknownOne() {
        ComponentName other = new ComponentName("org.other.app", "org.other.app.Home");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(other, launcher);
        // The other app becomes launchable through its MAIN/LAUNCHER filter, and the handler must
        // start exactly that component and answer ok:true.
        assertEquals("App.system.callbackHandler(7, {ok:true});", Page.call(main, "JSOpenApp", "{packageName: 'org.other.app'}"));
        assertEquals(other, started().getComponent());
        assertEquals("App.system.callbackHandler(7, {ok:false});", Page.call(main, "JSOpenApp", "{packageName: 'org.missing.app'}"));
        // For a package that is not installed, nothing is started and the answer is ok:false.
        assertNull(started());
    }

    @Test
    public void showNotificationPostsItWithTheNamedIcon() {
        Page.call(main, "JSShowNotification", "{alarmId: 'a1', title: 'Plan', text: 'Today', icon: 'IC_STAT_NOTIFICATION', sound: 'none'}");
        // The test expects the handler to post under id 34535.
        Notification posted = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(34535);
        assertEquals("Plan", shadowOf(posted).getContentTitle());
        assertEquals("Today", shadowOf(posted).getContentText());
        // The icon is named in upper case but must resolve to the lower-case drawable resource.
        assertEquals(R.drawable.ic_stat_notification, posted.getSmallIcon().getResId());
    }

    // FileProvider keeps its roots in a static cache, so its users share one test (each test has
    // its own files dir).
    @Test
    public void openFileSendEmailAndShareGoThroughTheFileProvider() throws Exception {
        File document = new File(main.getFilesDir(), "plan.pdf");
        Files.write(document.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        assertEquals("App.system.callbackHandler(7, true);", Page.call(main, "JSOpenFile", "{filePath: 'file://" + document + "'}"));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URI uses the fileprovider authority and a root named files, so the provider's paths
        // must map the files dir under that name.
        assertEquals(Uri.parse("content://com.eden.norvazo.fileprovider/files/plan.pdf"), intent.getData());
        // Reading the URI back through the content resolver must yield the file's bytes, which
        // shows the URI really resolves to the file.
        assertArrayEquals(Files.readAllBytes(document.toPath()), main.getContentResolver().openInputStream(intent.getData()).readAllBytes());

        assertEquals("App.system.callbackHandler(7, true);", Page.call(main, "JSSendEmail",
                "{subject: 'My plan', attachments: [{name: 'plan', path: 'file://" + document + "'}]}"));
        // The started intent is a chooser, and the email intent sits inside it under EXTRA_INTENT.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My plan", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // A single attachment is sent as one Uri in EXTRA_STREAM, the same URI that JSOpenFile
        // produced.
        assertEquals(intent.getData(), email.getParcelableExtra(Intent.EXTRA_STREAM));

        // photo.jpg is never written; the handlers below are only expected to build its URI from
        // the path.
        File image = new File(main.getFilesDir(), "photo.jpg");
        Uri imageUri = Uri.parse("content://com.eden.norvazo.fileprovider/files/photo.jpg");
        Page.call(main, "JSSendEmail", "{subject: 'Both', attachments: [{name: 'plan', path: 'file://" + document
                + "'}, {name: 'photo', path: 'file://" + image + "'}]}");
        email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // Two attachments switch the action to ACTION_SEND_MULTIPLE, with a URI list in the same
        // order as the attachments.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals(List.of(intent.getData(), imageUri), email.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        Page.call(main, "JSShareInstagram", "{imagePath: '" + image + "'}");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(imageUri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savePictureWritesTheImageIntoDownloads() throws Exception {
        // The image arrives as a data URL with a media-type prefix ahead of the base64 payload,
        // and the file is expected as plan.png in Downloads.
        String answer = Page.call(main, "JSSavePicture", "{base64ImageData: 'data:image/png;base64," + Page.PNG
                + "', name: 'plan', title: 'Saved', text: 'plan.png', icon: 'ic_stat_notification'}");
        assertEquals("App.system.callbackHandler(7, true);", answer);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "plan.png");
        assertArrayEquals(Base64.decode(Page.PNG, Base64.DEFAULT), Files.readAllBytes(saved.toPath()));
        // The notification follows the media scan, which the shadow records without answering.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));
    }

    @Test
    public void savePictureInternalWritesTheImageAndItsThumbIntoTheFilesDir() throws Exception {
        File saved = new File(main.getFilesDir(), "plan.png");
        assertEquals("App.system.callbackHandler(7, 'file://" + saved + "');",
                Page.call(main, "JSSavePictureInternal", "{base64Data: 'data:image/png;base64," + Page.PNG + "', name: 'plan'}"));
        assertArrayEquals(Base64.decode(Page.PNG, Base64.DEFAULT), Files.readAllBytes(saved.toPath()));
        // A thumbnail must also be written next to the image, under the same name with _thumb
        // appended.
        assertTrue(new File(main.getFilesDir(), "plan.png_thumb").exists());
    }

    @Test
    public void saveFileInternalDownloadsAUrlOrWritesTextAndRefusesANameOutsideTheFilesDir() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plan.txt", exchange -> {
            // The declared length of 4 matches the four bytes written below.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("plan".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/plan.txt";
            File saved = new File(main.getFilesDir(), "downloaded.txt");
            // This handler answers from a background thread, so it is called through Page.handler
            // and its answer is awaited with answerTo.
            Page.handler(main, "JSSaveFileInternal").call("{messageId: 7, data: {url: '" + url + "', name: 'downloaded.txt'}}");
            assertEquals("App.system.callbackHandler(7, 'file://" + saved + "');", answerTo(7));
            assertEquals("plan", new String(Files.readAllBytes(saved.toPath())));
        } finally {
            server.stop(0);
        }
        // When url is not a URL, its text is written as the file's content, and the answer is only
        // awaited.
        Page.handler(main, "JSSaveFileInternal").call("{messageId: 8, data: {url: 'some text', name: 'note.txt'}}");
        answerTo(8);
        assertEquals("some text", new String(Files.readAllBytes(new File(main.getFilesDir(), "note.txt").toPath())));
        // A name that climbs out of the files dir with .. must be refused and answered with null.
        Page.handler(main, "JSSaveFileInternal").call("{messageId: 9, data: {url: 'x', name: '../outside.txt'}}");
        assertEquals("App.system.callbackHandler(9, null);", answerTo(9));
    }

    @Test
    public void lsInternalFilesListsTheFilesAndCacheDirs() throws Exception {
        File file = new File(main.getFilesDir(), "a.txt");
        File cached = new File(main.getCacheDir(), "b.txt");
        Files.write(file.toPath(), new byte[1]);
        Files.write(cached.toPath(), new byte[1]);
        String answer = Page.call(main, "JSLsInternalFiles", "{}");
        // The paths are matched JSON-escaped, with each slash written as \/, because that is how
        // the answer is expected to encode them.
        assertTrue(answer, answer.contains("\"" + file.getPath().replace("/", "\\/") + "\"")
                && answer.contains("\"" + cached.getPath().replace("/", "\\/") + "\""));
    }

    @Test
    public void permissionsAnswerOkWhenGrantedAndNotOkOnADenialOrAnUnknownName() {
        // Names are given without the android.permission prefix. Both are granted, so the answer
        // is ok at once; note that its spacing differs from the ok:false form.
        assertEquals("App.system.callbackHandler(7, {ok: true});", Page.call(main, "JSGetPermissions", "['CAMERA', 'WRITE_EXTERNAL_STORAGE']"));
        // An unknown name such as LOCATION fails the whole set even though CAMERA is granted.
        assertEquals("App.system.callbackHandler(7, {ok:false});", Page.call(main, "JSGetPermissions", "['CAMERA', 'LOCATION']"));

        // RECORD_AUDIO is not granted, so the handler must request it and hold message 8 open
        // until the result comes back.
        Page.handler(main, "JSGetPermissions").call("{messageId: 8, data: ['RECORD_AUDIO']}");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The denial is delivered with the request's own code, as the system would deliver it, and
        // it must produce ok:false.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Page.idle();
        assertEquals("App.system.callbackHandler(8, {ok:false});", Page.answer(main));
    }

    @Test
    public void recordingAVideoAsksForTheMicrophoneToo() {
        Page.handler(main, "JSGetVideo").call("{messageId: 7, data: {name: 'clip'}}");
        // Only the presence of RECORD_AUDIO in the request is checked; the camera permission is
        // already granted.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }
}
