package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists one local folder's direct children. Hidden files and any "barcode.jpg" are left out, and
 * folders sort before files.
 */
public class BrowseFileTask extends AsyncTask<String,Integer,ArrayList<FileNode>> {
	@SuppressWarnings("unused")
	private static final String TAG = "BrowseAsyncSmartphone";
	
	private String                   folderPath     = null;
	private FileListAdapter          adapter        = null;
	private String                   filterText     = "";
	private ProgressBar              progressBar    = null;
	private CheckBox                 checkBox       = null;
	private int                      totalCount     = 0;
	private boolean                  checkBoxHidden = false;
	
	public BrowseFileTask(String folderPath, FileListAdapter adapter, CheckBox checkBox, String filterText, boolean checkBoxHidden, ProgressBar progressBar) { 
        this.folderPath      = folderPath;
        this.adapter         = adapter;
        this.checkBox        = checkBox;
        this.filterText      = filterText;
        this.progressBar     = progressBar;
        this.checkBoxHidden  = checkBoxHidden;
        this.totalCount      = 0;
    }

    @Override
    protected ArrayList<FileNode> doInBackground(String... strings) {

    	// Execute a background task and return the results
    	ArrayList<FileNode> newNodes = new ArrayList<FileNode>();
       	
		try {
			// A missing folder yields an empty list and no message. A null folderPath throws here
			// and also ends in an empty list.
			File folder = new File(folderPath);
			if (folder.exists()) {
				FileNode parent = new FileNode(folder.getName(), folder.getAbsolutePath(), FileNodeType.Folder, null);
	        	
				FilenameFilter filter = new FilenameFilter() {
		    		@Override
		    		public boolean accept(File dir, String name) {
		    			// The match ignores case, so "BARCODE.JPG" is excluded too. Excluded names
		    			// never count toward totalCount.
		    			return !name.equalsIgnoreCase("barcode.jpg");
		    		}
		    	};
	    		
		        // Make a list of all subdirectories and files at the path
				File[] items = folder.listFiles(filter);
	        	
		        this.totalCount = 0;
				if (items != null && items.length > 0) { // there are files or directories under this node
					this.totalCount = items.length;
					int currCount = 0; 
					
			        for (File childNode : items) {
			        	if (!childNode.isHidden()) {
			        		FileNode node = new FileNode(childNode.getName(),
								childNode.getAbsolutePath(),
						    	childNode.isDirectory() ? FileNodeType.Folder : FileNodeType.File, parent);
					
				        	newNodes.add(node);
				        	
				        	currCount++;
				        	
				        	if (this.totalCount > 0) {
				        		if (currCount <= this.totalCount) {
				        			publishProgress((int) ((currCount / (float) this.totalCount) * 100));
				        		}
				        	}
			        	}
			        	else {
			        		// This keeps the last update at 100. For items a, .h, b, c, d the
			        		// percentages are 20, then 50, 75 and 100 once the total drops to 4.
			        		this.totalCount -= 1; // hidden files do not get displayed so subtract from the total
			        	}
			        }
			        
			        if (newNodes.size() > 1) {
			        	Collections.sort(newNodes, comparator); // sort the child files and directories
			        }
		        }
			}
		}
		catch (Exception exc) {
			// An exception midway returns the nodes collected before it.
			exc.printStackTrace();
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
	
    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     *
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param newDirectories The result of the operation computed by {@link #doInBackground}.
     *
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object) 
     */
	@Override
    protected void onPostExecute(ArrayList<FileNode> newDirectories) {
    	this.adapter.setItems(newDirectories);
    	
    	if (this.checkBox != null) {
    		// The box is hidden when the caller asked for that or when at most one item is listed.
    		this.checkBox.setVisibility((this.checkBoxHidden || newDirectories.size() <= 1) ? View.GONE : View.VISIBLE);
    	}
    	
		if (!this.filterText.isEmpty()) {
			// Filter.filter runs asynchronously, so the unfiltered list can appear first.
			this.adapter.getFilter().filter(this.filterText);
		}
		
		this.adapter.notifyDataSetChanged();

    	if (this.progressBar != null) {
    		this.progressBar.setProgress(0);
     		this.progressBar.setVisibility(View.GONE);
     	}
    }

    /**
     * Runs on the UI thread after {@link #publishProgress} is invoked.
     * The specified values are the values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     *
     * @see #publishProgress(Object[]) 
     * @see #doInBackground
     */
    protected void onProgressUpdate(Integer... values) {
        if (this.progressBar != null) {
       		this.progressBar.setProgress(values[0]);
       	}
    }

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    @Override        
    protected void onPreExecute() {
    	if (this.progressBar != null) {
    		this.progressBar.setIndeterminate(true);
     		this.progressBar.setVisibility(View.VISIBLE);
     	}
    }
}
