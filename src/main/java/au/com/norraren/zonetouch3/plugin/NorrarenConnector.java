/*
 * Receives named actions from the web page and routes them to network, storage and device helpers,
 * answering each through its CallbackContext. Handlers read their arguments by position from the
 * JSONArray, and most map JSON errors to PARAMETER, I/O errors to NETWORK and anything else to
 * UNKNOWN. Bytes cross the JavaScript boundary as hex strings: outgoing payloads are decoded by
 * formatStringToByte, and incoming TCP and UDP data is encoded by formatByteToString before the
 * event listeners pass it to JSTrigger. initialize creates the ConfigTool and JSTrigger that the
 * handlers and listeners rely on, so it must run before any action.
 */
package au.com.norraren.zonetouch3.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.Toast;

import au.com.norraren.zonetouch3.utils.ConfigTool;
import au.com.norraren.zonetouch3.utils.ErrorCode;
import au.com.norraren.zonetouch3.utils.InternetTool;
import au.com.norraren.zonetouch3.utils.SocketTool;
import au.com.norraren.zonetouch3.utils.UDPTool;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class NorrarenConnector extends CordovaPlugin {
    private ConfigTool configTool;
    private JSTrigger jsTrigger;

    /**
     * Writes two uppercase hex digits for each of the first size bytes, e.g. {0x0A, 0xFF} with
     * size 2 gives "0AFF". Bytes past size are ignored, so a buffer longer than the received count
     * can be passed.
     */
    private String formatByteToString(byte[] data, int size) {
        StringBuilder dataString = new StringBuilder();
        for (int i = 0; i < size; i++) {
            dataString.append(String.format("%02X", data[i]));
        }
        return dataString.toString();
    }

    /**
     * Reverses formatByteToString, turning each pair of hex characters into one byte, e.g. "0AFF"
     * gives {0x0A, (byte)0xFF}. Length/2 rounds down, so a trailing odd character is dropped. A
     * pair that is not hex throws NumberFormatException, which the callers report as UNKNOWN.
     */
    private byte[] formatStringToByte(String data) {
        byte[] result = new byte[data.length() / 2];
        int i = 0,datalen;
        datalen = data.length();

        while(i < datalen/2){
            // parseInt yields 0..255, and the byte cast wraps values above 127 to negatives, e.g.
            // "FF" becomes 255 and then -1.
            result[i] =(byte) Integer.parseInt(data.substring(i*2,i*2+2),16);
            i++;
        }
        return result;
    }

    /**
     * Forwards each received datagram to the page as hex. The port it arrived on is not passed
     * along, so the page cannot tell listeners apart.
     */
    private UDPTool.UDPEvent udpEvent = new UDPTool.UDPEvent() {
        @Override
        public void onReceive(int port, byte[] data, int size) {
            jsTrigger.invokeOnUDPReceive(formatByteToString(data, size));
        }
    };

    /**
     * Passes socket events to the page together with the connection id, so the page can match data
     * and breaks to the connection that raised them.
     */
    private SocketTool.SocketEvent socketEvent = new SocketTool.SocketEvent() {
        @Override
        public void onReceive(int id, byte[] data, int size) {
            jsTrigger.invokeOnReceiveData(id, formatByteToString(data, size));
        }

        @Override
        public void onBreak(int id) {
            jsTrigger.invokeOnConnectionBreak(id);
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.webView = webView;
        this.configTool = new ConfigTool(cordova.getContext());
        // Loading here, before any action is dispatched, means getValue and setValue always work
        // against loaded config.
        this.configTool.loadConfig();
        // JSTrigger keeps the activity so it can move event delivery onto the UI thread.
        this.jsTrigger = new JSTrigger(cordova.getActivity(), webView);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Connections and UDP receivers are kept in static maps; they end with the page that
        // opened them.
        SocketTool.clearAll();
        UDPTool.clearAll();
    }

    /**
     * Returns true for every known action, even when its handler reports an error through the
     * callback, and returns false only for unknown names. connectTo, sendCommand and httpGet
     * answer later from other threads, while the other actions answer before execute returns.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch(action) {
            case "getWifiInfo":
                getWifiInfo(callbackContext);
                return true;
            case "connectTo":
                connectTo(args, callbackContext);
                return true;
            case "sendCommand":
                sendCommand(args, callbackContext);
                return true;
            case "breakConnection":
                breakConnection(args, callbackContext);
                return true;
            case "getDeviceType":
                getDeviceType(callbackContext);
                return true;
            case "getAppVersion":
                getAppVersion(callbackContext);
                return true;
            case "openAppStore":
                openAppStore(args, callbackContext);
                return true;
            case "vibrationFeedback":
                vibrationFeedback(callbackContext);
                return true;
            case "openBrowser":
                openBrowser(args, callbackContext);
                return true;
            case "beginReceiveUdpData":
                beginReceiveUdpData(args, callbackContext);
                return true;
            case "endReceiveUdpData":
                endReceiveUdpData(args, callbackContext);
                return true;
            case "sendUdpData":
                sendUdpData(args, callbackContext);
                return true;
            case "setValue":
                setValue(args, callbackContext);
                return true;
            case "getValue":
                getValue(args, callbackContext);
                return true;
            case "getAppConfig":
                getAppConfig(callbackContext);
                return true;
            case "httpGet":
                httpGet(args, callbackContext);
                return true;
        }
        return false;
    }

    /**
     * args[0] is the port to start listening on. Incoming datagrams then arrive through udpEvent.
     */
    private void beginReceiveUdpData(JSONArray args, CallbackContext callbackContext) {
        try {
            UDPTool.beginReceive(args.getInt(0), udpEvent);
            callbackContext.success();
        } catch (JSONException exception) {
            callbackContext.error(ErrorCode.PARAMETER);
        } catch (Exception exception) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    /**
     * args[0] is the port whose listener is stopped.
     */
    private void endReceiveUdpData(JSONArray args, CallbackContext callbackContext) {
        try {
            UDPTool.endReceive(args.getInt(0));
            callbackContext.success();
        } catch (JSONException exception) {
            callbackContext.error(ErrorCode.PARAMETER);
        } catch (Exception exception) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    /**
     * The arguments are host, port and hex payload. Java evaluates the payload before the call, so
     * a bad hex string fails as UNKNOWN before anything is sent.
     */
    private void sendUdpData(JSONArray args, CallbackContext callbackContext) {
        try {
            UDPTool.sendData(args.getString(0), args.getInt(1), formatStringToByte(args.getString(2)));
            callbackContext.success();
        } catch (IOException exception) {
            callbackContext.error(ErrorCode.NETWORK);
        } catch (JSONException exception) {
            callbackContext.error(ErrorCode.PARAMETER);
        } catch (Exception exception) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    private void setValue(JSONArray args, CallbackContext callbackContext) {
        try {
            String key = args.getString(0), value = args.getString(1);
            NorrarenConnector.log(" ***[V] Set: " + key + "=" + value);
            // The page is answered with the value that configTool.setValue returns, not the value
            // it passed in.
            value = configTool.setValue(key, value);
            callbackContext.success(value);
            NorrarenConnector.log(" ***[V] Set success return " + value);
        } catch (JSONException exception) {
            callbackContext.error(ErrorCode.PARAMETER);
        } catch (Exception exception) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    private void getValue(JSONArray args, CallbackContext callbackContext) {
        try {
            String key = args.getString(0);
            String value = configTool.getValue(key);
            NorrarenConnector.log(" ***[V] Get: " + key + "=" + value);
            callbackContext.success(value);
        } catch (JSONException exception) {
            callbackContext.error(ErrorCode.PARAMETER);
        } catch (Exception exception) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    private void getAppConfig(CallbackContext callbackContext) {
        callbackContext.success("");
    }

    /**
     * Copies the integers from InternetTool into a JSON array, keeping their order.
     */
    private void getWifiInfo(CallbackContext callbackContext) {
        int[] wifiInfo = InternetTool.getMyWifiInfo(cordova.getContext());
        JSONArray jsonArray = new JSONArray();
        for(int info : wifiInfo) {
            jsonArray.put(info);
        }
        callbackContext.success(jsonArray);
    }

    /**
     * The arguments are id, ip, port and timeout. An id that is already connected succeeds at once
     * without reconnecting. Otherwise the attempt is started, and the answer is left to
     * WaitResultThread.
     */
    private void connectTo(JSONArray args, CallbackContext callbackContext) {
        try {
            int id = args.getInt(0);
            String ip = args.getString(1);
            int port = args.getInt(2);
            int timeout = args.getInt(3);
            if(SocketTool.isConnected(id)) {
                callbackContext.success();
            } else {
                SocketTool.connectTo(id, ip, port, timeout, socketEvent);
                new WaitResultThread(id, callbackContext).start();
            }
        } catch (JSONException exception) {
            callbackContext.error(ErrorCode.PARAMETER);
        } catch (Exception exception) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Holds a connectTo callback until SocketTool stops reporting the id as connecting. A result
     * of 0 means success, and any other value goes to the page as the error code. The check
     * happens before the 100 ms sleep, so the thread always sleeps at least once, even if the
     * attempt has already finished.
     */
    class WaitResultThread extends Thread {
        int id;
        CallbackContext callbackContext;

        WaitResultThread(int id, CallbackContext callbackContext) {
            this.id = id;
            this.callbackContext = callbackContext;
        }

        @Override
        public void run() {
            super.run();
            boolean connecting = true;
            while (connecting) {
                connecting = SocketTool.isConnecting(id);
                try {
                    // An interrupt only cuts this wait short, and polling goes on.
                    Thread.sleep(100);
                } catch (Exception exception){

                }
            }
            int errCode = SocketTool.getConnectingResult(id);
            if(errCode == 0) {
                callbackContext.success();
            } else {
                callbackContext.error(errCode);
            }
        }
    }

    /**
     * The arguments are id and a hex payload. The connection check runs on the calling thread, so
     * NO_CONNECTION is returned at once. The decode and the write run on a new thread, so a hex
     * error from there is reported as UNKNOWN.
     */
    private void sendCommand(JSONArray args, final CallbackContext callbackContext) {
        try {
            final int id = args.getInt(0);
            final String data = args.getString(1);
            if(SocketTool.isConnected(id)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NorrarenConnector.log(" ***[V] Send: (ID=" + id + ")" + data);
                            SocketTool.sendData(id, formatStringToByte(data));
                            callbackContext.success();
                        } catch (IOException exception) {
                            callbackContext.error(ErrorCode.NETWORK);
                        } catch (Exception exception) {
                            callbackContext.error(ErrorCode.UNKNOWN);
                        }
                    }
                }).start();
            } else {
                callbackContext.error(ErrorCode.NO_CONNECTION);
            }
        } catch (JSONException exception) {
            callbackContext.error(ErrorCode.PARAMETER);
        } catch (Exception exception) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Every failure, including a missing or non-numeric id, is reported as UNKNOWN.
     */
    private void breakConnection(JSONArray args, CallbackContext callbackContext) {
        try {
            int id = args.getInt(0);
            SocketTool.breakConnection(id);
            callbackContext.success();
        } catch (Exception exception) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    private void getDeviceType(CallbackContext callbackContext) {
        callbackContext.success("android");
    }

    /**
     * Reads versionName for this package from the package manager, or answers with an empty string
     * if the lookup fails.
     */
    private void getAppVersion(CallbackContext callbackContext) {
        Context context = cordova.getContext();
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        callbackContext.success(versionName);
    }

    private void openAppStore(JSONArray args, CallbackContext callbackContext){
        try{
            String url = args.getString(0);
            String[] split = url.split("id=");
            String id = split[1];
            System.out.println(id);
//            If had AppStore installed.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + id));
            // resolveActivity returns null when no installed app handles the intent. Checking it
            // first keeps startActivity from failing with ActivityNotFoundException.
            if (intent.resolveActivity(cordova.getContext().getPackageManager()) != null) {
                cordova.getContext().startActivity(intent);
            } else {
//                Open url by browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                if (browserIntent.resolveActivity(cordova.getContext().getPackageManager()) != null) {
                    cordova.getContext().startActivity(browserIntent);
                } else {
                    Toast.makeText(cordova.getContext(), "You haven't any App Store or browser, please install them first", Toast.LENGTH_SHORT).show();
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Success is reported whichever branch ran, and also after a JSON argument error.
        callbackContext.success();
    }

    /**
     * Vibrates for 30 ms only when the device has a vibrator, and succeeds either way.
     */
    private void vibrationFeedback(CallbackContext callbackContext) {
        Vibrator vibrator = (Vibrator)cordova.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(30);
        }
        callbackContext.success();
    }

    private void openBrowser(JSONArray args, CallbackContext callbackContext){
        try{
            String url = args.getString(0);
//                Open url by browser.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (intent.resolveActivity(cordova.getContext().getPackageManager()) != null) {
                cordova.getContext().startActivity(intent);
            } else {
                Toast.makeText(cordova.getContext(), "You haven't any browser, please install them first", Toast.LENGTH_SHORT).show();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        callbackContext.success();
    }

    /**
     * Sends a GET with a "connection: close" header using a new client built for each call. It
     * answers with the body text for a 2xx status. Any other status and transport failures are
     * both reported as NETWORK. The OkHttp callbacks run on OkHttp's own thread after this method
     * has returned.
     */
    private void httpGet(JSONArray args, final CallbackContext callbackContext){
        try{
            String url = args.getString(0);

            OkHttpClient client = new OkHttpClient.Builder()
            .build();

            Request request = new Request.Builder()
            .addHeader("connection", "close")
            .url(url)
            .get()
            .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callbackContext.error(ErrorCode.NETWORK);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Integer division by 100 keeps only the status class, e.g. 204 gives 2 and
                    // passes, while 304 gives 3 and fails.
                    if(2 == response.code() / 100) {
                        // string() reads the whole body and closes it, so only the other branch
                        // has to close the response itself.
                        String resStr = response.body().string();
                        callbackContext.success(resStr);
                    } else {
                        response.close();
                        callbackContext.error(ErrorCode.NETWORK);
                    }
                }
            });

        }catch (JSONException e){
            callbackContext.error(ErrorCode.PARAMETER);
        }catch (Exception e) {
            callbackContext.error(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Prints the message to standard output after the local time to the millisecond, e.g. 9:05:07
     * and 42 ms gives "09:05:07.042: message".
     */
    public static void log(String message) {
        Calendar rightNow = Calendar.getInstance();
        int msec = rightNow.get(Calendar.MILLISECOND);
        int sec = rightNow.get(Calendar.SECOND);
        int minutes = rightNow.get(Calendar.MINUTE);
        int hours = rightNow.get(Calendar.HOUR_OF_DAY);
        System.out.println(String.format("%02d:%02d:%02d.%03d: %s", hours, minutes, sec, msec, message));
    }
}
