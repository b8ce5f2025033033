// Stand-in for Play Billing's Purchase (not served), under the short name the app's code imports: one owned product.
package com.android.billingclient.api;

public class k {

  private final String orderId;
  private final String productId;
  private final String purchaseToken;
  private final String packageName;
  private final long purchaseTime;
  private final int quantity;
  private final String signature;

  public k(String orderId, String productId, String purchaseToken, String packageName, long purchaseTime, int quantity, String signature) {
    this.orderId = orderId;
    this.productId = productId;
    this.purchaseToken = purchaseToken;
    this.packageName = packageName;
    this.purchaseTime = purchaseTime;
    this.quantity = quantity;
    this.signature = signature;
  }

  /** Order id. */
  public String a() {
    return orderId;
  }

  /** Purchase token. */
  public String c() {
    return purchaseToken;
  }

  /** Product id. */
  public String f() {
    return productId;
  }

  /** Package name. */
  public String g() {
    return packageName;
  }

  /** Purchase time, epoch milliseconds as text. */
  public String h() {
    return Long.toString(purchaseTime);
  }

  /** Quantity as text. */
  public String i() {
    return Integer.toString(quantity);
  }

  /** Signature. */
  public String j() {
    return signature;
  }
}
