/*
 * Negative result codes; SocketTool's getConnectingResult returns these, or 0 on success.
 */
package au.com.norraren.zonetouch3.utils;

@SuppressWarnings("unused")
public class ErrorCode {
    public static final int UNKNOWN = -1;
    public static final int PARAMETER = -101;
    public static final int NETWORK = -301;
    public static final int NO_CONNECTION = -302;
}
