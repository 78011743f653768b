/*
 * Two maps keyed by product id, filled by IabHelper's inventory query through the package-private
 * adders and read by the app through the getters.
 */
package com.ixberen.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the details of the products asked for.
 */
public class Inventory {
    /**
     * A second entry with the same product id replaces the first, and a product that isn't present
     * gives null.
     */
    private final Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

    /**
     * Returns a fresh list of the owned ids, in no fixed order.
     */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(m_purchaseMap.keySet());
    }

    public Purchase getPurchase(String sku) {
        return m_purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return m_skuMap.get(sku);
    }

    void addPurchase(Purchase p) {
        m_purchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        m_skuMap.put(d.getSku(), d);
    }
}
