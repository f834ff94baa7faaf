/*
 * Runs one UDP listener thread per local port, held in a static map guarded by its lock, and sends
 * single datagrams from a short-lived socket. beginReceive starts a listener when none is
 * registered for the port. Each listener binds the port, polls receive with a 100 ms timeout and
 * passes every datagram to the UDPEvent. endReceive and clearAll unregister listeners and call
 * end, which closes the socket so the loop exits.
 */
package au.com.norraren.zonetouch3.utils;

import android.util.SparseArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class UDPTool {

    public interface UDPEvent {

        /**
         * 有数据需要处理.
         */
        void onReceive(int port, byte[] data, int count);
    }

    private static final SparseArray<ReceiveThread> socketMap = new SparseArray<>();

    public static void beginReceive(int port, UDPEvent event) {
        synchronized (socketMap) {
            // A second beginReceive on a port already listening is ignored and keeps the first
            // event.
            if (socketMap.get(port) == null) {
                ReceiveThread t = new ReceiveThread(port, event);
                socketMap.put(port, t);
                t.start();
            }
        }
    }

    public static void endReceive(int port) {
        synchronized (socketMap) {
            ReceiveThread t = socketMap.get(port);
            if (t == null) return;
            // Removed before end so the thread, on exit, finds its entry gone and leaves the map
            // alone.
            socketMap.delete(port);
            t.end();
        }
    }

    public static void sendData(String host, int port, byte[] data) throws IOException {
        InetAddress recvAddr = InetAddress.getByName(host);
        // Sends from an unbound, system-chosen local port; the finally block closes the socket
        // whether or not send throws.
        DatagramSocket socket = new DatagramSocket();
        DatagramPacket packet = new DatagramPacket(data, data.length, recvAddr, port);
        try {
            socket.send(packet);
        } finally {
            socket.close();
        }
    }

    public static void clearAll() {
        synchronized (socketMap) {
            int size = socketMap.size();
            for (int i = 0; i < size; i ++) {
                int key = socketMap.keyAt(i);
                socketMap.get(key).end();
            }
            // Each listener is ended before the map is cleared, so its exit check finds no entry
            // and leaves the map alone.
            socketMap.clear();
        }
    }

    private static class ReceiveThread extends Thread {
        private int port;
        private UDPEvent event;
        private DatagramSocket socket;
        /**
         * ended is read and written only while holding this thread's monitor.
         */
        private boolean ended;

        ReceiveThread(int port, UDPEvent event) {
            this.event = event;
            this.port = port;
        }

        @Override
        public void run() {
            try {
                byte[] data = new byte[1024];
                // This block shares its lock with end(), so end either comes first and the thread
                // returns, or comes after binding and closes the socket.
                synchronized (this) {
                    // end() may come before the port is bound; the thread then stops unbound.
                    if (ended) return;
                    // If binding fails, for example because the port is in use, the exception ends
                    // the thread.
                    socket = new DatagramSocket(port);
                }
                // The short timeout lets the loop see socket set to null by end; a receive
                // interrupted by close throws and also ends the loop.
                socket.setSoTimeout(100);
                DatagramPacket packet = new DatagramPacket(data, data.length);
                for (;;) {
                    if (socket == null) break;
                    boolean timeout = false;
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException ste) {
                        timeout = true;
                    }
                    if (!timeout && packet.getLength() > 0) {
                        // The data buffer is reused for every datagram on this thread, and
                        // datagrams longer than 1024 bytes are truncated.
                        event.onReceive(port, data, packet.getLength());
                    }
                }
            } catch (Exception ignored) {
                try {
                    socket.close();
                } catch (Exception ignored1) {
                }
            }
            // Removes this port's entry if the thread stopped by itself, so beginReceive can start
            // it again; a newer receiver on the port is left alone.
            synchronized (socketMap) {
                // endReceive takes the same monitor again, which Java's reentrant locks allow.
                if (socketMap.get(port) == this) endReceive(port);
            }
        }

        synchronized void end() {
            ended = true;
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
        }
    }
}
