/*
 * Mutable static settings for the P2P server endpoint, the local listening UDP port and a log tag;
 * tests overwrite them before use.
 */
package com.example.p2pnetlibrary;

/**
 * 网络配置，由应用在使用前设置
 */
public class ConfigInfo {
    /**
     * P2P服务器地址及端口
     */
    public static String STRSERVERIP = "127.0.0.1";
    public static int UDPPORT = 9000;

    /**
     * 本机监听端口
     */
    public static int UDPPORT_LOCAL = 9001;

    public static String P2P_DEBUG_TAG = "P2PDebug";
}
