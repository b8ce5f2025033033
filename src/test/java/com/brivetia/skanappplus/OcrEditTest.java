package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.brivetia.skanappplus.pdf.GPDFContents;
import com.brivetia.skanappplus.pdf.PdfPageProcessor;
import com.brivetia.skanappplus.pdf.TextRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J17: a PDF page is opened for OCR editing, recognized, a word edited, and the page written back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrEditTest {

  private static final Executor NOW = Runnable::run;

  @Test
  public void recognizeEditAndReadBack() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The camera view, as the start makes it.
    activity.previewView = new CameraPreview(activity);
    File tessdata = new File(MainActivity.configDir, "tessdata");
    tessdata.mkdirs();
    Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(), new File(tessdata, "eng.traineddata").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    CloudParcel pdfSettings = new CloudParcel(DestinationType.PDF);
    pdfSettings.setField(FieldType.OCRLanguagesCSV, "eng");
    activity.saveCloudParcel(pdfSettings);

    File jpeg = AppHost.textPage(new File(MainActivity.tempDir, "ocrpage.jpg"));
    File pdf = new File(MainActivity.pdfDir, "ocredit.pdf");
    pdf.delete();
    assertEquals(0, PdfPageProcessor.createPdf(MainActivity.tempDir + File.separator, pdf.getAbsolutePath(), "", Collections.singletonList(jpeg.getAbsolutePath()),
        0, ColorModeType.Color.getValue(), false, false, 90, "", "", "", null));

    GPDFContents contents = open(activity, pdf);
    new OcrFileUpdateTask(contents, 1, activity.getContentResolver(), false, true, null, new ArrayList<PenStroke>(), null, null, true, null, activity)
        .executeOnExecutor(NOW);
    shadowOf(Looper.getMainLooper()).idle();

    contents = open(activity, pdf);
    assertTrue(contents.describeSegments(), contents.describeSegments().contains("Hello"));
    for (TextRun run : contents.getSegments())
      if (run.getText().contains("Hello"))
        run.setText("Howdy");
    new OcrFileUpdateTask(contents, 1, activity.getContentResolver(), false, true, null, new ArrayList<PenStroke>(), null, null, false, null, activity)
        .executeOnExecutor(NOW);
    shadowOf(Looper.getMainLooper()).idle();

    contents = open(activity, pdf);
    assertTrue(contents.describeSegments(), contents.describeSegments().contains("Howdy"));
    assertTrue(contents.describeSegments(), contents.describeSegments().contains("scanner"));
  }

  /** The page as the app opens it for OCR editing: on the edit pad, its text runs in the pad's tag. */
  private static GPDFContents open(MainActivity activity, File pdf) {

    new OcrPrepareTask(pdf.getAbsolutePath(), 0, activity.getContentResolver(), false, true, null, activity).executeOnExecutor(NOW);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.editorView.isOcrMode());
    return (GPDFContents) activity.editorView.getTag();
  }
}
