/*
 * Reads a product's id and formatted price from one details entry. Both keys are required, so an
 * entry missing either throws JSONException and the whole details query reports a bad response.
 */
package com.ixberen.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, from one entry of the billing service's DETAILS_LIST.
 */
public class SkuDetails {
    private final String m_sku;
    private final String m_price;

    SkuDetails(String json) throws JSONException {
        final JSONObject o = new JSONObject(json);
        m_sku = o.getString("productId");
        m_price = o.getString("price");
    }

    String getSku() {
        return m_sku;
    }

    /**
     * The formatted price with its currency, e.g. "$0.99".
     */
    public String getPrice() {
        return m_price;
    }
}
