package com.zenbeza.app;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stands in for Google Play's billing service, which is not on these machines, in the tests. */
@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class ShadowPlayBilling {
    static final BillingResult OK = BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.OK).build();
    static final List<ProductDetails> products = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static BillingFlowParams launched;
    static boolean ended;

    static void reset() {
        products.clear();
        purchases.clear();
        launched = null;
        ended = false;
    }

    @Implementation
    protected boolean isReady() {
        return false;
    }

    @Implementation
    protected void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(OK);
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(OK, QueryProductDetailsResult.create(products, Collections.emptyList()));
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(OK, purchases);
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launched = params;
        return OK;
    }

    @Implementation
    protected void endConnection() {
        ended = true;
    }
}
