package com.brivetia.skanappplus;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: holds the camera preview and starts the program's parts.
 */
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }
}
