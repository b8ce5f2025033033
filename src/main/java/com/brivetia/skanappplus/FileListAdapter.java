/*
 * Backs a ListView of FileNode rows, each showing a checkbox, a thumbnail or type icon and a
 * label; tapping a thumbnail or label marks that row selected and forwards an item click to the
 * ListView. NameFilter narrows the shown list `items` by filtering the snapshot `allItems`, and
 * the add, insert and remove methods keep both lists in step so a later filter run neither loses
 * new entries nor brings back removed ones. In getView, each row reads its thumbnail and PDF
 * keyword note from side files whose paths are built from the item: a .thumbnails folder for live
 * items, the SkanAppPlus/Temp folder for deleted ones. setItems swaps in a new list and drops the
 * snapshot.
 */
package com.brivetia.skanappplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter over `items`, the list currently shown. `allItems` holds the unfiltered list and exists
 * only once getFilter has been called. Add and remove calls apply to both lists while `allItems`
 * exists.
 */
public class FileListAdapter extends ArrayAdapter implements Filterable {
    /**
     * Log tag used by the add, insert and remove methods when they catch an exception.
     */
    public static String TAG = "FilesAdapter";
    public int highlightColor = Color.argb(255, 149, 226, 255);
    public int defaultColor = Color.argb(255, 218, 218, 218);
    /**
     * Sentinel for selectedPosition meaning no row is selected; the constructor starts the
     * selection here.
     */
    public int noPosition = -1;
    /**
     * Index in the shown `items` of the row whose label is drawn black; thumbnail and label taps
     * in getView set it, and every other row is drawn light gray.
     */
    public int selectedPosition;
    /**
     * Written into the ListView's tag each time a row's thumbnail or label is tapped, just before
     * the item click is performed.
     */
    private int positionTag;
    private int thumbnailSize = 100;
    /**
     * Localized label placed between a PDF's name and its note in the row text; getView declares a
     * local of the same name that holds the .kwds path instead.
     */
    private String keywords = "";
    private Filter filter = null;
    private ArrayList<FileNode> items = null;
    private ArrayList<FileNode> allItems = null;
    /**
     * When true, every row's checkbox is GONE; the constructor sets it once.
     */
    private boolean checkboxHidden = false;

    /**
     * The given list becomes `items` by reference, so later changes through this adapter show in
     * the caller's list. The super call passes no objects because getCount and getItem are
     * overridden to read `items`.
     */
    public FileListAdapter(Context context, int imageSize, int position, ArrayList<FileNode> objects, boolean checkBoxHidden) {
        super(context, R.layout.row);
        this.items = objects;
        this.thumbnailSize = imageSize;
        this.positionTag = position;
        this.selectedPosition = noPosition;
        this.keywords = MainActivity.getLocalizedString("keywords_browse");
        this.checkboxHidden = checkBoxHidden;
    }

    @Override
    public void add(Object object) {
        // The cast sits outside addItem's try, so a non-FileNode argument throws
        // ClassCastException to the caller.
        addItem((FileNode) object);
    }

    /**
     * Only the currently shown `items` are changed, so entries hidden by the filter keep their
     * flag; any exception is caught and ignored.
     */
    public void setAllChecked(boolean checked) {
        try {
            for (FileNode item : this.items) {
                item.setChecked(checked);
            }

            // Redraws so each visible checkbox picks up the new state.
            notifyDataSetChanged();
        } catch (Exception ex) {

        }
    }

    /**
     * Appends to the end of both lists; the item is shown even if it would not match the current
     * filter, until the filter runs again.
     */
    public void addItem(FileNode item) {
        try {
            items.add(item);
            if (allItems != null) allItems.add(item);
        } catch (Exception ex) {
            Log.e(TAG, String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    public void insertItem(int location, FileNode item) {
        try {
            // Clamps location into 0..size: -3 becomes 0, and 10 on a 4-item list becomes 4, which
            // appends.
            if (location < 0) {
                location = 0;
            } else if (location > items.size()) {
                location = items.size();
            }
            // The item that will follow the new one marks where to insert into `allItems`. With
            // shown [A,C] and allItems [A,B,C], inserting X at 1 takes C as follower, and
            // indexOf(C)=2 gives allItems [A,B,X,C].
            FileNode next = location < items.size() ? items.get(location) : null;
            items.add(location, item);
            // With no follower the item is appended to `allItems`. If the follower is absent from
            // `allItems`, indexOf returns -1 and add throws; the catch logs it and `items` keeps
            // the new entry.
            if (allItems != null) allItems.add(next != null ? allItems.indexOf(next) : allItems.size(), item);
        } catch (Exception ex) {
            Log.e(TAG, String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Removes the first equal entry from each list; a list that lacks the item is left unchanged.
     */
    public void removeItem(FileNode item) {
        try {
            items.remove(item);
            if (allItems != null) allItems.remove(item);
        } catch (Exception ex) {
            Log.e(TAG, String.format("remove. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * The position indexes the shown `items`, and the removed object is then dropped from
     * `allItems` by equality. Returns false for an out-of-range position or a caught exception,
     * true otherwise.
     */
    public boolean removeItemAt(int position) {
        try {
            if (position >= 0 && position < items.size()) {
                FileNode removed = items.remove(position);
                if (allItems != null) allItems.remove(removed);
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("remove. Ex:%s", ex.getMessage()));
        }
        return false;
    }

    private Bitmap loadBitmap(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContext().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Works in three guarded stages: resolve the item, its side-file paths and the row view;
     * create a ViewHolder for a newly inflated row; then bind the checkbox, label, click handlers
     * and icon. A failure in the first stage returns convertView (null for a new row), a failure
     * in the second returns the bare inflated row, and a failure while binding leaves the row
     * partly bound.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View result;
        final FileNode item;
        String path = "";
        String keywords = "";
        ViewHolder holder = null;
        final LinearLayout.LayoutParams layoutParams;
        try {
            // An out-of-range position throws here and ends the method through the outer catch.
            item = this.getItemAt(position);
            try {
                // Live items take their .thumb and .kwds paths from FileNode.buildThumbnailPath
                // with a .thumbnails folder name; deleted items take them from the temp folder,
                // keyed by relative path. If building throws, both paths stay empty strings.
                if (!item.isDeleted()) {
                    path = FileNode.buildThumbnailPath(item.getPath(), item.getLabel(), ".thumbnails", ".thumb");
                    keywords = FileNode.buildThumbnailPath(item.getPath(), item.getLabel(), ".thumbnails", ".kwds");
                } else {
                    String localPath = MainActivity.getFolderPath("SkanAppPlus/Temp");
                    String itemPath = item.getRelativePath();
                    path = FileNode.buildTempPath(localPath, itemPath, ".thumb");
                    localPath = MainActivity.getFolderPath("SkanAppPlus/Temp");
                    itemPath = item.getRelativePath();
                    keywords = FileNode.buildTempPath(localPath, itemPath, ".kwds");
                }
            } catch (Exception ex) {
            }

            // Wrap-content, vertically centred params; they are applied to the thumbnail only when
            // a new holder is made.
            layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = android.view.Gravity.CENTER_VERTICAL;
            if (convertView != null) {
                // A recycled row: refresh the holder's views from it
                holder = (ViewHolder) convertView.getTag();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.img);
                holder.nameText = (TextView) convertView.findViewById(R.id.text);
                result = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(R.layout.row, parent, false);
            }
        } catch (Exception ex) {
            return convertView;
        }

        // Only a freshly inflated row needs a holder, and it is stored as the view's tag so that
        // recycling finds it.
        if (convertView == null) {
            try {
                holder = new ViewHolder();
                result.setTag(holder);

                holder.checkBox = (CheckBox) result.findViewById(R.id.chk);
                // A missing child view is replaced by a new, detached view, so the binding code
                // below runs without null checks even though that view is not part of the row
                // layout.
                if (holder.checkBox == null) {
                    holder.checkBox = new CheckBox(getContext());
                }
                holder.checkBox.setPadding(20, 20, 20, 20);

                holder.thumbnail = (ImageView) result.findViewById(R.id.img);
                if (holder.thumbnail == null) {
                    holder.thumbnail = new ImageView(getContext());
                    holder.thumbnail.setLayoutParams(layoutParams);
                } else {
                    holder.thumbnail.setLayoutParams(layoutParams);
                }

                holder.nameText = (TextView) result.findViewById(R.id.text);
                if (holder.nameText == null) {
                    holder.nameText = new TextView(getContext());
                    holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
                }
            } catch (Exception ex) {
                return result;
            }
        }

        try {
            // Visibility is reset on every bind because the Folder, Computer and Drive branches
            // below may have hidden the checkbox of a recycled row.
            holder.checkBox.setVisibility(checkboxHidden ? View.GONE : View.VISIBLE);
            holder.checkBox.setChecked(item.isChecked());
            holder.nameText.setText(item.getLabel());

            if (position == this.selectedPosition) {
                holder.nameText.setTextColor(Color.BLACK);
            } else {
                holder.nameText.setTextColor(Color.LTGRAY);
            }

            // Handlers are reattached on each bind so they capture this call's position. The
            // parent is cast to ListView, and the checkbox's new state is copied onto the node
            // that the ListView reports at that position.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View notUsed) {
                    try {
                        final ListView listView = (ListView) parent;
                        final CheckBox checkBox = ((CheckBox) notUsed);
                        final FileNode item = (FileNode) listView.getItemAtPosition(position);
                        if (item != null) item.setChecked(checkBox.isChecked());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // A thumbnail tap marks this row selected and tags the ListView with positionTag. It
            // then redraws so the label colors update, and fires the ListView's item click as if
            // the row itself had been tapped.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View notUsed) {
                    try {
                        final ListView listView = (ListView) parent;
                        selectedPosition = position;
                        listView.setTag(positionTag);

                        notifyDataSetChanged();
                        listView.performItemClick(listView, position, listView.getItemIdAtPosition(position));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Same selection path as the thumbnail tap.
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View notUsed) {
                    try {
                        final ListView listView = (ListView) parent;
                        selectedPosition = position;
                        listView.setTag(positionTag);

                        notifyDataSetChanged();
                        listView.performItemClick(listView, position, listView.getItemIdAtPosition(position));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // File rows pick their icon by file type; Folder, Computer and Drive rows get fixed
            // icons.
            if (item != null && item.getNodeType() == FileNodeType.File) {
                switch (item.getFileType()) {
                    case Audio: {
                        holder.thumbnail.setImageResource(R.drawable.ic_voicemail_black_24dp);
                        holder.checkBox.setChecked(item.isChecked());
                        holder.nameText.setText(item.getLabel());
                        break;
                    }
                    default:
                        // Evaluates as (not .bmp and not .png) or empty path. Such rows get an
                        // icon chosen by the label's extension and stop here; for example,
                        // song.MP3 lowercases to song.mp3 and gets the music icon. Only .bmp and
                        // .png labels with a path fall through to load the thumbnail.
                        if (!item.getLabel().toLowerCase().endsWith(".bmp") && !item.getLabel().toLowerCase().endsWith(".png") || path.isEmpty()) {
                            if (item.getLabel().toLowerCase().endsWith(".wav") ||
                                    item.getLabel().toLowerCase().endsWith(".mp3") ||
                                    item.getLabel().toLowerCase().endsWith(".wma")) {
                                holder.thumbnail.setImageResource(R.drawable.ic_queue_music_black_24dp);
                            } else if (item.getLabel().toLowerCase().endsWith(".mp4")) {
                                holder.thumbnail.setImageResource(R.drawable.ic_movie_creation_black_24dp);
                            } else if (item.getLabel().toLowerCase().endsWith(".apk")) {
                                holder.thumbnail.setImageResource(R.drawable.ic_android_black_24dp);
                            } else {
                                holder.thumbnail.setImageResource(R.drawable.ic_description_black_24dp);
                            }
                            break;
                        }

                        // This `file` variable is reused by the JPEG and PDF cases below, since
                        // all cases of a switch share one scope.
                        File file = new File(path);
                        // A missing or undecodable thumbnail file falls back to the generic photo
                        // icon.
                        if (file.exists()) {
                            Bitmap thumbnail;

                            thumbnail = BitmapFactory.decodeFile(path);
                            if (thumbnail != null) {
                                holder.thumbnail.setImageBitmap(thumbnail);
                            } else {
                                holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                            }
                        } else {
                            holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                        }
                        break;
                    // JPEG rows try the thumbnail file whatever the extension, and any exception
                    // shows the photo icon.
                    case JPEG:
                        try {
                            holder.checkBox.setChecked(item.isChecked());
                            holder.nameText.setText(item.getLabel());

                            file = new File(path);
                            if (file.exists()) {
                                Bitmap thumbnail;

                                thumbnail = BitmapFactory.decodeFile(path);
                                if (thumbnail != null) {
                                    holder.thumbnail.setImageBitmap(thumbnail);
                                } else {
                                    holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                                }
                            } else {
                                holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                            }
                        } catch (Exception ex) {
                            holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                        }
                        break;
                    // PDF rows show the decoded thumbnail if there is one and the PDF icon
                    // otherwise, then load the item's note from its .kwds file.
                    case PDF:
                        try {
                            file = new File(path);
                            if (file.exists()) {
                                Bitmap thumbnail = BitmapFactory.decodeFile(path);

                                if (thumbnail != null) {
                                    holder.thumbnail.setImageBitmap(thumbnail);
                                } else {
                                    holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                }
                            } else {
                                holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            }

                            holder.checkBox.setChecked(item.isChecked());
                            holder.nameText.setText(item.getLabel());

                            file = new File(keywords);
                            if (file.exists()) {
                                FileInputStream fileInput = null;
                                try {
                                    fileInput = new FileInputStream(file);
                                    // Reads the whole keyword file into one buffer sized from its
                                    // length with a single read call; new String decodes it with
                                    // the platform default charset.
                                    byte[] buffer = new byte[(int) file.length()];
                                    fileInput.read(buffer);
                                    fileInput.close();

                                    // The note set here is placed in the row label at the end of
                                    // getView.
                                    item.setNote(new String(buffer));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    if (fileInput != null) fileInput.close();
                                }
                            }
                        } catch (final FileNotFoundException ex) {
                            holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                        } catch (final IOException ex) {
                            holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                        } catch (final Exception ex) {
                            holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                        }
                        break;
                }

            } else if (item != null && item.getNodeType() == FileNodeType.Folder) {
                // Folder, Computer and Drive nodes marked modified hide their checkbox; the same
                // flag makes their label ".." below.
                if (item.isModified()) holder.checkBox.setVisibility(View.GONE);

                if (item.isModified()) {
                    holder.thumbnail.setImageResource(R.drawable.ic_folder_black_24dp);
                } else {
                    holder.thumbnail.setImageResource(R.drawable.ic_folder_black_24dp);
                }

            } else if (item != null && item.getNodeType() == FileNodeType.Computer) {
                if (item.isModified()) holder.checkBox.setVisibility(View.GONE);

                if (item.isModified()) {
                    holder.thumbnail.setImageResource(R.drawable.ic_desktop_windows_black_24dp);
                } else {
                    holder.thumbnail.setImageResource(R.drawable.ic_desktop_windows_black_24dp);
                }

            } else if (item != null && item.getNodeType() == FileNodeType.Drive) {
                if (item.isModified()) holder.checkBox.setVisibility(View.GONE);

                if (item.isModified()) {
                    holder.thumbnail.setImageResource(R.drawable.ic_storage_black_24dp);
                } else {
                    holder.thumbnail.setImageResource(R.drawable.ic_storage_black_24dp);
                }
            }

            // The final label overrides the earlier setText calls. A modified node reads "..". A
            // PDF labelled a.pdf with note tax reads a.pdf, CRLF, the keywords label, a space and
            // tax, and a null note prints as the text null.
            if (item != null) {
                holder.nameText.setText(item.isModified() ? ".." :
                        item.getFileType() == FileType.PDF ?
                                String.format("%s%s%s %s", item.getLabel(), "\r\n", this.keywords, item.getNote()) :
                                item.getLabel());
            }
        } catch (Exception ex) {
        }
        return result;
    }

    @Override
    public int getCount() {
        // Counts the shown `items`, so after filtering the ListView sees only the matches.
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return getItemAt(location);
    }

    /**
     * Throws IndexOutOfBoundsException for a location outside the shown list.
     */
    public FileNode getItemAt(int location) {
        return items.get(location);
    }

    @Override
    public void remove(Object object) {
        // As with add, the cast happens outside removeItem's try.
        removeItem((FileNode) object);
    }

    @Override
    public Filter getFilter() {
        // Creates one NameFilter and takes the snapshot on first call; later calls return the same
        // filter and keep the existing snapshot.
        if (filter == null) filter = new NameFilter();
        if (allItems == null) allItems = new ArrayList<FileNode>(items);
        return filter;
    }

    /**
     * super.clear empties ArrayAdapter's own list. The old `items` is cleared in place, which also
     * empties the caller's list if it was the one passed in, and passing the list already held
     * clears it before it is reassigned. Dropping `allItems` makes the next getFilter snapshot the
     * new list.
     */
    public void setItems(ArrayList<FileNode> items) {
        super.clear();
        if (this.items != null) this.items.clear();
        if (allItems != null) {
            allItems.clear();
            allItems = null;
        }
        this.items = items;
    }

    /**
     * Keeps nodes whose lowercased label contains the lowercased constraint, and keeps every
     * Folder node whatever its label.
     */
    class NameFilter extends Filter {
        @Override
        protected android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults result = new Filter.FilterResults();
            // The full list is snapshotted once, normally in getFilter on the UI thread. Later runs
            // filter that snapshot, not the already filtered `items`.
            if (allItems == null) allItems = new ArrayList<FileNode>(items);

            // A null or empty constraint restores a copy of the whole snapshot.
            if (constraint == null || constraint.length() == 0) {
                final ArrayList<FileNode> list = new ArrayList<FileNode>(allItems);
                result.values = list;
                result.count = list.size();
            } else {
                // Both sides are lowercased, so "Scan" matches the label "my scan 01.pdf".
                String filterString = constraint.toString().toLowerCase();
                final ArrayList<FileNode> list = allItems;
                int count = list.size();
                final ArrayList<FileNode> nList = new ArrayList<FileNode>(count);

                String filterableString;
                for (int i = 0; i < count; i++) {
                    final FileNode fileNode = list.get(i);
                    filterableString = fileNode.getLabel().toLowerCase();
                    if (filterableString.contains(filterString)) {
                        nList.add(fileNode);
                    } else if (fileNode.getNodeType() == FileNodeType.Folder) {
                        nList.add(fileNode);
                    } else {
                        String[] names = filterableString.split(" ");
                        for (String token : names) {
                            if (token.contains(filterString)) {
                                nList.add(fileNode);
                                break;
                            }
                        }
                    }
                }
                result.values = nList;
                result.count = nList.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, android.widget.Filter.FilterResults results) {
            // Runs on the UI thread and replaces `items` with the new result list, which is shared
            // with neither the snapshot nor the caller's original list.
            items = (ArrayList<FileNode>) results.values;
            // Zero matches invalidates the data set instead of only reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }

    }

    /**
     * Caches a row's three child views and is stored as that row's tag.
     */
    static class ViewHolder {
        protected TextView nameText;
        protected CheckBox checkBox;
        protected ImageView thumbnail;
    }
}
