/*
 * Starts MainActivity the way the launcher would, then prints the WebView's loaded address, its
 * user agent and whether the page bridge is registered. It asserts nothing, so it fails only if
 * launching throws.
 */
package com.mileza.musicvault;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays Android's launcher and starts MainActivity, then this prints what
 * the app shows. Run it with {@code mvn -B test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the content frame's first child as the WebView, the same layout MainActivityTest
        // assumes. The cast throws if the activity puts any other view there.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        System.out.println("AndroidBridge registered: "
                + (shadowOf(webView).getJavascriptInterface("AndroidBridge") != null));
    }
}
