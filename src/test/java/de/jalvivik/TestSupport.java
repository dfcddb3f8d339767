package de.jalvivik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the main looper until a condition holds, as the app's callbacks arrive
 * there from worker threads and from the network.
 */
public final class TestSupport {
	private TestSupport() {
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs what was posted to the main looper, so callbacks from worker threads run on
			// this thread before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out waiting for " + what);
			}
			try {
				// Leaves worker threads time to post.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
