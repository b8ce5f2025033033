/*
 * Holds the details of one purchase as strings, copied once from a k object at construction or,
 * through the second constructor, just a product id; afterwards only the tag can be changed,
 * through setTag.
 */
package com.brivetia.skanappplus.billing;

import com.android.billingclient.api.k;

public class PurchaseInfo {
    private String orderId;
    private String productId;
    private String packageName;
    private String purchaseToken;
    private String developerPayload;
    private String purchaseTime;
    private String signature;
    private String quantity;
    private Object tag = null;

    /**
     * Product id, token and package name are trimmed, so the k accessors f, c and g must not
     * return null or trim throws NullPointerException; the other values are stored exactly as
     * returned.
     */
    public PurchaseInfo(k purchase, String developerPayload) {
        this.orderId = purchase.a();
        this.productId = purchase.f().trim();
        this.purchaseToken = purchase.c().trim();
        this.packageName = purchase.g().trim();
        this.developerPayload = developerPayload;
        this.purchaseTime = purchase.h();
        this.quantity = purchase.i();
        this.signature = purchase.j();
    }

    /**
     * Leaves every field except the product id and tag null.
     */
    public PurchaseInfo(String productId) {
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
