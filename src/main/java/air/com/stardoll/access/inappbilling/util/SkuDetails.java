package air.com.stardoll.access.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product, read from one DETAILS_LIST entry of getSkuDetails.
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Only productId is required; without it getString throws JSONException and no listing is
        // built.
        mSku = o.getString("productId");
        // A missing price or price_currency_code does not fail parsing, so a listing may come
        // without them.
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    String getSku() {
        return mSku;
    }

    /** The formatted price text, e.g. "$1.99". */
    public String getPrice() {
        return mPrice;
    }

    /** ISO 4217 code of the price, e.g. "USD". */
    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
