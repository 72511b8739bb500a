/*
 * Exercises the LivebookURLProtocol plugin inside a MainActivity started by Robolectric. Before
 * each test, a zip named by a UUID is written to the app's files directory, with encoded entry
 * names. Tests then drive the plugin three ways: through the web view client's request
 * interception, through the content resolver, and through the plugin manager's exec and execute
 * calls. Helpers fake a WebResourceRequest, register stub apps that accept PDFs, pull the inner
 * intent out of a chooser, and scan /proc/self/fd for an open handle on the zip. A shadow of
 * PrintManager records print calls that would otherwise reach Android's print framework.
 */
package de.syridex.dsb.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import de.fenverix.medien.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Config applies the print shadow to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LivebookJobsTest.ShadowPrintManager.class)
public class LivebookJobsTest {
    /**
     * The UUID serves as both the zip's file name in the files directory and the first path
     * segment of every livebook URL and content URI below.
     */
    private static final String UUID = "0a1b2c3d-0000-1111-2222-333344445555";
    private static final String DOC = "https://livebook/" + UUID + "/doc.pdf";
    /**
     * This is the content URI of the same doc.pdf entry as DOC, under the app package's authority.
     */
    private static final String SHARED = "content://de.fenverix.medien/" + UUID + "/doc.pdf";

    /** Records what is handed to Android's print framework, which Robolectric lacks. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * These fields are static so tests can read them without holding the shadow instance, and
         * each print call overwrites them.
         */
        static String job;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            job = printJobName;
            attributes = attrs;
            // No PrintJob is returned, because the tests only read the recorded fields.
            return null;
        }
    }

    private MainActivity activity;
    private SystemWebView webView;
    private PluginManager plugins;
    private byte[] png;

    /**
     * Each test gets a fresh activity and a freshly written zip.
     */
    @Before
    public void startAppWithZip() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        plugins = webView.getCordovaWebView().getPluginManager();
        // a device creates the provider, and so CONTENT_URI, when the process starts
        activity.getContentResolver().getType(Uri.parse(SHARED));

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The 30-by-20 image is wider than it is high, which is what makes the print test expect
        // landscape.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        png = image.toByteArray();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(activity.getFilesDir(), UUID)))) {
            // Entry names are stored encoded, so a lookup must encode the decoded path "img/page
            // 1.png" before it can find this entry.
            zip.putNextEntry(new ZipEntry(LivebookURLProtocol.encode("img/page 1.png")));
            zip.write(png);
            zip.putNextEntry(new ZipEntry(LivebookURLProtocol.encode("doc.pdf")));
            // Only a PDF header is written, and the provider test compares exactly these bytes.
            zip.write("%PDF-1.4".getBytes());
        }
    }

    private WebResourceResponse request(String url) {
        // the asset loader reads only the request's URL
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // The client that Cordova installed routes intercepted requests to the plugin path
        // handlers.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldInterceptRequest(webView, request);
    }

    private void install(String packageName, String action) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        // A stub activity in the given package is enough for resolution, and its ".Main" class
        // name is arbitrary.
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity only match filters that carry CATEGORY_DEFAULT,
        // and the PDF data type narrows the match to this document type.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        packages.addIntentFilterForActivity(app, filter);
    }

    /** Opens DOC as the JavaScript bridge does; gives the intent of the chooser with that title. */
    private Intent openDocument(String title) {
        // The arguments go in as a JSON string with callback id "1", as the bridge sends them.
        plugins.exec("LivebookURLProtocol", "openDocumentInteractionController", "1", new JSONArray().put(DOC).toString());
        // Reading the next started activity consumes it, so each call sees only the latest start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Whether this process holds a file descriptor on the zip (Linux). */
    private boolean zipIsOpen() throws Exception {
        Path zip = new File(activity.getFilesDir(), UUID).toPath().toRealPath();
        // Each entry under /proc/self/fd is a symbolic link to the file that the descriptor holds,
        // and the real path of the zip makes the comparison exact.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(zip);
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void webViewIsServedFromZip() throws Exception {
        // "%20" must be decoded to a space to match the entry "img/page 1.png".
        WebResourceResponse page = request("https://livebook/" + UUID + "/img/page%201.png");
        assertEquals("image/png", page.getMimeType());
        try (InputStream data = page.getData()) {
            assertArrayEquals(png, data.readAllBytes());
        }
        // A missing entry gives null rather than an error response.
        assertNull(request("https://livebook/" + UUID + "/missing.png"));
        // After reading the stream to its end and closing it, and after the miss, no descriptor on
        // the zip may remain.
        assertFalse(zipIsOpen());
        // not uuid-shaped: left to Cordova's handler of assets/www
        assertTrue(new String(request("https://livebook/index.html").getData().readAllBytes()).contains("<html>"));
        // Replacing every '0' in the UUID keeps the segment uuid-shaped but names no file, so the
        // request still yields null.
        assertNull(request("https://livebook/" + UUID.replace('0', '9') + "/doc.pdf"));
    }

    @Test
    public void providerStreamsEntriesToOtherApps() throws Exception {
        // AsyncTask work runs inline on the calling thread, so whatever the provider writes in the
        // background is complete before the test reads the stream.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("application/pdf", resolver.getType(Uri.parse(SHARED)));
        try (InputStream in = resolver.openInputStream(Uri.parse(SHARED))) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes()));
        }
        // openInputStream returns null for an entry that is not in the zip.
        assertNull(resolver.openInputStream(Uri.parse(SHARED.replace("doc", "missing"))));
    }

    @Test
    public void openDocumentChoosesListedViewer() throws Exception {
        install("com.adobe.reader", Intent.ACTION_VIEW);
        // A stub app registered for VIEW makes the plugin open a chooser with the "open with"
        // title.
        Intent view = openDocument("PDF-Datei öffnen mit");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(SHARED), view.getData());
        assertEquals("com.adobe.reader", view.getPackage());
    }

    @Test
    public void openDocumentWithoutViewerSendsToListedApp() throws Exception {
        // A one-element array lets the anonymous callback store the result while the local
        // variable stays final.
        PluginResult[] result = new PluginResult[1];
        // Overriding sendPluginResult captures the result instead of passing it on to the web
        // view.
        CallbackContext callback = new CallbackContext("4", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        };
        // no listed app at all: an error, and nothing is started
        plugins.getPlugin("LivebookURLProtocol").execute("openDocumentInteractionController", new JSONArray().put(DOC), callback);
        // getStatus returns an int, so it is compared with the ordinal of the enum.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result[0].getStatus());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The stub app accepts only SEND, so with no viewer present the plugin falls back to a
        // send chooser.
        install("com.google.android.apps.docs", Intent.ACTION_SEND);
        Intent send = openDocument("PDF-Datei senden an");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The content URI travels as EXTRA_STREAM rather than as the intent's data.
        assertEquals(Uri.parse(SHARED), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.google.android.apps.docs", send.getPackage());
    }

    @Test
    public void printsPageImageFromZip() throws Exception {
        // This URL carries a raw space rather than "%20", and it still names the same zip entry.
        plugins.exec("LivebookURLProtocol", "openPrintInteractionController", "2",
                new JSONArray().put("https://livebook/" + UUID + "/img/page 1.png").toString());
        assertEquals("Dokument", ShadowPrintManager.job);
        // the image is wider than high
        assertFalse(ShadowPrintManager.attributes.getMediaSize().isPortrait());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // Callback id "3" is arbitrary, because an unknown action sends no result.
        CallbackContext callback = new CallbackContext("3", webView.getCordovaWebView());
        // Cordova treats a false return from execute as an invalid action.
        assertFalse(plugins.getPlugin("LivebookURLProtocol").execute("unknown", new JSONArray(), callback));
    }

    @Test
    public void maskingAndMimeRules() {
        // prefix "hA"; last character first: "pU" for a slash, else '/' and the letter's
        // substitute (a=S, b=P, Z=T) or the character as it is
        assertEquals("hA/./S/TpU/P", LivebookURLProtocol.encode("b/Za."));
        // Null passes through as null, and the empty string stays empty without the prefix.
        assertNull(LivebookURLProtocol.encode(null));
        assertEquals("", LivebookURLProtocol.encode(""));
        // The extension is matched without regard to case, and the directory part of the path is
        // ignored.
        assertEquals("application/pdf", LivebookURLProtocol.getMimeTypeFromPath("a/B.PDF"));
        // Extensions that start with a digit are recognised as well.
        assertEquals("audio/3gpp", LivebookURLProtocol.getMimeTypeFromPath("rec.3GA"));
        assertEquals("text/javascript", LivebookURLProtocol.getMimeTypeFromPath("app.js"));
    }
}
