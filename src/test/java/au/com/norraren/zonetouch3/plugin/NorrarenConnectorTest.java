/*
 * Drives each plugin action as the page would: every test takes the NorrarenConnector that
 * Cordova's plugin manager made for MainActivity and calls execute with a JSON argument array,
 * while loopback sockets, UDP peers and a small HTTP server act as the far side. exec waits on a
 * queue because results may come from worker threads, and awaitJs watches the web view's last
 * javascript: URL for events the plugin pushes into the page. Some tests call UDPTool and
 * SocketTool directly and park a receiving thread in HeldHandler to race an old thread against a
 * restarted port or id.
 */
package au.com.norraren.zonetouch3.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;

import au.com.norraren.zonetouch3.MainActivity;
import au.com.norraren.zonetouch3.utils.FileTool;
import au.com.norraren.zonetouch3.utils.SocketTool;
import au.com.norraren.zonetouch3.utils.UDPTool;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each action as the page reaches it: the plugin that Cordova created from config.xml, called
 * through execute, with peers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NorrarenConnectorTest {
    private static final String LOCALHOST = "127.0.0.1";
    /**
     * Expected as the hex text '0AFF'; 0xFF is negative as a Java byte yet must come out as FF.
     */
    private static final byte[] BYTES = {0x0A, (byte) 0xFF};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaWebView webView;
    private CordovaPlugin plugin;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // CordovaActivity gives its web view the id 100.
        webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        plugin = webView.getPluginManager().getPlugin("NorrarenConnector");
    }

    /**
     * Some tests destroy the activity themselves; after a restart the fields hold the new
     * activity, which is the one ended here.
     */
    @After
    public void stopApp() {
        // The plugin's onDestroy closes every connection and UDP receiver.
        if (!activity.isDestroyed()) controller.destroy();
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs an action and waits for its result, which may come from another thread. */
    private PluginResult exec(String action, Object... args) throws Exception {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        plugin.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        });
        PluginResult result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(action + " gave no result", result);
        return result;
    }

    /**
     * getStatus returns an int, hence the ordinal; the message becomes the failure text.
     */
    private static void assertOk(PluginResult result) {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    /**
     * Error results carry their code as the message, so -302 arrives as the text "-302".
     */
    private static void assertError(int code, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(String.valueOf(code), result.getMessage());
    }

    /** Waits until the plugin has run js in the page, doing eachTry before every look. */
    private void awaitJs(String js, Step eachTry) throws Exception {
        String url = "javascript:" + js;
        WebView page = (WebView) webView.getView();
        for (int i = 0; i < 50 && !url.equals(shadowOf(page).getLastLoadedUrl()); i++) {
            eachTry.run();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    private void awaitJs(String js) throws Exception {
        awaitJs(js, () -> { });
    }

    private static int freeUdpPort() throws Exception {
        try (DatagramSocket probe = new DatagramSocket()) {
            return probe.getLocalPort();
        }
    }

    /** Begins receiving UDP on a free port, and sends to it until the page has the data. */
    private int beginReceivingUdp() throws Exception {
        int port = freeUdpPort();
        assertOk(exec("beginReceiveUdpData", port));
        try (DatagramSocket peer = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(BYTES, 2, InetAddress.getByName(LOCALHOST), port);
            awaitJs("window.norraren.command.onUDPReceive('0AFF')", () -> peer.send(packet));
        }
        return port;
    }

    /** Binds the port; a closed socket's port may take a moment to be freed. */
    private static void assertUdpPortFree(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(port).close();
                return;
            } catch (BindException exception) {
                if (i == 20) throw exception;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Until this runs, no activity resolves for the URL, which is what brings the plugin's toast.
     * The package name takes the URL's scheme, so a market viewer and an https viewer differ.
     */
    private void registerViewer(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "viewer." + Uri.parse(url).getScheme();
        info.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /**
     * Fails unless the plugin's next recorded activity start was ACTION_VIEW; returns the URI it
     * asked to view.
     */
    private Uri nextStartedView() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }

    /**
     * While Wi-Fi is on, the three DhcpInfo ints must come back unchanged as decimal JSON numbers;
     * while it is off, only [0].
     */
    @Test
    public void getWifiInfoGivesTheDhcpAddressesOrZeroWhenOff() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0A01A8C0;
        dhcp.gateway = 0x0101A8C0;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        wifi.setWifiEnabled(true);
        assertEquals("[" + 0x0A01A8C0 + "," + 0x0101A8C0 + "," + 0x00FFFFFF + "]", exec("getWifiInfo").getMessage());
        wifi.setWifiEnabled(false);
        assertEquals("[0]", exec("getWifiInfo").getMessage());
    }

    @Test
    public void tcpConnectionCarriesHexBothWaysUntilBroken() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOCALHOST))) {
            assertOk(exec("connectTo", 1, LOCALHOST, server.getLocalPort(), 2000));
            Socket peer = server.accept();
            peer.getOutputStream().write(BYTES);
            // Bytes written by the peer reach the page as onReceiveData with the connection id and
            // their hex text.
            awaitJs("window.norraren.command.onReceiveData(1, '0AFF')");

            assertOk(exec("sendCommand", 1, "0AFF"));
            byte[] received = new byte[2];
            new DataInputStream(peer.getInputStream()).readFully(received);
            assertArrayEquals(BYTES, received);

            // connectTo on an id already connected still answers OK; breakConnection must then
            // close the socket the peer accepted first, which read sees as end of stream.
            assertOk(exec("connectTo", 1, LOCALHOST, server.getLocalPort(), 2000));
            assertOk(exec("breakConnection", 1));
            awaitJs("window.norraren.command.onConnectionBreak(1)");
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void tcpErrorsReachThePage() throws Exception {
        // Id 2 was never connected, so sending on it gives -302.
        assertError(-302, exec("sendCommand", 2, "0AFF"));

        // Closing the server leaves a port where nothing listens, so connecting to it is refused.
        int closedPort;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOCALHOST))) {
            closedPort = server.getLocalPort();
        }
        // Only the status is checked; the refusal must also reach the page as onConnectionBreak.
        PluginResult refused = exec("connectTo", 3, LOCALHOST, closedPort, 2000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        awaitJs("window.norraren.command.onConnectionBreak(3)");

        // An id given as text, not a number, gives -101.
        assertError(-101, exec("connectTo", "three", LOCALHOST, closedPort, 2000));
    }

    @Test
    public void udpReceivesSendsAndEnds() throws Exception {
        int port = beginReceivingUdp();
        // Bound to loopback to receive the plugin's packet; the timeout keeps receive from
        // blocking forever.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(LOCALHOST))) {
            peer.setSoTimeout(5000);
            assertOk(exec("sendUdpData", LOCALHOST, peer.getLocalPort(), "0AFF"));
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            peer.receive(packet);
            assertArrayEquals(BYTES, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
        assertOk(exec("endReceiveUdpData", port));
        assertUdpPortFree(port);
    }

    @Test
    public void udpEndedBeforeItsThreadBindsStillFreesThePort() throws Exception {
        // Each receiver is ended right after it begins, likely before its thread has bound the
        // port; a thread that binds after the end must still release it. Five ports make that
        // order likelier to occur.
        int[] ports = new int[5];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = freeUdpPort();
            UDPTool.beginReceive(ports[i], (p, data, count) -> { });
            UDPTool.endReceive(ports[i]);
        }
        // Time for a thread that missed the end to bind its port.
        Thread.sleep(300);
        for (int port : ports) assertUdpPortFree(port);
    }

    /** Sends the packet every 100 ms, for up to 5 s, until something is received. */
    private static <T> T sendUntilReceived(DatagramSocket peer, DatagramPacket packet, BlockingQueue<T> received) throws Exception {
        T got = null;
        for (int i = 0; i < 50 && got == null; i++) {
            peer.send(packet);
            got = received.poll(100, TimeUnit.MILLISECONDS);
        }
        return got;
    }

    /** Holds the receiving thread in its handler, so the test decides when that thread goes on. */
    private static class HeldHandler implements UDPTool.UDPEvent, SocketTool.SocketEvent {
        final BlockingQueue<Integer> entered = new LinkedBlockingQueue<>();
        final CountDownLatch release = new CountDownLatch(1);
        Thread thread;

        @Override
        public void onReceive(int portOrId, byte[] data, int count) {
            // Set before entered.add, so once the test takes the count from the queue it also sees
            // this thread for letGo.
            thread = Thread.currentThread();
            entered.add(count);
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public void onBreak(int id) {
        }

        void letGo() throws Exception {
            release.countDown();
            thread.join(5000);
        }
    }

    /**
     * The old thread is held in its handler while its port is ended and begun again with a new
     * handler; when released, it must leave the new receiver working, as the last packet shows.
     */
    @Test
    public void udpPortRestartedAsItsOldThreadEndsKeepsReceiving() throws Exception {
        int port = freeUdpPort();
        HeldHandler old = new HeldHandler();
        UDPTool.beginReceive(port, old);
        try (DatagramSocket peer = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(BYTES, 2, InetAddress.getByName(LOCALHOST), port);
            assertNotNull(sendUntilReceived(peer, packet, old.entered));
            UDPTool.endReceive(port);
            BlockingQueue<Integer> received = new LinkedBlockingQueue<>();
            UDPTool.beginReceive(port, (p, data, count) -> received.add(count));
            assertEquals(Integer.valueOf(2), sendUntilReceived(peer, packet, received));
            old.letGo();
            // Drops counts from earlier sends, so only a packet received after letGo can pass.
            received.clear();
            assertEquals(Integer.valueOf(2), sendUntilReceived(peer, packet, received));
        } finally {
            UDPTool.endReceive(port);
        }
    }

    /**
     * The old connection's thread is held in onReceive while the id is cleared and connected
     * again; once released it must neither mark id 5 disconnected nor close the new socket.
     */
    @Test
    public void tcpIdReusedAsItsOldThreadEndsStaysConnected() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOCALHOST))) {
            HeldHandler old = new HeldHandler();
            SocketTool.connectTo(5, LOCALHOST, server.getLocalPort(), 2000, old);
            server.accept().getOutputStream().write(BYTES);
            assertNotNull(old.entered.poll(5, TimeUnit.SECONDS));
            SocketTool.clearAll();
            SocketTool.connectTo(5, LOCALHOST, server.getLocalPort(), 2000, new HeldHandler());
            Socket peer = server.accept();
            while (SocketTool.isConnecting(5)) Thread.sleep(10);
            old.letGo();
            assertTrue(SocketTool.isConnected(5));
            SocketTool.breakConnection(5);
            // peer is the second accepted socket, the new connection.
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void hexPayloadDropsAnOddLastDigitAndRejectsNonHex() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(LOCALHOST))) {
            peer.setSoTimeout(5000);
            // Both letter cases are read and the odd last digit F is dropped, so only the byte
            // 0x0A is sent.
            assertOk(exec("sendUdpData", LOCALHOST, peer.getLocalPort(), "0aF"));
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            peer.receive(packet);
            assertArrayEquals(new byte[] {0x0A}, Arrays.copyOf(packet.getData(), packet.getLength()));
            assertError(-1, exec("sendUdpData", LOCALHOST, peer.getLocalPort(), "ZZ"));
        }
    }

    /**
     * Destroying the activity alone must close the TCP connection, seen by the peer as end of
     * stream, and free the UDP port.
     */
    @Test
    public void closingTheAppEndsConnectionsAndUdpReceivers() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOCALHOST))) {
            assertOk(exec("connectTo", 4, LOCALHOST, server.getLocalPort(), 2000));
            Socket peer = server.accept();
            peer.setSoTimeout(5000);
            int port = beginReceivingUdp();
            controller.destroy();
            assertEquals(-1, peer.getInputStream().read());
            assertUdpPortFree(port);
        }
    }

    @Test
    public void valuesAreStoredAndSurviveARestart() throws Exception {
        assertEquals("a=b", exec("setValue", "key", "a=b").getStrMessage());
        assertEquals("a=b", exec("getValue", "key").getStrMessage());
        assertEquals("", exec("getValue", "never set").getStrMessage());
        controller.destroy();
        // startApp builds a new activity and plugin in the fields, so the value must outlast the
        // destroyed activity.
        startApp();
        assertEquals("a=b", exec("getValue", "key").getStrMessage());
    }

    @Test
    public void readFromFileJoinsLinesWithCrLfAndGivesEmptyWhenMissing() {
        FileTool fileTool = new FileTool(activity);
        // Lines ending in LF or CRLF come back joined by CRLF with no trailing separator; a
        // missing file reads as the empty string.
        fileTool.writeToFile("/lines.txt", "a\nb\r\nc\n");
        assertEquals("a\r\nb\r\nc", fileTool.readFromFile("/lines.txt"));
        assertEquals("", fileTool.readFromFile("/missing.txt"));
    }

    @Test
    public void appInformation() throws Exception {
        assertEquals("1.1", exec("getAppVersion").getStrMessage());
        assertEquals("android", exec("getDeviceType").getStrMessage());
        assertEquals("", exec("getAppConfig").getStrMessage());
    }

    @Test
    public void vibrationFeedbackVibrates30ms() throws Exception {
        assertOk(exec("vibrationFeedback"));
        assertEquals(30, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void openBrowserStartsAViewerOrShowsAToast() throws Exception {
        // The action answers OK even when nothing can open the URL; only the toast shows it.
        String url = "https://example.com/manual";
        assertOk(exec("openBrowser", url));
        assertEquals("You haven't any browser, please install them first", ShadowToast.getTextOfLatestToast());
        registerViewer(url);
        assertOk(exec("openBrowser", url));
        assertEquals(Uri.parse(url), nextStartedView());
    }

    @Test
    public void openAppStorePrefersTheStoreThenTheBrowserThenAToast() throws Exception {
        String url = "https://store.example.com/apps/details?id=com.example.app";
        assertOk(exec("openAppStore", url));
        assertEquals("You haven't any App Store or browser, please install them first", ShadowToast.getTextOfLatestToast());
        registerViewer(url);
        assertOk(exec("openAppStore", url));
        assertEquals(Uri.parse(url), nextStartedView());
        registerViewer("market://details?id=com.example.app");
        assertOk(exec("openAppStore", url));
        assertEquals(Uri.parse("market://details?id=com.example.app"), nextStartedView());
    }

    @Test
    public void httpGetGivesTheBodyOrMinus301() throws Exception {
        // /ok answers 200 and any other path 404, both with the body hello.
        HttpServer server = HttpServer.create(new InetSocketAddress(LOCALHOST, 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://" + LOCALHOST + ":" + server.getAddress().getPort();
        try {
            assertEquals("hello", exec("httpGet", base + "/ok").getStrMessage());
            // A non-200 status gives -301 despite the body.
            assertError(-301, exec("httpGet", base + "/missing"));
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, which also gives -301.
        assertError(-301, exec("httpGet", base + "/ok"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // Cordova takes a false return from execute to mean the action is unknown.
        assertFalse(plugin.execute("noSuchAction", new JSONArray(), new CallbackContext("1", webView)));
    }
}
