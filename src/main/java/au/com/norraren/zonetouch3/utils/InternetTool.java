/*
 * Reads the IP address, gateway and netmask of the Wi-Fi connection from the DHCP info held by the
 * system WifiManager.
 */
package au.com.norraren.zonetouch3.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

@SuppressWarnings("deprecation")
public class InternetTool {

    /**
     * 获取当前wifi信息
     *
     * @param context 上下文
     * @return wifi已开启时: 0: ip, 1: gateway, 2: netmask; wifi未开启时: 仅含一个0的数组
     */
    public static int[] getMyWifiInfo(Context context) {
        int[] ip = new int[3];
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            DhcpInfo info = wm.getDhcpInfo();
            // The values are the raw ints DhcpInfo gives and are not converted to dotted strings
            // here.
            ip[0] = info.ipAddress;
            ip[1] = info.gateway;
            ip[2] = info.netmask;
            return ip;
        }
        ip = new int[1];
        ip[0] = 0;
        return ip;
    }
}
