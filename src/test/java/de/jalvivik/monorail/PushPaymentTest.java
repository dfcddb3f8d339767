/*
 * Robolectric tests that drive the app's push, payment and bug-report paths end to end against the
 * SiteServer from App.server(). The push tests build MessagingService, capture the work it
 * enqueues through a recording JobScheduler that recordJobs installs, run that work in
 * GcmRegistrationIntentService and poll the server until the token appears. The notification tests
 * read the notification with id 2 from the shadow NotificationManager. Server collections are read
 * inside synchronized (server) blocks. tearDown clears JobIntentService's cached enqueuers and
 * resets App, so no scheduler or login carries over into the next test.
 */
package de.jalvivik.monorail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.JobSchedulerImpl;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;

import androidx.core.app.JobIntentService;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import de.jalvivik.TestSupport;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import stub.SiteServer;

/**
 * Push (token registration, a notification and its tap), a purchase from the page with no
 * store on the device, and bug reports, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPaymentTest {
	/**
	 * Runs once for the whole class, before any test, not before each one.
	 */
	@BeforeClass
	public static void freshAcra() {
		App.forgetAcra();
	}

	@After
	public void tearDown() throws Exception {
		// JobIntentService caches an enqueuer per component in this static map, and that enqueuer
		// keeps the scheduler it found first; clearing the map lets the next test's recordJobs
		// scheduler be picked up.
		workEnqueuers(JobIntentService.class).clear();
		App.reset();
	}

	@Test
	public void aNewTokenIsRegisteredForTheLoggedInAccount() throws Exception {
		App.login("alice", "alice123");
		// Must be installed before onNewToken, because the service enqueues its registration work
		// at once and the size check right after expects exactly one item.
		List<JobWorkItem> work = recordJobs();
		Robolectric.buildService(MessagingService.class).create().get().onNewToken("tok-alice-1");
		assertEquals(1, work.size());
		// Robolectric does not run enqueued jobs, so the captured intent is handed to the service
		// by hand; awaitToken then polls the server rather than checking once.
		runJob(work.get(0).getIntent());
		awaitToken("alice", "tok-alice-1");
	}

	@Test
	public void aTokenWithoutUserInfoIsRegisteredForTheRememberedLogin() throws Exception {
		App.login("Emil_K", "emil2000");
		// With the UserInfo cleared, only the remembered login is left; the assertion expects the
		// token under "emil_k", the lowercased form of the typed "Emil_K".
		MonoApplication.instance.setUserInfo(null);
		List<JobWorkItem> work = recordJobs();
		Robolectric.buildService(MessagingService.class).create().get().onNewToken("tok-emil-1");
		runJob(work.get(0).getIntent());
		awaitToken("emil_k", "tok-emil-1");
	}

	@Test
	public void mainActivitysRegistrationWithoutATokenFailsThroughItsOwnBranch() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		// the system creates the providers the manifest declares; Robolectric leaves that out
		ProviderInfo init = main.getPackageManager().getProviderInfo(new ComponentName(main, FirebaseInitProvider.class), 0);
		// Creating this provider sets up the default FirebaseApp, so the run below reaches the
		// token request; the assertion confirms a FirebaseApp now exists.
		Robolectric.buildContentProvider(FirebaseInitProvider.class).create(init);
		assertFalse(FirebaseApp.getApps(main).isEmpty());
		runJob(new Intent(main, GcmRegistrationIntentService.class));
		// The failure is detected only through the line the service logs under its TAG; the server
		// check after it confirms nothing was registered for bob.
		TestSupport.waitFor("the token request failed", () -> {
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(GcmRegistrationIntentService.TAG))
				if (l.msg.startsWith("Fetching FCM registration token failed"))
					return true;
			return false;
		});
		SiteServer server = App.server();
		synchronized (server) {
			assertFalse(server.pushTokens.containsKey("bob"));
		}
	}

	@Test
	public void aPushShowsTheNotificationWhoseTapOpensItsUrl() {
		App.login("alice", "alice123").finish();
		push("1", "100", "Neue Nachricht von bob");
		Notification n = notification();
		assertEquals("Neue Nachricht von bob", shadowOf(n).getContentText().toString());
		// The notification's PendingIntent is unwrapped to the Intent it would send; takeScripts
		// is called before the start, as before each awaitScript in these tests.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		App.takeScripts();
		App.startMain(tap);
		String page = App.awaitScript("AppInterface.renderPage(");
		// The URL argument is JSON-escaped, so the push's "/mail" appears as "\/mail" inside the
		// renderPage call.
		assertTrue(page, page.contains(", \"\\/mail\", "));
	}

	@Test
	public void anOlderPushIsDroppedAndBadgeZeroClearsTheNotification() {
		push("1", "100", "Neue Nachricht von bob");
		// This push carries the same time, 100, as the first, and the assertion expects bob's text
		// to stay, so a push that is not newer does not replace the shown one.
		push("2", "100", "Neue Nachricht von carla");
		assertEquals("Neue Nachricht von bob", shadowOf(notification()).getContentText().toString());
		// Time 101 is newer, and badge "0" with an empty message removes notification 2 entirely.
		push("0", "101", "");
		assertNull(notification());
	}

	@Test
	public void aPurchaseWithNoStoreTellsThePageNothingWasPaid() {
		MainActivity main = App.login("alice", "alice123");
		App.takeScripts();
		// The prompt answers "1" at once; the outcome reaches the page later as a SpinPayment
		// script, here noPayment because the device has no billing store.
		assertEquals("1", App.prompt(main, "startPayment", "{\"itemId\":\"vip_1m\",\"tid\":\"1\"}"));
		assertEquals("SpinPayment.noPayment()", App.awaitScript("SpinPayment."));
		SiteServer server = App.server();
		synchronized (server) {
			assertTrue(server.payments.isEmpty());
		}
	}

	@Test
	public void aStoresRefusalReachesThePageAsCancelledWithItsMessage() throws Exception {
		MainActivity main = App.login("alice", "alice123");
		// as after a store's setup, which there is none of here
		PaymentHelper helper = new PaymentHelper(main);
		// Both fields are private, so reflection sets mSetupDone and fetches the listener that the
		// billing client would call.
		Field setupDone = PaymentHelper.class.getDeclaredField("mSetupDone");
		setupDone.setAccessible(true);
		setupDone.set(helper, true);
		Field listener = PaymentHelper.class.getDeclaredField("purchasesUpdatedListener");
		listener.setAccessible(true);
		App.takeScripts();
		// ITEM_ALREADY_OWNED is response code 7, which becomes the first argument of cancelled(7,
		// ...), followed by the debug message as a JSON string.
		BillingResult owned = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
				.setDebugMessage("Item is already owned.").build();
		((PurchasesUpdatedListener) listener.get(helper)).onPurchasesUpdated(owned, null);
		assertEquals("SpinPayment.cancelled(7,\"Item is already owned.\")", App.awaitScript("SpinPayment."));
	}

	@Test
	public void aWarningIsReportedToTheSite() {
		MainActivity main = App.login("carla", "carla123");
		// The matching report has type "android-app", and its text ends with the warning followed
		// by " user: " and the login.
		main.warn("something odd");
		SiteServer server = App.server();
		TestSupport.waitFor("the bug report", () -> {
			synchronized (server) {
				for (Map<String, String> r : server.bugReports)
					if ("android-app".equals(r.get("type")) && r.get("t").endsWith("something odd user: carla"))
						return true;
				return false;
			}
		});
	}

	@Test
	public void aHandledExceptionReachesTheSiteAsACrashReportWithTheLogin() throws Exception {
		App.login("carla", "carla123");
		List<JobWorkItem> work = recordJobs();
		// handleException enqueues the sending as JobIntentService work, which the recorder
		// catches where Robolectric would drop it.
		ACRA.getErrorReporter().handleException(new IllegalStateException("broken on purpose"));
		assertEquals(1, work.size());
		// the report's job, run in ACRA's SenderService as the system would
		SenderService sender = Robolectric.buildService(SenderService.class).create().get();
		// onHandleWork is not public, so it is invoked through reflection with the captured
		// intent; the assertions after it do not poll, so they rely on the send finishing within
		// this call.
		Method run = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
		run.setAccessible(true);
		run.invoke(sender, work.get(0).getIntent());
		SiteServer server = App.server();
		synchronized (server) {
			assertEquals(1, server.acraReports.size());
			JSONObject report = (JSONObject) JSONValue.parseWithException(server.acraReports.get(0));
			assertTrue(report.getString("STACK_TRACE").contains("broken on purpose"));
			assertEquals("carla", report.getJSONObject("CUSTOM_DATA").getString("login"));
		}
	}

	/** A data message for alice (user id 1001), delivered to MessagingService as the library does. */
	private static void push(String badge, String time, String msg) {
		// Every push shares uid, type and url; only badge, time and msg vary between calls.
		RemoteMessage m = new RemoteMessage.Builder("1234567890@fcm.googleapis.com").addData("badge", badge).addData("uid", "1001")
				.addData("time", time).addData("type", "mail").addData("msg", msg).addData("url", "/mail").build();
		// Each push gets a fresh service instance, so whatever lets a later push see an earlier
		// one lives outside the instance.
		Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(m);
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// MessagingService posts under id 2; the result is null when nothing is posted under that
		// id.
		return shadowOf(nm).getNotification(2);
	}

	private static void awaitToken(String login, String token) {
		SiteServer server = App.server();
		// A missing list counts as not registered yet, just like a list without the token.
		TestSupport.waitFor("the token at the stand-in", () -> {
			synchronized (server) {
				List<String> l = server.pushTokens.get(login);
				return l != null && l.contains(token);
			}
		});
	}

	/**
	 * Records the work the app enqueues for a JobIntentService (Robolectric's job scheduler
	 * drops it); JobIntentService keeps the scheduler it found first, so that is forgotten.
	 */
	private static List<JobWorkItem> recordJobs() throws Exception {
		List<JobWorkItem> work = new ArrayList<>();
		// The subclass records each item and then delegates, so enqueue still returns what the
		// framework scheduler gives.
		JobScheduler recorder = new JobSchedulerImpl(RuntimeEnvironment.getApplication(), null) {
			@Override
			public int enqueue(JobInfo job, JobWorkItem item) {
				work.add(item);
				return super.enqueue(job, item);
			}
		};
		// Replaces the scheduler the application's base context hands out; it has to be in place
		// before any enqueue, because JobIntentService keeps the scheduler it looked up first.
		ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
		context.setSystemService(Context.JOB_SCHEDULER_SERVICE, recorder);
		workEnqueuers(JobIntentService.class).clear();
		// The AndroidX and the support-library JobIntentService each keep their own static map, so
		// both are cleared and code built against either one picks up the recorder.
		workEnqueuers(android.support.v4.app.JobIntentService.class).clear();
		return work;
	}

	private static Map<?, ?> workEnqueuers(Class<?> jobIntentService) throws Exception {
		// The field is private and static, hence setAccessible and the null receiver.
		Field f = jobIntentService.getDeclaredField("sClassWorkEnqueuer");
		f.setAccessible(true);
		return (Map<?, ?>) f.get(null);
	}

	/** Runs a job's work in GcmRegistrationIntentService, as the system does. */
	private static void runJob(Intent work) {
		// A direct call, so the work runs on the calling thread before this returns, with no job
		// scheduler involved.
		Robolectric.buildService(GcmRegistrationIntentService.class).create().get().onHandleWork(work);
	}
}
