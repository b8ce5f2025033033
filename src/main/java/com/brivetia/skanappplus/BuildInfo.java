/*
 * Holds compile-time constants for a release build of the application, with version code 260 and
 * version name 4.14.
 */
package com.brivetia.skanappplus;

public final class BuildInfo {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivetia.skanappplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 260;
  public static final String VERSION_NAME = "4.14";
}
