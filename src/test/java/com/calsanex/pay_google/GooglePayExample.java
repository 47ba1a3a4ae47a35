package com.calsanex.pay_google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, run under Robolectric: -Dinapp and -Dsubs give the store's products as
 * id:price,id:price. It queries them, buys the first of each and prints what the game receives
 * (the lines tagged Unity). The store answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayExample {
  @Test
  public void run() {
    ShadowLog.stream = System.out;
    String[] inapp = addProducts(System.getProperty("inapp", "gems_100:0.99,gems_500:4.99"), BillingClient.ProductType.INAPP);
    String[] subs = addProducts(System.getProperty("subs", "vip_month:2.99"), BillingClient.ProductType.SUBS);
    GooglePay pay = new GooglePay();
    pay.OnCreate(Robolectric.buildActivity(Activity.class).setup().get());
    pay.ConsumeQuery(inapp);
    pay.SubsQuery(subs);
    shadowOf(Looper.getMainLooper()).idle();
    pay.ConsumeBuy(inapp[0]);
    pay.SubsBuy(subs[0]);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String[] addProducts(String products, String productType) {
    String[] ids = products.split(",");
    for (int i = 0; i < ids.length; i++) {
      String[] product = ids[i].split(":");
      BillingClient.addProduct(product[0], productType, product[1]);
      ids[i] = product[0];
    }
    return ids;
  }
}
