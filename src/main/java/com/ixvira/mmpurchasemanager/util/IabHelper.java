/*
 * Wraps the Play Store in-app billing service for buying, listing and consuming one-time products.
 * startSetup binds the service and fills mService; the purchase, query and consume calls go
 * through mService, so they must come after setup reports success. A purchase runs in two halves:
 * launchPurchaseFlow stores a request code and listener and starts the store's buy screen, and
 * handleActivityResult verifies the returned data and calls that listener. Inventory queries and
 * consumes run blocking service calls on a new thread and post their listener back through
 * mHandler. Every purchase the store returns is checked with verifyPurchase against the
 * constructor's key.
 */
package com.ixvira.mmpurchasemanager.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks the Play Store's In-app Billing version 3 service for one activity. startSetup binds to
 * the service; the other calls need it to have succeeded. Results reach the listeners on the main
 * thread.
 */
public class IabHelper {
	/**
	 * The store's response codes used here; 0 is what IabResult.isSuccess tests for, and
	 * getResponseCode also returns 0 when a bundle has no code.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Codes made by this class; being negative, none of them equals 0, so IabResult reads every
	 * one as a failure.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Passed as the API version on every service call.
	 */
	private static final int API_VERSION = 3;

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so listeners posted through it run on the main thread whichever
	 * worker thread finished the work.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private final String mDebugTag = "IabHelper";
	/**
	 * Set only after the in-app check passes in onServiceConnected; stays false when setup fails.
	 */
	private boolean mSubscriptionsSupported = false;
	/**
	 * Null until the service connects and again after it disconnects; launchPurchaseFlow, consume
	 * and the two queries need it set.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Hold the one pending purchase: launchPurchaseFlow sets both, and handleActivityResult clears
	 * the listener. Starting a second purchase before the first returns replaces the first one's
	 * listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * base64PublicKey is the app's X.509 RSA public key from the store, which every purchase's
	 * signature is checked against.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context keeps the service binding independent of any one activity's
		// lifetime.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The system calls this connection on the main thread; the listener hears from
		// onServiceConnected, or directly below when binding can't start.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					// In-app support is checked first and decides the result; for example, a
					// response of 3 goes to the listener as is, and mSubscriptionsSupported stays
					// false.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support is only recorded; a failing subs check still leaves
					// setup successful.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					logDebug("Setup successful. Subscriptions supported: " + mSubscriptionsSupported);
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which Android 5.0 and later require for
		// binding a service, and limits it to the Play Store app.
		serviceIntent.setPackage("com.android.vending");
		// When the bind can't start, onServiceConnected never runs, so the listener is told here
		// with BILLING_UNAVAILABLE (3).
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			// The empty string is the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// On a non-OK code the listener gets that code and a null purchase, and nothing is
			// stored, so handleActivityResult will ignore any later result.
			int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the buy screen starts so that handleActivityResult can match the
			// result. The listener is then called only from handleActivityResult, so the
			// activity's onActivityResult has to forward to it.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the result of the buy intent that launchPurchaseFlow started. Returns false when
	 * requestCode is not the one it was started with.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A null listener means no purchase is pending, or its result was already handled.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a repeated result with the same code returns false
		// instead of calling the listener twice.
		mPurchaseListener = null;
		// Any result code but RESULT_OK, or no data, counts as the user cancelling (-1005).
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK through getResponseCode.
		int responseCode = getResponseCode(data.getExtras().get("RESPONSE_CODE"));
		if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Verification comes before parsing, so data that fails the check never becomes a
		// Purchase.
		if (!verifyPurchase(purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData, dataSignature);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The service calls block, so they run on a new thread. The listener gets the inventory
		// even on failure, holding whatever was added before the failing step.
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = new Inventory();
				try {
					int response = queryPurchases(inv);
					// Details are queried only when asked for and only after the purchase query
					// succeeded. For example, a failing second purchase page leaves the first
					// page's purchases in inv and that page's code in the result.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, moreSkus);
					}
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				post(listener, result, inv);
			}
		}).start();
	}

	private void post(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		// Wraps the one purchase in a list for the batch version, and unwraps index 0 of each list
		// in its callback.
		final List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one after another; a failure only sets that purchase's
				// result, which sits at the same index as its purchase.
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				// The listener is called once, after every purchase has been tried.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		String token = purchase.getToken();
		// An empty token, which Purchase gives when the JSON has no purchaseToken, fails without
		// any call to the store.
		if (TextUtils.isEmpty(token)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
			}
			logDebug("Successfully consumed sku: " + purchase.getSku());
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	/**
	 * Reads the owned purchases page by page. A purchase whose signature fails the check is an
	 * error, never an owned item.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// A null token asks for the first page; each page returns the token for the next, and an
		// empty or missing one ends the loop.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(ownedItems.get("RESPONSE_CODE"));
			// A failing page returns at once; purchases from earlier pages stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				// Entry i of the data list is checked against entry i of the signature list. One
				// failure stops the query with -1003 and keeps the purchases added before it.
				if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					logDebug("Purchase signature verification FAILED: " + purchaseDataList.get(i));
					return IABHELPER_VERIFICATION_FAILED;
				}
				// Inventory keys purchases by sku, so a later purchase with the same sku replaces
				// an earlier one.
				inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Nothing to ask for counts as success, with no store call.
		if (moreSkus == null || moreSkus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle querySkus = new Bundle();
		// Copied into an ArrayList because putStringArrayList takes one.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		// Without DETAILS_LIST, a non-OK store code is passed on. An OK or missing code means the
		// reply is malformed: for example, no code gives 0, which becomes IABHELPER_BAD_RESPONSE
		// (-1002).
		if (!skuDetails.containsKey("DETAILS_LIST")) {
			int response = getResponseCode(skuDetails.get("RESPONSE_CODE"));
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		// A bad entry throws JSONException up to queryInventoryAsync, which reports BAD_RESPONSE;
		// details added before it stay in inv.
		for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(thisResponse));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Checks signedData's SHA1withRSA signature against the public key given to the constructor.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// Any empty input, including an empty key from the constructor, fails the check before any
		// crypto work.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded and built again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(mDebugTag, "Signature verification failed: " + e);
			return false;
		}
	}

	/** The store gives the response code as an Integer or a Long; none means OK. */
	private static int getResponseCode(Object o) {
		// For example, an Integer 0 and a Long 0L both give 0, and so does a missing code.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
