package stubs.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs NexoLiteExample under Robolectric outside the test suite and exits with 0 if it worked
 * (Robolectric's main thread would keep the JVM alive otherwise).
 */
public final class NexoLiteExampleMain {

    private NexoLiteExampleMain() {
    }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        long start = System.currentTimeMillis();
        Result result = new JUnitCore().run(NexoLiteExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.out.println("NexoLiteExample " + (result.wasSuccessful() ? "OK" : "FAILED") + " in "
                + (System.currentTimeMillis() - start) + " ms");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
