/*
 * Public static ints holding 0 to 3; they are mutable, not final.
 */
package com.brivetia.skanappplus.pdf;

public class IndexConstants {

    public static int zero = 0;
    public static int one = 1;
    public static int two = 2;
    public static int three = 3;
}
