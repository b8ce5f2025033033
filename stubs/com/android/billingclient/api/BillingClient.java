// Stand-in for Play Billing's BillingClient (not served): no store is reached; it answers what its lists hold, and
// they are empty (nothing on sale, nothing bought: unpaid). Only code among the tests fills them (same package).
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

  public static final class SkuType {

    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    private SkuType() {
    }
  }

  public static final class Builder {

    private Builder() {
    }

    public BillingClient build() {
      return new BillingClient();
    }
  }

  // Keyed by sku type: products on sale and products owned.
  static final List<h> subsOnSale = new CopyOnWriteArrayList<h>();
  static final List<k> subsOwned = new CopyOnWriteArrayList<k>();
  static final List<h> inappOnSale = new CopyOnWriteArrayList<h>();
  static final List<k> inappOwned = new CopyOnWriteArrayList<k>();

  private BillingClient() {
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  /** The products of skuType the user owns. */
  public List<k> queryPurchases(String skuType) {
    return new ArrayList<k>(SkuType.SUBS.equals(skuType) ? subsOwned : inappOwned);
  }

  /** The products of skuType on sale. */
  public List<h> querySkuDetails(String skuType) {
    return new ArrayList<h>(SkuType.SUBS.equals(skuType) ? subsOnSale : inappOnSale);
  }
}
