package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.brivetia.skanappplus.messagefactory.Message2;
import com.brivetia.skanappplus.messagefactory.ListMessage;
import com.brivetia.skanappplus.messagefactory.MessageType;
import com.brivetia.skanappplus.messagefactory.ScheduledMessage;
import com.brivetia.skanappplus.messagefactory.StatusMessage;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import com.brivetia.skanappplus.pdf.Position;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Lists the children of parentNode on a remote computer and hands the sorted list to the adapter.
 * A null result means failure, with errorMessage set.
 */
public class BrowseTask extends AsyncTask<String, Integer, ArrayList<FileNode>> {
	private static final String TAG = "BrowseAsyncComputer";
	private String computerName = null;
	private FileListAdapter adapter = null;
	private CheckBox checkBox = null;
	private String filterText = "";
	private FileNode parentNode = null;
	private ProgressBar progressBar = null;
	private int count = 0, totalCount = 0;
	private boolean includeHidden = false;
	private FileNodeType nodeType = FileNodeType.Computer;
	private CloudTransfer transfer = null;
	private MainActivity activity = null;
	private String errorMessage = null;
	private UUID requestId = null;
	private volatile boolean cancelled = false;

	/**
	 * Constructor for BrowseTask
	 * @param computerName 
	 * 			The computer entry holding the address, the name and the path of the computer
	 * @param adapter 
	 * 			The adapter that holds the collection of displayed folders
	 * @param checkBox 
	 * 			The checkbox shown when more than one item is listed
	 * @param filterText 
	 * 			The text used to filter the browsed folder list
	 * @param totalCount 
	 * 			The count used to decide whether the checkbox is shown
	 * @param includeHidden 
	 * 			A flag indicating whether to include hidden folders or not
	 * @param progressBar 
	 * 			The progress bar to display during long-running operations
	 * @param parentNode 
	 * 			The parent list node to which the browsed folder list must be linked 
	 * @param nodeType 
	 * 			The type of the parent list node
	 * @param transfer 
	 * 			The transfer used to send the browse request
	 * @param activity 
	 * 			The calling activity instance 
	 */	
	public BrowseTask(String computerName, FileListAdapter adapter, CheckBox checkBox, String filterText, int totalCount, boolean includeHidden, ProgressBar progressBar, 
					  FileNode parentNode, FileNodeType nodeType, CloudTransfer transfer, MainActivity activity) {
		this.computerName = computerName;
		this.adapter = adapter;
		this.checkBox = checkBox;
		this.filterText = filterText;
		this.progressBar = progressBar;	
		this.cancelled = false;
		this.totalCount = totalCount;
		this.includeHidden = includeHidden;
		this.count = 0;
		this.parentNode = parentNode;
		this.nodeType = nodeType;
		this.transfer = transfer;
		this.activity = activity;
	}

	/**
     * Cancels any pending operations submitted for execution as part of cached browse requests
     */
    public void cancel() {
    	// Only sets a flag. It is checked once after the reply wait, so an ongoing wait is not cut
    	// short.
    	cancelled = true;
    }
    
    /**
     * Matches on computer name alone, ignoring case. For example, "PC1" matches "pc1".
     */
    private boolean containsNode(ArrayList<FileNode> items, FileNode toFind) {
		for (FileNode item : items) {
			if (item.getComputerName().equalsIgnoreCase(toFind.getComputerName())) {
				return true;
			}
		}
    	
		return false;
    }
    
	@Override 
	protected ArrayList<FileNode> doInBackground(String... params) {		
		ArrayList<FileNode> list = new ArrayList<FileNode>();
		try {
			if (nodeType == FileNodeType.Computer) {
				FlagHolder isComputerEnabled = new FlagHolder(false);
				// For Computer nodes, entries from listFolder are added before the reply is
				// requested. An entry whose path equals the parent's display name is skipped.
				ArrayList<TripleItem<String, String, String>> folders = transfer.listFolder(parentNode.displayName, isComputerEnabled); 
				if (folders != null) {
					FileNode item;
					for (TripleItem<String, String, String> folder : folders) {
						item = new FileNode(folder.getFirst(), "", FileNodeType.Computer, parentNode);
						item.displayName = parentNode.displayName;
						item.sourcePath = folder.getFirst();
						if (!item.displayName.equalsIgnoreCase(item.sourcePath)) {
							item.storagePath = folder.getSecond();
				   			list.add(item);
						}							
					}
				}
			}
				
			StringBuilder text = new StringBuilder();
	
			// Navigate down the selected path
			String ipAddress = MainActivity.getAccountPart(computerName, 0);
			String displayName = MainActivity.getAccountPart(computerName, 1);
			String tmpPath = MainActivity.getAccountPart(computerName, 2);
			
			// Send over the request and wait for the reply to finish
			FlagHolder isComputerEnabled = new FlagHolder(false);
			// uploadNode receives this object, and its offset is read afterwards as the reply wait
			// limit.
			Position replyTimeout = new Position(Go2GetNetwork.replyTimeoutMs);
			requestId = transfer.uploadNode(parentNode, nodeType, tmpPath, includeHidden, isComputerEnabled, replyTimeout, text);
			// A null requestId means the request was not sent. Its failure text is collected in
			// text.
			if (requestId == null) {
				if (isComputerEnabled.value) {
					// Pre-decrement with 6 gives at most 5 tries, 5000 ms apart, so up to about 25
					// s. Retries happen only if uploadNode flagged the computer as enabled. After
					// the first successful requestConnection there is one more upload, then the loop stops.
					int attemptsLeft = 6; 
					while (--attemptsLeft > 0) {
						Thread.sleep(5000); 
						// Retry
						if (transfer.requestConnection(ipAddress, displayName)) {
							requestId = transfer.uploadNode(parentNode, nodeType, tmpPath, includeHidden, isComputerEnabled, replyTimeout, text);
							break;
						}
					}
				}
				if (requestId == null) {
					 // Report failure
					 errorMessage = text.toString();
					 return null;
				}
			}
	
			Semaphore semaphore = transfer.getSemaphore(requestId);
			if (semaphore != null) {
				// The tryAcquire result is ignored. Processing continues whether the reply arrived
				// or the wait timed out, and a missing reply leaves message null.
				semaphore.tryAcquire(replyTimeout.offset, TimeUnit.MILLISECONDS);
				transfer.releaseSemaphore(requestId);
			} 
			
			// Assign the reply items to the file list
			Message2 message = transfer.getTransferItem(requestId); 
			// Cancellation drops the transfer and returns the entries gathered so far, unsorted.
			if (cancelled) {
				transfer.cancelTransfer(requestId);
				return list;				
			}
			
			if (message == null) {
				releaseSession();
				errorMessage = String.format(MainActivity.getLocalizedString("error_file_transfer_timeout"), String.format("%d %s", replyTimeout.offset / 1000, MainActivity.getLocalizedString("uom_second")));
				return list;
			}
			
			if (message != null) {
				if (message.getType() == MessageType.Error) {
					// An Error reply sets errorMessage, but the list is still returned and sorted.
					errorMessage = ((StatusMessage)message).getMessage();
				} else {
					FileNode item;
					String[] strs;
					String sep = File.separator, tmpPath2 = "";
					switch (nodeType) {
					case Computer:
	 	   				if (message.getType() == MessageType.GetHostNamesReply) {
	 	   					for (String computerItem : ((ScheduledMessage) message).getHostNames()) {
			   					item = new FileNode(computerItem, "", FileNodeType.Computer, parentNode);
								item.displayName = parentNode.displayName;
								item.sourcePath = parentNode.sourcePath;
			   					// Host names are deduplicated by name, ignoring case, against
			   					// everything already listed, including the listFolder entries.
			   					if (!containsNode(list, item)) {
			   						list.add(item);
			   					}
	 	   					}
			   			} else {
							errorMessage = MainActivity.getLocalizedString("error_unexpected_message_type_reply");				
			   			}
	 					break;
	 					
					case Drive:
		   				if (message.getType() == MessageType.GetFoldersReply) {
		   					for (String folderItem : ((ListMessage) message).getNames()) {
			   					item = new FileNode(folderItem, "", FileNodeType.Drive, parentNode);
								item.displayName = parentNode.displayName;
								item.sourcePath = parentNode.sourcePath;
			   					list.add(item);
		   					}
						} else {
							errorMessage = MainActivity.getLocalizedString("error_unexpected_message_type_reply");				
						}
						break;
	
					case Folder:
		   				if (message.getType() == MessageType.GetFoldersReply) {
		   					tmpPath2 = ((ListMessage)message).getRootFolderName();
		   					sep = File.separator;
		   					// A backslash in the reply path selects "\\" as separator, otherwise
		   					// the local one. A trailing separator is added, so "C:\\Docs" becomes
		   					// "C:\\Docs\\".
		   					if (tmpPath2.contains("\\")) {
		   						sep = "\\";
		   					}
		   					if (!tmpPath2.endsWith(sep)) {
		   						tmpPath2 += sep;
		   					}
		   					
		   					for (String folderItem : ((ListMessage) message).getNames()) {
		   						// Pattern.quote is needed because "\\" is a regex escape. Trailing
		   						// empty parts are dropped by split, so "C:\\Docs\\Sub\\" gives the
		   						// label "Sub".
		   						strs = folderItem.split(Pattern.quote(sep));
								
			   					// Create the folder item
		   						item = new FileNode(strs[strs.length-1], folderItem, FileNodeType.Folder, parentNode);
								item.displayName = parentNode.displayName;
								item.sourcePath = parentNode.sourcePath;
			   					list.add(item);
		   					}
		   					
		   					for (String aliasItem : ((ListMessage) message).getFileNames()) {
		   						// Aliases become File nodes with the full path. For example,
		   						// "a.txt" becomes "C:\\Docs\\a.txt".
		   						String filePath = String.format("%s%s", tmpPath2, aliasItem);
		   						
			   					// Create the file item
		   						item = new FileNode(aliasItem, filePath, FileNodeType.File, parentNode);
								item.displayName = parentNode.displayName;
								item.sourcePath = parentNode.sourcePath;
			   					list.add(item);
		   					}
		   				} else {
							errorMessage = MainActivity.getLocalizedString("error_unexpected_message_type_reply");				
		   				}
						break;

					default:
		 				break;
					}
				}
			}
			
			// Sort the node list
			if (list.size() > 1) {
				Collections.sort(list, sortComparator);
			}
			
	    } catch (Exception ex) {
	    	// The session is released before the error is recorded, and null is returned.
	    	ex.printStackTrace(); 
	    	releaseSession();
	    	errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
	        list = null;
	    }

		return list;
	}

	// Folders first, then the rest, each ordered by label
	Comparator<FileNode> sortComparator = new Comparator<FileNode>()
	{
		public int compare(FileNode node1, FileNode node2)
		{
			return compareNodes(node1, node2);
		}

		// Two non-folders are ordered by label only, whatever their types.
		public int compareNodes(FileNode node1, FileNode node2) {
			if (node1.getNodeType() == FileNodeType.Folder && node2.getNodeType() == FileNodeType.Folder) {
				return node1.getLabel().compareToIgnoreCase(node2.getLabel());
			
			} else if (node1.getNodeType() == FileNodeType.Folder && node2.getNodeType() != FileNodeType.Folder) {
				return -1;
		
			} else if (node1.getNodeType() != FileNodeType.Folder && node2.getNodeType() == FileNodeType.Folder) {
				return +1;
				
			} else {
				return node1.getLabel().compareToIgnoreCase(node2.getLabel());
			}

		}
	};

	/**
	 * Releases the reply semaphore, then cancels the transfer. Clearing requestId makes a second
	 * call do nothing, and exceptions are ignored.
	 */
	private void releaseSession() {
		try {
			if (requestId != null) {
				// Clean up the session in the worker's hash table
				Semaphore semaphore = transfer.getSemaphore(requestId);
				if (semaphore != null) {
					semaphore.release();
				}
				transfer.cancelTransfer(requestId);
				requestId = null;
			}			
		} catch (Exception ex) {
			// Ignore the exception
		}
	}
	
   @Override 
   protected void onProgressUpdate(Integer... progress) {
       if (progressBar != null) {
    	   progressBar.setProgress(progress[0]);
       }
   }
	
   @Override 
   protected void onPreExecute() {
	   if (progressBar != null) {
		   progressBar.setIndeterminate(true);
		   progressBar.setVisibility(View.VISIBLE);
	   }
   }
   
   @Override
   protected void onPostExecute(ArrayList<FileNode> data) {
	   // Null data leaves the adapter's current items in place.
	   if (data != null && adapter != null) {
		   adapter.setItems(data);
		   
		   // Update the filter if a filter text had previously been supplied
		   if (!filterText.isEmpty()) {
			   // The previous filter text is applied again to the new items.
			   adapter.getFilter().filter(filterText);
		   }
	
		   adapter.notifyDataSetChanged();
		   
		   // Show/hide the checkbox as needed
		   if (checkBox != null) {
			   // The checkbox is shown only when totalCount and the adapter count both exceed 1
			   // and hidden items are excluded.
			   checkBox.setVisibility(totalCount > 1 && adapter.getCount() > 1 && !includeHidden ? View.VISIBLE : View.GONE);
		   }
	   }
	   
	   if (progressBar != null) {
		   progressBar.setProgress(0);
		   progressBar.setVisibility(View.GONE);
	   }
	   
       // Show the error message (if any)
       if (errorMessage != null && ! errorMessage.isEmpty()) {
    	   // Any non-empty error releases the session before the message is shown.
    	   releaseSession();
    	   activity.showMessage(errorMessage);
       }
   }
}
