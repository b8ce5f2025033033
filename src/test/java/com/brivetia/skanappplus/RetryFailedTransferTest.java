package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21 retry: an e-mail the server turned down is reported as failed; the warning flag lists it, and OK retries it to a good address, where it lands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetryFailedTransferTest {

  private GreenMail mail;
  private CloudTransfer transfer;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    mail = new GreenMail(new ServerSetup(0, InetAddress.getLoopbackAddress().getHostAddress(), ServerSetup.PROTOCOL_SMTP));
    mail.start();
    mail.setUser("scanner@example.com", "scanner@example.com", "secret");

    AppLog.timeoutMillis = 200;
    MainActivity.failedFiles.clear();
    // Only this activity's command receiver records the failed transfer (COMMAND 64).
    AppHost.freshProcess();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The settings hold a recipient the mail library turns down.
    CloudParcel settings = EmailTransferTest.emailSettings(String.valueOf(mail.getSmtp().getPort()));
    settings.setField(FieldType.EmailTo, "office@@example.com");
    activity.saveCloudParcel(settings);
  }

  @After
  public void tearDown() {
    if (transfer != null) {
      transfer.onDestroy();
      AppHost.awaitEngineEnd(transfer);
    }
    mail.stop();
  }

  @Test
  public void failedEmailIsRetriedAndLands() throws Exception {
    byte[] pdf = EmailTransferTest.pdf(9);
    File cld = EmailTransferTest.queueParcel(pdf, "20250102_090000");
    transfer = EmailTransferTest.startTransfer();

    long end = System.currentTimeMillis() + 15000;
    while (MainActivity.failedFiles.isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertEquals(1, MainActivity.failedFiles.size());
    File failed = MainActivity.failedFiles.get(0);
    assertEquals(new File(MainActivity.failedDir, cld.getName()), failed);
    assertEquals(0, mail.getReceivedMessages().length);

    // The warning flag lists the failed transfers; OK retries the one checked, to the address typed.
    int group = MainActivity.getCurrentGroupId();
    AppHost.tap(activity, "flagRect");
    AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(cld.getName(), list.getListView().getAdapter().getItem(0));
    assertEquals("the scan stays open", group, MainActivity.getCurrentGroupId());
    ((EditText) list.getWindow().getDecorView().findViewWithTag(FieldType.EmailTo)).setText("office@example.com");
    list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue("retried", AppHost.await(() -> !list.isShowing() && mail.getReceivedMessages().length > 0, 15000));

    assertArrayEquals(pdf, EmailTransferTest.receivedPdf(mail, "Scan_20250102_090000.pdf", 15000));
    assertTrue(MainActivity.failedFiles.isEmpty());
    assertFalse(failed.exists());
  }
}
