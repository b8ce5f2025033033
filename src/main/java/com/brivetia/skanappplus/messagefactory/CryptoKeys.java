/*
 * Holds one shared 32-byte key and 16-byte IV in static arrays; each getter returns that same
 * array, not a copy.
 */
package com.brivetia.skanappplus.messagefactory;

public final class CryptoKeys {

        // placeholder key
        private static byte[] key = new byte[32];
        // placeholder iv
        private static byte[] iv = new byte[16];

        public static byte[] getKey() {
            return key;
        }

        public static byte[] getIv() {
            return iv;
        }
}
