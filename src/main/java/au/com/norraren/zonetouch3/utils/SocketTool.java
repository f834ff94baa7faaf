/*
 * Manages TCP client connections keyed by caller-chosen int ids in a static map guarded by its own
 * lock. connectTo creates an entry only for a free id. That entry's ReceiveThread connects,
 * records the outcome, then reads and passes chunks to the SocketEvent until the stream ends or a
 * read fails. Callers poll isConnecting until it is false, then read getConnectingResult. When the
 * thread exits it closes the socket, drops its own map entry and calls onBreak, which frees the
 * id. breakConnection only closes the socket and leaves that cleanup to the thread.
 */
package au.com.norraren.zonetouch3.utils;

import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;

/**
 * Socket管理, 网络TCP连接处理
 */
public class SocketTool {

    /** TCP连接的句柄到SocketTool的映射 **/
    private static final SparseArray<SocketTool> socketMap = new SparseArray<>();

    /**
     * 连接到host、端口port, 超时为timeout
     *
     * @param id 连接用句柄
     * @param host 目标host(URL或者IP)
     * @param port 目标端口
     * @param timeout 连接超时(毫秒)
     * @param event 有数据回来时的回调的地址
     */
    public static void connectTo(int id, String host, int port, int timeout, SocketEvent event) {
        synchronized (socketMap) {
            // An id already in use is ignored; the existing connection and its callback stay, and
            // the caller gets no sign of it.
            if (getSocketTool(id) == null) socketMap.put(id, new SocketTool(id, host, port, timeout, event));
        }
    }

    /**
     * 检查是否仍在连接（被连接对象)
     *
     * @param id 连接用句柄
     */
    public static boolean isConnected(int id) {
        synchronized (socketMap) {
            SocketTool socketTool = getSocketTool(id);
            return socketTool != null && socketTool.socket != null && socketTool.socket.isConnected();
        }
    }

    /**
     * 检查是否正在连接中（连接完成后则返回false），
     * 此时应该调用getConnectingResult取得连接结果
     *
     * @param id 连接用句柄
     */
    public static boolean isConnecting(int id) {
        synchronized (socketMap) {
            SocketTool socketTool = getSocketTool(id);
            // endConnection nulls thread only after the entry has left the map, so thread is
            // non-null for any entry found here.
            return socketTool != null && socketTool.thread.connecting;
        }
    }

    /**
     * 返回连接结果
     *
     * @param id 连接用句柄
     * @return 0: 成功，其他: ErrorCode中定义
     */
    public static int getConnectingResult(int id) {
        synchronized (socketMap) {
            SocketTool socketTool = getSocketTool(id);
            // connectResult starts at 0, so this reads 0 while still connecting; check
            // isConnecting first. Once the thread has ended, the entry is gone and NO_CONNECTION
            // is returned.
            if (socketTool != null) return socketTool.thread.connectResult;
            return ErrorCode.NO_CONNECTION;
        }
    }
    
    /**
     * Closing each socket makes its receive thread end and call onBreak; endConnection then
     * finds itself gone from the cleared map and leaves any newer entry with its id.
     */
    public static void clearAll() {
        synchronized (socketMap) {
            int size = socketMap.size();
            for (int i = 0; i < size; i ++) {
                int key = socketMap.keyAt(i);
                socketMap.get(key).breakConnection();
            }
            socketMap.clear();
        }
    }

    /**
     * 断开连接
     *
     * @param id 连接用句柄
     */
    public static void breakConnection(int id) {
        synchronized (socketMap) {
            SocketTool socketTool = getSocketTool(id);
            // Closing makes the blocked read in doReceive throw, so run ends and endConnection
            // removes the entry and calls onBreak on the receive thread.
            if (socketTool != null) socketTool.breakConnection();
        }
    }

    /**
     * 发送数据
     *
     * @param id 连接用句柄
     * @param data 要发送的数据
     */
    public static void sendData(int id, byte[] data) throws IOException {
        synchronized (socketMap) {
            SocketTool socketTool = getSocketTool(id);
            // The write runs on the caller's thread while holding the map lock, and a failed
            // write's IOException reaches the caller.
            if (socketTool != null) socketTool.sendData(data);
        }
    }

    private int id;
    private Socket socket;
    private SocketEvent event;
    private ReceiveThread thread;

    /**
     * 提供数据接收服务的回调接口
     */
    public interface SocketEvent {

        /**
         * TCP连接已断开.
         */
        void onBreak(int id);

        /**
         * 有数据需要处理.
         */
        void onReceive(int id, byte[] data, int count);
    }

    /**
     * 构造方法, 启动连接及接收线程
     *
     * @param host 目标host(URL或者IP)
     * @param port 目标端口
     * @param timeout 连接超时(毫秒)
     * @param event 有数据回来时的回调的地址
     */
    private SocketTool(int id, String host, int port, int timeout, SocketEvent event) {
        this.id = id;
        this.event = event;
        // The thread starts before connectTo stores this object, but connectTo still holds the map
        // lock, so an early endConnection waits for the put and then removes the entry.
        thread = new ReceiveThread(host, port, timeout);
        thread.start();
    }

    /**
     * 根据id返回单例
     *
     * @param id 连接用句柄
     * @return SocketTool, null: id的单例不存在
     */
    private static SocketTool getSocketTool(int id) {
        return socketMap.get(id);
    }

    /**
     * 结束连接
     */
    private void endConnection() {
        if (socket != null)
            try { socket.close(); } catch (Exception ignored) { }

        synchronized (socketMap) {
            if (socketMap.get(id) == this) socketMap.remove(id);
        }

        // onBreak runs on the receive thread, outside the lock and after the entry is gone, so the
        // callback may call connectTo with the same id.
        event.onBreak(id);
        socket = null;
        thread = null;
    }

    /**
     * 开始连接
     *
     * @param host 目标host(URL或者IP)
     * @param port 目标端口
     * @param timeout 连接超时(毫秒)
     */
    private void connect(String host, int port, int timeout) throws IOException {
        socket = new Socket();
        // The timeout bounds only connect; the name lookup by getByName is not limited by it, and
        // an unknown host raises an IOException.
        SocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
        socket.connect(address, timeout);
    }

    /**
     * 执行接收数据.
     */
    private void doReceive() throws Exception {
        // A read timeout is treated as zero bytes and the loop reads again; it ends on end of
        // stream (-1) or when a read throws, for example after breakConnection closes the socket.
        socket.setSoTimeout(1000);
        DataInputStream dis = new DataInputStream(socket.getInputStream());
        byte[] buf = new byte[1024];
        int len;
        while (socket != null) {
            try {
                len = dis.read(buf);
            } catch (SocketTimeoutException ste) {
                len = 0;
            }
            // The same 1024-byte buffer is reused, so onReceive must use only the first count
            // bytes and copy any data it keeps.
            if (len > 0) event.onReceive(id, buf, len);
            else if (-1 == len) break;
        }
    }

    /**
     * 断开连接.
     */
    private void breakConnection() {
        if (socket != null)
            try { socket.close(); } catch (Exception ignored) { }
    }

    /**
     * 发送数据.
     *
     * @param data 要发送的数据
     */
    private void sendData(byte[] data) throws IOException {
        // Null or empty data and a socket that is missing or not yet connected are skipped
        // silently.
        if (data == null || data.length < 1) return;
        if (socket == null || !socket.isConnected()) return;

        DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
        dos.write(data);
    }

    /**
     * 数据接收线程.
     */
    class ReceiveThread extends Thread {
        /**
         * Both flags are volatile because the receive thread writes them and other threads poll
         * them.
         */
        volatile int connectResult;
        volatile boolean connecting;

        private int port;
        private int timeout;
        private String host;

        ReceiveThread(String host, int port, int timeout) {
            this.host = host;
            this.timeout = timeout;
            this.port = port;
            connectResult = 0;
            connecting = true;
        }

        void onConnectingEnd(int result) {
            // Only the first outcome is recorded; later calls are ignored.
            if (connecting) {
                connecting = false;
                connectResult = result;
            }
        }

        @Override
        public void run() {
            try {
                connect(host, port, timeout);
                if(socket.isConnected()) {
                    onConnectingEnd(0);
                    doReceive();
                } else {
                    onConnectingEnd(ErrorCode.UNKNOWN);
                }
            } catch (GeneralSecurityException | IOException ne) {
                onConnectingEnd(ErrorCode.NETWORK);
            } catch (Exception e) {
                onConnectingEnd(ErrorCode.UNKNOWN);
            }
            // This runs after every outcome, so a failed connect also frees the id and calls
            // onBreak.
            endConnection();
        }
    }
}
