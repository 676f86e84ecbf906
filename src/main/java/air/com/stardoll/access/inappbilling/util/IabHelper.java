/*
 * Wraps the in-app billing service for one context. startSetup binds the service once and caches
 * its result for every later caller. queryInventoryAsync, launchPurchaseFlow and consumeAsync each
 * need the bound service and share a single busy flag, mAsyncOperation, so only one runs at a
 * time. The purchase flow is split in two: launchPurchaseFlow stores the request code and
 * listener, and the activity must pass the store's result to handleActivityResult, which clears
 * the flag and answers. Background work runs on plain threads, and its answers are posted to the
 * main looper.
 */
package air.com.stardoll.access.inappbilling.util;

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

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API version 3) over the Play store's IInAppBillingService: binds the service,
 * queries owned products and listings, runs the purchase flow and consumes purchases. Every
 * purchase the store reports is checked against the app's public key before it is handed on.
 */
public class IabHelper {

    /**
     * Codes 0 and 3 are the store's own response codes. The negative codes are this helper's, so
     * they never collide with the store's.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int ERROR_REMOTE = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION_FAILED = -1003;
    static final int ERROR_SEND_INTENT_FAILED = -1004;
    static final int ERROR_USER_CANCELLED = -1005;
    static final int ERROR_NOT_SET_UP = -1006;
    static final int ERROR_ASYNC_IN_PROGRESS = -1007;

    /**
     * Every service call passes this API version and the in-app item type.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Holding the application context keeps the helper from holding an activity after it ends.
     */
    private final Context mContext;
    private final String mPublicKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * mService is null until the connection comes up, and again after a disconnect or dispose.
     * Each operation checks it first and answers ERROR_NOT_SET_UP when it is null.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * mSetupResult is null until setup ends. After that, startSetup answers at once with this
     * result, even after a disconnect.
     */
    private IabResult mSetupResult;
    private final List<OnIabSetupFinishedListener> mSetupListeners = new ArrayList<>();

    /**
     * mAsyncOperation names the running operation and is null when idle. It is also used in the
     * "in progress" message.
     */
    private String mAsyncOperation;
    /**
     * mRequestCode and mPurchaseListener are set only once a buy intent has been started, and
     * handleActivityResult matches on them.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports in-app products. A second call while
     * the first is still binding waits for the same binding; after setup every call is answered
     * at once with the setup's result.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mSetupResult != null) {
            listener.onIabSetupFinished(mSetupResult);
            return;
        }
        // The listener is queued before the connection check, so a second caller during binding is
        // answered by the same finishSetup.
        mSetupListeners.add(listener);
        if (mServiceConn != null)
            return;

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Any response other than 0 becomes the result's code, and isSuccess then
                    // reports failure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE, "RemoteException while setting up in-app billing.");
                }
                finishSetup(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupResult is kept here, so later operations report not set up while
                // startSetup still reports the old result.
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because Android rejects implicit intents for binding
        // services.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // The unavailable result is cached by finishSetup, so later startSetup calls get it at
            // once without retrying the bind.
            mServiceConn = null;
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private void finishSetup(IabResult result) {
        // The result is stored before any listener runs, so a listener that calls startSetup is
        // answered at once. The copied list lets the queue be cleared before the callbacks run.
        mSetupResult = result;
        List<OnIabSetupFinishedListener> listeners = new ArrayList<>(mSetupListeners);
        mSetupListeners.clear();
        for (OnIabSetupFinishedListener l : listeners)
            l.onIabSetupFinished(result);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Reads the owned products and, when querySkuDetails is set, the listings of the owned products
     * and of moreSkus, on a background thread; the listener is called on the UI thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The thread uses this captured service, so a dispose that nulls mService does not affect
        // a query already running.
        final IInAppBillingService service = mService;
        if (service == null) {
            listener.onQueryInventoryFinished(new IabResult(ERROR_NOT_SET_UP, "Billing not set up."), null);
            return;
        }
        if (!flagStartAsync("refresh inventory")) {
            listener.onQueryInventoryFinished(new IabResult(ERROR_ASYNC_IN_PROGRESS, "Another operation is in progress: " + mAsyncOperation), null);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(service, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        // Owned SKUs come first, then moreSkus without duplicates, e.g. owned [a]
                        // and more [a, b] give [a, b].
                        ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus());
                        if (moreSkus != null)
                            for (String sku : moreSkus)
                                if (!skus.contains(sku))
                                    skus.add(sku);
                        response = querySkuDetails(service, skus, inventory);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(ERROR_BAD_RESPONSE, "Bad JSON in the store's answer.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener can start
                        // the next operation, such as a consume.
                        flagEndAsync();
                        // On any failure the listener gets a null inventory, even if some
                        // purchases were already read.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        // The loop pages through the owned products until the store returns no continuation token.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null)
                return ERROR_BAD_RESPONSE;
            // A purchase that fails verification is left out silently and does not turn the query
            // into an error.
            for (int i = 0; i < dataList.size(); i++) {
                // Only purchases signed with the app's key count as owned.
                if (verify(dataList.get(i), signatureList.get(i)))
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, ArrayList<String> skus, Inventory inventory) throws RemoteException, JSONException {
        // The store takes at most 20 products per request.
        for (int from = 0; from < skus.size(); from += 20) {
            Bundle query = new Bundle();
            // subList is only a view, so it is copied into a new ArrayList for the bundle.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(from, Math.min(from + 20, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null)
                return ERROR_BAD_RESPONSE;
            for (String json : list)
                inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks the store for a buy intent and starts it; the store's answer comes back through the
     * activity's onActivityResult, which hands it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_NOT_SET_UP, "Billing not set up."), null);
            return;
        }
        // The flag stays set while the store's screen is open. Every failure branch below clears
        // it, and otherwise handleActivityResult does.
        if (!flagStartAsync("launchPurchaseFlow")) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_ASYNC_IN_PROGRESS, "Another operation is in progress: " + mAsyncOperation), null);
            return;
        }
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // These are stored only after the buy intent is obtained, so a failed launch leaves
            // handleActivityResult ignoring results.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // No fill-in extras or flags are passed, and the result arrives in onActivityResult
            // with requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE, "RemoteException while starting the purchase."), null);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(ERROR_SEND_INTENT_FAILED, "Failed to send the purchase intent."), null);
        }
    }

    /**
     * Handles the store's answer to launchPurchaseFlow. Returns false when the request code is not
     * the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another code, or with no purchase pending, leaves all state untouched.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // State is cleared before any answer, so each path below hands the listener an idle
        // helper.
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No data in the purchase result."), null);
            return true;
        }
        // If the result has no extras, getResponseCode sees null and reports OK, so resultCode
        // decides alone.
        int response = getResponseCode(data.getExtras());
        // Both the activity result and the store's response must be OK before the data is read.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Purchase data or signature missing."), null);
                return true;
            }
            if (!verify(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_USER_CANCELLED, "User cancelled."), null);
        } else {
            // Example: RESULT_OK with store response 7 ends here as "Purchase failed" carrying
            // code 7.
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
        }
        return true;
    }

    /** Consumes a purchase on a background thread; the listener is called on the UI thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = mService;
        if (service == null) {
            listener.onConsumeFinished(purchase, new IabResult(ERROR_NOT_SET_UP, "Billing not set up."));
            return;
        }
        if (!flagStartAsync("consume")) {
            listener.onConsumeFinished(purchase, new IabResult(ERROR_ASYNC_IN_PROGRESS, "Another operation is in progress: " + mAsyncOperation));
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The store consumes by the purchase token. A non-zero response becomes the
                    // result's code.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE, "RemoteException while consuming.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private boolean flagStartAsync(String operation) {
        // A second operation is refused while one runs. Callers turn this into
        // ERROR_ASYNC_IN_PROGRESS.
        if (mAsyncOperation != null)
            return false;
        mAsyncOperation = operation;
        return true;
    }

    /** Marks the running asynchronous operation as ended, so another one may start. */
    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    /** Unbinds the billing service; the helper is not used afterwards. */
    public void dispose() {
        // Unbinds only if a bind succeeded. mSetupResult and mAsyncOperation are left as they
        // were.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mSetupListeners.clear();
    }

    private static int getResponseCode(Bundle b) {
        // A missing RESPONSE_CODE counts as OK. Any Number is taken as its int value, and any
        // other type is a bad response.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number)
            return ((Number) o).intValue();
        return ERROR_BAD_RESPONSE;
    }

    /** Checks the store's SHA1withRSA signature of the purchase data against the app's public key. */
    private boolean verify(String signedData, String signature) {
        // An empty key or signature fails verification without trying to parse either.
        if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(signature))
            return false;
        try {
            // The public key is decoded and parsed again on every verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
