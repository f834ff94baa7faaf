/*
 * Pushes native events into the web page by building a call to a window.norraren.command function
 * and loading it as a javascript: URL. Text arguments are wrapped in single quotes, with any
 * single quote inside escaped first. Every call is posted to the activity's UI thread before it
 * reaches the web view.
 */
package au.com.norraren.zonetouch3.plugin;

import android.app.Activity;

import org.apache.cordova.CordovaWebView;

public class JSTrigger {
    private Activity activity;
    private CordovaWebView webView;

    public JSTrigger(Activity activity, CordovaWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    void invokeOnReceiveData(final int id, final String data) {
        NorrarenConnector.log(" ***[V] Call JS: onReceiveData(" + id + ")" );
        invokeToJS("window.norraren.command.onReceiveData(" + id + ", '" + data.replace("'", "\\'") + "')");
    }

    void invokeOnUDPReceive(final String data) {
        invokeToJS("window.norraren.command.onUDPReceive('" + data.replace("'", "\\'") + "')");
    }

    void invokeOnConnectionBreak(final int id) {
        NorrarenConnector.log(" ***[V] Call JS: onConnectionBreak(" + id + ")" );
        invokeToJS("window.norraren.command.onConnectionBreak(" + id + ")");
    }

    /**
     * WebView methods must run on the UI thread, so events raised on background threads are queued
     * through runOnUiThread rather than loading the URL directly.
     */
    private void invokeToJS(final String jsCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + jsCode);
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }
}
