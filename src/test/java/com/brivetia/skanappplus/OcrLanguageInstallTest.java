package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brivetia.skanappplus.pdf.GPDFContents;
import com.brivetia.skanappplus.pdf.PdfPageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * J18: a language picked in the OCR language list is installed (the transfer engine copies its OCR data from the local
 * folder of its setting); the PDF build then reads with it; a long press on it in the list removes its installed file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrLanguageInstallTest {

  @Test
  public void languageInstalledUsedAndRemoved() throws Exception {

    MainActivity activity = AppHost.start();
    try {
      MainActivity.ocrDataDir = "/usr/share/tesseract-ocr/5/tessdata";
      String ocrBase = MainActivity.configDir + File.separator;
      File installed = new File(ocrBase + "tessdata", "eng.traineddata");
      installed.delete();
      // The settings button, the app preferences' PDF settings button, its OCR language button.
      AppHost.showSurface(activity);
      assertTrue(AppHost.await(() -> MainActivity.getCloudParcel(DestinationType.PDF) != null, 5000));
      AppHost.tap(activity, "closeRect");
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
      AlertDialog preferences = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      preferences.getWindow().getDecorView().findViewWithTag("pdf_settings").performClick();
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != preferences, 5000));
      AlertDialog screen = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      screen.getWindow().getDecorView().findViewWithTag("ocr_language").performClick();
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != screen, 5000));
      AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      shadowOf(list).clickOnItem(0);
      assertTrue(AppHost.await(() -> PdfPageProcessor.hasTrainedData(ocrBase, "eng"), 15000));
      assertEquals(new File(MainActivity.ocrDataDir, "eng.traineddata").length(), installed.length());

      // The font the PDF text layer embeds, which no language install brings.
      Files.copy(new File(MainActivity.ocrDataDir, "pdf.ttf").toPath(), new File(installed.getParentFile(), "pdf.ttf").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      File jpeg = AppHost.textPage(new File(MainActivity.tempDir, "langpage.jpg"));
      File pdf = new File(MainActivity.pdfDir, "withtext.pdf");
      pdf.delete();
      assertEquals(0, PdfPageProcessor.createPdf(MainActivity.tempDir + File.separator, pdf.getAbsolutePath(), "", Collections.singletonList(jpeg.getAbsolutePath()),
          0, ColorModeType.Color.getValue(), false, false, 90, "", ocrBase, "eng", null));
      GPDFContents contents = new GPDFContents(0, 0, 0L);
      PdfPageProcessor.renderPage(pdf.getAbsolutePath(), 1, new StringBuilder(), contents);
      assertTrue(contents.describeSegments(), contents.describeSegments().contains("scanner"));

      // The language's file the pick put into Config goes with a long press on it in the list, opened again.
      File languageFile = new File(ocrBase + "eng.txt");
      assertTrue(languageFile.exists());
      screen.getWindow().getDecorView().findViewWithTag("ocr_language").performClick();
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != list, 5000));
      ListView languages = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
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
}
