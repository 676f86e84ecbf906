/*
 * Wraps an IabHelper in a lazily created singleton that looks up prices, starts purchases, lists
 * owned items and consumes purchases. Construction sets up billing only when Google Play services
 * report success. A failed setup clears mGooglePlayServicesAvailable, and every public billing
 * method returns early while that flag is false. The static staticSkus map supplies the default
 * product list. The getPrices callback turns store prices into display strings and writes them
 * into the models from AddStardollarsData. reset disposes the helper and clears the singleton, so
 * the next getInstance call builds a fresh one.
 */
package air.com.stardoll.access.inappbilling;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.list.IBaseListGridItem;
import air.com.stardoll.access.inappbilling.util.IabHelper;
import air.com.stardoll.access.inappbilling.util.IabResult;
import air.com.stardoll.access.inappbilling.util.Inventory;
import air.com.stardoll.access.inappbilling.util.Purchase;
import air.com.stardoll.access.views.addstardollars.AddStardollars;
import air.com.stardoll.access.views.addstardollars.AddStardollarsData;
import air.com.stardoll.access.views.addstardollars.AddStardollarsModel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InAppBillingUtil {

    public static final String testPurchased = "android.test.purchased";
    public static final String testItemUnavailable = "android.test.item_unavailable";
    public static final String testCanceled = "android.test.canceled";
    public static final String testRefunded = "android.test.refunded";

    // compute your public key and store it in base64EncodedPublicKey
    public static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiivG4FTTy/UUzRvqQjFGzuEB7ZBILMRpf2Hs5zBaPww6BlkQRPnZ5UxEJsbOLTfhA9mZKrv4pERAt/L/zP+3FxBObxPiNHoVULrdCAbyYxQoKt+kjjfMaSpvQ7Bn9X50ew4830zNpcqryY3rvD5Fj5B/LK/QmUtB6BVD8e7yagReSG5m5vVhMan9XSSYGjexTe/1VeKayY7yakX4lDk+/iqyk78JOJau1R8cHULqiItkABObdIPf5lQ0VbVW/Rm9w4FRkoPgGbwxxR0rky61gai/6Vu4FhPCVfq6sx51MB7azy92zFe+GvMqV33XG/NML2BrXEUgdFvrV4QK4RBV3QIDAQAB";

    /**
     * Holds the currency code of the last SKU handled in the getPrices callback. It is null until
     * that callback has run.
     */
    private static String _currency = null;

    private static InAppBillingUtil _instance = null;
    private static Inventory _inventory = null;

    /**
     * Maps each SKU to its formatted price string. getPrices replaces the whole map on each call.
     */
    private static HashMap<String, String> _prices = null;

    private IabHelper mHelper = null;
    private boolean mGooglePlayServicesAvailable = false;

    /**
     * Keys are the amount in each SKU's name, for example 200 for "access_sd_200". The loops in
     * getPrices and in the purchase callback remove each entry they visit, so after one such pass
     * the map is empty until getInstance refills it for a new instance.
     */
    private static HashMap<Integer, String> staticSkus = new HashMap<>();

    private InAppBillingUtil() {

        // When services are unavailable, the object is still returned by getInstance, but with
        // mHelper null and the flag false. Every billing method then returns immediately.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(AccessActivity.context()) == ConnectionResult.SUCCESS) {

            this.mGooglePlayServicesAvailable = true;

            Tr.d(InAppBillingUtil.class, "InAppBillingUtil()");


            this.mHelper = new IabHelper(AccessActivity.context(), base64EncodedPublicKey);

            // This setup listener only logs and clears the availability flag on failure.
            this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {

                        mGooglePlayServicesAvailable = false;

                        Tr.d(InAppBillingUtil.class, "Problem setting up In-app Billing: " + result);
                    } else {
                        Tr.d(InAppBillingUtil.class, "Successful setup");
                    }
                }
            });

            // On a successful setup, this listener queries the owned items and logs, for each SKU
            // in staticSkus, whether a purchase exists.
            this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    Tr.d(InAppBillingUtil.class, "Setup finished.");

                    if (!result.isSuccess()) {

                        mGooglePlayServicesAvailable = false;

                        Tr.e(InAppBillingUtil.class, "Problem setting up in-app billing: " + result);
                        return;
                    }

                    // mHelper can be null here if reset() disposed of it before setup finished.
                    if (mHelper == null)
                        return;

                    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // The inventory is stored before the failure check, so _inventory can
                            // hold the result of a failed query.
                            _inventory = inventory;

                            if (result.isFailure()) {
                                return;
                            } else {
                                Iterator<Map.Entry<Integer, String>> it = staticSkus.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<Integer, String> pair = it.next();
                                    String sku = pair.getValue();
                                    Tr.d(InAppBillingUtil.class, "getPurchasedItems |", sku + ": " + inventory.hasPurchase(sku));
                                }
                            }
                        }
                    };

                    Tr.d(InAppBillingUtil.class, "Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });

        } else {
            this.mGooglePlayServicesAvailable = false;
            _instance = null;
        }
    }

    /**
     * The SKU table is filled right after construction and only when a new instance is created,
     * which includes after reset().
     */
    public static InAppBillingUtil getInstance() {
        // does the version check, null, then creation.

        if (_instance == null) {
            _instance = new InAppBillingUtil();

            staticSkus.put(1000, "sdaccess_sd_1000");
            staticSkus.put(200, "access_sd_200");
            staticSkus.put(2500, "stardaccess_sd_2500");
            staticSkus.put(400, "daccess_sd_400");
            staticSkus.put(6000, "sdaccess_sd_6000");
            staticSkus.put(90, "sdaccess_sd_90");
        }

        return _instance;
    }

    // is proxy method for IabHelper-queryInventoryAsync
    public void getPrices(ArrayList<String> additionalSkuList) {

        // Returns silently when billing is unavailable, and _prices keeps its previous value.
        if (!mGooglePlayServicesAvailable)
            return;

        _prices = new HashMap<>();

        // A null or empty argument is replaced by all SKUs currently in staticSkus. A non-empty
        // list is queried as given.
        if (additionalSkuList == null || additionalSkuList.size() == 0) {
            if (additionalSkuList == null)
                additionalSkuList = new ArrayList<>();

            Iterator<Map.Entry<Integer, String>> it = staticSkus.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, String> pair = it.next();
                String product = pair.getValue();
                additionalSkuList.add(product);
                it.remove();
            }
        }

        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {

                if (result.isFailure()) {
                    Tr.d(InAppBillingUtil.class, "Error:", result.toString());
                    return;
                }

                Iterator<Map.Entry<Integer, String>> it = staticSkus.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, String> pair = it.next();
                    String product = pair.getValue();
                    String price = inventory.getSkuDetails(product).getPrice();
                    // The currency code is also saved into _currency, so after the loop it holds
                    // the code of the last SKU visited.
                    String currency = _currency = inventory.getSkuDetails(product).getPriceCurrencyCode();

                    it.remove();

                    String priceCurrency = "";
                    // split takes a regular expression, here the currency code. For example, with
                    // price "USD 4.99" and code "USD", split gives ["", " 4.99"], so the result is
                    // " 4.99 USD". With "$4.99", split gives ["$4.99"], so the result is "$4.99
                    // USD".
                    String[] split = price.split(currency);

                    if (split.length == 2)
                        priceCurrency = split[1] + " " + currency;
                    else
                        priceCurrency = split[0] + " " + currency;

                    _prices.put(product, priceCurrency);
                }

                /*
                now go through list from server and set the price string
                 */
                ArrayList<IBaseListGridItem> list = AddStardollarsData.getList();
                // Each item must be an AddStardollars.ListItem, otherwise the cast throws. A model
                // whose SKU has no entry in _prices receives a null price.
                for (IBaseListGridItem item : list) {

                    AddStardollarsModel model = ((AddStardollars.ListItem) item).getModel();

                    String price = _prices.get(model.getSku());
                    model.setPrice(price);
                }
            }
        };

        // The true argument asks the helper to fetch SKU details (prices) for the listed SKUs, not
        // only the owned purchases.
        this.mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
    }

    public void purchaseItem(final String sku) {

        if (!mGooglePlayServicesAvailable)
            return;

        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Tr.d(InAppBillingUtil.class, "Error purchasing: " + result);
                    return;
                } else {

                    // On success, every entry of staticSkus is removed while looking for the
                    // purchased SKU, which is logged if found.
                    Iterator<Map.Entry<Integer, String>> it = staticSkus.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<Integer, String> pair = it.next();

                        if (purchase.getSku().equals(pair.getValue()))
                            Tr.d(InAppBillingUtil.class, "purchaseItem |", pair.getValue());

                        it.remove();
                    }
                }
            }
        };
        // Passed as the payload argument of launchPurchaseFlow.
        String userSpecifikString = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

        // Clears the in-progress marker on the singleton's helper before launching, so a pending
        // async operation does not block the new purchase flow.
        IabHelper iab = InAppBillingUtil.getInstance().getHelper();
        if (iab != null)
            iab.flagEndAsync();

        // 10001 is the request code for this purchase flow.
        this.mHelper.launchPurchaseFlow(AccessActivity.activity(), sku, 10001, mPurchaseFinishedListener, userSpecifikString);
    }

    public void getPurchasedItems() {

        if (!mGooglePlayServicesAvailable)
            return;

        // Logs, for each SKU still in staticSkus, whether the queried inventory holds a purchase
        // of it, and stores the inventory in _inventory.
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                _inventory = inventory;

                if (result.isFailure()) {
                    return;
                } else {
                    Iterator<Map.Entry<Integer, String>> it = staticSkus.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<Integer, String> pair = it.next();
                        String sku = pair.getValue();
                        Tr.d(InAppBillingUtil.class, "getPurchasedItems |", sku + ": " + inventory.hasPurchase(sku));
                    }
                }
            }
        };

        this.mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    public void consumePurchase(Purchase purchase) {

        if (!mGooglePlayServicesAvailable)
            return;

        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

            public void onConsumeFinished(Purchase purchase, IabResult result) {

                if (result.isSuccess()) {
                    // successfully consumed
                    Tr.d(InAppBillingUtil.class, "consumePurchase: successful");
                } else {
                    // TODO: error handling
                    Tr.d(InAppBillingUtil.class, "consumePurchase: error");
                }
            }
        };
        // Consuming a Google Play purchase lets the same product be bought again. The result is
        // only logged.
        this.mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    // /////////////////////// ACTIVITY

    public IabHelper getHelper() {
        return mHelper;
    }

    /**
     * Disposes the helper and drops the singleton. Later calls on this old object, apart from
     * getCurrency, would reach a null mHelper unless the availability flag blocks them.
     */
    public void reset() {
        Tr.d(InAppBillingUtil.class, "reset()");

        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
        _instance = null;
    }

    public void onDestroy() {

        Tr.d(InAppBillingUtil.class, "onDestroy()");

        // Teardown is the same as reset(), so the activity's destroy path releases the billing
        // connection.
        reset();
    }

    public String getCurrency() {
        // Returns null until a getPrices callback has processed at least one SKU.
        return _currency;
    }
}
