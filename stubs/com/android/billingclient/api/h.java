// Stand-in for Play Billing's SkuDetails (not served), under the short name the app's code imports: one product on sale.
package com.android.billingclient.api;

public class h {

  private final String productId;
  private final String sku;
  private final String description;
  private final String title;
  private final long startTime;
  private final String price;
  private final int durationMonths;

  public h(String productId, String sku, String description, String title, long startTime, String price, int durationMonths) {
    this.productId = productId;
    this.sku = sku;
    this.description = description;
    this.title = title;
    this.startTime = startTime;
    this.price = price;
    this.durationMonths = durationMonths;
  }

  /** Sku. */
  public String a() {
    return sku;
  }

  /** Description. */
  public String b() {
    return description;
  }

  /** Title. */
  public String c() {
    return title;
  }

  /** Start of the current period, epoch milliseconds. */
  public long d() {
    return startTime;
  }

  /** Price as shown. */
  public String e() {
    return price;
  }

  /** Length of one period in months. */
  public int f() {
    return durationMonths;
  }

  /** Product id. */
  public String g() {
    return productId;
  }
}
