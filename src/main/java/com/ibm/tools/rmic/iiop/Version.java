package com.ibm.tools.rmic.iiop;

public class Version {
  public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
  /**
   * Computed during class initialization; FULL below reads it, so this field must stay declared
   * before FULL.
   */
  public static final String BUILD = Version.getBuildId();
  public static final String FULL = PROJECT_NAME + " build " + BUILD;

  private static String runtimeBuildLevel;
  private static short runtimeVersionMajor = 0;
  /**
   * Checked for exact equality against the runtime's major version. An absent runtime, or one
   * without getVersionMajor, leaves that value at 0, which never equals this nonzero value.
   */
  private static short inlineVersionMajor = 6<<10;

  static {
    try {
      // Probes for the runtime class; if it is absent, runtimeBuildLevel is set to null.
      Class.forName("com.ibm.rmi.util.Version");

      // Find build level of runtime
      try {
        runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
      } catch (NoSuchMethodError e) { // Runtime without getBuildLevel
        // A non-null placeholder keeps an older runtime without this method counted as loadable.
        runtimeBuildLevel = "unknown";
      }

      // Find major version of runtime
      try {
        runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
      } catch (NoSuchMethodError e) { // Runtime without getVersionMajor; major version stays 0
      }
    } catch (ClassNotFoundException e) {
      runtimeBuildLevel = null;
    }
  }

  private static String getBuildId() {
    return "orb80ifx-20150219.00 (SR1+IX90162)";
  }

  public static String asString() {
    return FULL;
  }

  public static String getBuildLevel() {
    return BUILD;
  }

  public static String getRuntimeBuildLevel() {
    return runtimeBuildLevel;
  }

  /**
   * @return true if runtime exists, false otherwise
   */
  public static boolean runtimeIsLoadable() {
    // Null is set only when the runtime class is missing, so "unknown" still yields true.
    return (runtimeBuildLevel != null);
  }

  /**
   * @return true if runtime and tools have same major version,
   * false if different major version or runtime doesn't exist
   */
  public static boolean runtimeAndToolsAreCompatible() {
    return (runtimeVersionMajor == inlineVersionMajor);
  }

  /**
   * @return major version of the tools
   */
  public static short getVersionMajor() {
    return inlineVersionMajor;
  }

  public static short getRuntimeVersionMajor() {
    return runtimeVersionMajor;
  }

  public static void main(java.lang.String[] args) {
      // Prints the project name joined with the build id.
      System.out.println(FULL);
  }
}
