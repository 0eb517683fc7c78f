package com.zenbeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestProductDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayBilling.class)
public class TeslaBillingBridgeTest {
    private static final String BINDING = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private WebView webView;
    private TeslaBillingBridge bridge;

    @Before
    public void setUp() {
        ShadowPlayBilling.reset();
        MainActivity activity = AppHost.launch().get();
        webView = AppHost.webView(activity);
        bridge = AppHost.bridge(activity, "TeslaBilling");
    }

    @Test
    public void pagesOnOtherOriginsGetNoAnswer() {
        webView.loadUrl("https://shop.webapp.example/");
        bridge.connect();
        bridge.startSubscription("premium", "monthly");
        bridge.restoreSubscriptions();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void subscriptionRequestsAreCheckedBeforePlayIsAsked() throws Exception {
        bridge.startSubscription("premium", "monthly");
        assertEquals("account_binding_required", lastEvent().getString("event"));
        bridge.startSubscriptionBound("premium", "monthly", BINDING.substring(1));
        assertEquals("account_binding_invalid", lastEvent().getString("event"));
        bridge.startSubscriptionBound(" ", "monthly", BINDING.toUpperCase());
        assertEquals("invalid_product", lastEvent().getString("event"));
    }

    @Test
    public void subscribingPicksTheOfferByBasePlanAndLaunchesTheFlow() throws Exception {
        bridge.startSubscriptionBound("premium", "monthly", BINDING);
        assertEquals("product_not_found", lastEvent().getString("event"));

        ShadowPlayBilling.products.add(TestProductDetails.subscription("premium", "monthly"));
        bridge.startSubscriptionBound("premium", "yearly", BINDING);
        assertEquals("base_plan_not_found", lastEvent().getString("event"));
        assertNull(ShadowPlayBilling.launched);

        bridge.startSubscriptionBound("premium", "monthly", BINDING);
        JSONObject launch = lastEvent();
        assertEquals("flow_launch_result", launch.getString("event"));
        assertEquals(BillingResponseCode.OK, launch.getInt("responseCode"));
        assertNotNull(ShadowPlayBilling.launched);
    }

    @Test
    public void restoreAndPurchaseUpdatesReachThePage() throws Exception {
        ShadowPlayBilling.purchases.add(new Purchase("{\"purchaseToken\":\"tok\",\"purchaseState\":1,"
            + "\"acknowledged\":true,\"autoRenewing\":true,\"productIds\":[\"premium\"]}", "sig"));
        bridge.restoreSubscriptions();
        JSONObject restored = lastEvent();
        assertEquals("restore_result", restored.getString("event"));
        JSONObject purchase = restored.getJSONArray("purchases").getJSONObject(0);
        assertEquals("tok", purchase.getString("purchaseToken"));
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.getInt("purchaseState"));
        assertEquals(true, purchase.getBoolean("acknowledged"));
        assertEquals(true, purchase.getBoolean("autoRenewing"));
        assertEquals("premium", purchase.getJSONArray("products").getString(0));

        bridge.onPurchasesUpdated(result(BillingResponseCode.OK), ShadowPlayBilling.purchases);
        JSONObject update = lastEvent();
        assertEquals("purchase_update", update.getString("event"));
        assertEquals("tok", update.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));
        bridge.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), Collections.emptyList());
        assertEquals("purchase_canceled", lastEvent().getString("event"));
        bridge.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        JSONObject error = lastEvent();
        assertEquals("purchase_error", error.getString("event"));
        assertEquals(BillingResponseCode.ERROR, error.getInt("responseCode"));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The payload of the last window.TeslaBillingNative.onEvent call that the page was sent. */
    private JSONObject lastEvent() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String literal = script.substring(script.lastIndexOf("onEvent(") + 8, script.lastIndexOf(");"));
        return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
    }
}
