/*
 * Handles subscriptions for GooglePay in the same way InAppConsume handles one-time products.
 * Query stores the subscription ids, requests their details into GooglePay.skuMap and lists owned
 * subscriptions. Buy launches the purchase screen, and OnProductBuySuccess reports each completed
 * purchase in the id list through ICallback.OnPaSubsBuyRst. Nothing here consumes a purchase, so
 * every QueryPurchase reports an owned subscription again.
 */
package com.calsanex.pay_google;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calsanex.sdk_module_i.ICallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InAppSubs {
  /**
   * Subscription ids this instance reports; set once by the first Query that gets a non-null
   * array.
   */
  private final ArrayList<String> skuSubs = new ArrayList<>();
  private final BillingClient billingClient;
  private final GooglePay payment;

  public InAppSubs(GooglePay payment, BillingClient billingClient) {
    this.billingClient = billingClient;
    this.payment = payment;
  }

  void Query(String[] subs) {//只有一个参数，goodslist
    // Later arrays are ignored once ids are stored; Query(null) from onBillingSetupFinished reuses
    // them.
    if (skuSubs.size() == 0 && subs != null)
      skuSubs.addAll(Arrays.asList(subs));
    if (!payment.CheckConnect()) {
      // onBillingSetupFinished repeats the query after a successful connection.
      GooglePay.NeedQuerySubs = true;
      return;
    }
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    for (String sku : skuSubs) {
      productList.add(
          QueryProductDetailsParams.Product.newBuilder()
              .setProductId(sku)
              .setProductType(BillingClient.ProductType.SUBS)
              .build());
    }
    QueryProductDetailsParams queryProductDetailsParams =
        QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build();
    billingClient.queryProductDetailsAsync(
        queryProductDetailsParams,
        new ProductDetailsResponseListener() {
          public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
            payment.onSkuDetailsResponse(billingResult, productDetailsList);
          }
        }
    );
    // Runs alongside the details request; reporting owned subscriptions depends only on skuSubs.
    QueryPurchase();
  }

  void QueryPurchase() {
    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build(),
        new PurchasesResponseListener() {
          @Override
          public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            // Marked as not from a buy, so the game receives 0 for subscriptions found by query or
            // Restore.
            OnProductBuySuccess(list, false);
          }
        });
  }

  /**
   * Same flow as InAppConsume.Buy but for a subscription id; true means the purchase screen was
   * launched, not that anything was bought.
   */
  public boolean Buy(String sku) {
    if (!payment.CheckConnect()) {
      return false;
    }
    if (!payment.skuMap.containsKey(sku)) {
      Log.d(GooglePay.TAG, "OnPurchaseInitError  " + "商品找不到404");
      return false;
    }
    ProductDetails skuDetails = payment.skuMap.get(sku);
    if (skuDetails == null) return false;
    List<BillingFlowParams.ProductDetailsParams> plist = new ArrayList<>();
    plist.add(
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(skuDetails)
            .build()
    );
    BillingFlowParams bfParam = BillingFlowParams.newBuilder().setProductDetailsParamsList(plist).build();
    // On ITEM_ALREADY_OWNED it re-queries owned subscriptions, so the existing one is reported
    // again with fromBuy 0.
    BillingResult bfRst = billingClient.launchBillingFlow(payment.ctx, bfParam);
// Process the result.
    if (bfRst.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
      QueryPurchase();
    else if (bfRst.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      int errCode = bfRst.getResponseCode();
      if (errCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        Log.d(GooglePay.TAG, "onProductBuyFail  " + "Purchase is Canceled");
      } else Log.d(GooglePay.TAG, "onProductBuyFail  " + "response code" + errCode);
    }
    return true;
  }

  // fromBuy is true for a fresh purchase, false for purchases found by query
  public void OnProductBuySuccess(List<Purchase> purchases, boolean fromBuy) {
    if (purchases == null) return;
    Log.d(GooglePay.TAG, "onProductBuySuccess  " + "个数: " + purchases.size());
    for (Purchase item : purchases) {
      Log.d(GooglePay.TAG, "onProductBuySuccess  " + "item" + item.getOriginalJson());
      // Only the first product id is checked; one-time purchases passed in from onPurchasesUpdated
      // fail the list check below and are dropped.
      String sku = item.getProducts().get(0);
      if (item.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
        Log.d(GooglePay.TAG, "onProductBuySuccess  " + "purchase not completed, state " + item.getPurchaseState());
        continue;
      }
      if (skuSubs.contains(sku)) {//only sub in our list
        // The last argument is 1 for a purchase from onPurchasesUpdated and 0 for one found by
        // QueryPurchase.
        ICallback.OnPaSubsBuyRst(sku, item.getOriginalJson(), item.getSignature(), fromBuy ? 1 : 0);
        if (payment.iPurchaseCB != null) payment.iPurchaseCB.OnPurchased(item);
      }
    }
  }
}
