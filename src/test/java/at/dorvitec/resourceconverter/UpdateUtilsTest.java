/*
 * Tests the update check that MainActivity runs at start against a local JDK HttpServer. Each
 * request is answered with the current JSON document, or with fixed bytes for paths ending in
 * .apk. A shared counter lets the tests wait until a given number of requests has been served. The
 * tests then check the dialog, the intents that are started, or that nothing appears.
 */
package at.dorvitec.resourceconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilsTest {
    /**
     * Fixed bytes served for any .apk path, compared byte for byte with the file the install
     * intent points to.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 0, 1, 2};
    /**
     * Set as the installed app's signature; an update must be signed with it to be installed.
     */
    private static final Signature KEY = new Signature(new byte[]{1, 2, 3});
    /**
     * Atomic, because the server thread increments it while the test thread reads it.
     */
    private final AtomicInteger served = new AtomicInteger();
    private HttpServer server;
    /**
     * Read by the handler at request time, so it must be set before the activity starts.
     */
    private String document;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? APK : document.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                // Counted after the response is sent and closed, so a waiting test knows the body
                // has gone out.
                served.incrementAndGet();
            }
        });
        server.start();
        // Points update.url at this server's JSON document; it is set before any activity is
        // built.
        System.setProperty("update.url", url("update.json"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        MainActivity activity = newerVersion();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 13", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A forced update must not be dismissible.
        assertFalse(shadowOf(dialog).isCancelable());
        download(activity, KEY);
        // The uninstall intent is started before the install intent.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:at.dorvitec.resourceconverter", uninstall.getDataString());
    }

    @Test
    public void updateSignedByAnotherKeyIsNotInstalledAndTheAppStays() throws Exception {
        MainActivity activity = newerVersion();
        download(activity, new Signature(new byte[]{4, 5, 6}));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to install update"));
    }

    @Test
    public void currentVersionOrBadAnswerShowsNothing() throws Exception {
        // Version 12 counts as current here; the second answer is not JSON.
        String[] answers = {"{\"version_code\": 12, \"forced\": false, \"uninstall_current\": false, \"url\": \"\", \"message\": \"\"}", "not json"};
        for (int i = 0; i < answers.length; i++) {
            document = answers[i];
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The counter is shared across launches, so the i-th launch waits for i + 1 requests
            // in total.
            idleUntilServed(i + 1);
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(activity.isFinishing());
        }
        // The answer that is not JSON leads to an exception logged under this tag.
        assertNotNull(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable);
    }

    private MainActivity newerVersion() throws InterruptedException {
        // Version 13, forced and asking to uninstall the current app, with a download pointing
        // back to this server.
        document = "{\"version_code\": 13, \"forced\": true, \"uninstall_current\": true, \"url\": \"" + url("app.apk") + "\", \"message\": \"Version 13\"}";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntilServed(1);
        return activity;
    }

    private void download(MainActivity activity, Signature signer) throws InterruptedException {
        // The installed app is signed with KEY, and the downloaded archive is reported as signed
        // with signer.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{KEY};
        PackageInfo update = new PackageInfo();
        update.signatures = new Signature[]{signer};
        // The APK's name holds the time of the click, which runs with the next main-looper task; the download's answer waits for a later one.
        long clicked = System.currentTimeMillis();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click handler, which names the APK.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Registers the archive info under every millisecond name from the click to now, because
        // the exact stamp is unknown; a click at 1000 checked at 1003 covers four names, 1000
        // through 1003.
        for (long time = clicked; time <= System.currentTimeMillis(); time++) {
            File apk = new File(activity.getExternalCacheDir(), "Resource-Pack-Creator-13" + time + ".apk");
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), update);
        }
        // The second request is the APK download.
        idleUntilServed(2);
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    private void idleUntilServed(int requests) throws InterruptedException {
        // Up to 200 rounds of 50 ms until enough requests are counted.
        for (int i = 0; i < 200 && served.get() < requests; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // About one more second of idling, so the answer is handled on the main looper after the
        // request was counted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
