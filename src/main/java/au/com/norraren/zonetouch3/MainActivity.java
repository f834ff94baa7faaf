package au.com.norraren.zonetouch3;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, which registers NorrarenConnector, and loads
 * the page.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cordova's onCreate loads config.xml and fills launchUrl, so it must run before loadUrl.
        loadUrl(launchUrl);
    }
}
