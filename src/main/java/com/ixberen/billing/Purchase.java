/*
 * Parses the purchase JSON once in the constructor and keeps the product id, state and token; the
 * token stays package-private for IabHelper's consume call.
 */
package com.ixberen.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service describes it in its INAPP_PURCHASE_DATA JSON.
 */
public class Purchase {
    private final String m_sku;
    private final int m_purchaseState;
    private final String m_token;

    /**
     * productId and purchaseToken are required, and a missing one throws JSONException, which
     * IabHelper reports as a bad response; a missing purchaseState reads as 0.
     */
    Purchase(String json) throws JSONException {
        final JSONObject o = new JSONObject(json);
        m_sku = o.getString("productId");
        m_purchaseState = o.optInt("purchaseState", 0);
        m_token = o.getString("purchaseToken");
    }

    public String getSku() {
        return m_sku;
    }

    /**
     * 0 purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        return m_purchaseState;
    }

    String getToken() {
        return m_token;
    }

    @Override
    public String toString() {
        return "Purchase " + m_sku + " state " + m_purchaseState;
    }
}
