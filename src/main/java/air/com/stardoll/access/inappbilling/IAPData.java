/*
 * Sends a finished store purchase to the game server and applies the server's reply. The
 * constructor Base64-encodes the receipt into a single line. getUrl packs receipt, signature and
 * currency into a GET request to "iap2.buy". setData then either shows an error dialog or stores
 * the returned "sd" and "sc" values, refreshes the drawer and consumes the product through the
 * activity's billing object.
 */
package air.com.stardoll.access.inappbilling;

import air.com.stardoll.access.AccessActivity;
import air.com.stardoll.access.components.Base64DeEnCoder;
import air.com.stardoll.access.components.Tr;
import air.com.stardoll.access.components.notifications.CustomDialog;
import air.com.stardoll.access.navigation.Drawer;
import air.com.stardoll.access.server.ServerBase;
import air.com.stardoll.access.server.async.IUpdateAsyncTask;
import air.com.stardoll.access.views.others.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPData implements IUpdateAsyncTask {

    private String mCurrency;
    private String mReceipt, mSignature, mProductId;

    public IAPData(String receipt, String currency, String signature, String productId) {

        mCurrency = currency;
        mSignature = signature;
        mProductId = productId;

        // Any line breaks in the encoded receipt are dropped by splitting on "\n" and joining the
        // pieces, so the receipt travels as one unbroken value in the "r" parameter.
        String[] rSplit = Base64DeEnCoder.encode(receipt).split("\n");
        mReceipt = "";
        for (String s : rSplit) {
            mReceipt += s;
        }

        Tr.d(IAPData.class, "mReceipt:", mReceipt);
    }

    @Override
    public int view() {
        return -1;
    }

    @Override
    public String getName() {
        return IAPData.class.getName();
    }

    /**
     * Builds the request parameters under the short keys "r", "s" and "c". On a JSONException it
     * returns null rather than a partial object.
     */
    private static JSONObject getParams(String receipt, String currency, String signature) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("r", receipt);
            json.put("s", signature);
            json.put("c", currency);
            Tr.d(IAPData.class, "DEBUG params", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public String getUrl() {
        // This runs at request time and reads the fields set in the constructor, so the receipt
        // sent is the already encoded, single-line form.
        return ServerBase.getURI(AccessActivity.context(), "iap2.buy", getParams(mReceipt, mCurrency, mSignature));
    }

    @Override
    public boolean methodGET() {
        return true;
    }

    @Override
    public void setData(JSONObject data) {
        Tr.d(IAPData.class, "data:", data.toString());

        // Branching works through exceptions. getJSONObject("error") throws JSONException when the
        // key is absent or not an object, so the catch block is the success path and the try block
        // is the server-error path.
        try {
            data.getJSONObject("error");
            CustomDialog.alertDialog("Error IAPData data", data.toString());
        } catch (JSONException e) {
            JSONObject jsonObject = null;
            try {
                jsonObject = data.getJSONObject("result");
                // If "result", "sd" or "sc" is missing, the inner catch swallows the exception and
                // skips the rest of this block. Execution still reaches the consume call below.
                UserData.setInfo("sd", jsonObject.getString("sd"));
                UserData.setInfo("sc", jsonObject.getString("sc"));
                AccessActivity.trackEvent("IAP_Events", "IAP_Validated");
                Drawer.update();
            } catch (JSONException ex) {
            }

            ((AccessActivity)AccessActivity.activity()).bp.consumePurchase(mProductId);
        }
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public boolean switchToView() {
        return false;
    }

    @Override
    public void switchToView(boolean value) {

    }
}
