// Stand-in for the web page (not in the project): a Robolectric shadow of WebView.
package com.cyrinia.reptrax;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page in the WebView (the web layer, which is not in the project): keeps every
 * script Capacitor sends it, its replies among them.
 */
@Implements(WebView.class)
public class WebLayer extends ShadowWebView {
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
