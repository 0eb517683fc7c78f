package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds a subscription's ProductDetails, whose constructor is package-private, as Play answers it. */
public final class TestProductDetails {
    private TestProductDetails() {
    }

    public static ProductDetails subscription(String productId, String basePlanId) throws JSONException {
        JSONObject offer = new JSONObject()
            .put("basePlanId", basePlanId)
            .put("offerIdToken", "token-" + basePlanId)
            .put("pricingPhases", new JSONArray());
        return new ProductDetails(new JSONObject()
            .put("productId", productId)
            .put("type", BillingClient.ProductType.SUBS)
            .put("subscriptionOfferDetails", new JSONArray().put(offer))
            .toString());
    }
}
