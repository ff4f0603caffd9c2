/*
 * Scans the network interfaces and their addresses in enumeration order and returns the text form
 * of the first non-loopback address of the wanted family. A SocketException is printed and, like
 * finding nothing, yields an empty string.
 */
package tw.com.galtalio.p2pnat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 本机网络信息
 */
public class NetworkUtils {
    /**
     * 本机第一个非回环地址，没有则返回空字符串
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for(InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // A false flag accepts any address that is not IPv4.
                    if(!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch(SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
