/*
 * These size settings are static and non-final, so any class can change them while the program
 * runs.
 */
package com.brivetia.skanappplus.pdf;

public class PdfLimits {
        public static int bufferSize = 1024;
        public static int maxStreamSize = 200 * 1024;
        public static int maxLineLength = 78;
        public static byte streamMarker = 0;
}
