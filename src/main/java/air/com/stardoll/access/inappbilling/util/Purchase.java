package air.com.stardoll.access.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the signed purchase data and its signature.
 */
public class Purchase {

    private final String mSku;
    private final String mToken;

    Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        // productId is required: getString throws JSONException when it is missing, so no purchase
        // is built.
        mSku = o.getString("productId");
        // A missing purchaseToken does not fail parsing.
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }
}
