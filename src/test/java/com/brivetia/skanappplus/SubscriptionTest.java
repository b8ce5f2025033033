package com.brivetia.skanappplus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.TestStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Subscriptions: Play Billing's answer, read by GetSubscriptions2SaveAsync, decides whether the Computer destination is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

  private static final long DAY = 24L * 3600 * 1000;

  @After
  public void clearStore() {

    TestStore.clear();
  }

  private static boolean unlockedAfterFetch(MainActivity activity) throws Exception {

    new GetSubscriptions2SaveAsync(null, activity).execute().get();
    ShadowLooper.idleMainLooper();
    return MainActivity.isComputerSubscribed();
  }

  @Test
  public void onlyALivePurchaseUnlocksTheComputerDestination() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    // The stand-in as shipped: nothing bought, no trial.
    assertFalse(unlockedAfterFetch(activity));

    // A one-month subscription bought two months ago has run out.
    TestStore.subscribe("computer_monthly", System.currentTimeMillis() - 62 * DAY, 1);
    assertFalse(unlockedAfterFetch(activity));

    TestStore.clear();
    TestStore.subscribe("computer_monthly", System.currentTimeMillis() - DAY, 1);
    assertTrue(unlockedAfterFetch(activity));
  }
}
