/*
 * Bridges Google Play Billing to the game. OnCreate builds one BillingClient, hands it to an
 * InAppConsume for one-time products and an InAppSubs for subscriptions, and starts connecting.
 * Both helpers send product-detail answers back to onSkuDetailsResponse, which fills the shared
 * skuMap that their Buy methods read and reports prices through ICallback. Store purchase events
 * arrive at onPurchasesUpdated and go to both helpers, each reporting only its own product ids.
 * Queries made while disconnected set the static NeedQuery flags, so that onBillingSetupFinished
 * repeats them.
 */
package com.calsanex.pay_google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.calsanex.sdk_module_i.ICallback;
import com.calsanex.sdk_module_i.IPay;
import com.calsanex.unity.app.GameApp;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePay implements IPay, PurchasesUpdatedListener, BillingClientStateListener {
  static String TAG = "GooglePay";
  /**
   * Optional listener that each helper calls for every purchase it reports, after the ICallback
   * report, and only when it is set.
   */
  public IPurchaseCB iPurchaseCB;
  protected Activity ctx;
  private BillingClient mClient;
  private InAppConsume iapConsume;
  private InAppSubs iapSubs;
  /**
   * Filled only by onSkuDetailsResponse and keyed by product id for both product types, so Buy
   * fails for any id until a Query for it has answered.
   */
  public HashMap<String, ProductDetails> skuMap = new HashMap<>();
  /**
   * isConnecting stops a second startConnection while one is pending; CheckConnect reads both
   * flags to decide whether to reconnect.
   */
  private boolean isConnected = false, isConnecting = false;
  public static boolean NeedQuerySubs = false, NeedQueryConsume = false;

  public void OnCreate(Activity activity) {
    ctx = activity;
    // Pending purchases are enabled, so purchases can arrive in a non-PURCHASED state; both
    // helpers skip those.
    mClient = BillingClient.newBuilder(GameApp.Ins()).enablePendingPurchases().setListener(this).build();
    iapConsume = new InAppConsume(this, mClient);
    iapSubs = new InAppSubs(this, mClient);
    isConnecting = true;
    mClient.startConnection(this);
  }

  /**
   * consume purchases
   */

  @Override
  public void ConsumeQuery(String[] consume) {
    iapConsume.Query(consume);
  }

  public void ConsumeBuy(String product) {
    iapConsume.Buy(product);
  }

  public void ConsumeConsume(String orderInfo, String signature) {
    iapConsume.Consume(orderInfo, signature);
  }

  @Override public void Restore(String product) {
    // Reports owned purchases of both types again through the helpers' callbacks, limited to the
    // ids each helper holds.
    iapConsume.QueryPurchase();
    iapSubs.QueryPurchase();
  }

  /**
   * subs purchases
   */

  public void SubsQuery(String[] subs) {
    iapSubs.Query(subs);
  }

  public void SubsBuy(String product) {
    iapSubs.Buy(product);
  }

  public void SubsManager(String product) {
    // Opens the Play Store subscription page for this product and this app's package through an
    // implicit VIEW intent.
    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku="
        + product + "&package=" + ctx.getPackageName())));
  }

  /**
   * Query sku list callback
   */
  public void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetails) {
    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetails == null) {
      Log.d(TAG, "OnQuerySkuFail  " + billingResult.getResponseCode());
      return;
    }
    Log.d(TAG, "OnQuerySkuSuccess  " + skuDetails.size());
    JSONArray jsonArr = new JSONArray();
    // A subscription has no one-time offer, so it is reported without Price. An exception on one
    // product ends the loop, but the products added before it stay in skuMap and are still reported.
    try {
      for (ProductDetails skuDetail : skuDetails) {
        String sku = skuDetail.getProductId();
        // Replaces any earlier entry for the same id, so a repeated Query refreshes the details
        // that Buy uses.
        skuMap.put(sku, skuDetail);
        JSONObject item = new JSONObject();
        item.put("ProductId", sku);
        if (skuDetail.getOneTimePurchaseOfferDetails() != null)
          item.put("Price", skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
        // Subscription offer details, which are null for a one-time product.
        item.put("Special", skuDetail.getSubscriptionOfferDetails());
        jsonArr.put(item);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Sent even when the list is empty; a consumable query and a subscription query each produce
    // their own call.
    ICallback.OnPaySkuInfoRst(jsonArr);
  }

  //==========google play callback===//
  /**
   * buy or subscribe callback
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      iapConsume.OnProductBuySuccess(purchases);
      // The same list goes to both helpers; each keeps only purchases whose first product id is in
      // its own list, and subscriptions are flagged as fresh buys.
      iapSubs.OnProductBuySuccess(purchases, true);
    } else {
      int errCode = billingResult.getResponseCode();
      if (errCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        Log.d(TAG, "onProductBuyFail  " + "Purchase is Canceled");
      } else
        Log.d(TAG, "onProductBuyFail  " + "response code" + errCode);
    }
  }

  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    isConnecting = false;
    int resp = billingResult.getResponseCode();
    if (resp == BillingClient.BillingResponseCode.OK) {
      Log.d(TAG, "onBillingSetupFinished");
      isConnected = true;
      // Query(null) reuses the ids stored by the earlier Query call that could not run while
      // disconnected.
      if (NeedQueryConsume) iapConsume.Query(null);
      if (NeedQuerySubs) iapSubs.Query(null);

    } else {
      isConnected = false;
      Log.e(TAG, "onBillingSetupFinished Google Play Connect Fail! " + resp);
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    isConnected = false;
    // Clearing isConnecting lets the next CheckConnect start a new connection.
    isConnecting = false;
    Log.e(TAG, "onBillingServiceDisconnected Could not connect to Google Play");
  }

  public boolean IsConnected() {
    return isConnected;
  }

  /**
   * Returns true only when connected. Otherwise it starts a connection if none is pending and
   * returns false, so the caller's request is dropped, as in Buy, or deferred, as in Query.
   */
  public boolean CheckConnect() {
    if (isConnected) {
      return true;
    }
    Log.d(TAG, "CheckConnect Fail");
    if (!isConnecting) {
      isConnecting = true;
      mClient.startConnection(this);
    }
    return false;
  }

}
