/* Stand-in for Google Play Billing, which is not served here: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

/**
 * An inapp product has a one-time offer and no subscription offers; a subscription has
 * subscription offers and no one-time offer.
 */
public class ProductDetails {
  private final String productId, productType;
  private final OneTimePurchaseOfferDetails oneTimeOffer;
  private final List<SubscriptionOfferDetails> subscriptionOffers;

  ProductDetails(String productId, String productType, String formattedPrice) {
    this.productId = productId;
    this.productType = productType;
    boolean subs = BillingClient.ProductType.SUBS.equals(productType);
    oneTimeOffer = subs ? null : new OneTimePurchaseOfferDetails(formattedPrice);
    subscriptionOffers = subs ? List.of(new SubscriptionOfferDetails(formattedPrice)) : null;
  }

  public String getProductId() {
    return productId;
  }

  public String getProductType() {
    return productType;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return oneTimeOffer;
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return subscriptionOffers;
  }

  public static class OneTimePurchaseOfferDetails {
    private final String formattedPrice;

    OneTimePurchaseOfferDetails(String formattedPrice) {
      this.formattedPrice = formattedPrice;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }
  }

  public static class SubscriptionOfferDetails {
    private final String formattedPrice;

    SubscriptionOfferDetails(String formattedPrice) {
      this.formattedPrice = formattedPrice;
    }

    /**
     * Here toString gives the formatted price; in Google Play Billing, a subscription offer's
     * prices are read through its pricing phases.
     */
    @Override
    public String toString() {
      return formattedPrice;
    }
  }
}
