/*
 * Launches MainActivity through Start and checks the bridge it builds: EstiSaf is registered, the
 * start page is loaded, and the WebView's text zoom and layout are fixed.
 */
package com.syveno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import com.getcapacitor.Bridge;
import com.syveno.app.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsBridgeWithEstiSafAndFixedTextZoom() {
        Bridge bridge = Start.launch().getBridge();
        assertTrue(bridge.getPlugin("EstiSaf").getInstance() instanceof EstiSafPlugin);
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        WebSettings s = bridge.getWebView().getSettings();
        // 100 means unscaled text, so the page does not follow the phone's font-size setting.
        assertEquals(100, s.getTextZoom());
        assertEquals(WebSettings.LayoutAlgorithm.NORMAL, s.getLayoutAlgorithm());
    }
}
