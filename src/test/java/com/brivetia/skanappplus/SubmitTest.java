package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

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

/** Submit: the pages shot are closed by a tap on submit into a PDF that lands in the phone-storage folder, with a text layer when OCR is on. */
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
    String content = pdfStreams(submit(activity, 1));
    assertTrue("the page's picture", content.contains("/X0 Do"));
    assertFalse("no text layer with OCR off", content.contains(" Tr"));
  }

  @Test
  public void submitWithOcrGivesPdfTextLayer() throws Exception {

    AppHost.PhotoCamera.jpeg = invoicePhoto(1280, 960);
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

    String content = pdfStreams(submit(activity, 2));
    assertTrue("invisible text over the picture", content.contains("3 Tr"));
    String text = pdfText(content);
    for (String word : new String[] {"Lemon", "Garden", "invoice", "7731", "58", "Harbour", "street", "Millroad", "budget", "120"})
      assertEquals(word + " on both pages: " + text, 2, text.split("\\b" + word + "\\b", -1).length - 1);
    assertFalse(text.contains("\uFFFF"));
  }

  /** A photo of a plain invoice on a dark desk, as JPEG (the page lies on its side, as the host's photos do). */
  private static byte[] invoicePhoto(int width, int height) {

    Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(photo);
    canvas.drawColor(Color.rgb(40, 40, 40));
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    canvas.drawRect(width * 0.1f, height * 0.1f, width * 0.9f, height * 0.9f, paint);
    paint.setColor(Color.BLACK);
    paint.setTextSize(height / 16f);
    String[] lines = {"Lemon Garden Ltd", "invoice 7731", "58 Harbour street", "Millroad", "Office budget 120"};
    for (int i = 0; i < lines.length; i++)
      canvas.drawText(lines[i], width * 0.15f, height * (0.25f + 0.12f * i), paint);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
    return out.toByteArray();
  }

  /** The words of the PDF's text layer (its TJ arrays of UTF-16 hex strings), a space between words. */
  static String pdfText(String content) {

    StringBuilder text = new StringBuilder();
    Matcher word = Pattern.compile("\\[ (.*?) \\] TJ").matcher(content);
    while (word.find()) {
      Matcher unit = Pattern.compile("<([0-9A-F]{4})>").matcher(word.group(1));
      while (unit.find())
        text.append((char) Integer.parseInt(unit.group(1), 16));
      text.append(' ');
    }
    return text.toString();
  }

  /** The PDF's streams, inflated where compressed, as Latin-1 text. */
  static String pdfStreams(File pdf) throws Exception {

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

  /** pages shot with the shutter, then a tap on submit: the PDF stored in the phone-storage folder. */
  static File submit(MainActivity activity, int pages) throws Exception {

    AppHost.showSurface(activity);
    final String group = ".jpg." + MainActivity.getCurrentGroupId();
    for (int page = 1; page <= pages; page++)
      AppHost.shoot(activity, page);

    AppHost.tap(activity, "submitRect");
    assertTrue("pdf stored", AppHost.await(() -> AppHost.files(MainActivity.storageDir, ".pdf").length == 1, 60000));
    assertEquals("the group's pages went into the PDF", 0, AppHost.files(MainActivity.contentDir, group).length);
    assertEquals(0, activity.getPageCount());
    return AppHost.files(MainActivity.storageDir, ".pdf")[0];
  }
}
