package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J16 in the editor: its voice-note button records (Robolectric's shadow recorder); apply keeps the note for the pages,
 * assigned to the destinations this scan goes to (a destination that is off leaves it out); cancel drops and deletes
 * the next one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class VoiceNoteTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void recordAssignDelete() throws Exception {

    MainActivity activity = AppHost.start();
    CloudParcel email = new CloudParcel(DestinationType.Email);
    email.addField(FieldType.Enabled, "false");
    email.addField(FieldType.IncludeVoiceMail, "true");
    activity.saveCloudParcel(email);
    SignatureTest.takePage(activity);
    AppHost.tap(activity, AppHost.thumbnail(activity, 0, 1), 0);

    AppHost.tap(activity, "cropMidRightRect");
    assertTrue(AppHost.await(activity::isRecording, 5000));
    AppHost.tap(activity, "cropRect");
    assertTrue(AppHost.await(() -> !activity.isRecording() && MainActivity.audioPath != null
        && "false".equals(MainActivity.getCloudParcel(DestinationType.Email).getField(FieldType.IncludeVoiceMail)), 5000));
    String note = MainActivity.audioPath;
    assertTrue(note, note.startsWith(MainActivity.contentDir) && note.endsWith(".3gp"));
    assertEquals(note, activity.getSharedPrefs().getString("PathAudio", null));

    AppHost.tap(activity, "cropMidRightRect");
    assertTrue(AppHost.await(activity::isRecording, 5000));
    AppHost.tap(activity, "firstPageRect");
    assertTrue(AppHost.await(() -> !activity.isRecording() && MainActivity.audioPath == null, 5000));
    assertEquals("", activity.getSharedPrefs().getString("PathAudio", null));
  }
}
