package de.jalvivik.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.jalvivik.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
	public static class Ping {
	}

	public static class Listener {
		final List<String> got;
		final String name;
		final boolean cancel;

		Listener(List<String> got, String name, boolean cancel) {
			this.got = got;
			this.name = name;
			this.cancel = cancel;
		}

		public void onSpinEvent(Ping p) {
			got.add(name);
			if (cancel) {
				EventBus.instance.cancelPost();
			}
		}
	}

	@Test
	public void deliversToSubscribersAndStopsAtCancelPost() throws Exception {
		List<String> got = new ArrayList<>();
		Listener a = new Listener(got, "a", true);
		Listener b = new Listener(got, "b", false);
		EventBus.instance.register(a);
		EventBus.instance.register(b);
		try {
			assertTrue(EventBus.instance.post(new Ping()));
			assertEquals(List.of("a"), got);

			EventBus.instance.unregister(a);
			Thread t = new Thread(() -> EventBus.instance.post(new Ping()));
			t.start();
			t.join();
			TestSupport.waitFor("delivery on the main looper", () -> got.size() == 2);
			assertEquals(List.of("a", "b"), got);
		} finally {
			EventBus.instance.unregister(a);
			EventBus.instance.unregister(b);
		}
		assertFalse(EventBus.instance.post(new Ping()));
	}
}
