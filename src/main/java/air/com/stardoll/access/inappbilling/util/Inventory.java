package air.com.stardoll.access.inappbilling.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What a store query found: the products owned and the listings of the products asked for.
 */
public class Inventory {

    private final HashMap<String, SkuDetails> mSkuMap = new HashMap<>();
    private final HashMap<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** Returns null for a product the store did not list. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Purchases are keyed by product id, so a second purchase of the same product replaces the
     * first.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    /**
     * A fresh copy on each call; its order follows the hash map and is not fixed.
     */
    List<String> getOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }
}
