// Stand-in for the Base64 helper of the Alipay client code (not served): the two calls HotelUtils
// makes for its RSA payloads, handed on to the JDK's java.util.Base64 (standard alphabet, no line
// breaks; decoding skips characters outside the alphabet, such as line breaks).
package com.alipay;

public final class Base64 {

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
