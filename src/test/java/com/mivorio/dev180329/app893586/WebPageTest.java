/*
 * Robolectric tests for two page activities that each show a bundled HTML page in a WebView. Each
 * test builds an activity through its lifecycle, takes the WebViewClient from the WebView's shadow
 * and calls its callbacks directly. It then checks which URLs the client takes over and what
 * Intent the activity starts as a result. Started Intents are read back one at a time from the
 * activity's shadow, so each check consumes the Intent queued by the call just before it.
 */
package com.mivorio.dev180329.app893586;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void websiteLoadsItsContentAndHandsLinksOn() {
        // setup() runs create, start and resume, so the WebView exists and has already been asked
        // to load its asset page.
        Website_1598165398_9e097bb9dc page = Robolectric.buildActivity(Website_1598165398_9e097bb9dc.class).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Website_1598165398_9e097bb9dc/index.html",
                shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // True means the client handled the URL itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());

        // A web link stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/about"));
    }

    @Test
    public void backAfterTheWebViewRendererDiedIsLeftToTheActivity() {
        Website_1598165398_9e097bb9dc page = Robolectric.buildActivity(Website_1598165398_9e097bb9dc.class).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        // True from onRenderProcessGone tells the WebView that the lost renderer was handled. The
        // back key is then still expected to be reported as handled.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void facebookPageOpensAnAppLinkToAnotherPage() {
        Facebook_1616064597_3fa6c208b3 page = Robolectric.buildActivity(Facebook_1616064597_3fa6c208b3.class).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Facebook_1616064597_3fa6c208b3/index.html",
                shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The host names a page activity, and the path after it becomes the navigation extra, here
        // /index.html.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website_1598165398_9e097bb9dc/index.html"));
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(Website_1598165398_9e097bb9dc.class.getName(), open.getComponent().getClassName());
        assertEquals("/index.html", open.getStringExtra(IntentUtils.NAVIGATION_PAGE));

        // An unknown host is still claimed by the client but starts nothing, so no Intent is
        // queued.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchPage/x"));
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
