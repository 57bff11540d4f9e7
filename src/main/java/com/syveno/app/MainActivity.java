package com.syveno.app;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * SyveNo Android — shell Capacitor (WebView membawa frontend HTML).
 *  - textZoom 100 & layout NORMAL.
 *  - Plugin EstiSaf (Storage Access Framework) didaftarkan manual.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate, which builds the bridge. A plugin registered later
        // is not seen by it.
        registerPlugin(EstiSafPlugin.class);
        super.onCreate(savedInstanceState);
        WebView wv = getBridge().getWebView();
        WebSettings s = wv.getSettings();
        // Fixes text at 100% so the system font-size setting does not rescale the frontend.
        s.setTextZoom(100);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }
}
