/*
 * Connects script calls from a Unity game to in-app billing. The static entry points record which
 * Unity object to notify and which activity made the call, then start a bridge activity carrying
 * either one product ID (purchase) or a list of IDs (price query). The bridge sets up the billing
 * helper, queries inventory for those IDs, reports prices in price mode and consumes any purchases
 * already owned. In purchase mode it then launches the purchase flow. Each result returns through
 * one of four static callbacks that finish the bridge and send a newline-joined message, so
 * registorPublicKey must be called before any request.
 */
package com.ixvira.mmpurchasemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.ixvira.mmpurchasemanager.util.IabHelper;
import com.ixvira.mmpurchasemanager.util.IabResult;
import com.ixvira.mmpurchasemanager.util.Inventory;
import com.ixvira.mmpurchasemanager.util.Purchase;
import com.ixvira.mmpurchasemanager.util.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class MMPurchaseManager {
	private static final String	TAG = "MMPurchaseManager";

	/**
	 * Intent extra keys; the bridge activity picks its mode by which of the two is present,
	 * checking the single-ID key first.
	 */
	private static final String PRODUCT_ID_KEY = "PRODUCT_ID_KEY";
	private static final String PRODUCT_IDS_KEY = "PRODUCT_IDS_KEY";

	private static final String MMPURCHASE_COMP = "onMMPurchaseSucceed";
	private static final String MMPURCHASE_FAIL = "onMMPurchaseFailed";
	private static final String MMPURCHASE_KEY_RECEIPT = "RECEIPT";
	private static final String MMPURCHASE_KEY_ERRORCODE = "ERRORCODE";
	private static final String MMPURCHASE_KEY_PRODUCTID = "PRODUCTID";

	private static final String MMPURCHASE_PRICE_LIST_COMP = "onMMPriceListSucceed";
	private static final String MMPURCHASE_PRICE_LIST_FAIL = "onMMPriceListFailed";

	/**
	 * Separator between fields of every callback message; join relies on it being exactly one
	 * character long.
	 */
	private static final String MMPURCHASE_SEP_KEY = "\n";
	private static final String callbackTag = "MMPurchaseCallback";
	/**
	 * Read by the bridge activity in onCreate, so a key registered after a request has started
	 * does not affect that request.
	 */
	private static String AndroidPublicKey = null;

	/**
	 * Shared by every request: each entry point overwrites it, so a second request started before
	 * the first one reports back redirects the first one's callback too.
	 */
	private static String _callbackObjectName;
	public static void registorPublicKey(String base64PublicKey) {
		AndroidPublicKey = base64PublicKey;
	}
	/**
	 * The calling activity, used only to show toasts on its UI thread when UNITYMODE is off.
	 */
	private static Activity _ACTIVITY = null;

	/**
	 * When true, results go to Unity through UnitySendMessage; when false, they are shown as
	 * toasts and passed to the debug listener instead.
	 */
	public static boolean UNITYMODE = true;

	public static void purchaseWithProductID(String productID, String callbackObjectName){
		purchaseWithProductID(productID, callbackObjectName, UnityPlayer.currentActivity);
	}
	/**
	 * Starts the bridge in purchase mode; its result reaches onMMPurchaseSucceed or
	 * onMMPurchaseFailed on the named object.
	 */
	public static void purchaseWithProductID(String productID, String callbackObjectName, Activity activity){
		_callbackObjectName = callbackObjectName;
		_ACTIVITY = activity;

		Intent i = new Intent(activity, MMPurchaseManagerBridgeActivity.class);
		i.putExtra(PRODUCT_ID_KEY, productID);
        activity.startActivity(i);
	}

	public static void priceListWithProductIDs(final String []productIDs, final int num, String callbackObjectName){
		priceListWithProductIDs(productIDs, num, callbackObjectName, UnityPlayer.currentActivity);
	}
	/**
	 * Starts the bridge in price-list mode. The array is copied into an ArrayList because that is
	 * the list type a string-list intent extra carries. The num argument is not read.
	 */
	public static void priceListWithProductIDs(final String []productIDs, final int num, String callbackObjectName, Activity activity){
		_callbackObjectName = callbackObjectName;
		_ACTIVITY = activity;

		Intent i = new Intent(activity, MMPurchaseManagerBridgeActivity.class);
		i.putExtra(PRODUCT_IDS_KEY, toArrayList(productIDs));
        activity.startActivity(i);
	}

	/**
	 * Appends the separator after every element and then cuts off the last character, which
	 * removes the trailing separator only because the separator is one character. The list must
	 * not be empty, since an empty builder would make substring(0, -1) throw; every caller passes
	 * at least one element.
	 */
	private static String join(ArrayList<String> a, String sep) {
	    StringBuilder builder = new StringBuilder();
	    Iterator<String> i = a.iterator();
	    while (i.hasNext()) {
	        builder.append(i.next());
	        builder.append(sep);
	    }
	    String s = builder.toString();
	    return s.substring(0, s.length() - 1);
	}

	private static ArrayList<String> toArrayList(String[] strs) {
	    ArrayList<String> al = new ArrayList<String>();
	    for (String s : strs) {
	        al.add(s);
	    }
	    return al;
	}

	/**
	 * Receives alternating SKU and price strings, so ["a","1.00","b","2.00"] is sent as
	 * "a\n1.00\nb\n2.00".
	 */
	private static void callbackPriceListSucceed(ArrayList<String> param, Activity a) {
		// The bridge activity is finished before the result is delivered, so the next request
		// always starts a fresh bridge.
		a.finish();
		final String str = join(param, MMPURCHASE_SEP_KEY);

		if(UNITYMODE) UnityPlayer.UnitySendMessage(_callbackObjectName, MMPURCHASE_PRICE_LIST_COMP, str);
		else {
			// Toasts must be shown on the UI thread, and billing listeners may run elsewhere, so
			// the toast goes through the stored caller activity.
			_ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(_ACTIVITY, "callbackPriceListSucceed\n" + str, Toast.LENGTH_LONG).show();
				}
			});
			LOG_D(callbackTag, "callbackPriceListSucceed\n" + str);
		}
	}

	/**
	 * The error code arrives as the numeric string produced by one of the failure-code enums, for
	 * example "0" for Unknown.
	 */
	private static void callbackPriceListFailed(String errorCode, Activity a) {
		a.finish();
		final String str = errorCode;

		if(UNITYMODE) UnityPlayer.UnitySendMessage(_callbackObjectName, MMPURCHASE_PRICE_LIST_FAIL, str);
		else {
			_ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(_ACTIVITY, "callbackPriceListFailed\n" + str, Toast.LENGTH_LONG).show();
				}
			});
			LOG_D(callbackTag, "callbackPriceListFailed\n" + str + "\n\n" + getStackTrace());
		}
	}

	/**
	 * Sends "productID\nreceipt"; the receipt the bridge passes in is the purchase signature.
	 */
	private static void callbackPurchaseSucceed(String productID, String receipt, Activity a) {
		a.finish();
		final ArrayList<String> param = new ArrayList<String>();
		param.add(productID);
		param.add(receipt);

		if(UNITYMODE) UnityPlayer.UnitySendMessage(_callbackObjectName, MMPURCHASE_COMP, join(param, MMPURCHASE_SEP_KEY));
		else {
			_ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(_ACTIVITY, "callbackPurchaseSucceed\n" + MMPurchaseManager.join(param, MMPURCHASE_SEP_KEY), Toast.LENGTH_LONG).show();
				}
			});
			LOG_D(callbackTag, "callbackPurchaseSucceed\n" + join(param, MMPURCHASE_SEP_KEY));
		}
	}

	/**
	 * Sends "productID\nerrorCode", for example "item\n2" when the transaction fails.
	 */
	private static void callbackPurchaseFailed(String productID, String errorCode, Activity a) {
		a.finish();
		final ArrayList<String> param = new ArrayList<String>();
		param.add(productID);
		param.add(errorCode);

		if(UNITYMODE) UnityPlayer.UnitySendMessage(_callbackObjectName, MMPURCHASE_FAIL, join(param, MMPURCHASE_SEP_KEY));
		else {
			_ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(_ACTIVITY, "callbackPurchaseFailed\n" + join(param, MMPURCHASE_SEP_KEY), Toast.LENGTH_LONG).show();
				}
			});
			LOG_D(callbackTag, "callbackPurchaseFailed\n" + join(param, MMPURCHASE_SEP_KEY) + "\n\n" +  getStackTrace());
		}
	}

	private static String getTag() {
		StackTraceElement stack[] = Thread.currentThread().getStackTrace();
		StackTraceElement trace = stack[4];
		String cla = trace.getClassName();
		Pattern pattern = Pattern.compile("[\\.]+");

		String[] splitedStr = pattern.split(cla);
		cla = splitedStr[splitedStr.length -1];
		String mthd = trace.getMethodName();
		int line = trace.getLineNumber();

		String str = cla + "#" + mthd + ":" + line;
		return str;
	}

	/**
	 * Builds one line per frame of the current thread's stack, including this method's own frames;
	 * used only in failure logs.
	 */
	private static String getStackTrace() {
		StackTraceElement stack[] = Thread.currentThread().getStackTrace();
		StringBuilder buf = new StringBuilder();

		for (StackTraceElement trace : stack) {
			String cla = trace.getClassName();
			String mthd = trace.getMethodName();
			int line = trace.getLineNumber();

			buf.append("\n" + cla + ":" + mthd + ":" + String.valueOf(line) + "\n");
		}

		return buf.toString();
	}

	/**
	 * Receives debug output from every LOG_D call once one has been registered.
	 */
	public interface MMPurchaseDebugListener {
		public void OnReceiveMessage(String tag, String message);
	};

	private static MMPurchaseDebugListener _mMMPurchaseDebugListener;

	public static void setMMPurchaseDebugListener(MMPurchaseDebugListener listener) {
		_mMMPurchaseDebugListener = listener;
	}

	/**
	 * Does nothing unless a debug listener is set, so logging adds no output by default.
	 */
	private static void LOG_D(String str, String str2) {
		if (_mMMPurchaseDebugListener != null) {
			_mMMPurchaseDebugListener.OnReceiveMessage(str, str2);
		}
	}

	/**
	 * Failure codes for purchases; toString returns the numeric id, so callers receive digits, not
	 * enum names.
	 */
	private enum MMPurchaseManagerPurchaseFailedCode {
		Unknown(0), ItemNotFound(1), TransactionFailed(2), BindError(3);

		private final int id;

		private MMPurchaseManagerPurchaseFailedCode(int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}

		public String toString() {
			return String.valueOf(this.id);
		}
	}

	/**
	 * Failure codes for price queries, numbered the same way but with different meanings for 1 to
	 * 3.
	 */
	private enum MMPurchaseManagerProductListFailedCode {
		Unknown(0), RequestFailed(1), ItemsNotFound(2), BindError(3);

		private final int id;

		private MMPurchaseManagerProductListFailedCode(int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}

		public String toString() {
			return String.valueOf(this.id);
		}
	}

	/**
	 * Short-lived activity that runs a single billing request from start to callback. It needs to
	 * be an activity because the purchase flow reports its result back through onActivityResult.
	 */
	public static class MMPurchaseManagerBridgeActivity extends Activity {

		private static final String TAG = "MMPurchaseManagerBridgeActivity";
		IabHelper mHelper;
	    private String currentProductID;
	    private ArrayList<String> mProductIDs;

	    /**
	     * Set in onCreate from the intent extra that is present; launchPurchase and all the
	     * callbacks branch on it.
	     */
	    private enum EXECUTION_MODE {MODE_PRICELIST, MODE_PURCHASE};
	    public EXECUTION_MODE CURRENT_MODE;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

			Intent intent = getIntent();
			// A single product ID is wrapped in a one-element list so the same inventory query
			// serves both modes; mProductIDs.get(0) is the product being bought.
			if(intent.hasExtra(PRODUCT_ID_KEY)) {
				mProductIDs = new ArrayList<String>();
				mProductIDs.add(intent.getStringExtra(PRODUCT_ID_KEY));
				CURRENT_MODE = EXECUTION_MODE.MODE_PURCHASE;
			} else if(intent.hasExtra(PRODUCT_IDS_KEY)) {
				mProductIDs = intent.getStringArrayListExtra(PRODUCT_IDS_KEY);
				CURRENT_MODE = EXECUTION_MODE.MODE_PRICELIST;
			}
			String base64EncodedPublicKey = AndroidPublicKey;

	        // The helper is created with whatever key was registered when this activity started.
	        mHelper = new IabHelper(this, base64EncodedPublicKey);
	        mHelper.enableDebugLogging(true);

	        // execute setup and query
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	            	String error_code;
	                // Setup failure is reported as Unknown in either mode, and the early return
	                // skips the inventory query.
	                if (!result.isSuccess()) {
	                	if(CURRENT_MODE == EXECUTION_MODE.MODE_PURCHASE) {
							error_code =  MMPurchaseManagerPurchaseFailedCode.Unknown.toString();
	                		MMPurchaseManager.callbackPurchaseFailed(mProductIDs.get(0), error_code, MMPurchaseManagerBridgeActivity.this);
						} else if(CURRENT_MODE == EXECUTION_MODE.MODE_PRICELIST) {
							error_code = MMPurchaseManagerProductListFailedCode.Unknown.toString();
							MMPurchaseManager.callbackPriceListFailed(error_code, MMPurchaseManagerBridgeActivity.this);
						}
						LOG_D("onIabSetupFinished", "!result.isSuccess()");
	                    return;
	                } else {

	                    // The true argument asks for SKU details as well as purchases, which price
	                    // mode needs for the prices.
	                    mHelper.queryInventoryAsync(true, mProductIDs, new IabHelper.QueryInventoryFinishedListener() {

	                        public void onQueryInventoryFinished(IabResult result, Inventory inv){
	                            // A failed query is reported before the diagnostic log is built,
	                            // so the log is only for the debug listener. In that log, inv may
	                            // be null and a product without a purchase shows as "null".
	                            if (mHelper == null || result.isFailure()) {
									if(CURRENT_MODE == EXECUTION_MODE.MODE_PURCHASE) {
										String error_code = MMPurchaseManagerPurchaseFailedCode.Unknown.toString();
										MMPurchaseManager.callbackPurchaseFailed(mProductIDs.get(0), error_code, MMPurchaseManagerBridgeActivity.this);
									} else if(CURRENT_MODE == EXECUTION_MODE.MODE_PRICELIST) {
										String error_code = MMPurchaseManagerProductListFailedCode.Unknown.toString();
										MMPurchaseManager.callbackPriceListFailed(error_code, MMPurchaseManagerBridgeActivity.this);
									}
									StringBuilder s = new StringBuilder();
									for(String productID : mProductIDs) {
										Purchase p = null;
										if(inv!=null) p = inv.getPurchase(productID);
										if(inv!=null) inv.getSkuDetails(productID);
										s.append("puechase state:" + productID + "\n");
										s.append("PurchaseState:" + (p!=null ? String.valueOf(p.getPurchaseState()) : "null") + "\n");
									}
									LOG_D("onQueryInventoryFinished:Fail", String.valueOf(result.getResponse()) + ":" + result.getMessage() + "\npurchaseStatuses:\n" + s.toString());
	                                return;
	                            }
								// Products missing from the inventory have a null SkuDetails entry
								// that is kept here; only products that are actually owned go into
								// purchases.
								ArrayList<Purchase> purchases = new ArrayList<Purchase>();
								ArrayList<SkuDetails> sku_details = new ArrayList<SkuDetails>();
								for(String productID : mProductIDs) {
									Purchase p = inv.getPurchase(productID);
									SkuDetails s = inv.getSkuDetails(productID);
									sku_details.add(s);
									if(p!=null) purchases.add(p);
								}

	                            // Price mode reports its result here but does not return, so owned
	                            // purchases are still consumed below before launchPurchase, which
	                            // only logs in this mode.
	                            if(CURRENT_MODE == EXECUTION_MODE.MODE_PRICELIST) {
									ArrayList<String> param = new ArrayList<String>();
									LOG_D("SKUS,TOstring", sku_details.toString());
									for(SkuDetails s : sku_details) {
										if(s != null) {
											LOG_D("SKUS", s.toString());
											param.add(s.getSku());
											param.add(s.getPrice());
										}
									}
									// An empty parameter list means none of the requested IDs had
									// details. That case is reported as ItemsNotFound, which also
									// keeps join from receiving an empty list.
									if(param.size() > 0) {
										MMPurchaseManager.callbackPriceListSucceed(param, MMPurchaseManagerBridgeActivity.this);
									} else {
										String error_code = MMPurchaseManagerProductListFailedCode.ItemsNotFound.toString();
										MMPurchaseManager.callbackPriceListFailed(error_code, MMPurchaseManagerBridgeActivity.this);
									}
	                            }

	                            // Owned purchases are consumed before a new purchase is launched;
	                            // launchPurchase runs after consumption completes regardless of
	                            // the individual results, which are only logged.
	                            if(purchases.size() > 0) {
									mHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
										@Override
										public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
											for(IabResult result : results) {
												LOG_D("onConsumeMultiFinished:results", String.valueOf(result.getResponse()) + ":" + result.getMessage());
											}
											for(Purchase purchase : purchases) {
												LOG_D("onConsumeMultiFinished:purchase", purchase.toString());
											}
											LOG_D("Purchases", "Purchases consumed->LaunchPurchase");
											launchPurchase();
										}
									});
								} else {
									LOG_D("Purchases", "no Purchases->LaunchPurchase");
									launchPurchase();
								}

	                        }
	                    });
	                }
	            }});
	    }

		/**
		 * Does the work only in purchase mode, and it runs only after the inventory step has
		 * finished.
		 */
		private void launchPurchase() {
			String error_code = "";
			if(CURRENT_MODE == EXECUTION_MODE.MODE_PURCHASE) {
				// The purchase flow starts only when the helper reports subscriptions as
				// supported; otherwise the request fails with Unknown. Request code 1001 is what
				// onActivityResult passes back to the helper.
				if (mHelper.subscriptionsSupported()) {
					mHelper.launchPurchaseFlow(this, mProductIDs.get(0), 1001, new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase info) {
							if (mHelper == null) return;
							if (result.isFailure()) {
								LOG_D("onIabPurchaseFinished","result.isFailure(). return.");
								MMPurchaseManager.callbackPurchaseFailed(mProductIDs.get(0), MMPurchaseManagerPurchaseFailedCode.TransactionFailed.toString(), MMPurchaseManagerBridgeActivity.this);
								return;
							}
							LOG_D("onIabPurchaseFinished", "succeed:\n" + info.toString());
							// Success is reported before the consume call, so the caller hears of
							// the purchase whether or not the consume later succeeds.
							MMPurchaseManager.callbackPurchaseSucceed(info.getSku(), info.getSignature(), MMPurchaseManagerBridgeActivity.this);

							// The purchase is consumed at once so that the same product can be
							// bought again; the outcome of the consume is only logged.
							mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									if (mHelper == null) return;
									if (result.isFailure()) {
										LOG_D("PurchasedItem consume failed.locked?", String.valueOf(result.getResponse()) + ":" + result.getMessage());
										return;
									}
									LOG_D("PurchasedItem consumed. unlock!", String.valueOf(result.getResponse()) + ":" + result.getMessage());
								}
							});

						}
					});
				} else {
					error_code = MMPurchaseManagerPurchaseFailedCode.Unknown.toString();
					MMPurchaseManager.callbackPurchaseFailed(mProductIDs.get(0), error_code, MMPurchaseManagerBridgeActivity.this);
					LOG_D("LaunchPurchase","subscriptionsSupported. return.");
					return;
				}
			} else {
				LOG_D("LaunchPurchase","isn't MODE_PURCHASE. return.");
			}
		}

	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (mHelper != null) {
				boolean b = mHelper.handleActivityResult(requestCode, resultCode, data);
				if(!b) {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
	    }
	}
}
