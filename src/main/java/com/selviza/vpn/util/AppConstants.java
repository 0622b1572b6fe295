package com.selviza.vpn.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Built-in values: the free and VIP default configs (stored Base64-encoded, as the config server
 * serves them), the ad unit ids and the default login of the config servers.
 */
public class AppConstants {

    public static final String CONFIG_URL = stored("""
            {"Version": "1.0", "Message": "Welcome to the free servers",
             "Servers": [
              {"Name": "Philippines 1", "Flag": "ph", "SSHHost": "192.0.2.10", "SSHPort": "22", "DropBear": "555", "SSLPort": "443", "ProxyPort": "8080"},
              {"Name": "Malaysia 1", "Flag": "my", "SSHHost": "198.51.100.20", "SSHPort": "22", "DropBear": "555", "SSLPort": "443", "ProxyPort": "8080"},
              {"Name": "Thailand 1", "Flag": "th", "SSHHost": "203.0.113.30", "SSHPort": "22", "DropBear": "555", "SSLPort": "443", "ProxyPort": "8080"}],
             "Tweaks": [
              {"Name": "PH Promo HTTP", "Flag": "ph", "Direct": false, "SSL": false, "Payload": "CONNECT [host_port] [protocol][crlf]Host: m.example.com[crlf][crlf]", "CustomProxy": false, "ProxyHost": "", "ProxyPort": ""},
              {"Name": "PH Promo SSL", "Flag": "ph", "Direct": false, "SSL": true, "Payload": "m.example.com", "CustomProxy": false, "ProxyHost": "", "ProxyPort": ""},
              {"Name": "MY Direct", "Flag": "my", "Direct": true, "SSL": false, "Payload": "GET / [protocol][crlf]Host: m.example.org[crlf][crlf]", "CustomProxy": false, "ProxyHost": "", "ProxyPort": ""},
              {"Name": "TH Proxy", "Flag": "th", "Direct": false, "SSL": false, "Payload": "CONNECT [host_port] [protocol][crlf][crlf]", "CustomProxy": true, "ProxyHost": "192.0.2.80", "ProxyPort": "3128"},
              {"Name": "Any Network SSL", "Flag": "belnono", "Direct": false, "SSL": true, "Payload": "www.example.net", "CustomProxy": false, "ProxyHost": "", "ProxyPort": ""}]}""");

    public static final String CONFIG_URL_VIP = stored("""
            {"Version": "1.0", "Message": "Welcome to the VIP servers",
             "Servers": [
              {"Name": "VIP Philippines", "Flag": "ph", "SSHHost": "192.0.2.110", "SSHPort": "22", "DropBear": "555", "SSLPort": "443", "ProxyPort": "8080"},
              {"Name": "VIP Malaysia", "Flag": "my", "SSHHost": "198.51.100.120", "SSHPort": "22", "DropBear": "555", "SSLPort": "443", "ProxyPort": "8080"}],
             "Tweaks": [
              {"Name": "VIP PH SSL", "Flag": "ph", "Direct": false, "SSL": true, "Payload": "m.example.com", "CustomProxy": false, "ProxyHost": "", "ProxyPort": ""},
              {"Name": "VIP MY HTTP", "Flag": "my", "Direct": false, "SSL": false, "Payload": "CONNECT [host_port] [protocol][crlf][crlf]", "CustomProxy": false, "ProxyHost": "", "ProxyPort": ""},
              {"Name": "VIP Any SSL", "Flag": "belnono", "Direct": false, "SSL": true, "Payload": "www.example.net", "CustomProxy": false, "ProxyHost": "", "ProxyPort": ""}]}""");

    public static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/1000000001";
    public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/1000000002";
    public static final String REWARDED_AD_UNIT_ID = "ca-app-pub-0000000000000000/1000000003";

    public static final String DEFAULT_USER = "belnono";
    public static final String DEFAULT_PASS = "belnono";

    private static String stored(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
