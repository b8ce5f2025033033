/*
 * encode converts a string to UTF-8 bytes and returns whatever bytesToText makes of them;
 * normalize returns its argument unchanged.
 */
package com.brivetia.skanappplus.messagefactory;

import java.nio.charset.Charset;

class TextEncoder {
    private byte[] firstKey ;
    private byte[] secondKey;

    public TextEncoder(){
        firstKey = CryptoKeys.getKey();
        secondKey = CryptoKeys.getIv();
    }

    /**
     * A null plainData throws NullPointerException; UTF8 is a standard Java alias for the UTF-8
     * charset.
     */
    public String encode(String plainData) {
        byte[] plainBytes = plainData.getBytes(Charset.forName("UTF8"));
        String encryptedText = bytesToText(plainBytes);
        return encryptedText;
    }

    /**
     * Always yields an empty string.
     * @param rawData input byte array
     * @return empty string
     */
    public String bytesToText(byte[] rawData) {
        return "";
    }



    public String normalize(String src) {
        return src;
    }
}
