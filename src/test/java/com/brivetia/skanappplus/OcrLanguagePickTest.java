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

/** J18: the PDF settings screen (settings button, then PDF settings) lists the OCR languages the app offers; the one picked is installed (from the local folder of the ocrDataDir setting) and is then the PDF's OCR language. */
@RunWith(RobolectricTestRunner.class)
public class OcrLanguagePickTest {

  @Test
  public void pickedLanguageIsInstalledAndBecomesTheOcrLanguage() throws Exception {

    MainActivity activity = AppHost.start();
    try {
      MainActivity.ocrDataDir = "/usr/share/tesseract-ocr/5/tessdata";
      final String ocrBase = MainActivity.configDir + File.separator;
      new File(ocrBase + "tessdata", "eng.traineddata").delete();
      // The settings button, then the app preferences' PDF settings button.
      AppHost.showSurface(activity);
      assertTrue(AppHost.await(() -> MainActivity.getCloudParcel(DestinationType.PDF) != null, 5000));
      AppHost.tap(activity, "closeRect");
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
      final AlertDialog preferences = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      preferences.getWindow().getDecorView().findViewWithTag("pdf_settings").performClick();
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != preferences, 5000));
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
