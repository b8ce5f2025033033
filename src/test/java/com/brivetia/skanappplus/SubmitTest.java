package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Submit: the captured pages are closed into a PDF that lands in the phone-storage folder, with a text layer when OCR is on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class SubmitTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void submitPutsPdfInPhoneStorage() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    String content = pdfStreams(submitOnePage(activity));
    assertTrue("the page's picture", content.contains("/X0 Do"));
    assertFalse("no text layer with OCR off", content.contains(" Tr"));
  }

  @Test
  public void submitWithOcrGivesPdfTextLayer() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(1280, 960);
    MainActivity activity = AppHost.start();
    // English OCR data installed and verified earlier; OCR turned on in the PDF settings
    File tessdata = new File(MainActivity.configDir, "tessdata");
    tessdata.mkdirs();
    Files.copy(Paths.get("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata"), new File(tessdata, "eng.traineddata").toPath());
    Files.copy(Paths.get("/usr/share/tesseract-ocr/5/tessdata/pdf.ttf"), new File(tessdata, "pdf.ttf").toPath());
    Files.write(new File(tessdata, "ocr.verified").toPath(), "eng".getBytes(StandardCharsets.UTF_8));
    assertTrue(AppHost.await(() -> MainActivity.getCloudParcel(DestinationType.PDF) != null, 5000));
    CloudParcel settings = MainActivity.getCloudParcel(DestinationType.PDF);
    settings.setField(FieldType.DoOCR, "true");
    settings.setField(FieldType.OCRLanguagesCSV, "eng");
    activity.saveCloudParcel(settings);

    String content = pdfStreams(submitOnePage(activity));
    assertTrue("invisible text over the picture", content.contains("3 Tr"));
    assertTrue("\"Hello\" read from the page", content.contains("<0048><0065><006C><006C><006F>"));
    assertTrue("\"42\" read from the page", content.contains("<0034><0032>"));
  }

  /** The PDF's streams, inflated where compressed, as Latin-1 text. */
  private static String pdfStreams(File pdf) throws Exception {

    assertTrue(pdf.getName(), pdf.getName().matches("\\d{8}_\\d{6}\\.pdf"));
    String raw = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(raw.startsWith("%PDF"));
    StringBuilder text = new StringBuilder();
    Matcher stream = Pattern.compile("stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(raw);
    while (stream.find()) {
      byte[] data = stream.group(1).getBytes(StandardCharsets.ISO_8859_1);
      Inflater inflater = new Inflater();
      inflater.setInput(data);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      try {
        while (!inflater.finished()) {
          int n = inflater.inflate(buffer);
          if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
            break;
          out.write(buffer, 0, n);
        }
        text.append(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
      } catch (DataFormatException notCompressed) {
        text.append(stream.group(1));
      } finally {
        inflater.end();
      }
    }
    return text.toString();
  }

  private static File submitOnePage(MainActivity activity) throws Exception {

    PreviewOverlay overlay = (PreviewOverlay) activity.previewView.getPreviewOverlay();
    AppHost.showSurface(activity);
    overlay.requestCapture(false, false, false);
    AppHost.idle();
    AppHost.focus(activity);
    final String group = ".jpg." + MainActivity.getCurrentGroupId();
    assertTrue("page made", AppHost.await(() -> AppHost.files(MainActivity.contentDir, group).length == 1, 15000));

    overlay.startUpload();
    assertTrue("pdf stored", AppHost.await(() -> AppHost.files(MainActivity.storageDir, ".pdf").length == 1, 30000));
    assertEquals("the group's page went into the PDF", 0, AppHost.files(MainActivity.contentDir, group).length);
    assertEquals(0, activity.getPageCount());
    return AppHost.files(MainActivity.storageDir, ".pdf")[0];
  }
}
