/*
 * Lists the direct children of a Storage Access Framework document tree on a background thread and
 * hands them to a list adapter, folders first. onPreExecute shows the progress bar. queryDocuments
 * then runs two content-resolver queries, the tree root for the parent node and then its children,
 * and publishes a percentage for each visible child. onPostExecute installs the list, reapplies
 * the filter text and shows any error stored in errorMessage. When the root query is refused,
 * openDocumentTree asks the user to pick the tree again and the task returns an empty list.
 */
package com.brivetia.skanappplus;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@TargetApi(21)
public class BrowseSafTask extends AsyncTask<String,Integer,ArrayList<FileNode>> {
	@SuppressWarnings("unused")
	private static final String TAG = "BrowseAsyncSAF";
	
	private MainActivity             activity       = null;
	private String				     treeUri        = null;
	private FileListAdapter          adapter        = null;
	private CheckBox                 checkBox       = null;
	private String                   filterText     = "";
	private boolean                  flagged;
	private ProgressBar              progressBar    = null;
	
	private int                      totalCount     = 0;
	/**
	 * Set on the worker thread by queryDocuments and read in onPostExecute; while it stays null no
	 * message is shown.
	 */
	private String                   errorMessage   = null;
	private ContentResolver          contentResolver;
	
	public BrowseSafTask(String treeUri, ContentResolver contentResolver, FileListAdapter adapter, CheckBox checkBox, String filterText, boolean flagged, ProgressBar progressBar, MainActivity activity) { 
		this.treeUri	         = treeUri;
		this.contentResolver     = contentResolver;
		this.adapter             = adapter;
		this.checkBox            = checkBox;
		this.filterText          = filterText;
		this.flagged             = flagged;
		this.progressBar         = progressBar;
		this.activity            = activity;
    }

	public FileListAdapter getAdapter() {
		return this.adapter;
	}
	
	public CheckBox getCheckBox() {
		return this.checkBox;
	}
	
	public String getFilterText() {
		return this.filterText;
	}
	
	public boolean isFlagged() {
		return this.flagged;
	}
	
	public ProgressBar getProgressBar() {
		return this.progressBar;
	}
	
	/**
	 * Only affects a run when called before the task executes, because queryDocuments reads the
	 * field on the worker thread.
	 */
	public void setTreeUri(String treeUri) {
		this.treeUri = treeUri;
	}
	
	// Asks the user to grant access to the document tree (also MainActivity, for the SD card's folder)
	static void openDocumentTree(final MainActivity activity, final Uri initialUri)
	{
		// Posted to the UI thread because queryDocuments calls this from the background thread,
		// and the picker must be started from the activity.
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		    		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		    		// EXTRA_INITIAL_URI is only honoured from API 26, so older devices open the
		    		// picker at its default location.
		    		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
		    			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
		    		}
	                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	
	                // The chosen tree comes back to the activity's onActivityResult under request
	                // code 7895.
	                activity.startActivityForResult(intent, 7895);
		    	}
		    	catch (Exception exc) {
		    		
		    	}
		    }
		});
	}
	
    @Override
    protected ArrayList<FileNode> doInBackground(String... strings) {
    	return queryDocuments();
    }
    
	private ArrayList<FileNode> queryDocuments() {
		ArrayList<FileNode> newNodes = new ArrayList<FileNode>();
		
		try {
			// An empty URI means no folder has been picked yet, so the list stays empty and
			// onPostExecute shows the localized prompt. A null URI throws instead and is reported
			// through the generic catch below.
			if (this.treeUri.isEmpty()) {
				this.errorMessage = MainActivity.getLocalizedString("select_folder");
			}
			else {
				Cursor cursor;
				Uri treeUri = Uri.parse(this.treeUri);
				String documentBase = String.format("%s%s%s%s%s%s", treeUri.toString(), File.separator, "document", File.separator, Uri.encode(treeUri.getLastPathSegment()), Uri.encode(File.separator));
				// Turns the tree's document ID into a slash path, so primary:Scans becomes
				// primary/Scans; it prefixes each file's relative path.
				String folderBase = treeUri.getLastPathSegment().replace(":", File.separator);
		    	
				// Both URIs use the tree's own document ID: the first addresses the root folder
				// itself, the second its direct children.
				Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
				Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
				
				FileNode parent = null;
				
				try {
					cursor = contentResolver.query(parentUri, new String[] {
			                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
			                DocumentsContract.Document.COLUMN_MIME_TYPE,
			                DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
				}
				catch (SecurityException ex) {
					// The root query was refused, so the user is asked to pick the tree again,
					// starting at this folder. errorMessage is not set, so no message follows the
					// empty list.
					openDocumentTree(this.activity, parentUri);
					return newNodes;
				}
	        
				try {
					// If several rows come back, the last one becomes the parent; with no rows,
					// parent stays null and every child gets a null parent.
					while (cursor != null && cursor.moveToNext()) {
			        	String label = cursor.getString(0);
			        	parent = new FileNode(label, treeUri.toString(), FileNodeType.Folder, null);
			        	parent.markDeleted();
					}
				}
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}
	        
				cursor = contentResolver.query(childrenUri, new String[] {
						DocumentsContract.Document.COLUMN_DISPLAY_NAME,
						DocumentsContract.Document.COLUMN_MIME_TYPE,
	                	DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
	        
				try {
					// The count includes entries later skipped as hidden. With four rows of which
					// one starts with a dot, progress reaches only 25, 50 and 75.
					this.totalCount = ((cursor == null) ? 0 : cursor.getCount());
					if (this.totalCount > 0) {
						int currCount = 0;

						// Cancelling stops the scan early and the partial list is still sorted and
						// returned, though AsyncTask does not call onPostExecute for a cancelled
						// task.
						while (cursor.moveToNext() && !this.isCancelled()) {
							String label = cursor.getString(0);
							
							// Skip hidden files
							if (!label.startsWith(".")) {
								String documentId = cursor.getString(2);
								String path = String.format("%s%s", documentBase, label);
								String mimeType = cursor.getString(1);
		        		
								FileNode node;
		        		
								// Check for directories
								if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
									node = new FileNode(label, path, FileNodeType.Folder, parent);
									node.markDeleted();
									newNodes.add(node);
									currCount += 1;
								}
								else {
									node = new FileNode(label, path, FileNodeType.File, parent);
									node.setRelativePath(String.format("%s%s%s", folderBase, File.separator, label));
									node.markDeleted();
						        	
									// Which builder runs depends on the node's state after
									// markDeleted: a temp-folder path keyed by the relative path,
									// or a .thumbnails path beside the file.
									if (node.isDeleted()) {
										FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), node.getRelativePath(), ".thumb");
									}
									else {
										FileNode.buildThumbnailPath(node.getPath(), node.getLabel(), ".thumbnails", ".thumb");
									}
						        	
									// Same choice as above, for the .kwds suffix.
									if (node.isDeleted()) {
										FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), node.getRelativePath(), ".kwds");
									}
									else {
										FileNode.buildThumbnailPath(node.getPath(), node.getLabel(), ".thumbnails", ".kwds");
									}
						            
									newNodes.add(node);
									currCount += 1;
								}
	    	        		
								// Published once per visible entry, as a whole percentage of
								// totalCount.
								publishProgress((int) ((currCount / (float) this.totalCount) * 100));
							}
						} // end while
	        				
						if (newNodes.size() > 1) {
							Collections.sort(newNodes, comparator); // sort the child files and directories
						}
					}
				}
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		catch (SecurityException ex) {
			this.errorMessage = MainActivity.getLocalizedString("error_sdcard__folder_permission");
		}
		catch (Exception exc) {
			exc.printStackTrace();
			// Falls back to toString when the exception has no message, so a failure here always
			// leaves a message for onPostExecute.
			this.errorMessage = exc.getMessage() != null ? exc.getMessage() : exc.toString();
		}
		
		return newNodes;
	}
	
    // Sorts the folders first in alphabetical order followed by files in alphabetical order
    Comparator<FileNode> comparator = new Comparator<FileNode>() {
        @Override
        public int compare(FileNode file1, FileNode file2) {
            if (file1.getNodeType() == FileNodeType.Folder && file2.getNodeType() != FileNodeType.Folder) { // file1 goes before file2
                return -1;
            }
            else if (file1.getNodeType() != FileNodeType.Folder && file2.getNodeType() == FileNodeType.Folder) { // file1 goes after file2
                return 1;
            }
            else if (file1.getNodeType() == FileNodeType.Folder && file2.getNodeType() == FileNodeType.Folder) { // Both are folders
                return file1.getLabel().compareToIgnoreCase(file2.getLabel());
            }
            else { // Both are files
                return file1.getLabel().compareToIgnoreCase(file2.getLabel());
            }
        }
    };
	
    
    protected void onProgressUpdate(Integer... values) {
        if (this.progressBar != null) {
       		this.progressBar.setProgress(values[0]);
       	}
    }

    protected void onPreExecute() {
    	if (this.progressBar != null) {
    		this.progressBar.setIndeterminate(true);
     		this.progressBar.setVisibility(View.VISIBLE);
     	}
    }
    
    protected void onPostExecute(ArrayList<FileNode> newNodes) {
    	this.adapter.setItems(newNodes);

		// Reapplies the user's filter text to the new items; an empty filter leaves them all
		// shown.
		if (!this.filterText.isEmpty()) {
			this.adapter.getFilter().filter(this.filterText);
		}

		this.adapter.notifyDataSetChanged();

		// Show the check box only when there is more than one item
    	if (this.checkBox != null) {
			// The size is taken before filtering, so a filter that leaves one match still shows
			// the check box when the folder holds two or more items.
			this.checkBox.setVisibility((newNodes.size() > 1) ? View.VISIBLE : View.GONE);
    	}
    	
    	if (this.progressBar != null) {
    		this.progressBar.setProgress(0);
     		this.progressBar.setVisibility(View.GONE);
     	}

    	// Covers both the empty-URI prompt and exceptions caught in queryDocuments, and is shown
    	// after the progress bar is hidden.
    	if (this.errorMessage != null) {
    		this.activity.showMessage(this.errorMessage);
    	}
    }
}
