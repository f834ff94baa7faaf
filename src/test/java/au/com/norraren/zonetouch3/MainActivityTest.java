/*
 * Starts MainActivity under Robolectric, finds Cordova's web view by its id and checks that the
 * plugin manager holds a NorrarenConnector under that name. It then calls getDeviceType through
 * execute, with a callback that stores the result, and expects the text android.
 */
package au.com.norraren.zonetouch3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.norraren.zonetouch3.plugin.NorrarenConnector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersThePluginFromConfigXml() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its web view the id 100.
        CordovaWebView webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("NorrarenConnector");
        assertTrue(plugin instanceof NorrarenConnector);

        // The one-slot array lets the anonymous callback hand back its result, which is read right
        // after execute returns, so getDeviceType must answer on the calling thread.
        final PluginResult[] result = new PluginResult[1];
        plugin.execute("getDeviceType", new JSONArray(), new CallbackContext("1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        });
        assertEquals("android", result[0].getStrMessage());
    }
}
