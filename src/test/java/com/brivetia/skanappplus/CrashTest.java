package com.brivetia.skanappplus;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash handler: an uncaught exception is written to the app's log before the process ends. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

  /** Lets everything but ending the JVM, which the handler does last; keeps the log as it was at that moment. */
  private static final class NoExit extends SecurityManager {

    private final File log;
    String logAtExit = null;

    NoExit(File log) {
      this.log = log;
    }

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
      try {
        if (logAtExit == null)
          logAtExit = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      } catch (java.io.IOException ex) {
        logAtExit = ex.toString();
      }
      throw new SecurityException("exit " + status);
    }
  }

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  @SuppressWarnings("removal")
  public void uncaughtExceptionIsLogged() throws Exception {

    MainActivity activity = AppHost.start();
    final File log = new File(MainActivity.getLogFilePath());
    assertTrue("engine opened its log", AppHost.await(log::exists, 5000));

    SecurityManager previous = System.getSecurityManager();
    NoExit noExit = new NoExit(log);
    System.setSecurityManager(noExit);
    try {
      ((SkanAppPlus) RuntimeEnvironment.getApplication()).handleUncaughtException(Thread.currentThread(),
          new IllegalStateException("camera gone"));
      fail("the handler ends the process");
    } catch (SecurityException exit) {
      // the process would end here
    } finally {
      System.setSecurityManager(previous);
    }

    assertTrue(noExit.logAtExit, noExit.logAtExit.contains("java.lang.IllegalStateException: camera gone"));
    assertTrue(activity.isFinishing());
  }
}
