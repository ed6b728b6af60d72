package stubs.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's entry point (a launcher, not part of the app): runs {@link AppLauncher}
 * under Robolectric, the app's host here, and ends the JVM when it is done, since Robolectric
 * leaves its non-daemon main thread behind. Started by {@code mvn -q test-compile exec:exec},
 * which gives this JVM the hosts file and trust store of the replacement server.
 */
public class RunApp {

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        System.out.println("RunApp " + (result.wasSuccessful() ? "OK" : "FAILED") + " in " + result.getRunTime() + " ms");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
