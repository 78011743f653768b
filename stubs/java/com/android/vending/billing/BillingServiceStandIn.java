/*
 * Stand-in for Google Play's in-app billing service (the store app's side of IInAppBillingService).
 * It answers unpaid: billing is supported, nothing is owned, and the purchase screen ends as
 * cancelled by the user. It prices only the products that setPrice gave it (the console's part,
 * done by the start example or a test). Only a test's own calls make it answer a purchase as paid
 * (setPaid) or report an item as owned (setOwned). Each call is logged under "Billing".
 *
 * The purchase screen is the activity that getBuyIntent's PendingIntent names; its intent already
 * holds the screen's answer (RESPONSE_CODE, and INAPP_PURCHASE_DATA when paid), which the host
 * returns as the activity result: RESULT_OK when RESPONSE_CODE is 0, else RESULT_CANCELED.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final String s_tag = "Billing";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context m_context;
    private final Map<String, String> m_prices = new HashMap<String, String>();
    /** Owned product id to its purchase state: 0 purchased, 1 cancelled, 2 refunded. */
    private final Map<String, Integer> m_owned = new LinkedHashMap<String, Integer>();
    private boolean m_paid;

    public BillingServiceStandIn(Context context) {
        m_context = context;
    }

    /** The console's part: the price the store shows for a product. */
    public void setPrice(String sku, String price) {
        m_prices.put(sku, price);
    }

    /** Only for a test: purchases from now on are paid, or cancelled again. */
    public void setPaid(boolean paid) {
        m_paid = paid;
    }

    /** Only for a test: the user owns this product, in the given purchase state. */
    public void setOwned(String sku, int purchaseState) {
        m_owned.put(sku, purchaseState);
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.i(s_tag, "isBillingSupported " + type);
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            final String price = m_prices.get(sku);
            if (null != price) {
                details.add(json("productId", sku, "type", type, "price", price));
            }
        }
        Log.i(s_tag, "getSkuDetails " + details);
        final Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The real service ignores neither apiVersion nor developerPayload; this stub never checks
        // the first, and the second never reaches the purchase data.
        Log.i(s_tag, "getBuyIntent " + sku + (m_paid ? ", paid" : ", not paid"));
        if (m_owned.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        final Intent screen = new Intent("com.android.vending.billing.PURCHASE");
        if (m_paid) {
            m_owned.put(sku, 0);
            screen.putExtra("RESPONSE_CODE", RESULT_OK);
            screen.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, 0));
            // This stub sends an empty signature, while Google Play signs INAPP_PURCHASE_DATA with
            // the app's key.
            screen.putExtra("INAPP_DATA_SIGNATURE", "");
        } else {
            screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        final Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Here type and continuationToken are ignored and every owned item comes back in one page,
        // whereas the real service separates product types and can page with
        // INAPP_CONTINUATION_TOKEN.
        Log.i(s_tag, "getPurchases " + m_owned);
        final ArrayList<String> skus = new ArrayList<String>();
        final ArrayList<String> data = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, Integer> owned : m_owned.entrySet()) {
            skus.add(owned.getKey());
            data.add(purchaseData(owned.getKey(), owned.getValue()));
            signatures.add("");
        }
        final Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** The purchase token is "token:" and the product id. */
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.i(s_tag, "consumePurchase " + purchaseToken);
        final String sku = purchaseToken.substring("token:".length());
        return null == m_owned.remove(sku) ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
    }

    private String purchaseData(String sku, int purchaseState) {
        // The purchase data carries only these four fields; the real service also includes the
        // order id, purchase time and developer payload.
        return json("productId", sku, "purchaseState", purchaseState, "purchaseToken", "token:" + sku,
                "packageName", m_context.getPackageName());
    }

    private static Bundle response(int code) {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... keysAndValues) {
        final JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
