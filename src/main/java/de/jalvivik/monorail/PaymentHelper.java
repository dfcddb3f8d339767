/*
 * Wraps the Play Billing client for one payment task at a time. startBillingConnection builds a
 * client and connects; once setup succeeds it either queries owned in-app purchases (CONSUME_OLD)
 * or asks the backend for a token and launches the purchase flow (START_PAYMENT). Purchases from
 * either path are handled one by one: the head of the list is removed, checked by signature, sent
 * to the backend, consumed when the backend reports it finished or duplicate, and then the next is
 * taken from the same list. Results reach the web page through activity.callJs. mSetupDone and
 * mDisposed guard the billing calls, and dispose ends the connection and detaches the helper; only
 * startBillingConnection builds a new client and resets both flags.
 */
package de.jalvivik.monorail;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.jalvivik.http.HttpParams;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.iab.Security;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages communication with Google's in-app billing service and provides a
 * stable interface.
 * * On every in-app purchase we first ask the backend if a payment can be
 * started. The backend creates a token and sends it back. Then we start the
 * payment at Google and pass the token along.
 * * After we processed the payment on our side we always consume the product.
 */
class PaymentHelper {
	// task ids
	static final int CONSUME_OLD = 1;
	/**
	 * Passed as task to startBillingConnection; with any other value setup completes but no work
	 * starts and the helper is not disposed.
	 */
	static final int START_PAYMENT = 2;

	// debug messages
	private boolean mDebugLog;

	// The helper object
	private BillingClient mBillingClient;

	// Is setup done?
	private boolean mSetupDone;

	// Has this object been disposed of? (If so, we need to re-setup)
	private boolean mDisposed;

	// handle finished purchases
	private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		// Receives the outcome of launchBillingFlow. Any non-OK code, a user cancel included, is
		// sent to the page with its code and debug message, and the helper disposes.
		public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			// This return comes before checkNotDisposed, so a callback arriving after dispose is
			// ignored instead of throwing.
			if (mDisposed) return;
			logDebug("onPurchasesUpdated " + getResultDesc(result));
			checkNotDisposed();
			checkSetupDone("onPurchasesUpdated");
			if (!isSuccess(result)) {
				warn("Billing error: " + getResultDesc(result));
				activity.callJs("SpinPayment.cancelled(" + result.getResponseCode() + "," + JSONValue.quote(result.getDebugMessage()) + ")");
				dispose();
				return;
			}
			// An OK result without purchases returns without disposing, so the connection stays
			// open.
			if (purchases==null || purchases.isEmpty()) return;

			// The list is consumed destructively: its head is removed here and the rest travels
			// down the confirmation chain.
			confirmPurchasesToBackend(purchases.remove(0), purchases);
		}
	};

	// result of query for purchases
	private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
		@Override
		public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
			if (mDisposed) return;
			logDebug("onPurchasesResponse " + getResultDesc(result));
			checkNotDisposed();
			checkSetupDone("onPurchasesUpdated");
			// A failed query only logs; unlike the purchase listener it neither notifies the page
			// nor disposes.
			if (!isSuccess(result)) {
				warn("Billing error: " + getResultDesc(result));
				return;
			}
			// With no owned purchase left to confirm, the CONSUME_OLD task is complete.
			if (purchases.isEmpty()){
				dispose();
				return;
			}
			confirmPurchasesToBackend(purchases.remove(0), purchases);
		}
	};

	// the parent activity
	private final MainActivity activity;

	PaymentHelper(final MainActivity activity) {
		this.activity = activity;
		// Debug logging starts off; enableDebugLogging can turn it on later.
		enableDebugLogging(false);
	}

	// Called once the activity holds the helper: a setup that fails at once disposes it here.
	void startBillingConnection(final int task, final JSONObject data) {
		logDebug("Starting in-app billing setup.");
		// Each call builds a new client with purchasesUpdatedListener attached, so results of
		// launchBillingFlow come back to this helper.
		mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		mDisposed = false;
		// Both flags are reset before the asynchronous connect, so billing calls made before
		// onBillingSetupFinished throw IllegalStateException.
		mSetupDone = false;
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				logDebug("Billing service disconnected.");
				// Clears the client and the setup flag without calling dispose, so the helper
				// stays registered with the activity and later calls that check setup throw.
				mSetupDone = false;
				mBillingClient = null;
			}

			@Override
			public void onBillingSetupFinished(BillingResult result) {
				// A setup result arriving after dispose does nothing.
				if (mDisposed) return;
				logDebug("Billing service connected.");
				if (isSuccess(result)) {
					mSetupDone = true;
					try {
						// The task runs on the UI thread; a Throwable inside it is reported and
						// disposes, while the outer catch covers a RuntimeException from posting
						// the runnable itself.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (task == CONSUME_OLD) {
										queryPurchasesAsync(purchasesResponseListener);
									} else if (task == START_PAYMENT) {
										startPayment(data);
									}
								} catch (Throwable e) {
									MonoApplication.reportException("PaymentHelper startBillingConnection", e);
									dispose();
								}
							}
						});
					} catch (RuntimeException e) {
						MonoApplication.reportException("PaymentHelper startup2", e);
						dispose();
					}
				} else {
					logDebug("Billing service setup failed: " + getResultDesc(result));
					// The page is told that no payment is possible on this device.
					activity.callJs("SpinPayment.noPayment()");
					dispose();
				}
			}
		});
	}

	private void queryPurchasesAsync(PurchasesResponseListener purchasesResponseListener) {
		checkNotDisposed();
		checkSetupDone("queryPurchasesAsync");
		if (mBillingClient != null) mBillingClient.queryPurchasesAsync("inapp", purchasesResponseListener);
	}

	private void startPayment(final JSONObject data) {
		// itemId and tid are null when absent from data; itemId is also the SKU later passed to
		// launchPurchaseFlow.
		final String itemId = data.optString("itemId", null);
		// First backend call: the response carries result.token to go ahead, error_msg to refuse,
		// or neither.
		activity.postApi("payment", new HttpParams("payment", "google", "item_id", itemId, "tid", data.optString("tid", null)), new JsonResponseHandler(){
			@Override
			public void onSuccess(JSONObject result) {
				activity.debug(result.toString());
				if (result.has("result")) {
					final String token = result.getJSONObject("result").getString("token");
					// A missing token returns without disposing and without notifying the page.
					if (token == null) return;
					try {
						launchPurchaseFlow(itemId, token);
					} catch (Throwable e) {
						MonoApplication.reportException("PaymentHelper startPayment", e);
						activity.callJs("SpinPayment.error(1);");
						dispose();
					}
				} else if (result.has("error_msg")) {
					// The refusal text is shown as a toast rather than sent to the page.
					activity.toast(result.getString("error_msg"));
					dispose();
				} else {
					activity.callJs("SpinPayment.error(0);");
					dispose();
				}
			}

			@Override
			public void onException(Throwable e) {
				MonoApplication.reportException("PaymentHelper startPayment", e);
				activity.callJs("SpinPayment.error(0);");
				dispose();
			}
		});
	}

	/**
	 * SKU details are fetched first because the billing flow params are built from a SkuDetails
	 * object; the purchase outcome then arrives in purchasesUpdatedListener.
	 */
	private void launchPurchaseFlow(final String sku, final String token) {
		logDebug("launchPurchaseFlow for " + sku + " / " + token);
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		logDebug("Querying SKU details.");
		List<String> skuList = new ArrayList<>();
		skuList.add(sku);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
				// Is it a failure?
				if (!isSuccess(result) || skuDetailsList == null) {
					logDebug("getSkuDetails() failed: " + getResultDesc(result));
					return;
				}
				if (skuDetailsList.isEmpty()) {
					warn("no SKU details available for sku " + sku);
					return;
				}
				// Only one SKU was requested, so the first entry is the one to buy.
				SkuDetails sd = skuDetailsList.get(0);

				// Launch the purchase UI flow
				logDebug("Constructing buy intent for " + sku);
				// The backend token is attached as the account id of the billing flow.
				BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(sd).setObfuscatedAccountId(token).build();
				mBillingClient.launchBillingFlow(activity, params);
			}
		});
	}

	/**
	 * Works through the purchases one at a time, recursing with the head of remaining until it is
	 * empty and then disposing. Example: listener list [A,B,C] gives A with remaining [B,C], then
	 * B with [C], then C with [], after which dispose runs. A purchase failing the signature check
	 * is skipped without contacting the backend.
	 */
	private void confirmPurchasesToBackend(final Purchase purchase, final List<Purchase> remaining) {
		if (!verifyPurchase(purchase)) {
			logError("Purchase signature verification FAILED for purchase " + purchase.getPurchaseToken());
			if (!remaining.isEmpty()) confirmPurchasesToBackend(remaining.remove(0), remaining);
			else dispose();
			return;
		}
		// The backend receives the raw purchase JSON and its signature for its own check.
		activity.postApi("payment", new HttpParams("payment", "google", "data", purchase.getOriginalJson(), "signature", purchase.getSignature()), new JsonResponseHandler() {
			public void onSuccess(final JSONObject result) {
				if (result.has("result")) {
					// other states continue with the next purchase
					String state = result.getJSONObject("result").getString("state");
					// These states hand off to consumption, which continues the chain itself; the
					// return keeps it from advancing twice. A pending state stops the chain
					// without disposing.
					if (state.equals("finished") || state.equals("duplicate")) {
						confirmPurchaseToServer(purchase, remaining);
						return;
					}
					else if (state.equals("pending")) return; // nothing to do yet
				} else if (purchase.getPurchaseState() == 4) {
					// A response with no result for a purchase whose state equals 4 is only
					// logged, and the chain moves on.
					logDebug("received duplicate pending-msg for deferred purchase " + purchase.getSkus().get(0));
				} else if (result.has("error_msg")) {
					// The toast runs on the UI thread, and the chain continues with the next
					// purchase.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.toast(result.optString("error_msg", null));
						}
					});
				} else {
					// Any other response stops the chain: the remaining purchases are left
					// unprocessed and the helper disposes.
					activity.callJs("SpinPayment.error(1);");
					dispose();
					return;
				}
				// Reached after an unhandled result state, the state-4 case or an error_msg.
				if (!remaining.isEmpty()) confirmPurchasesToBackend(remaining.remove(0), remaining);
				else dispose();
			}

			@Override
			public void onException(Throwable e) {
				MonoApplication.reportException("PaymentHelper purchaseFinished", e);
				activity.callJs("SpinPayment.error(1);");
				dispose();
			}
		});
	}
	/**
	 * Posts the same purchase data again, then consumes the purchase, reports the consume outcome
	 * with the first SKU to the page and continues with the next purchase.
	 */
	private void confirmPurchaseToServer(final Purchase purchase, final List<Purchase> remaining) {
		// consume every confirmed item, so that Google and the backend have the same state.
		activity.postApi("payment", new HttpParams("payment", "google", "data", purchase.getOriginalJson(), "signature", purchase.getSignature()), new JsonResponseHandler() {
			public void onSuccess(JSONObject result) {
				// The backend response body is not inspected; reaching onSuccess is enough to
				// consume.
				consumeAsync(purchase, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult consume, String outToken) {
						logDebug("onConsumeResponse for " + outToken + " " + getResultDesc(consume));
						// quote turns the SKU and the debug message into JS string literals for
						// the callback arguments.
						final String params = JSONValue.quote(purchase.getSkus().get(0)) + "," + JSONValue.quote(consume.getDebugMessage());
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isSuccess(consume)) activity.callJs("SpinPayment.success(" + params + ");");
								else activity.callJs("SpinPayment.failure(" + params + ");");
							}
						});
						// The chain advances right after posting the page callback, not after that
						// runnable has run; a null list simply ends in dispose.
						if (remaining != null && !remaining.isEmpty()) confirmPurchasesToBackend(remaining.remove(0), remaining);
						else dispose();
					}
				});
			}

			@Override
			public void onException(Throwable e) {
				MonoApplication.reportException("PaymentHelper confirmPurchase", e);
				activity.callJs("SpinPayment.error(1);");
				dispose();
			}
		});
	}
	
	private void consumeAsync(final Purchase purchase, final ConsumeResponseListener listener) {
		logDebug("consumeAsync " + purchase.toString());
		checkNotDisposed();
		checkSetupDone("consumeAsync");
		// Consumption is keyed by the purchase token alone.
		final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		mBillingClient.consumeAsync(params, listener);
	}

	private boolean verifyPurchase(Purchase purchase) {
		// Checks the purchase JSON against its signature with the embedded key string.
		return Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr6HbNJ0r/OqfKzObf/No54Ayv93bHCjSOMAOkYU1HKw3ppkHZZmR8QOPTr7t/wBRVBAYbSuYV6CQ4u33OK2TL4yEPReKFRfN04Am7XiVrSE9DfJQ6PZi+nwha3xL7J88RDRMpEBnkdg7/tJZXjJyLuO9HUalYNYiFb2gCXv6tgdfh7L4cZYKyaFAV+JNxvHKLMMgX8nXuYz1yELMNN6fWp64TFxap8+wFT7Kp5QdiRKQQqKPOxP5JzfrIq6snCDbS5NJbXs4i7U7tyvTM6N4OQi5pV93GyCsRLa+ZI3BS1+R9YAAancqYJkU4Jlhyq06kH08a7i/lRYnowZCIZVWFQIDAQAB", purchase.getOriginalJson(), purchase.getSignature());
	}

	/** Cleans up and shuts down the helper */
	void dispose() {
		logDebug("PaymentHelper dispose called");
		if (mBillingClient != null) {
			try {
				// Errors from ending the connection are swallowed so dispose always goes on to
				// clear state and detach.
				mBillingClient.endConnection();
			} catch (Throwable e) {
				// nothing
			}
		}
		// From here on, billing callbacks return early and checkNotDisposed throws.
		mDisposed = true;
		mBillingClient = null;
		// The activity drops its reference, so the next task needs a new helper or a new
		// startBillingConnection.
		activity.removePaymentHelper();
	}

	private void logError(String msg) {
		Log.e(getClass().getName(), "In-app billing error: " + msg);
	}

	private void warn(String msg) {
		Log.w(getClass().getName(), msg);
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(getClass().getName(), msg);
	}

	private String getResultDesc(BillingResult result) {
		// Formats the result as code, comma, message; code 3 with message "x" gives "3,x".
		return result.getResponseCode() + "," + result.getDebugMessage();
	}

	private boolean isSuccess(BillingResult result) {
		// Only OK counts as success; every other response code is treated as failure.
		return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	/**
	 * Enables or disable debug logging through LogCat.
	 */
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void checkSetupDone(final String operation) {
		if (!mSetupDone) {
			logError("Illegal state for operation (" + operation + "): BillingClient is not set up.");
			// The operation name appears in both the log line and the exception message.
			throw new IllegalStateException("BillingClient is not set up. Can't perform operation: " + operation);
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) throw new IllegalStateException("BillingClient was disposed of, so it cannot be used.");
	}
}
