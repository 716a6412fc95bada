/*
 * Drives the FileViewer Cordova plugin inside a running MainActivity under Robolectric, and checks
 * both what reaches the page and which activity gets started. Before each test, external storage
 * is pointed at a shared temporary folder, the activity is started and the JavaScript bridge is
 * opened. Each test then calls open(), which makes an empty file under datadown, calls the plugin
 * with the file name as its action, and reads the callback from the last URL the web view loaded.
 */
package co.kr.solrirex.sjeilyoram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.webkit.JsPromptResult;

import java.io.File;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {
    // FileProvider keeps the roots it read for the life of the process: one storage folder for all tests.
    @ClassRule
    public static TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private SystemWebView web;

    @Before
    public void loadThePage() {
        // Environment.getExternalStorageDirectory() now gives the shared temporary root, so the
        // datadown folder is made inside it.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowSettings.setCanDrawOverlays(true);
        web = MainActivityTest.webView(MainActivityTest.start(new Intent(), true));
        // The page's cordova.js opens the bridge with a prompt; mode 1 sends the callbacks back as javascript: URLs.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "file:///android_asset/www/index.html", "", "gap_init:1", result);
    }

    /** Calls the plugin as the page's cordova.exec does and returns the callback that reaches the page. */
    private String open(String name) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "datadown");
        folder.mkdirs();
        new File(folder, name).createNewFile();
        // The file name travels as the action, with callback id cb and an empty argument list.
        web.getCordovaWebView().getPluginManager().exec("FileViewer", name, "cb", "[]");
        // The bridge runs in mode 1, so the plugin's answer arrives as a javascript: URL that the
        // web view loads.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void pdfOpensInAViewerThroughTheFileProvider() throws Exception {
        assertEquals("javascript:cordova.callbackFromNative('cb',true,1,[\"report.pdf\"],false);", open("report.pdf"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://co.kr.solrirex.sjeilyoram.fileprovider/datadown/report.pdf", intent.getDataString());
        assertEquals("application/pdf", intent.getType());
        // The flags must match exactly: a new task plus read access to the content URI, and
        // nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void typeComesFromTheWholeExtension() throws Exception {
        open("letter.docx");
        assertEquals("application/msword", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void nameLeavingTheFolderGetsTheErrorCallback() throws Exception {
        // For this name, open() creates outside.pdf directly in the storage root, so the error
        // comes from the name leaving datadown and not from a missing file; the slash appears
        // escaped as \/ in the JSON arguments.
        assertEquals("javascript:cordova.callbackFromNative('cb',false,9,[\"..\\/outside.pdf\"],false);", open("../outside.pdf"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
