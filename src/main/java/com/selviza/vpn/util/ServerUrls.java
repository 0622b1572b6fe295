package com.selviza.vpn.util;

/**
 * Where the update check fetches the free and the VIP config.
 */
public class ServerUrls {
    /**
     * Not final: tests point both at local addresses.
     */
    public static String freeUrl = "https://config.example.com/free.txt";
    public static String vipUrl = "https://config.example.com/vip.txt";
}
