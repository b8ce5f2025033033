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

/** J18: the app lists the OCR languages it offers; the one picked is installed (from the local folder of the ocrDataDir setting) and is then the PDF's OCR language. */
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
      final AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

      new SaveLanguageTask(-1, true, null, activity).execute();
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000));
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
