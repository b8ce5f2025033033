package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.brivetia.skanappplus.pdf.GPDFContents;
import com.brivetia.skanappplus.pdf.PdfPageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J18: the transfer engine installs an OCR language from the local folder of its setting; the PDF build then reads with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrLanguageInstallTest {

  @Test
  public void languageInstalledAndUsed() throws Exception {

    AppLog.timeoutMillis = 500;
    Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity.ocrDataDir = "/usr/share/tesseract-ocr/5/tessdata";
    String ocrBase = MainActivity.configDir + File.separator;
    File installed = new File(ocrBase + "tessdata", "eng.traineddata");
    installed.delete();
    assertTrue(!PdfPageProcessor.hasTrainedData(ocrBase, "eng"));

    CloudTransfer transfer = Robolectric.buildService(CloudTransfer.class).create().get();
    transfer.onStartCommand(null, 0, 1);
    try {
      long end = System.currentTimeMillis() + 15000;
      while (!transfer.setOption("eng", true) && System.currentTimeMillis() < end)
        Thread.sleep(100);
      while (!PdfPageProcessor.hasTrainedData(ocrBase, "eng") && System.currentTimeMillis() < end)
        Thread.sleep(100);
    } finally {
      transfer.onDestroy();
      AppHost.awaitEngineEnd(transfer);
    }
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
  }
}
