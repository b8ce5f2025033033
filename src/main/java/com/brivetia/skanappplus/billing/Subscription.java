/*
 * Models a subscription whose expiry date is derived from a start date plus a month count.
 * setStartDate and setDurationMonths each recompute the expiry when the other value is already
 * usable, so they can be called in either order. isExpired compares that expiry with the current
 * time and treats a subscription with no start or expiry as expired.
 */
package com.brivetia.skanappplus.billing;

import com.android.billingclient.api.h;

import java.util.Calendar;
import java.util.Date;

public class Subscription {
    private String sku;
    private String productId = null;
    private String title;
    private String description;
    private String price;
    private Date startDate = null;
    private Date expiryDate = null;
    private int durationMonths = 0;
    private boolean subscribed = false;


    public Subscription(){

    }

    /**
     * The long from d() is passed to new Date, which reads it as milliseconds since the epoch;
     * setStartDate runs while durationMonths is still 0, so the later setDurationMonths call is
     * what computes the expiry here.
     */
    public Subscription (h skuDetails) {
        setProductId(skuDetails.g());
        setSku(skuDetails.a());
        setDescription(skuDetails.b());
        setTitle(skuDetails.c());
        setStartDate(new Date(skuDetails.d()));
        setPrice(skuDetails.e());
        setDurationMonths(skuDetails.f());
    }


    public String getProductId() { return productId; }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }


    public void setSubscribed(boolean status) { this.subscribed = status; }
    public boolean isSubscribed() { return this.subscribed; }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }


    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() { return description; }

    public void setPrice(String price) {
        this.price = price;}
    public String getPrice() { return price;}

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
        //update expiryDate using durationMonths
        if (durationMonths > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.startDate);
            // Calendar month addition clamps the day, e.g. a start of January 31 plus 1 month
            // gives February 28 or 29.
            calendar.add(Calendar.MONTH, durationMonths);
            this.expiryDate = calendar.getTime();
        }
    }
    public Date getStartDate() {return startDate;}

    public void setDurationMonths(int duration) {
        durationMonths = duration;
        //update expiryDate using durationMonths, if start date is set
        if (startDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.add(Calendar.MONTH, durationMonths);
            expiryDate = calendar.getTime();
        }
    }
    public int getDurationMonths() {
        return durationMonths;
    }

    /**
     * Returns true when either date is unset; otherwise the subscription counts as expired only
     * strictly after the expiry instant.
     */
    public boolean isExpired() {
        if(startDate != null && expiryDate != null) {
            Calendar now = Calendar.getInstance();
            return now.getTime().after(expiryDate);
        }
        return true;
    }

}
