package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.android.billingclient.api.TestStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Subscriptions: Play Billing's answer, read at the start, decides whether the Computer destination can be turned on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class SubscriptionTest {

  private static final long DAY = 24L * 3600 * 1000;

  @After
  public void stop() {

    ComputerSendTest.stopAppAndPeer();
  }

  /** A tap on the dock's Computer button; true when its settings screen opens, false when the user is told it needs a subscription. */
  private static boolean tapComputer(MainActivity activity) throws Exception {

    Dialog before = ShadowAlertDialog.getLatestDialog();
    ShadowToast.reset();
    AppHost.tap(activity, "computerRect");
    String refused = MainActivity.getLocalizedString("subscription_computer");
    assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestDialog() != before || ShadowToast.getTextOfLatestToast() != null, 5000));
    return !refused.equals(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void unpaidComputerStaysOffUserIsToldWhyAndPeerGetsNothing() throws Exception {

    File folder = Files.createTempDirectory("desktop-peer").toFile();
    String address = ComputerSendTest.startPeer(folder);
    ComputerSendTest.phoneOnWifi();
    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    ComputerSendTest.unfoldDock(activity);

    // A long press on the Computer button shows its details, where the computer is set.
    android.graphics.Rect computer = AppHost.button(activity, "computerRect");
    AppHost.tap(activity, computer.exactCenterX(), computer.exactCenterY(), 1000);
    ComputerSendTest.typeComputerSettings(address);

    assertFalse("told why", tapComputer(activity));
    assertEquals("false", MainActivity.getCloudParcel(DestinationType.Computer).getField(FieldType.Enabled));
    assertFalse(MainActivity.computerEnabled);

    // The scan goes to the phone's storage only.
    ComputerSendTest.scanTwoPagesAndSubmit(activity);
    assertTrue("PDF in phone storage", AppHost.await(() -> AppHost.files(MainActivity.storageDir, ".pdf").length == 1, 40000));
    assertEquals(0, AppHost.files(MainActivity.cloudDir, "Computer_").length);
    assertEquals("nothing on the computer", 0, folder.list().length);
  }

  @Test
  public void onlyALivePurchaseUnlocksTheComputerDestination() throws Exception {

    // A one-month subscription bought two months ago has run out.
    TestStore.subscribe("computer_monthly", System.currentTimeMillis() - 62 * DAY, 1);
    MainActivity activity = AppHost.start();
    ComputerSendTest.unfoldDock(activity);
    assertFalse(tapComputer(activity));
    AppHost.stop();

    TestStore.clear();
    TestStore.subscribe("computer_monthly", System.currentTimeMillis() - DAY, 1);
    activity = AppHost.start();
    ComputerSendTest.unfoldDock(activity);
    assertTrue(tapComputer(activity));
  }
}
