package com.android.billingclient.api;

/** Test side only: puts a product on sale and owned in the Play Billing stand-in, or empties it again. */
public final class TestStore {

  private TestStore() {
  }

  public static void subscribe(String productId, long startTime, int months) {

    BillingClient.subsOnSale.add(new h(productId, productId, "Computer destination", "Computer", startTime, "1.00", months));
    BillingClient.subsOwned.add(new k("GPA.1", productId, "token-1", "com.brivetia.skanappplus", startTime, 1, "sig"));
  }

  public static void clear() {

    BillingClient.subsOnSale.clear();
    BillingClient.subsOwned.clear();
    BillingClient.inappOnSale.clear();
    BillingClient.inappOwned.clear();
  }
}
