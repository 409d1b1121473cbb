/*
 * The test checks that BridgeWebView holds back messages sent with callHandler until the page's
 * bridge script has been injected. It also checks that loading a new page makes messages wait
 * again, even when they are sent after onPageStarted. Delivery is seen as a javascript: URL loaded
 * after the page URL.
 */
package com.baidu.dueros.tob.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BridgeWebViewTest {
    /**
     * Prefix of the URL that carries a message from native code to the page.
     */
    private static final String TO_PAGE = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";

    @Test
    public void messagesWaitForEachPageBridge() {
        BridgeWebView webView = new BridgeWebView(RuntimeEnvironment.getApplication());
        webView.setGson(new Gson());
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();

        webView.loadUrl("https://page.test/1");
        webView.callHandler("first", null, null);
        // The message sent before the page finished is held, so the page URL is still the last one
        // loaded.
        assertEquals("https://page.test/1", shadow.getLastLoadedUrl());
        client.onPageStarted(webView, "https://page.test/1", null);
        client.onPageFinished(webView, "https://page.test/1");
        // onPageFinished first evaluates the bridge script and then loads the held message.
        assertEquals(BridgeWebViewClient.BRIDGE_JS, shadow.getLastEvaluatedJavascript());
        assertTrue(shadow.getLastLoadedUrl().startsWith(TO_PAGE));
        assertTrue(shadow.getLastLoadedUrl().contains("first"));

        webView.loadUrl("https://page.test/2");
        client.onPageStarted(webView, "https://page.test/2", null);
        webView.callHandler("second", null, null);
        // After onPageStarted for the new page, the message is held again until that page
        // finishes.
        assertEquals("https://page.test/2", shadow.getLastLoadedUrl());
        client.onPageFinished(webView, "https://page.test/2");
        assertTrue(shadow.getLastLoadedUrl().startsWith(TO_PAGE));
        assertTrue(shadow.getLastLoadedUrl().contains("second"));
    }
}
