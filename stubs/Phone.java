package co.kr.solrirex.sjeilyoram;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;
import android.widget.ImageView;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the phone and its user: starts the real MainActivity under Robolectric, which is the
 * Android host here, with the phone-auth stand-in answering service.example, and prints what the app
 * did. The words are key=value: targetID, actMode, phone, permissions=granted|allow|deny,
 * overlay=allowed, put=FILE, open=NAME, image=URL with size=WxH. Not a test: the README's start
 * command runs it. Bitmaps are decoded by Android's own code, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /** The six permissions that MainActivity checks, in its order. */
    static final String[] SIX = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Waits for the phone check's background part, then runs its end on the main looper. */
    static void finishPhoneCheck() throws Exception {
        // The serial executor runs the phone check's background part before this marker.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void main(String[] args) {
        System.setProperty("phone.words", String.join("\n", args));
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Map<String, String> words = new HashMap<>();
        for (String word : System.getProperty("phone.words").split("\n")) {
            if (word.contains("=")) {
                words.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        String permissions = words.getOrDefault("permissions", "granted");
        if (permissions.equals("granted")) {
            shadowOf(app).grantPermissions(SIX);
        }
        ShadowSettings.setCanDrawOverlays("allowed".equals(words.get("overlay")));
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(words.get("phone"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = new File(Environment.getExternalStorageDirectory(), "datadown");
        downloads.mkdirs();
        if (words.containsKey("put")) {
            File file = new File(words.get("put"));
            Files.copy(file.toPath(), new File(downloads, file.getName()).toPath());
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        for (String extra : new String[] {"targetID", "actMode"}) {
            if (words.containsKey(extra)) {
                launch.putExtra(extra, words.get(extra));
            }
        }

        PhoneAuthService.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                System.out.println("requested: " + Arrays.toString(request.requestedPermissions) + " code " + request.requestCode);
                int[] answers = new int[request.requestedPermissions.length];
                if (permissions.equals("allow")) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
            }
            finishPhoneCheck();

            SystemWebView web = activity.findViewById(100);
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (words.containsKey("open") && url != null) {
                // Opens the bridge as the page's cordova.js does; mode 1 returns callbacks as javascript: URLs.
                shadowOf(web).getWebChromeClient().onJsPrompt(web, url, "", "gap_init:1", new JsPromptResult(r -> { }));
                web.getCordovaWebView().getPluginManager().exec("FileViewer", words.get("open"), "cb", "[]");
                String js = shadowOf(web).getLastLoadedUrl();
                System.out.println("callback: " + (js.contains("'cb',true") ? "success " : "error ")
                        + new JSONArray(js.substring(js.indexOf('['), js.lastIndexOf(']') + 1)).getString(0));
            }
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started.getAction() + " " + started.getDataString() + " "
                        + started.getType() + " flags 0x" + Integer.toHexString(started.getFlags()));
            }
            System.out.println("loaded: " + (url == null ? "none" : url));
            File db = activity.getFileStreamPath("v6database.db");
            System.out.println("db: " + (db.exists() ? new String(Files.readAllBytes(db.toPath())) : "none"));
            if (words.containsKey("image")) {
                String[] size = words.getOrDefault("size", "80x80").split("x");
                ImageView view = new ImageView(activity);
                new ImageLoader(new URI(words.get("image")), view, Integer.parseInt(size[0]), Integer.parseInt(size[1])).execute().get();
                shadowOf(Looper.getMainLooper()).idle();
                BitmapDrawable shown = (BitmapDrawable) view.getDrawable();
                System.out.println("image: " + (shown == null || shown.getBitmap() == null ? "none"
                        : shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight()));
            }
        } finally {
            PhoneAuthService.stop();
        }
    }
}
