/* Stand-in for Google Play Billing, which is not served here: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
  public @interface PurchaseState {
    int PURCHASED = 1;
  }

  private final String originalJson, signature;
  private final JSONObject json;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    originalJson = jsonPurchaseInfo;
    this.signature = signature;
    json = new JSONObject(jsonPurchaseInfo);
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  /**
   * Reads only productId; Google Play Billing also reads a productIds list.
   */
  public List<String> getProducts() {
    return List.of(json.optString("productId"));
  }

  public int getPurchaseState() {
    return json.optInt("purchaseState");
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken");
  }
}
