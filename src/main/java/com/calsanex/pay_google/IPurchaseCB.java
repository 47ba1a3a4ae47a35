package com.calsanex.pay_google;

import com.android.billingclient.api.Purchase;

/**
 * Handed in by the caller through GooglePay.iPurchaseCB, and told of every purchase that is
 * reported to the game.
 */
public interface IPurchaseCB {
  void OnPurchased(Purchase purchase);
}
