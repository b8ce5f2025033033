/*
 * Loads an image from a content URI on a background thread and prepares it as a signature bitmap
 * for the UI. In color mode Leptonica strips the background, and the result is saved once as a PNG
 * in the target directory, with its path stored on MainActivity and in preferences. Otherwise the
 * bitmap is turned into 8-bit grayscale or a binarized black-and-white image in memory.
 * doInBackground fills the bitmap and errorMessage fields. showResult then reads them on the UI
 * thread and either hands the bitmap to the camera-preview overlay or the editor view, or shows
 * the error.
 */
package com.brivetia.skanappplus;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Edge;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.leptonica.android.WriteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes no task arguments, publishes integer progress, and returns true when the image was decoded
 * and processed.
 */
public class AddImageAsync extends AsyncTask<Void, Integer, Boolean>  {
    private final static String logTag = "AddImageAsync" ;

    private ProgressBar progressBar = null ;
    private CloudTransfer cloudTransfer = null;
    private String directory = null ;
    private String folderPath = null ;
    private String fileName = null ;
    private String errorMessage = null;
    private MainActivity activity = null;
    private boolean isAutoSave = false ;
    private boolean isIndeterminate = true ;
    private Uri uri = null ;
    private long fileSize = 0;
    private boolean isColor = true ;
    private boolean isCameraPreview = false ;
    private Bitmap bitmap = null ;
    private ColorModeType colorMode = ColorModeType.Color ;
    private ContentResolver resolver;

    public AddImageAsync(ContentResolver resolver, Uri uri, long fileSize , String directory,
                         String fileName, boolean isAutoSave, boolean isColor, boolean isCameraPreview, ColorModeType colorMode, ProgressBar progressBar, CloudTransfer cloudTransfer, MainActivity activity) {
        this.resolver = resolver;
        this.uri = uri;
        this.fileSize = fileSize;
        this.directory = directory;
        // MainActivity's storage directory plus a trailing separator, so "/x" becomes "/x/".
        this.folderPath = String.format("%s%s", MainActivity.storageDir, File.separator) ;
        this.fileName = fileName;
        this.isAutoSave = isAutoSave ;
        this.isColor = isColor ;
        this.isCameraPreview = isCameraPreview ;
        // Color input always runs in Color mode, so the passed colorMode matters only when isColor
        // is false, where it picks grayscale or black-and-white conversion.
        this.colorMode = isColor ? ColorModeType.Color : colorMode ;
        this.progressBar = progressBar ;
        // The bar starts indeterminate and turns determinate on the first value passed to
        // updateProgress.
        this.isIndeterminate = true ;
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(this.isIndeterminate) ;
        }
        this.cloudTransfer = cloudTransfer ;
        this.activity = activity ;
    }
    /**
     * Compresses the bitmap to PNG in memory and then writes the bytes to outputFile. It returns
     * false only when the file cannot be opened or compression fails; errors while writing,
     * flushing or closing are ignored.
     */
    private boolean saveBitmapAsPng(Bitmap bitmap, File outputFile) {
        FileOutputStream fileOutputStream = null ;
        try {
            fileOutputStream = new FileOutputStream(outputFile);
        } catch (FileNotFoundException ex) {
            Log.e(logTag, String.format("doSaveSignature. Ex:%s", ex.getMessage())) ;
        } catch (Exception ex) {
            Log.e(logTag, String.format("doSaveSignature. Ex:%s", ex.getMessage())) ;
        }

        if (fileOutputStream == null) {
            return false;
        }

        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream)) {
            AppLog.appendLog("doSaveSignature. Failed to save as JPEG " + outputFile.getAbsolutePath(), true);
            return false ;
        }

        try {
            ostream.flush();
        } catch (IOException ex) {
            // Don't care
        }

        byte[] jpegByteArray = ostream.toByteArray() ;
        try {
            fileOutputStream.write(jpegByteArray);
        } catch (IOException ex) {
            // Don't care
        }

        try {
            fileOutputStream.flush();
        } catch (IOException ex) {
            // Don't care
        }

        try {
            ostream.close();
        } catch (IOException ex) {
            // Don't care
        }

        try {
            fileOutputStream.close();
        } catch (IOException ex) {
            // Don't care
        }

        return true ;

    }
    /**
     * Drops everything from the last dot on, so "scan.v2.jpg" gives "scan.v2". The dot may sit in
     * a directory name, so "/a.b/c" gives "/a.b".
     */
    public static String stripExtension (String str) {
        // Get position of last '.'.

        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.

        if (pos == -1) return str;

        // Otherwise return the string, up to the dot.

        return str.substring(0, pos);
    }
    /**
     * Replaces bitmap with an 8-bit copy made through Leptonica, recycling each intermediate Pix
     * once the next one exists. Any exception is only logged.
     */
    private void convertToGrayscale()
    {
        try {
            Pix pixs1  = ReadFile.readBitmap(bitmap);
            Pix pixs2 = Scale.scaleWithoutSharpening(pixs1, 1.0f);
            pixs1.recycle();
            Pix pixs3 = Convert.convertTo8(pixs2);
            pixs2.recycle();
            bitmap = WriteFile.writeBitmap(pixs3);
            pixs3.recycle();

        } catch (Exception ex) {
            AppLog.appendLog(String.format("%s convert2Grayscale Ex:%s", logTag, ex.getMessage()), true);
        }
    }

    /**
     * Runs 8-bit conversion, background normalization, contrast normalization and then tiled
     * Sauvola binarization. bitmap is replaced only when binarization returns a result.
     */
    private void convertToBinary()
    {
        try {
            Pix pixs1  = ReadFile.readBitmap(bitmap);
            Pix pixs2 = Scale.scaleWithoutSharpening(pixs1, 1.0f);

            pixs1.recycle();
            Pix pixs3 = Convert.convertTo8(pixs2);
            pixs2.recycle();
            Pix pixs4 = AdaptiveMap.backgroundNormMorph(pixs3);
            pixs3.recycle();
            // If contrast normalization returns null, the binarizer falls back to the
            // background-normalized image pixs4.
            Pix pixs5 = AdaptiveMap.pixContrastNorm(pixs4, 10, 15, 80, 2,1);
            Pix pixs = Binarize.sauvolaBinarizeTiled(pixs5 == null ? pixs4 : pixs5);
            // The previous bitmap is recycled here, so any other holder of it can no longer draw
            // it.
            if (pixs != null) {
                bitmap.recycle();
                bitmap = WriteFile.writeBitmap(pixs);
            }

            // pixs5 and pixs can be null, so their recycles are guarded; pixs4 is freed on every
            // path that reaches this point.
            if (pixs5 != null) {
                pixs5.recycle();
            }
            pixs4.recycle();
            if (pixs != null) {
                pixs.recycle();
            }
        } catch (Exception ex) {
            AppLog.appendLog(String.format("%s convert2BW Ex:%s", logTag, ex.getMessage()), true);
        }
    }
    @Override
    protected Boolean doInBackground(Void... voids) {
            InputStream inputStream = null;

            try {
                inputStream = resolver.openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream);
                // When colorMode is neither GrayScale nor BW, the decoded bitmap is kept
                // unchanged.
                if (!this.isColor) {
                    if (colorMode == ColorModeType.GrayScale) {
                        convertToGrayscale() ;
                    } else if (colorMode == ColorModeType.BW) {
                        convertToBinary() ;
                    }
                }

                // Color input goes through background removal with its alpha channel kept. A null
                // result fails the task without setting errorMessage, so showResult shows nothing.
                if (this.isColor) {
                    Pix pixs = ReadFile.readBitmapWithAlpha(this.bitmap);
                    Pix pixs2 = Edge.removeBackground(pixs, 1.0f, ColorModeType.RemoveBackground.getValue());
                    pixs.recycle();
                    if (pixs2 == null) {
                        return false;
                    }

                    // For example, directory "/d" and fileName "sig.jpg" give "/d/sig.png";
                    // writeImpliedFormat picks the format from that extension.
                    String s = String.format("%s%s%s%s", this.directory, File.separator, stripExtension(fileName), ".png");
                    File outputFile = new File(s);
                    // An existing file is not overwritten. In that case bitmap stays the decoded
                    // image without background removal, and signaturePath is left unchanged.
                    if (!outputFile.exists()) {
                        if (!WriteFile.writeImpliedFormat(pixs2, outputFile)) {
                            pixs2.recycle();
                            this.errorMessage = MainActivity.getLocalizedString("error_file_save");
                            return false;
                        }
                        bitmap.recycle();
                        // Reloads from the saved PNG so the UI gets the background-removed image,
                        // then records the path both in the static field and in preferences.
                        bitmap = BitmapFactory.decodeFile(s);
                        MainActivity.signaturePath = s;
                        this.activity.savePreference("PathSignature", MainActivity.signaturePath);
                    }
                    pixs2.recycle();

                }
                return true ;
            } catch (IOException ex) {
                this.errorMessage = ex.getMessage();
            } catch (Exception ex) {
                this.errorMessage = ex.toString();
                ex.printStackTrace();
            } finally {
                // A close failure overwrites errorMessage but does not change a true result that
                // is already being returned.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        errorMessage = ex.getMessage();
                    }
                }

            }
            return false;
    }

    protected void updateProgress(Integer... progress) {
        if (progressBar != null) {
            if (isIndeterminate) {
                isIndeterminate = false;
                progressBar.setIndeterminate(isIndeterminate);
            }
            progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }
    @Override
    protected void onPostExecute(Boolean downloaded) {
        showResult(downloaded);
    }

    /**
     * Runs on the UI thread. Any exception, including a null previewView when reporting an
     * error, ends up in showError.
     */
    protected void showResult(Boolean added) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            if (added) {
                // In camera-preview mode the sign layout inside the camera_preview frame is made
                // visible and its DrawImageView receives the bitmap. Missing child views are
                // skipped silently.
                if (this.isCameraPreview) {
                    FrameLayout frameLayout = (FrameLayout) this.activity.findViewById(R.id.camera_preview);
                    View attachView = frameLayout.findViewById(MainActivity.signLayoutId);
                    if (attachView != null) {
                        attachView.setVisibility(View.VISIBLE);
                        View drawImageView = attachView.findViewById(MainActivity.drawImageViewId);
                        if (drawImageView != null) {
                            DrawImageView attachImageView = (DrawImageView) drawImageView;
                            attachImageView.setSignBitmap(this.bitmap, this.isColor);
                        }
                    }

                } else {
                    // Otherwise the editor view takes the bitmap; nothing happens when no editor
                    // view exists.
                    if (this.activity.editorView != null) {
                        this.activity.editorView.setSignBitmap(this.bitmap, this.isColor);
                    }
                }
            } else {
                if (this.errorMessage != null) {
                    // Reads previewView's toolbar height, so this throws when previewView is
                    // null; the catch below reports that instead.
                    this.activity.showMessage(this.errorMessage, this.activity.previewView.getToolbarHeight());
                }
            }
        } catch (Exception ex) {
            this.activity.showError(ex.getMessage());
        }
    }
}
