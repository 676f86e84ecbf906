/*
 * Stand-in for the Play store's in-app billing service (IInAppBillingService, API version 3),
 * which cannot be had on this machine or under Robolectric. It replaces the service that
 * BillingProcessor and IabHelper bind with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in the package "com.android.vending".
 *
 * It says billing is supported, lists the products of the store catalogue kept with the stub
 * server's data (the "store" key of server-data.json beside this file), owns nothing, and answers
 * every purchase unpaid (the user cancelled). Only a test's own call to answerNextPurchase makes it
 * answer one purchase with the data and signature that test gives. It signs nothing.
 */
package air.com.stardoll.access.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private static String nextPurchaseData;
	private static String nextPurchaseSignature;

	private final Context mContext;

	private BillingServiceStandIn(Context context) {
		mContext = context;
	}

	/**
	 * Makes Robolectric resolve and bind the billing intent to a new stand-in, so
	 * BillingProcessor.isIabServiceAvailable is true and its bindService connects here.
	 */
	public static void register(Application app) {
		Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		ComponentName component = new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, new BillingServiceStandIn(app));

		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = STORE_PACKAGE;
		resolveInfo.serviceInfo.name = component.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
	}

	/**
	 * For tests only: the next purchase is answered as made, with this purchase data and
	 * signature, instead of unpaid. The answer is used once.
	 */
	public static void answerNextPurchase(String purchaseDataJson, String signature) {
		nextPurchaseData = purchaseDataJson;
		nextPurchaseSignature = signature;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Every API version and type is reported as supported here; the Play service refuses a
		// version or type it does not serve.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<>();
		try {
			JSONArray store = StubServer.seed().getJSONArray("store");
			for (int i = 0; i < store.length(); i++) {
				JSONObject item = store.getJSONObject(i);
				if (skus == null || !skus.contains(item.getString("sku")))
					continue;
				JSONObject d = new JSONObject();
				d.put("productId", item.getString("sku"));
				// Every product is given as "inapp" whatever type is asked; the Play service
				// answers a "subs" query with subscriptions only.
				d.put("type", "inapp");
				d.put("price", item.getString("price"));
				d.put("price_amount_micros", item.getLong("micros"));
				d.put("price_currency_code", item.getString("currency"));
				d.put("title", item.getString("title"));
				d.put("description", item.getString("title"));
				details.add(d.toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException("cannot read the store catalogue in " + StubServer.DATA_FILE, e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (nextPurchaseData == null) {
			answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			return answer;
		}
		// The buy intent carries the store's answer; the test hands it back as the activity result.
		Intent result = new Intent("com.android.vending.billing.PURCHASE").setPackage(STORE_PACKAGE);
		result.putExtra("RESPONSE_CODE", RESULT_OK);
		result.putExtra("INAPP_PURCHASE_DATA", nextPurchaseData);
		result.putExtra("INAPP_DATA_SIGNATURE", nextPurchaseSignature);
		nextPurchaseData = null;
		nextPurchaseSignature = null;
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, result, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		return emptyPurchaseList();
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Any token, even one never bought, is consumed with OK; the Play service refuses a token
		// it did not issue.
		return RESULT_OK;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		return answer;
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return emptyPurchaseList();
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return RESULT_OK;
	}

	private static Bundle emptyPurchaseList() {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}
}
