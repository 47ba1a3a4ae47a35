/*
 * Handles one-time products for GooglePay. Query stores the product ids, asks Play for their
 * details, whose answer fills GooglePay.skuMap, and then lists owned purchases. Buy launches the
 * purchase screen for an id already in skuMap. New and owned purchases both pass through
 * OnProductBuySuccess, which reports completed ones in the id list to the game through ICallback.
 * Consume takes that reported JSON back and consumes the purchase by its token, so the product can
 * be bought again.
 */
package com.calsanex.pay_google;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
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

import org.json.JSONObject;

public class InAppConsume implements ConsumeResponseListener {
  /**
   * Product ids this instance reports; set once by the first Query that gets a non-null array.
   */
  private final ArrayList<String> skuConsume = new ArrayList<>();
  private final BillingClient billingClient;
  private final GooglePay payment;
  public InAppConsume(GooglePay payment, BillingClient billingClient) {
    this.billingClient = billingClient;
    this.payment = payment;
  }

  void Query(String[] consume) {
    // Ids are taken only while the list is empty, so later arrays are ignored and Query(null)
    // reuses the stored ones.
    if (skuConsume.size() == 0 && consume != null)
      skuConsume.addAll(Arrays.asList(consume));
    if (!payment.CheckConnect()) {
      // Deferred: onBillingSetupFinished calls Query(null) once the connection succeeds.
      GooglePay.NeedQueryConsume = true;
      return;
    }
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    for (String sku : skuConsume) {
      productList.add(
          QueryProductDetailsParams.Product.newBuilder()
              .setProductId(sku)
              .setProductType(BillingClient.ProductType.INAPP)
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
    // Runs alongside the details request without waiting for it; reporting purchases uses only
    // skuConsume, not skuMap, so the order of the two answers does not matter.
    QueryPurchase();
  }

  void QueryPurchase() {
    // Every returned list goes to OnProductBuySuccess whatever the response code; a null list
    // stops there at once.
    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).build(),
        new PurchasesResponseListener() {
          @Override
          public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            OnProductBuySuccess(list);
          }
        });
  }

  /**
   * Returns false only when not connected or when the id has no details. After launching it
   * returns true whatever the launch code, and the purchase result itself arrives in
   * GooglePay.onPurchasesUpdated.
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
    // An owned one-time product that was never consumed blocks a new purchase; on
    // ITEM_ALREADY_OWNED, re-querying reports it again so it can be consumed.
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

  public void OnProductBuySuccess(List<Purchase> purchases) {
    if (purchases == null) return;
    Log.d(GooglePay.TAG, "onProductBuySuccess  " + "个数: " + purchases.size());
    for (Purchase item : purchases) {
      Log.d(GooglePay.TAG, "onProductBuySuccess  " + "item" + item.getOriginalJson());
      // Only the first product id of a purchase is checked.
      String sku = item.getProducts().get(0);
      // Pending and other non-completed purchases are skipped, with nothing reported to the game.
      if (item.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
        Log.d(GooglePay.TAG, "onProductBuySuccess  " + "purchase not completed, state " + item.getPurchaseState());
        continue;
      }
      // Subscription purchases also reach here from onPurchasesUpdated and are dropped by this
      // check.
      if (skuConsume.contains(sku)) { //only consume in our list
        ICallback.OnPayConsumeBuyRst(sku, item.getOriginalJson(), item.getSignature());
        if (payment.iPurchaseCB != null) payment.iPurchaseCB.OnPurchased(item);
      }
    }
  }

  public void Consume(String orderInfo, String signature) {
    try {
      // orderInfo is the purchase JSON reported by OnProductBuySuccess; invalid JSON lands in the
      // catch, and nothing is consumed or reported.
      JSONObject jsonObject = new JSONObject(orderInfo);
      String purchaseToken = jsonObject.optString("purchaseToken");
      ConsumeParams consumeParams = ConsumeParams.newBuilder()
          .setPurchaseToken(purchaseToken)
          .build();
      billingClient.consumeAsync(consumeParams, this);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
    // A failed consume is neither reported nor retried; the purchase stays owned and shows up
    // again in the next QueryPurchase.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      OnConsumeSuccess();
    }
  }

  private void OnConsumeSuccess() {
    Log.d(GooglePay.TAG, "onConsumeSuccess");
  }

}
