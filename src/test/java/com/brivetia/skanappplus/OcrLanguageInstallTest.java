package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brivetia.skanappplus.pdf.PdfPageProcessor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * J18: the PDF settings screen (settings button, then PDF settings) lists the OCR languages the app offers; the one picked
 * is installed (the transfer engine copies its OCR data from the local folder of its setting), stays with the screen's OK
 * and is the next scan's OCR language; a long press on it in the list removes its installed file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class OcrLanguageInstallTest {

  @Test
  public void languageInstalledKeptUsedAndRemoved() throws Exception {

    MainActivity activity = AppHost.start();
    try {
      MainActivity.ocrDataDir = "/usr/share/tesseract-ocr/5/tessdata";
      String ocrBase = MainActivity.configDir + File.separator;
      File installed = new File(ocrBase + "tessdata", "eng.traineddata");
      installed.delete();
      AppHost.showSurface(activity);
      assertTrue(AppHost.await(() -> MainActivity.getCloudParcel(DestinationType.PDF) != null, 5000));
      AlertDialog screen = pdfSettings(activity);
      shadowOf(languageList(screen)).clickOnItem(0);
      assertTrue(AppHost.await(() -> PdfPageProcessor.hasTrainedData(ocrBase, "eng"), 15000));
      assertEquals(new File(MainActivity.ocrDataDir, "eng.traineddata").length(), installed.length());
      assertEquals("eng", MainActivity.getCloudParcel(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV));

      // OCR ticked and OK on the PDF settings screen still open: the language stays, and the next scan is read with it.
      screen.getWindow().getDecorView().findViewWithTag(FieldType.DoOCR).performClick();
      screen.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      assertTrue(AppHost.await(() -> {
        CloudParcel pdf = MainActivity.getCloudParcel(DestinationType.PDF);
        return pdf != null && "true".equals(pdf.getField(FieldType.DoOCR));
      }, 5000));
      assertEquals("eng", MainActivity.getCloudParcel(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV));
      AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(1280, 960);
      String text = SubmitTest.pdfText(SubmitTest.pdfStreams(SubmitTest.submit(activity, 1)));
      assertTrue(text, text.contains("Hello") && text.contains("scanner"));

      // The language's file the pick put into Config goes with a long press on it in the list, opened again.
      File languageFile = new File(ocrBase + "eng.txt");
      assertTrue(languageFile.exists());
      ListView languages = languageList(pdfSettings(activity)).getListView();
      View item = languages.getChildAt(0);
      float x = item.getWidth() / 2f;
      float y = item.getTop() + item.getHeight() / 2f;
      long down = SystemClock.uptimeMillis();
      languages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
      ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
      languages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
      assertTrue(AppHost.await(() -> !languageFile.exists(), 5000));
    } finally {
      MainActivity.ocrDataDir = "";
      AppHost.stop();
    }
  }

  /** The settings button, then the app preferences' PDF settings button: the PDF settings screen. */
  private static AlertDialog pdfSettings(MainActivity activity) throws Exception {

    AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    AppHost.tap(activity, "closeRect");
    assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != shown, 5000));
    AlertDialog preferences = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    preferences.getWindow().getDecorView().findViewWithTag("pdf_settings").performClick();
    assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != preferences, 5000));
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The PDF settings screen's OCR language button: the list of the languages the app offers. */
  private static AlertDialog languageList(AlertDialog screen) throws Exception {

    screen.getWindow().getDecorView().findViewWithTag("ocr_language").performClick();
    assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != screen, 5000));
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }
}
