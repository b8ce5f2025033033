/*
 * Deletes the checked rows of a FileListAdapter in the background, handling both plain file paths
 * and SAF content URIs along with each file's cached .thumb and .kwds files. For each handled row
 * the background pass publishes a percentage and the row index, and the UI-thread side removes
 * that row from the adapter. When done, it sets the checkbox visibility, reapplies the text filter
 * and refreshes the list.
 */
package com.brivetia.skanappplus;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Comparator;

public class DeleteFilesAsync extends AsyncTask<Void, Integer, Void>{


  private static final String TAG = "DeleteAsync";

  private FileListAdapter adapter = null;
  private String filterText = "";
  private ProgressBar progressBar = null;
  private CheckBox checkBox = null;
  private int deletedCount = 0;
  private Context context = null;


  public DeleteFilesAsync(Context ctx, FileListAdapter adapter, CheckBox checkBox, String filterText, ProgressBar progressBar) {
    super();
    this.context = ctx;
    this.adapter = adapter;
    this.checkBox = checkBox;
    this.filterText = filterText;
    this.progressBar = progressBar;
    deletedCount = 0;
  }

  /**
   * Empties a directory depth-first before deleting it, because File.delete fails on a non-empty
   * directory. Individual delete results are ignored, and it returns false only when an exception
   * is thrown. A non-directory argument is left alone and still returns true.
   */
  private boolean deleteRecursively(File file) {

    try {

      if (file != null && file.isDirectory()) {

        File[] files = file.listFiles();

        if (files != null && files.length > 0) {

          for (File f : files) {

            if (f.isDirectory())
              deleteRecursively(f);
            else
              f.delete();
          }
        }

        file.delete();
      }

      return true;
    } catch (Exception ex) {

      return false;
    }
  }

  @Override
  protected Void doInBackground(Void... params) {

    try{

      FileNode node;
      String path;
      String thumbPath;
      String kwdsPath;
      File srcFile;
      boolean bSaf;

      // Counts checked rows first so the percentage below has a fixed denominator; when the count
      // stays zero nothing is deleted.
      deletedCount = 0;

      for (int i=0; i<adapter.getCount(); i++) {

        node = adapter.getItemAt(i);

        if (node != null && node.isChecked()) {

          deletedCount++;
        }
      }

      int count = adapter.getCount();

      if (deletedCount > 0) {

        int j = 0;

        // Walks from the last row down so that removing row i on the UI thread never shifts the
        // indexes of rows still to be visited.
        for (int i=count-1; i>=0; i--) {

          node = adapter.getItemAt(i);

          if(node != null && node.isChecked()){

            path = node.getPath();

            // Rows flagged as deleted keep their cached files in the app temp folder; other rows
            // keep them in a .thumbnails folder derived from the file's path and label.
            thumbPath = node.isDeleted() ?
                    FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), node.getRelativePath(), ".thumb") :
                    FileNode.buildThumbnailPath(node.getPath(), node.getLabel(), ".thumbnails", ".thumb");


            kwdsPath = node.isDeleted() ?
                    FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), node.getRelativePath(), ".kwds") :
                    FileNode.buildThumbnailPath(node.getPath(), node.getLabel(), ".thumbnails", ".kwds");

            // Paths starting with content: are SAF URIs and must go through DocumentFile, since
            // File cannot reach them.
            bSaf = path.startsWith("content:");

            if(bSaf){

              Uri uri = Uri.parse(path);
              DocumentFile document = DocumentFile.fromSingleUri(context, uri);

              // Only a true result from delete() counts the row and clears its temp files; otherwise
              // the row is skipped, no progress is published and it stays in the list.
              if(document.delete()){

                // After an SAF delete, cached files are always looked up in the temp folder,
                // whatever the deleted flag chose above.
                thumbPath = FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), node.getRelativePath(), ".thumb");
                kwdsPath = FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), node.getRelativePath(), ".kwds");

                File thumbFile = new File(thumbPath);

                if(thumbFile.exists())
                  thumbFile.delete();

                File kwdsFile = new File(kwdsPath);

                if(kwdsFile.exists())
                  kwdsFile.delete();

                j++;
              }
              else{

                Log.e(TAG, String.format("Failed to delete SAF file:%s", document.getName()));
                continue;
              }

            }
            else {

              srcFile = new File(node.getPath());

              if(srcFile.exists()){

                // Only plain files get their .thumb and .kwds files removed; a folder is deleted
                // with its contents but its cached files are left in place.
                if (srcFile.isDirectory())
                  deleteRecursively(srcFile);
                else {
                  srcFile.delete();

                  File thumbFile = new File(thumbPath);

                  if(thumbFile.exists())
                    thumbFile.delete();

                  if(kwdsPath != null && !kwdsPath.isEmpty()) {

                    File kwdsFile = new File(kwdsPath);

                    if (kwdsFile.exists())
                      kwdsFile.delete();
                  }
                }

                j++;
              }
            }

            // Also published when a plain path no longer exists, so that row is still removed
            // while j does not grow. With 4 checked rows, the third deletion sends (3/4)*100 = 75
            // together with the row index.
            publishProgress((int)(((float) (j)/deletedCount)*100), Integer.valueOf(i));
          }

        }
      }
    }
    catch (Exception ex){

      ex.printStackTrace();
    }

    return null;
  }

  @Override
  protected void onProgressUpdate(Integer... values){

    reportProgress(values);
  }

  @Override
  protected void onPreExecute(){

    super.onPreExecute();

    if(progressBar != null){

      progressBar.setIndeterminate(true);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  protected void reportProgress(Integer... values){

    try {

      // values[1] is the row index and values[0] the percentage; any exception is swallowed so
      // later updates still run.
      adapter.removeItemAt(values[1]);

      if (progressBar != null)
        progressBar.setProgress(values[0]);
    }
    catch (Exception ex){

    }
  }

  @Override
  protected void onPostExecute(Void p){

    onDeleteFinished(p);
  }

  protected void onDeleteFinished(Void p){

    // The checkbox is shown only while more than one row remains.
    if(checkBox != null)
      checkBox.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

    // Reapplies the saved filter text after removals, when there is text and more than one row
    // remains.
    if(adapter.getCount() > 1 && !filterText.isEmpty())
      adapter.getFilter().filter(filterText);

    adapter.notifyDataSetChanged();

    if(progressBar != null){

      progressBar.setProgress(0);
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Orders folders before all other nodes, then compares labels ignoring case within each group.
   */
  Comparator<FileNode> fileComparator = new Comparator<FileNode>() {

    @Override
    public int compare(FileNode f1, FileNode f2) {

      return compareFileNodes(f1, f2);
    }

    public int compareFileNodes(FileNode f1, FileNode f2) {

      if (f1.getNodeType() == FileNodeType.Folder && f2.getNodeType() != FileNodeType.Folder)
        return -1;
      else if (f1.getNodeType() != FileNodeType.Folder && f2.getNodeType() == FileNodeType.Folder)
        return 1;
      else if (f1.getNodeType() == FileNodeType.Folder && f2.getNodeType() == FileNodeType.Folder)
        return (f1.getLabel().compareToIgnoreCase(f2.getLabel()));
      else
        return (f1.getLabel().compareToIgnoreCase(f2.getLabel()));
    }

  };
}
