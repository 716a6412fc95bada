package co.kr.solrirex.sjeilyoram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static co.kr.solrirex.sjeilyoram.Phone.SIX;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts MainActivity as the launcher would, with the six permissions granted or not. */
    static MainActivity start(Intent intent, boolean granted) {
        if (granted) {
            // These are granted before setup so that onCreate already finds them.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(SIX);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static SystemWebView webView(MainActivity activity) {
        return activity.findViewById(100);
    }

    static String loadedUrl(MainActivity activity) {
        // The web view is made by the first loadUrl, so none stands before a page is loaded.
        SystemWebView web = webView(activity);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsTheStartPage() {
        MainActivity activity = start(new Intent(), true);
        assertEquals("file:///android_asset/www/index.html", loadedUrl(activity));
    }

    @Test
    public void targetIdLoadsTheVisitPageThatTheWhitelistAllows() {
        MainActivity activity = start(new Intent().putExtra("targetID", "42"), true);
        // The targetID extra "42" becomes targetId=42 in the query.
        String url = "https://service.example/ActMode/VisitWrite.cshtml?targetId=42";
        assertEquals(url, loadedUrl(activity));
        PluginManager plugins = webView(activity).getCordovaWebView().getPluginManager();
        // Cordova blocks the page unless both the request whitelist and the navigation whitelist
        // allow it.
        assertTrue(plugins.shouldAllowRequest(url));
        assertTrue(plugins.shouldAllowNavigation(url));
    }

    @Test
    public void missingPermissionsAreAskedAndCameraDecides() {
        MainActivity activity = start(new Intent(), false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The results below must come back with this same code.
        assertEquals(34354, request.requestCode);
        // All six are asked in one request, in SIX's order, and no page loads until they are
        // answered.
        assertArrayEquals(SIX, request.requestedPermissions);
        assertNull(loadedUrl(activity));

        // With only the camera denied and the other five granted (0), still nothing loads.
        int[] cameraDenied = {PackageManager.PERMISSION_DENIED, 0, 0, 0, 0, 0};
        activity.onRequestPermissionsResult(34354, SIX, cameraDenied);
        assertNull(loadedUrl(activity));

        // new int[6] is all zeros, which is PERMISSION_GRANTED for all six.
        activity.onRequestPermissionsResult(34354, SIX, new int[6]);
        assertEquals("file:///android_asset/www/index.html", loadedUrl(activity));
    }

    @Test
    public void pluginPermissionResultReachesThePlugin() {
        MainActivity activity = start(new Intent(), true);
        // A one-element array lets the anonymous plugin record the code.
        int[] seen = {-1};
        CordovaPlugin probe = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                seen[0] = requestCode;
            }
        };
        webView(activity).getCordovaWebView().getPluginManager().addService(new PluginEntry("Probe", probe));
        probe.cordova.requestPermission(probe, 7, Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity's own request code is passed back, whatever it is. The plugin must still
        // see its own 7. new int[1] grants the camera.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        assertEquals(7, seen[0]);
    }

    @Test
    public void overlayNotAllowedOpensItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        start(new Intent(), true);
        // Nothing is started while overlays are allowed, so the settings intent below comes only
        // from the second start.
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        start(new Intent(), true);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen opens for this app's own package.
        assertEquals("package:co.kr.solrirex.sjeilyoram", settings.getDataString());
    }
}
