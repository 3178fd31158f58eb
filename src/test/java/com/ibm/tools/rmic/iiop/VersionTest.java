/*
 * Tests the tools' Version class: main prints one line with the project name and build level, and
 * the probe methods report the runtime's build level, whether it loads, its major version and
 * whether it matches the tools. The probe tests load a separate copy of the tools class from a
 * temporary folder, so the runtime on the test class path is hidden. For the older-runtime case,
 * an empty com.ibm.rmi.util.Version is compiled into that folder.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mainPrintsNameAndBuildWhateverTheArguments() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured with autoflush and restored in finally, so later tests still print to the
    // real console.
    System.setOut(new PrintStream(printed, true));
    try {
      Version.main(new String[] {"-ignored", "args"});
    } finally {
      System.setOut(out);
    }
    String line = Version.PROJECT_NAME + " build " + Version.getBuildLevel();
    assertEquals(line + System.lineSeparator(), printed.toString());
    assertEquals(line, Version.asString());
  }

  @Test
  public void probeSeesRuntimeOfTheSameBuild() throws Exception {
    // 6144 is 6<<10, the runtime's VERSION_MAJOR; the same build's runtime is on the test class
    // path.
    assertProbe(Version.class, Version.getBuildLevel(), true, (short) 6144, true);
  }

  @Test
  public void probeWithoutRuntimeReportsItMissing() throws Exception {
    assertProbe(loadTools(false), null, false, (short) 0, false);
  }

  @Test
  public void probeOfOlderRuntimeWithoutVersionMethods() throws Exception {
    // The runtime class loads but has neither version method, so the probe falls back to "unknown"
    // and 0.
    assertProbe(loadTools(true), "unknown", true, (short) 0, false);
  }

  /** Loads the tools' class apart from the test's class path, beside an older runtime or none. */
  private Class<?> loadTools(boolean withOlderRuntime) throws Exception {
    Path dir = tmp.newFolder().toPath();
    Path tools = dir.resolve("com/ibm/tools/rmic/iiop/Version.class");
    Files.createDirectories(tools.getParent());
    try (InputStream in = Version.class.getResourceAsStream("Version.class")) {
      Files.copy(in, tools);
    }
    if (withOlderRuntime) {
      Path source = Files.writeString(dir.resolve("Version.java"),
          "package com.ibm.rmi.util; public class Version {}");
      assertEquals(0, ToolProvider.getSystemJavaCompiler()
          .run(null, null, null, "-d", dir.toString(), source.toString()));
    }
    // With a null parent, only bootstrap classes and this folder are visible.
    return new URLClassLoader(new URL[] {dir.toUri().toURL()}, null).loadClass(Version.class.getName());
  }

  private static void assertProbe(Class<?> tools, String buildLevel, boolean loadable, short major,
      boolean compatible) throws Exception {
    assertEquals(buildLevel, tools.getMethod("getRuntimeBuildLevel").invoke(null));
    assertEquals(loadable, tools.getMethod("runtimeIsLoadable").invoke(null));
    assertEquals(major, tools.getMethod("getRuntimeVersionMajor").invoke(null));
    assertEquals(compatible, tools.getMethod("runtimeAndToolsAreCompatible").invoke(null));
    // The tools' own major version is the same whatever runtime is found.
    assertEquals((short) 6144, tools.getMethod("getVersionMajor").invoke(null));
  }
}
