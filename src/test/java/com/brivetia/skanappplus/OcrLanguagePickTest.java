package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.brivetia.skanappplus.pdf.PdfPageProcessor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J18: the PDF settings screen lists the OCR languages the app offers; the one picked is installed (from the local folder of the ocrDataDir setting) and is then the PDF's OCR language. */
@RunWith(RobolectricTestRunner.class)
public class OcrLanguagePickTest {

  @Test
  public void pickedLanguageIsInstalledAndBecomesTheOcrLanguage() throws Exception {

    MainActivity activity = AppHost.start();
    try {
      MainActivity.ocrDataDir = "/usr/share/tesseract-ocr/5/tessdata";
      final String ocrBase = MainActivity.configDir + File.separator;
      new File(ocrBase + "tessdata", "eng.traineddata").delete();
      activity.saveCloudParcel(new CloudParcel(DestinationType.PDF));
      activity.showPdfSettings(MainActivity.getCloudParcel(DestinationType.PDF), false);
      final AlertDialog screen = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

      screen.getWindow().getDecorView().findViewWithTag("ocr_language").performClick();
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != screen, 5000));
      assertFalse(PdfPageProcessor.hasTrainedData(ocrBase, "eng"));
      shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

      assertTrue(AppHost.await(() -> PdfPageProcessor.hasTrainedData(ocrBase, "eng"), 15000));
      assertEquals("eng", MainActivity.getCloudParcel(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV));
    } finally {
      MainActivity.ocrDataDir = "";
      AppHost.stop();
    }
  }
}
