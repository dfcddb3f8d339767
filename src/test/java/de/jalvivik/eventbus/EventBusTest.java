/*
 * Checks EventBus.instance with listeners that record their names in one list: delivery in
 * registration order, a stop at cancelPost, post's result with and without subscribers, delivery
 * of a post from another thread once the main looper runs, and an event posted by another thread
 * just as the bus finds its queue empty.
 */
package de.jalvivik.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.jalvivik.TestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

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
				// Calling cancelPost during delivery keeps this event from reaching the listeners
				// after this one.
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
			// Listeners exist, so post returns true; a runs first and cancels, so b gets nothing
			// and got is [a].
			assertTrue(EventBus.instance.post(new Ping()));
			assertEquals(List.of("a"), got);

			EventBus.instance.unregister(a);
			// join only waits for post to return; b's entry appears once waitFor idles the main
			// looper.
			Thread t = new Thread(() -> EventBus.instance.post(new Ping()));
			t.start();
			t.join();
			TestSupport.waitFor("delivery on the main looper", () -> got.size() == 2);
			assertEquals(List.of("a", "b"), got);
		} finally {
			EventBus.instance.unregister(a);
			EventBus.instance.unregister(b);
		}
		// No subscriber is left, so post returns false.
		assertFalse(EventBus.instance.post(new Ping()));
	}

	@Test
	public void anEventPostedByAnotherThreadAsTheQueueRunsEmptyIsDelivered() throws Exception {
		List<String> got = new ArrayList<>();
		Listener b = new Listener(got, "b", false);
		Field f = EventBus.class.getDeclaredField("eventQueue");
		f.setAccessible(true);
		Object queue = f.get(EventBus.instance);
		// the other thread posts just after the main thread's delivery found the queue empty
		f.set(EventBus.instance, new ConcurrentLinkedQueue<Object>() {
			boolean posted;

			@Override
			public Object poll() {
				Object event = super.poll();
				// posted makes this happen only once, and the join makes the second post finish
				// before this poll returns null.
				if (event == null && !posted) {
					posted = true;
					Thread t = new Thread(() -> EventBus.instance.post(new Ping()));
					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				return event;
			}
		});
		EventBus.instance.register(b);
		try {
			EventBus.instance.post(new Ping());
			TestSupport.waitFor("the other thread's event", () -> got.size() == 2);
		} finally {
			EventBus.instance.unregister(b);
			f.set(EventBus.instance, queue);
		}
	}
}
