package com.brivetia.skanappplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** The host's part of the start in tests: the service the activity starts and binds, run as the system would. */
final class AppHost {

  private static CloudTransfer service;
  private static org.robolectric.android.controller.ActivityController<MainActivity> controller;

  private AppHost() {
  }

  /** Launches MainActivity with CloudTransfer bound, then starts the service with the intent the activity sent. */
  static MainActivity start() {

    return start(true);
  }

  /** As start(); without the engine when engine is false (the service stays bound, its worker never starts). */
  static MainActivity start(boolean engine) {

    Application app = RuntimeEnvironment.getApplication();
    freshProcess();
    // The engine's idle workers look for work every 200 ms, so that stop() sees them end soon.
    AppLog.timeoutMillis = 200;
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    back.orientation = 90;
    ShadowCamera.addCameraInfo(0, back);
    PhotoCamera.taken = 0;
    service = Robolectric.buildService(CloudTransfer.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudTransfer.class),
        service.onBind(new Intent(app, CloudTransfer.class)));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    Intent started = shadowOf(app).getNextStartedService();
    if (engine)
      service.onStartCommand(started, 0, 1);
    idle();
    return activity;
  }

  /**
   * What a new process starts with, where earlier tests in this JVM left it otherwise: no receivers of their
   * activities on the process-wide LocalBroadcastManager, the camera view's preview shown (no page editor open), no
   * service start left over.
   */
  static void freshProcess() {

    try {
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
    CameraPreview.setDoHidePreview(true);
    // nor the service starts an earlier start of the app asked for
    while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
    }
  }

  /** Closes the activity and stops the service's engine, so no worker outlives the test. */
  static void stop() {

    if (controller != null)
      controller.pause().stop().destroy();
    if (service != null) {
      service.onDestroy();
      awaitEngineEnd(service);
    }
    controller = null;
    service = null;
    idle();
  }

  /** Waits (10 s at most) for the engine's worker threads to end, so that none writes into the next test's folders. */
  static void awaitEngineEnd(CloudTransfer stopped) {

    try {
      Field field = CloudTransfer.class.getDeclaredField("engine");
      field.setAccessible(true);
      final AppLog engine = (AppLog) field.get(stopped);
      if (engine == null)
        return;
      Thread waiter = new Thread(engine::waitForThreads);
      waiter.start();
      waiter.join(10000);
      if (waiter.isAlive())
        throw new IllegalStateException("engine workers still running 10 s after the service stopped");
    } catch (ReflectiveOperationException | InterruptedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The camera view's surface appears, as the window system would report it. */
  static void showSurface(MainActivity activity) {

    CameraPreview preview = activity.previewView;
    android.view.SurfaceHolder holder = ((android.view.SurfaceView) preview.getChildAt(0)).getHolder();
    preview.surfaceCreated(holder);
    preview.surfaceChanged(holder, android.graphics.PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
    // the preview runs a second before anyone presses the shutter (the overlay counts real time)
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    try {
      Thread.sleep(1000);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  /** The camera reports the focus it was asked for as found. */
  static void focus(MainActivity activity) {

    ShadowCamera camera = shadowOf(activity.camera);
    if (camera.hasRequestedAutoFocus())
      camera.invokeAutoFocusCallback(true, activity.camera);
    idle();
  }

  /** Runs what waits on the main looper and the tasks' background threads. */
  static void idle() {

    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits (up to timeoutMs) for done, idling the main looper between checks. */
  static boolean await(Callable<Boolean> done, long timeoutMs) throws Exception {

    long end = System.currentTimeMillis() + timeoutMs;
    while (System.currentTimeMillis() < end) {
      idle();
      if (done.call())
        return true;
      Thread.sleep(50);
      ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    return done.call();
  }

  /** The rectangle of a button that the camera view's overlay lays out as it draws (its field's name), after one draw of the window. */
  static android.graphics.Rect button(MainActivity activity, String rectField) {

    screenshot(activity);
    try {
      Field field = PreviewOverlay.class.getDeclaredField(rectField);
      field.setAccessible(true);
      return new android.graphics.Rect((android.graphics.Rect) field.get(activity.previewView.getPreviewOverlay()));
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** The window as it draws now. */
  static Bitmap screenshot(MainActivity activity) {

    android.view.View window = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(shot));
    return shot;
  }

  /** A finger's tap on the window at the middle of the overlay's button rectField. */
  static void tap(MainActivity activity, String rectField) {

    android.graphics.Rect rect = button(activity, rectField);
    tap(activity, rect.exactCenterX(), rect.exactCenterY(), 0);
  }

  /** A finger on the window at (x, y), held for holdMillis (a long press from 1000 on), then lifted. */
  static void tap(MainActivity activity, float x, float y, long holdMillis) {

    android.view.View window = activity.getWindow().getDecorView();
    long down = android.os.SystemClock.uptimeMillis();
    window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    if (holdMillis > 0) {
      ShadowLooper.idleMainLooper(holdMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
      try {
        Thread.sleep(holdMillis);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    long up = android.os.SystemClock.uptimeMillis();
    window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, up, android.view.MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  /** A finger put on the window at (x, y), moved to (toX, toY) in ten steps, and lifted there. */
  static void drag(MainActivity activity, float x, float y, float toX, float toY) {

    android.view.View window = activity.getWindow().getDecorView();
    long down = android.os.SystemClock.uptimeMillis();
    window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 10; i++)
      window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i * 20, android.view.MotionEvent.ACTION_MOVE,
          x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
    window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 220, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
    idle();
  }

  /** A finger on the window at the middle of view (a thumbnail of the strip, say), held for holdMillis. */
  static void tap(MainActivity activity, android.view.View view, long holdMillis) {

    int[] at = new int[2];
    view.getLocationInWindow(at);
    tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, holdMillis);
  }

  /** The thumbnail strip's item index, laid out, once the strip shows count pages (10 s at most). */
  static android.view.View thumbnail(MainActivity activity, int index, int count) throws Exception {

    final androidx.recyclerview.widget.RecyclerView strip = (androidx.recyclerview.widget.RecyclerView)
        ((android.view.ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(2);
    if (!await(() -> strip.getAdapter().getItemCount() == count, 10000))
      throw new AssertionError("the strip shows " + strip.getAdapter().getItemCount() + " pages, not " + count);
    button(activity, "micRect");
    return strip.getLayoutManager().findViewByPosition(index);
  }

  /** A page taken by a tap on the shutter (the camera's surface shown), once the engine has made it: pages in all. */
  static void shoot(MainActivity activity, final int pages) throws Exception {

    tap(activity, "autoRect");
    focus(activity);
    final String group = ".jpg." + MainActivity.getCurrentGroupId();
    if (!await(() -> files(MainActivity.contentDir, group).length == pages && files(MainActivity.pendingRawDir, ".raw").length == 0, 15000))
      throw new AssertionError("page " + pages + " not made");
    // the shutter takes the next picture once this one's animation (800 ms of real time) is over
    Thread.sleep(800);
  }

  /** Files in folder whose names contain part. */
  static File[] files(String folder, final String part) {

    File[] found = new File(folder).listFiles((dir, name) -> name.contains(part));
    return found == null ? new File[0] : found;
  }

  /** A photo of a white page with dark text lines on a dark desk, as JPEG. */
  static byte[] pagePhoto(int width, int height) {

    return pagePhoto(width, height, new android.graphics.RectF(0.2f, 0.15f, 0.8f, 0.85f));
  }

  /** As pagePhoto, the page over sheet's share of the photo as the camera hands it (on its side: its bottom is the left). */
  static byte[] pagePhoto(int width, int height, android.graphics.RectF sheet) {

    Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(photo);
    canvas.drawColor(Color.rgb(40, 40, 40));
    Paint paint = new Paint();
    paint.setColor(Color.WHITE);
    canvas.drawRect(width * sheet.left, height * sheet.top, width * sheet.right, height * sheet.bottom, paint);
    paint.setColor(Color.BLACK);
    paint.setTextSize(height / 12f);
    canvas.drawText("Hello scanner 42", width * (sheet.left + 0.05f), height * (sheet.top + 0.3f), paint);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
    return out.toByteArray();
  }

  /** A white page with "Hello scanner 42" in large black type, written to file as JPEG. */
  static File textPage(File file) throws IOException {

    Bitmap picture = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.WHITE);
    Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    ink.setColor(Color.BLACK);
    ink.setTextSize(90);
    new Canvas(picture).drawText("Hello scanner 42", 60, 230, ink);
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }

  /**
   * Robolectric's camera, whose pictures are the given JPEG (its own hands over 0 bytes), handed on the main looper,
   * the looper of the thread that opened the camera, as a camera does (auto capture asks from a worker); counts the
   * pictures taken.
   */
  @Implements(Camera.class)
  public static class PhotoCamera extends ShadowCamera {

    static byte[] jpeg = new byte[0];
    static int taken = 0;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {

      taken++;
      new android.os.Handler(Looper.getMainLooper()).post(() -> {
        if (shutter != null)
          shutter.onShutter();
        if (picture != null)
          picture.onPictureTaken(jpeg, null);
      });
    }
  }

  /** Robolectric's YuvImage, whose JPEG encoder does nothing: NV21 frames encoded in Java. */
  @Implements(android.graphics.YuvImage.class)
  public static class Nv21Image {

    @org.robolectric.annotation.RealObject
    private android.graphics.YuvImage real;

    @Implementation
    protected boolean compressToJpeg(android.graphics.Rect rect, int quality, java.io.OutputStream stream) {

      byte[] data = real.getYuvData();
      int width = real.getWidth();
      int height = real.getHeight();
      int[] argb = new int[rect.width() * rect.height()];
      for (int y = rect.top; y < rect.bottom; y++) {
        for (int x = rect.left; x < rect.right; x++) {
          int luma = data[y * width + x] & 0xff;
          int uv = width * height + (y / 2) * width + (x & ~1);
          int v = (data[uv] & 0xff) - 128;
          int u = (data[uv + 1] & 0xff) - 128;
          int r = Math.max(0, Math.min(255, Math.round(luma + 1.402f * v)));
          int g = Math.max(0, Math.min(255, Math.round(luma - 0.344f * u - 0.714f * v)));
          int b = Math.max(0, Math.min(255, Math.round(luma + 1.772f * u)));
          argb[(y - rect.top) * rect.width() + (x - rect.left)] = Color.rgb(r, g, b);
        }
      }
      return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
  }
}
