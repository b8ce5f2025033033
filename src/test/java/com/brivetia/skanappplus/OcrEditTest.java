package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.brivetia.skanappplus.pdf.GPDFContents;
import com.brivetia.skanappplus.pdf.PdfPageProcessor;
import com.brivetia.skanappplus.pdf.TextRun;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J17 from the app's start: a PDF of the phone's folder, checked in the file list, opens on the OCR pad; a tap on a
 * word edits it; the back key saves the edit into the PDF and closes the pad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrEditTest {

  @After
  public void tearDown() {
    AppHost.stop();
  }

  /** The file list's one file opened on the OCR pad; its text runs. */
  private static GPDFContents openOnPad(MainActivity activity) throws Exception {
    Dialog files = FileListTest.browse(activity, "smartphoneRect");
    FileListTest.labels(files, 1);
    FileListTest.check(files, 0);
    FileListTest.click(files, "OCR");
    assertTrue(AppHost.await(() -> activity.editorView != null && activity.editorView.getTag() != null
        && ((View) activity.editorView.getParent()).getVisibility() == View.VISIBLE && activity.editorView.getWidth() > 0, 20000));
    return (GPDFContents) activity.editorView.getTag();
  }

  @Test
  public void wordEditedOnPadIsSavedIntoPdfOnLeaving() throws Exception {

    MainActivity activity = AppHost.start(false);
    String ocrBase = MainActivity.configDir + File.separator;
    new File(ocrBase, "tessdata").mkdirs();
    for (String name : new String[] {"eng.traineddata", "pdf.ttf"})
      Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata", name).toPath(), new File(ocrBase + "tessdata", name).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    // A PDF with a text layer in the phone's folder.
    File jpeg = AppHost.textPage(new File(MainActivity.tempDir, "ocrpage.jpg"));
    File pdf = new File(MainActivity.storageDir, "ocredit.pdf");
    assertEquals(0, PdfPageProcessor.createPdf(MainActivity.tempDir + File.separator, pdf.getAbsolutePath(), "", Collections.singletonList(jpeg.getAbsolutePath()),
        0, ColorModeType.Color.getValue(), false, false, 90, "", ocrBase, "eng", null));

    GPDFContents contents = openOnPad(activity);
    DrawImageView pad = activity.editorView;
    TextRun hello = null;
    for (TextRun run : contents.getSegments())
      if (run.getText().contains("Hello"))
        hello = run;
    // the word where the pad draws it
    Bitmap page = pad.getOriginalBitmap();
    float s = Math.min(pad.getWidth() / (float) page.getWidth(), pad.getHeight() / (float) page.getHeight());
    RectF word = TextRun.transformRect(hello.getBounds(), s, s, (pad.getWidth() - page.getWidth() * s) / 2f / s,
        (pad.getHeight() - page.getHeight() * s) / 2f / s);
    int[] at = new int[2];
    pad.getLocationInWindow(at);
    Dialog before = ShadowDialog.getLatestDialog();
    AppHost.tap(activity, at[0] + word.centerX(), at[1] + word.centerY(), 0);
    AlertDialog edit = (AlertDialog) FileListTest.nextDialog(before);
    ((EditText) FileListTest.find(edit.getWindow().getDecorView(), EditText.class)).setText("Howdy");
    edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.idle();

    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(AppHost.await(() -> ((View) pad.getParent()).getVisibility() == View.GONE, 20000));

    contents = openOnPad(activity);
    assertTrue(contents.describeSegments(), contents.describeSegments().contains("Howdy"));
    assertTrue(contents.describeSegments(), contents.describeSegments().contains("scanner"));
  }
}
