package com.syveno.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.syveno.app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: launches MainActivity as the launcher does, then plays the WebView's JavaScript and
 * the system picker for each line of the file -Dcalls: METHOD OPTIONS_JSON [PICK].
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The picker intent of the last call, or null. */
    public static Intent picker;
    private static int callbackId;

    @Test
    public void run() throws Exception {
        MainActivity app = launch();
        Bridge bridge = app.getBridge();
        WebSettings s = bridge.getWebView().getSettings();
        System.out.println("bridge loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl()
            + "\nplugin EstiSaf " + bridge.getPlugin("EstiSaf").getInstance().getClass().getName()
            + "\ntextZoom " + s.getTextZoom() + ", layout " + s.getLayoutAlgorithm()
            + "\nfolder " + FolderProvider.folder().getAbsolutePath());
        if (System.getProperty("calls") == null) return;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            String[] p = line.trim().split("\\s+", 2);
            int end = p[1].lastIndexOf('}') + 1;
            String pick = p[1].substring(end).trim();
            System.out.println("> " + line);
            JSONObject reply = call(app, p[0], p[1].substring(0, end), pick.isEmpty() ? null : pick);
            if (picker != null) {
                System.out.println("  picker " + picker.getAction() + " " + java.util.Objects.toString(picker.getStringExtra(Intent.EXTRA_TITLE), ""));
            }
            System.out.println("  " + reply);
        }
    }

    /** Launches MainActivity on a phone with a WebView installed and the stand-in storage provider. */
    public static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        FolderProvider.register();
        return Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * Posts EstiSaf.METHOD(options) as native-bridge.js does, answers the picker with pick (null
     * cancels it) and returns what the bridge hands to window.Capacitor.fromNative.
     */
    public static JSONObject call(MainActivity app, String method, String options, String pick) throws Exception {
        WebView webView = app.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", String.valueOf(++callbackId)).put("pluginId", "EstiSaf")
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        settle();
        var started = shadowOf(app).getNextStartedActivityForResult();
        picker = started == null ? null : started.intent;
        if (picker != null) {
            Uri uri = pick == null ? null : answer(app, pick);
            // The result Intent carries only the URI, without the read, write and persistable
            // grant flags a phone's picker adds to it.
            shadowOf(app).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
            settle();
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The user's choice: a new document named pick ("." keeps the title), a file pick, the folder. */
    private static Uri answer(Activity app, String pick) throws Exception {
        switch (picker.getAction()) {
            case Intent.ACTION_CREATE_DOCUMENT:
                return DocumentsContract.createDocument(app.getContentResolver(),
                    DocumentsContract.buildDocumentUri(FolderProvider.AUTHORITY, FolderProvider.ROOT), picker.getType(),
                    pick.equals(".") ? picker.getStringExtra(Intent.EXTRA_TITLE) : pick);
            case Intent.ACTION_OPEN_DOCUMENT:
                // A phone's picker offers only existing files, but this builds a document URI for
                // any name without checking that the file exists.
                return DocumentsContract.buildDocumentUri(FolderProvider.AUTHORITY, FolderProvider.ROOT + "/" + pick);
            default:
                // Any other action, tree picking included, gets the root tree whatever pick says,
                // whereas a phone's picker lets the user choose the folder.
                return DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, FolderProvider.ROOT);
        }
    }

    /** Runs the bridge's plugin thread, then the main thread, until both are idle. */
    private static void settle() {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("CapacitorPlugins")) shadowOf(l).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
