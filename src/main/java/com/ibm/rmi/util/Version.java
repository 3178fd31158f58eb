package com.ibm.rmi.util;

/**
 * The runtime's version, probed by the tools' com.ibm.tools.rmic.iiop.Version. This runtime
 * belongs to the same build as the tools, so it reports the same build id and major version.
 */
public class Version {
  private static final String BUILD_LEVEL = "orb80ifx-20150219.00 (SR1+IX90162)";
  private static final short VERSION_MAJOR = 6<<10;

  public static String getBuildLevel() {
    return BUILD_LEVEL;
  }

  public static short getVersionMajor() {
    return VERSION_MAJOR;
  }
}
