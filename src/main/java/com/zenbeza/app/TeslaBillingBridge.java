/*
 * Bridges a WebView page to Google Play Billing so the page can start subscription purchases and
 * restore owned subscriptions. Each JavaScript-facing method first checks the WebView's current
 * URL, then hops to the UI thread and goes through withReady, which connects the shared
 * BillingClient if needed before running the billing call. All outcomes, including asynchronous
 * purchase updates delivered to onPurchasesUpdated, return to the page through emit as a JSON
 * string passed to window.TeslaBillingNative.onEvent. The owner should call close when the bridge
 * is no longer needed.
 */
package com.zenbeza.app;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeslaBillingBridge implements PurchasesUpdatedListener {
  private final Activity activity;
  private final WebView webView;
  private final BillingClient billingClient;

  public TeslaBillingBridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    // One client serves every call; this object receives purchase updates, pending one-time
    // purchases are allowed, and the client reconnects on its own after the service drops.
    this.billingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build())
        .enableAutoServiceReconnection()
        .build();
  }

  /**
   * Only trusted first-party web origins may talk to native billing.
   * Call this at the beginning of every JavaScriptInterface method.
   */
  private boolean trustedOrigin() {
    try {
      final String current = webView.getUrl();
      if (current == null) return false;
      final Uri uri = Uri.parse(current);
      final String scheme = uri.getScheme();
      final String host = uri.getHost();
      // Any non-https URL, or one without a host, is refused before the host is compared.
      if (!"https".equalsIgnoreCase(scheme) || host == null) return false;
      // Hosts must match one of the two names exactly, ignoring case, so any other subdomain
      // fails; a parse error also yields false through the catch.
      return "webapp.example".equalsIgnoreCase(host)
          || "www.webapp.example".equalsIgnoreCase(host);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Adds the event name to the given payload, then quotes the serialized JSON so the page receives
   * a JSON string literal to parse. The && guards make the call a no-op if the page has not
   * defined the handler, and any exception drops the event silently.
   */
  private void emit(String event, JSONObject payload) {
    try {
      payload.put("event", event);
      final String quoted = JSONObject.quote(payload.toString());
      activity.runOnUiThread(() -> webView.evaluateJavascript(
          "window.TeslaBillingNative&&window.TeslaBillingNative.onEvent&&window.TeslaBillingNative.onEvent(" + quoted + ");",
          null));
    } catch (Exception ignored) {}
  }

  private void emitResult(String event, BillingResult result) {
    final JSONObject payload = new JSONObject();
    try {
      // A null result still produces an event, with -999 as its code and an empty message.
      payload.put("responseCode", result == null ? -999 : result.getResponseCode());
      payload.put("debugMessage", result == null ? "" : String.valueOf(result.getDebugMessage()));
    } catch (Exception ignored) {}
    emit(event, payload);
  }

  /**
   * Runs the action at once when connected; otherwise it runs only after setup reports OK. On
   * setup failure or disconnect the action is discarded and the page gets an event instead.
   */
  private void withReady(Runnable action) {
    if (billingClient.isReady()) {
      action.run();
      return;
    }
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          action.run();
        } else {
          emitResult("setup_error", result);
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        emit("service_disconnected", new JSONObject());
      }
    });
  }

  @JavascriptInterface
  public void connect() {
    if (!trustedOrigin()) return;
    // The page learns that billing is usable only through this ready event.
    activity.runOnUiThread(() -> withReady(() -> emit("ready", new JSONObject())));
  }

  @JavascriptInterface
  public void startSubscription(String productId, String basePlanId) {
    if (!trustedOrigin()) return;
    // This entry never opens a purchase; it tells the page to call startSubscriptionBound with an
    // account binding.
    emit("account_binding_required", new JSONObject());
  }

  @JavascriptInterface
  public void startSubscriptionBound(String productId, String basePlanId, String accountBinding) {
    if (!trustedOrigin()) return;
    // The binding is trimmed and lowercased before the check, so 64 uppercase hex characters pass,
    // while null becomes empty and fails.
    final String binding = accountBinding == null ? "" : accountBinding.trim().toLowerCase();
    if (!binding.matches("^[a-f0-9]{64}$")) {
      emit("account_binding_invalid", new JSONObject());
      return;
    }

    final String requestedProductId = productId == null ? "" : productId.trim();
    final String requestedBasePlanId = basePlanId == null ? "" : basePlanId.trim();
    // A missing product id is rejected before any billing call; an empty base plan id is allowed
    // and means the first offer.
    if (requestedProductId.isEmpty()) {
      emit("invalid_product", new JSONObject());
      return;
    }

    activity.runOnUiThread(() -> withReady(() -> {
      final QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
          .setProductId(requestedProductId)
          .setProductType(BillingClient.ProductType.SUBS)
          .build();
      final QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
          .setProductList(Collections.singletonList(product))
          .build();

      billingClient.queryProductDetailsAsync(queryParams, (result, detailsResult) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          emitResult("product_query_error", result);
          return;
        }
        final List<ProductDetails> detailsList = detailsResult.getProductDetailsList();
        if (detailsList == null || detailsList.isEmpty()) {
          emit("product_not_found", new JSONObject());
          return;
        }
        // Only one product was queried, so the first entry is the one requested.
        final ProductDetails details = detailsList.get(0);
        final List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
          emit("offer_not_found", new JSONObject());
          return;
        }
        ProductDetails.SubscriptionOfferDetails selectedOffer = null;
        // Picks the first offer whose base plan matches, or the first offer of all when no base
        // plan was given; with offers [annual, monthly] and base plan "monthly", the second is
        // chosen.
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
          if (requestedBasePlanId.isEmpty() || requestedBasePlanId.equals(offer.getBasePlanId())) {
            selectedOffer = offer;
            break;
          }
        }
        if (selectedOffer == null) {
          emit("base_plan_not_found", new JSONObject());
          return;
        }

        final BillingFlowParams.ProductDetailsParams productParams =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(selectedOffer.getOfferToken())
                .build();
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(productParams))
            .setObfuscatedAccountId(binding)
            .build();
        // This result only says whether the purchase screen opened; the purchase outcome arrives
        // later in onPurchasesUpdated.
        final BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
        emitResult("flow_launch_result", launchResult);
      });
    }));
  }

  @JavascriptInterface
  public void restoreSubscriptions() {
    if (!trustedOrigin()) return;
    // Queries the subscriptions Play reports as owned and passes them to the page, or reports the
    // error code.
    activity.runOnUiThread(() -> withReady(() -> {
      final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
          .setProductType(BillingClient.ProductType.SUBS)
          .build();
      billingClient.queryPurchasesAsync(params, (result, purchases) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          emitResult("restore_error", result);
          return;
        }
        emitPurchases("restore_result", purchases);
      });
    }));
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Only OK carries purchases; user cancellation and every other code are sent as separate
    // events with the response code and message.
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      emitPurchases("purchase_update", purchases);
      return;
    }
    if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      emitResult("purchase_canceled", result);
      return;
    }
    emitResult("purchase_error", result);
  }

  /**
   * Each purchase becomes an object with its token, state, acknowledgement, renewal flag and
   * product ids; a null list yields an empty array. An exception while filling stops the loop, and
   * the payload is still emitted, possibly without the purchases key.
   */
  private void emitPurchases(String event, List<Purchase> purchases) {
    final JSONObject payload = new JSONObject();
    final JSONArray array = new JSONArray();
    try {
      if (purchases != null) {
        for (Purchase purchase : purchases) {
          final JSONObject item = new JSONObject();
          item.put("purchaseToken", purchase.getPurchaseToken());
          item.put("purchaseState", purchase.getPurchaseState());
          item.put("acknowledged", purchase.isAcknowledged());
          item.put("autoRenewing", purchase.isAutoRenewing());
          final JSONArray products = new JSONArray();
          final List<String> productIds = purchase.getProducts();
          if (productIds != null) {
            for (String id : productIds) products.put(id);
          }
          item.put("products", products);
          array.put(item);
        }
      }
      payload.put("purchases", array);
    } catch (Exception ignored) {}
    emit(event, payload);
  }

  public void close() {
    try {
      // Errors while disconnecting are ignored so closing cannot throw.
      billingClient.endConnection();
    } catch (Exception ignored) {}
  }
}
