package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8 e-mail: a PDF queued for the Email destination reaches the SMTP server of the Email settings (GreenMail on loopback). */
@RunWith(RobolectricTestRunner.class)
public class EmailTransferTest {

  private GreenMail mail;
  private CloudTransfer transfer;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    mail = new GreenMail(new ServerSetup(0, InetAddress.getLoopbackAddress().getHostAddress(), ServerSetup.PROTOCOL_SMTP));
    mail.start();
    mail.setUser("scanner@example.com", "scanner@example.com", "secret");

    AppLog.timeoutMillis = 200;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.saveCloudParcel(emailSettings(String.valueOf(mail.getSmtp().getPort())));
  }

  /** Starts the transfer service; its engine queues the parcels left in the Cloud folder. */
  static CloudTransfer startTransfer() throws Exception {
    CloudTransfer transfer = Robolectric.buildService(CloudTransfer.class).create().get();
    transfer.onBind(new Intent(RuntimeEnvironment.getApplication(), CloudTransfer.class));
    transfer.onStartCommand(null, 0, 1);
    internetUp(transfer);
    return transfer;
  }

  /** The internet probe (a page on the internet, out of reach here) answers "up", as the pinger hands it to the engine. */
  static void internetUp(CloudTransfer transfer) throws Exception {
    Field field = CloudTransfer.class.getDeclaredField("engine");
    field.setAccessible(true);
    long end = System.currentTimeMillis() + 5000;
    while (field.get(transfer) == null && System.currentTimeMillis() < end)
      Thread.sleep(20);
    ((AppLog) field.get(transfer)).setObserving(true);
  }

  @After
  public void tearDown() {
    if (transfer != null) {
      transfer.onDestroy();
      AppHost.awaitEngineEnd(transfer);
    }
    mail.stop();
  }

  /** The Email settings as the settings screen keeps them, pointed at port. */
  static CloudParcel emailSettings(String port) {
    CloudParcel email = new CloudParcel(DestinationType.Email);
    email.setField(FieldType.Enabled, "true");
    email.setField(FieldType.SmtpServer, InetAddress.getLoopbackAddress().getHostAddress());
    email.setField(FieldType.SmtpPort, port);
    email.setField(FieldType.Username, "scanner@example.com");
    email.setField(FieldType.Password, "secret");
    email.setField(FieldType.SecurityTypeIdx, "0");
    email.setField(FieldType.EmailFrom, "Scanner");
    email.setField(FieldType.EmailTo, "office@example.com");
    email.setField(FieldType.EmailSubject, "Scan");
    email.setField(FieldType.EmailMessage, "The scan is attached.");
    email.setField(FieldType.Convert2Pdf, "true");
    return email;
  }

  /** A submitted PDF and the Email parcel the submit leaves in the Cloud folder (settings copied, PDF named). Returns the parcel file. */
  static File queueParcel(byte[] pdf, String timeStamp) throws Exception {
    File pdfFile = new File(MainActivity.pdfDir, "Scan_" + timeStamp + ".pdf");
    Files.write(pdfFile.toPath(), pdf);
    CloudParcel parcel = new CloudParcel(DestinationType.Email);
    MainActivity.getCloudParcel(DestinationType.Email).copyTo(parcel);
    parcel.setField(FieldType.PDFPath, pdfFile.getAbsolutePath());
    parcel.setField(FieldType.VoiceMailPath, "");
    parcel.setField(FieldType.RenameFile, "");
    parcel.setField(FieldType.TimeStamp, timeStamp);
    File cld = new File(MainActivity.cloudDir, "Email_" + timeStamp + ".cld");
    try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(cld))) {
      output.writeObject(parcel);
    }
    return cld;
  }

  static byte[] pdf(int seed) {
    byte[] pdf = new byte[40 * 1024];
    new Random(seed).nextBytes(pdf);
    System.arraycopy("%PDF-1.4\n".getBytes(), 0, pdf, 0, 9);
    return pdf;
  }

  /** The PDF attachment of the one message GreenMail received within millis. */
  static byte[] receivedPdf(GreenMail mail, String name, long millis) throws Exception {
    assertTrue(mail.waitForIncomingEmail(millis, 1));
    MimeMessage received = mail.getReceivedMessages()[0];
    assertEquals("Scan", received.getSubject());
    assertEquals("office@example.com", received.getAllRecipients()[0].toString());
    // Read without content handlers: the app's javax.mail handlers share the class path with GreenMail's jakarta.mail.
    MimeMultipart parts = new MimeMultipart(received.getDataHandler().getDataSource());
    for (int i = 0; i < parts.getCount(); i++) {
      Part part = parts.getBodyPart(i);
      if (name.equals(part.getFileName())) {
        return part.getInputStream().readAllBytes();
      }
    }
    throw new AssertionError("no attachment " + name);
  }

  @Test
  public void queuedPdfArrivesWithAttachment() throws Exception {
    byte[] pdf = pdf(5);
    File cld = queueParcel(pdf, "20250101_120000");

    transfer = startTransfer();

    assertArrayEquals(pdf, receivedPdf(mail, "Scan_20250101_120000.pdf", 15000));
    long end = System.currentTimeMillis() + 5000;
    while (cld.exists() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertFalse(cld.exists());
  }
}
