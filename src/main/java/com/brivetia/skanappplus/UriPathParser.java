/*
 * Splits a document-tree content URI string into a prefix running up to and including the first
 * path segment and its slash, a volume ending in a colon, and the folder names after the volume.
 * The parts can be read back one by one or rejoined by buildPath into a URI for any folder depth,
 * and parse clears earlier results so a parser can be reused.
 */
package com.brivetia.skanappplus;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class UriPathParser {

    private String volume;
    private String prefix;
    private ArrayList<String> segments = new ArrayList<String>();

    public UriPathParser(String fullPath) {
        prefix = "";
        volume = "";
        parse(fullPath);
    }

    public void parse(String fullPath) {

        clear();

        Uri uri = Uri.parse(fullPath);

        List<String> segments = uri.getPathSegments();

        if (segments == null || segments.size() <= 0) {
            return;
        }

        // get prefix
        // example: "content://com.android.externalstorage.documents/tree/"
        int startPos = fullPath.indexOf(segments.get(0));
        if (startPos > 0) {
            prefix = fullPath.substring(0, startPos + segments.get(0).length() + 1);
        }

        String lastSegment = uri.getLastPathSegment();

        // get volume
        // example: "primary:"
        startPos = lastSegment.indexOf(":");
        // With no colon, startPos stays -1, the volume stays empty and the whole last segment
        // becomes the name.
        if (startPos > 0) {
            volume = lastSegment.substring(0, startPos + 1);
        }

        // get the path segments
        String name = lastSegment.substring(startPos + 1);
        if (name == null || name.length() <= 0) {
            return;
        }

        String[] segs = name.split("/");
        if (segs == null || segs.length <= 0) {
            return;
        }

        for (String s : segs) {
            this.segments.add(s);
        }
    }

    private void clear() {
        this.segments.clear();
        this.prefix = "";
        this.volume = "";
    }

    public String getFileName() {
        // file name is the last segment
        if (this.segments.size() == 0) {
            // the folder itself is the filename
            return this.volume;
        }

        return this.segments.get(segments.size() - 1);
    }

    public String[] getPathParts() {
        String[] items = new String[this.segments.size() + 1];
        items[0] = this.volume;
        int i = 1;
        for (String segment : this.segments) {
            items[i] = segment;
            ++i;
        }
        return items;
    }

    /**
     * depth counts folders after the volume and must not exceed getSegmentCount() minus one; with
     * the example above, buildPath(1) encodes primary:DCIM to primary%3ADCIM and appends it to the
     * unencoded prefix.
     */
    public String buildPath(int depth) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.volume);

        int i = 0;
        while (--depth >= 0) {
            if (i > 0) {
                sb.append("/");
            }
            sb.append(this.segments.get(i));
            ++i;
        }

        String path = Uri.encode(sb.toString());
        return String.format("%s%s",this.prefix, path);
    }

    public int getSegmentCount() {
        //include the volume segment
        return this.segments.size() + 1;
    }
}
