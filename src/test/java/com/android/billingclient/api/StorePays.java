package com.android.billingclient.api;

/** Test code only: sets the billing stand-in to pay, which nothing outside the tests can do. */
public class StorePays {
  public static void set(boolean paying) {
    BillingClient.pays = paying;
  }
}
