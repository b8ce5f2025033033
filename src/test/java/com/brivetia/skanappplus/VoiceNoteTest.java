package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J16: a voice note is recorded (Robolectric's shadow recorder), assigned to the pages, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

  private static final Executor NOW = Runnable::run;

  @Test
  public void recordAssignDelete() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    new AudioRecorderStartTask(null, null, activity).executeOnExecutor(NOW);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isRecording());

    new StopAudioRecorderTask(null, null, activity).executeOnExecutor(NOW);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isRecording());
    String note = MainActivity.audioPath;
    assertTrue(note, note.startsWith(MainActivity.getFolderPath("SkanAppPlus/Content")) && note.endsWith(".3gp"));
    assertEquals(note, activity.getSharedPrefs().getString("PathAudio", null));

    // The shadow recorder writes no bytes: the file the microphone would have filled.
    File file = new File(note);
    assertTrue(file.createNewFile());
    new DeleteAudioAsync(note, null, activity).executeOnExecutor(NOW);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(file.exists());
    assertNull(MainActivity.audioPath);
    assertEquals("", activity.getSharedPrefs().getString("PathAudio", null));
  }
}
