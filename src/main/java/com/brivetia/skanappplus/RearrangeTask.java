/*
 * Builds the page list for rearranging. onPreExecute copies the adapter's items on the UI thread.
 * The background step then adds a ScanItem for each visible file in sourceDir whose name ends in
 * the current group suffix, publishes percent progress, and sorts and renumbers the list.
 * onPostExecute replaces the adapter's items with the result and may show a drag tip. The
 * background step works only on the copy, never on the list held by the adapter.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/* Asynchronous task that loads the page files for rearranging */
public class RearrangeTask extends AsyncTask<String, Integer, List<ScanItem>> {
    private static final String tag = "RearrangeAsync";

    private String sourceDir = null;
    private String targetDir = null;
    private ThumbnailAdapter itemStore = null;
    private ProgressBar progressBar = null;
    private int maxProgress = 100;
    private int fileCount = 0;
    private int hintLimit = 10;
    private boolean showTip = true;
    private List<ScanItem> currentItems = null;

    private MainActivity activity;

    public RearrangeTask(String s, String t, ThumbnailAdapter is, int p_max, int s_cnt, ProgressBar pb, MainActivity a) {
        sourceDir = s;
        targetDir = t;
        itemStore = is;
        maxProgress = p_max;
        hintLimit = s_cnt;
        progressBar = pb;
        fileCount = 0;

        activity = a;
    }

    @Override
    protected List<ScanItem> doInBackground(String... params) {
        return scanFiles(params);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onPreExecute() {
        currentItems = new ArrayList<ScanItem>(itemStore.getItems());
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(List<ScanItem> result) {
        finishRearrange(result);
    }

    /**
     * Orders items by name ignoring case, so "a.1" sorts before "B.1".
     */
    Comparator<ScanItem> comparator = new Comparator<ScanItem>() {
        @Override
        public int compare(ScanItem lhs, ScanItem rhs) {
            return compareItems(lhs, rhs);
        }

        public int compareItems(ScanItem lhs, ScanItem rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    protected List<ScanItem> scanFiles(String... params) {
        // With group id 3 the suffix is ".3", so "p1.jpg.3" is accepted and "p1.3.jpg" is not.
        // endsWith is case-sensitive, while barcode.jpg is refused in any letter case.
        final String suffix = String.format(".%d", MainActivity.getCurrentGroupId());
        // New pages are appended to a copy of the list from getItems, and that copy is sorted and
        // returned.
        List<ScanItem> items = currentItems;

        try {
            File tDir = new File(targetDir);
            if (!tDir.exists()) {
                tDir.mkdirs();
            }

            File dir = new File(sourceDir);
            if (dir.exists()) {
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        if (s.equalsIgnoreCase("barcode.jpg"))
                            return false;
                        return s.endsWith(suffix);
                    }
                });
                fileCount = 0;

                if (files != null && files.length > 0) {
                    fileCount = files.length;

                    int curProgress = 0;
                    int cnt = 0;

                    for (File file : files) {
                        // Hidden files are removed from fileCount so the percentage counts only
                        // visible files. With 5 files and the first one hidden, progress reads 25,
                        // 50, 75 and 100.
                        if (file.isHidden()) {
                            fileCount--;
                        } else {
                            // cnt numbers new items in listing order. These indexes are
                            // overwritten below when the list holds two or more items.
                            items.add(new ScanItem(null,
                                    file.getAbsolutePath(),
                                    itemStore.getThumbPath(file.getName()),
                                    file.getName(),
                                    ++cnt));

                            curProgress++;

                            if (fileCount > 0 && curProgress <= fileCount) {
                                publishProgress((int) ((float) curProgress / fileCount * 100.0f));
                            }
                        }
                    }

                    // After sorting, every item, old and new, gets a 1-based index in name order.
                    if (items.size() > 1) {
                        Collections.sort(items, comparator);
                        int i = 0;
                        for (ScanItem p : items)
                            p.setIndex(++i);

                        // The tip counter is saved and the tip shown for the first two sortings: a
                        // stored 0 saves 1, a stored 1 saves 2, and a stored 2 gives 3, which
                        // hides the tip without saving. Runs with fewer than two items or no
                        // matching files leave showTip true.
                        int c = activity.getShownRvaCount() + 1;
                        if (c >= 3)
                            showTip = false;
                        else
                            activity.setInt("ShownRVACount", c);
                    }
                }
            }
        } catch (Exception ex) {
            // On an exception, the items gathered so far are still returned and replace the
            // adapter's items.
            ex.printStackTrace();
        }

        return items;
    }

    protected void updateProgress(Integer... values) {
        if (progressBar != null) {
            progressBar.setProgress(values[0]);
        }
    }

    protected void finishRearrange(List<ScanItem> items) {
        try {
            // The list returned by getItems is cleared and refilled, and only then is the adapter
            // notified of the change.
            List<ScanItem> store = itemStore.getItems();
            store.clear();
            store.addAll(items);
            itemStore.notifyDataSetChanged();

            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            if (showTip)
                activity.showMessage(MainActivity.getLocalizedString("tip_longpress_drag"));

        } catch (Exception ex) {
            Log.e(tag, String.format("RearrangeAsync Ex:%s", ex.getMessage()));
        }
    }
}
