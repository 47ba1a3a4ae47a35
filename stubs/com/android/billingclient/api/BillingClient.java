/* Stand-in for Google Play Billing, which is not served here: see BillingClient. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Google Play Billing client. It acts as the Play Store on one device: products
 * exist only in the catalogue that addProduct fills, owned purchases are kept until consumed, and
 * it answers unpaid (every flow ends USER_CANCELED). Only the tests can set it to pay: pays is
 * package-private, and StorePays, which lies among the tests, sets it. Every listener is called
 * later, on the main looper.
 */
public class BillingClient {
  public @interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;
  }

  public @interface ProductType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
  private static final List<Purchase> owned = new ArrayList<>();
  static boolean pays;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener listener;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  /** Stand-in only: puts a product of type INAPP or SUBS into the store's catalogue. */
  public static void addProduct(String productId, String productType, String formattedPrice) {
    catalogue.put(productId, new ProductDetails(productId, productType, formattedPrice));
  }

  /** Stand-in only: empties the catalogue and the owned purchases, and answers unpaid again. */
  public static void reset() {
    catalogue.clear();
    owned.clear();
    pays = false;
  }

  public static Builder newBuilder(Context context) {
    if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
    return new Builder();
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder enablePendingPurchases() {
      return this;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public void startConnection(BillingClientStateListener stateListener) {
    main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.productList) {
      ProductDetails details = catalogue.get(product.productId);
      if (details != null && details.getProductType().equals(product.productType)) found.add(details);
    }
    main.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
    List<Purchase> found = new ArrayList<>();
    for (Purchase purchase : owned) {
      if (catalogue.get(purchase.getProducts().get(0)).getProductType().equals(params.productType)) found.add(purchase);
    }
    main.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
    for (Purchase purchase : owned) {
      if (purchase.getProducts().contains(productId)) return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
    }
    if (!pays) {
      main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
      return new BillingResult(BillingResponseCode.OK);
    }
    try {
      String json = new JSONObject().put("productId", productId).put("purchaseToken", UUID.randomUUID().toString())
          .put("purchaseState", Purchase.PurchaseState.PURCHASED).toString();
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
      Purchase purchase = new Purchase(json, Base64.getEncoder().encodeToString(digest));
      main.post(() -> {
        owned.add(purchase);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase));
      });
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
    return new BillingResult(BillingResponseCode.OK);
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
    boolean consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
    int code = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
    main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
  }
}
