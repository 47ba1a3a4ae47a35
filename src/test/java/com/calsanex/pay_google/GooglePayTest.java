package com.calsanex.pay_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StorePays;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
  /**
   * Collects the purchases that GooglePay hands to iPurchaseCB, oldest first, but only for modules
   * built by start.
   */
  private final List<Purchase> purchased = new ArrayList<>();
  private Activity activity;
  private GooglePay pay;

  @Before
  public void setUp() {
    // The catalogue and the owned purchases are static, so they are emptied here; otherwise
    // purchases made in one test would still be owned in the next.
    BillingClient.reset();
    // Both flags are static on GooglePay and would otherwise keep whatever value an earlier test
    // left.
    GooglePay.NeedQueryConsume = GooglePay.NeedQuerySubs = false;
    BillingClient.addProduct("gems_100", BillingClient.ProductType.INAPP, "$0.99");
    BillingClient.addProduct("gems_500", BillingClient.ProductType.INAPP, "$4.99");
    BillingClient.addProduct("vip_month", BillingClient.ProductType.SUBS, "$2.99");
    BillingClient.addProduct("vip_year", BillingClient.ProductType.SUBS, "$19.99");
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    pay = start();
  }

  // As the game starts the module: a new GooglePay, connected, with both id lists queried.
  private GooglePay start() {
    GooglePay started = new GooglePay();
    started.iPurchaseCB = purchased::add;
    started.OnCreate(activity);
    started.ConsumeQuery(new String[] {"gems_100", "gems_500"});
    started.SubsQuery(new String[] {"vip_month", "vip_year"});
    // Runs the posted connection and query answers, so the returned module is connected and has
    // sent two OnPaySkuInfoRst messages, inapp first and then subs.
    idle();
    return started;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // The messages that the game has received for one ICallback method, oldest first.
  private static List<String> received(String method) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      // A log line reads object, method, message, and the limit of 3 keeps any spaces inside the
      // JSON in the last part: "SdkCallback OnPaySkuInfoRst [..]" gives OnPaySkuInfoRst as
      // parts[1].
      String[] parts = item.msg.split(" ", 3);
      if (parts[1].equals(method)) messages.add(parts[2]);
    }
    return messages;
  }

  /**
   * index counts only the messages of that method since the log was last cleared.
   */
  private static JSONObject buyRst(String method, int index) throws Exception {
    return new JSONObject(received(method).get(index));
  }

  private static JSONArray skuInfo(int index) throws Exception {
    return new JSONArray(received("OnPaySkuInfoRst").get(index));
  }

  @Test
  public void connectRunsTheQueryMadeBeforeIt() throws Exception {
    ShadowLog.clear();
    GooglePay.NeedQueryConsume = false;
    GooglePay later = new GooglePay();
    later.OnCreate(activity);
    later.ConsumeQuery(new String[] {"gems_100"});
    // A query made before the connection answers sends nothing yet; idling runs the connection and
    // then this earlier query.
    assertFalse(later.IsConnected());
    assertTrue(received("OnPaySkuInfoRst").isEmpty());
    idle();
    assertTrue(later.IsConnected());
    assertEquals("gems_100", skuInfo(0).getJSONObject(0).getString("ProductId"));
  }

  @Test
  public void consumeQueryListsProductsAndOwnedPurchases() throws Exception {
    JSONArray skus = skuInfo(0);
    assertEquals(2, skus.length());
    assertEquals("gems_500", skus.getJSONObject(1).getString("ProductId"));
    assertEquals("$4.99", skus.getJSONObject(1).getString("Price"));
    // gems_500 bought with payment stays owned because it is never consumed, so a freshly started
    // module reports it from its owned-purchases query.
    StorePays.set(true);
    pay.ConsumeBuy("gems_500");
    idle();
    // Cleared so that index 0 is the new module's first message.
    ShadowLog.clear();
    start();
    assertEquals("gems_500", buyRst("OnPayConsumeBuyRst", 0).getString("ProductId"));
  }

  @Test
  public void consumeBuyReportsOnlyAPaidPurchaseOfAQueriedId() throws Exception {
    // The store is unpaid here, so the flow ends USER_CANCELED and the game gets no message.
    pay.ConsumeBuy("gems_100");
    idle();
    assertTrue(received("OnPayConsumeBuyRst").isEmpty());
    StorePays.set(true);
    // gems_900 is in the store but this module never queried it, so its paid purchase is not
    // reported and only gems_100 gives a message.
    BillingClient.addProduct("gems_900", BillingClient.ProductType.INAPP, "$9.99");
    pay.ConsumeBuy("gems_900");
    pay.ConsumeBuy("gems_100");
    idle();
    assertEquals(1, received("OnPayConsumeBuyRst").size());
    JSONObject rst = buyRst("OnPayConsumeBuyRst", 0);
    assertEquals("gems_100", rst.getString("ProductId"));
    assertEquals(purchased.get(0).getOriginalJson(), rst.getString("OrderInfo"));
    assertEquals(purchased.get(0).getSignature(), rst.getString("Signature"));
  }

  @Test
  public void consumeConsumeLetsTheProductBeBoughtAgain() throws Exception {
    StorePays.set(true);
    pay.ConsumeBuy("gems_100");
    idle();
    JSONObject rst = buyRst("OnPayConsumeBuyRst", 0);
    // Order info that cannot be parsed does not consume the purchase.
    pay.ConsumeConsume("not json", rst.getString("Signature"));
    idle();
    // Still owned: buying again reports the owned purchase again.
    pay.ConsumeBuy("gems_100");
    idle();
    assertEquals(rst.getString("OrderInfo"), buyRst("OnPayConsumeBuyRst", 1).getString("OrderInfo"));
    // With the real order info the purchase is consumed, so the next query reports nothing owned
    // and a new buy gets a new purchase token, and so a different OrderInfo.
    pay.ConsumeConsume(rst.getString("OrderInfo"), rst.getString("Signature"));
    idle();
    ShadowLog.clear();
    pay.ConsumeQuery(null);
    idle();
    assertTrue(received("OnPayConsumeBuyRst").isEmpty());
    pay.ConsumeBuy("gems_100");
    idle();
    assertFalse(rst.getString("OrderInfo").equals(buyRst("OnPayConsumeBuyRst", 0).getString("OrderInfo")));
  }

  @Test
  public void subsQueryListsEverySubscriptionAndOwnedOnes() throws Exception {
    JSONArray subs = skuInfo(1);
    assertEquals(2, subs.length());
    assertEquals("vip_year", subs.getJSONObject(1).getString("ProductId"));
    assertTrue(subs.getJSONObject(1).has("Special"));
    StorePays.set(true);
    pay.SubsBuy("vip_year");
    idle();
    ShadowLog.clear();
    start();
    JSONObject owned = buyRst("OnPaSubsBuyRst", 0);
    assertEquals("vip_year", owned.getString("ProductId"));
    // FromBuy is 0 for a subscription reported as owned by a query and 1 for one just bought (see
    // below).
    assertEquals(0, owned.getInt("FromBuy"));
  }

  @Test
  public void subsBuyReportsOnlyAPaidSubscription() throws Exception {
    pay.SubsBuy("vip_month");
    idle();
    assertTrue(received("OnPaSubsBuyRst").isEmpty());
    StorePays.set(true);
    pay.SubsBuy("vip_month");
    // This paid inapp buy gives no OnPaSubsBuyRst, and the subscription was bought first, so it is
    // the first entry of purchased.
    pay.ConsumeBuy("gems_100");
    idle();
    assertEquals(1, received("OnPaSubsBuyRst").size());
    assertEquals("vip_month", buyRst("OnPaSubsBuyRst", 0).getString("ProductId"));
    assertEquals(1, buyRst("OnPaSubsBuyRst", 0).getInt("FromBuy"));
    assertEquals("vip_month", purchased.get(0).getProducts().get(0));
  }

  @Test
  public void restoreReportsWhatIsOwned() throws Exception {
    StorePays.set(true);
    pay.ConsumeBuy("gems_100");
    pay.SubsBuy("vip_month");
    idle();
    ShadowLog.clear();
    // Both owned purchases are reported again: the inapp one through OnPayConsumeBuyRst, the
    // subscription with FromBuy 0.
    pay.Restore("");
    idle();
    assertEquals("gems_100", buyRst("OnPayConsumeBuyRst", 0).getString("ProductId"));
    assertEquals(0, buyRst("OnPaSubsBuyRst", 0).getInt("FromBuy"));
  }

  @Test
  public void subsManagerOpensTheSubscriptionPage() {
    pay.SubsManager("vip_month");
    // Robolectric records the started intent instead of opening it.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://play.google.com/store/account/subscriptions?sku=vip_month&package=" + activity.getPackageName(),
        intent.getDataString());
  }
}
