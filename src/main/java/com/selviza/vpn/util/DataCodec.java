package com.selviza.vpn.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns a stored or served config (Base64 text, possibly split over lines) back into its JSON.
 */
public class DataCodec {

    public static String decode(String data) {
        // The MIME decoder skips line breaks, so wrapped and single-line Base64 both decode.
        return new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
    }
}
