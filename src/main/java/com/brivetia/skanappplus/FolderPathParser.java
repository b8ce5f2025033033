/*
 * Splits an absolute path at its first "Storage" marker into a prefix, the marker itself and the
 * folder names after it, and rebuilds names, relative paths and prefixes from those pieces.
 * setPath resets and refills this state, and every getter reads only from it.
 */
package com.brivetia.skanappplus;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class FolderPathParser {
    private String prefix = "" ;
    private String storageName = "";
    private ArrayList<String> segments = new ArrayList<>() ;

    public FolderPathParser(String absolutePath) {
        setPath(absolutePath);
    }

    public void setPath(String signFolder) {
        try {
            reset();
            // For "/mnt/Storage/a/b": start is 5, prefix is "/mnt/", storageName is "Storage" and
            // segments are [a, b]. getName then gives "b", getPath gives "a/b" and getPathUpTo(1)
            // gives "/mnt/Storage/a".
            int start = signFolder.indexOf("Storage");
            // A path that starts with the marker keeps an empty prefix. When the marker is absent,
            // start is -1, the substring below throws, and the catch leaves all fields empty.
            if (start > 0) {
                this.prefix = signFolder.substring(0, start);
            }
            int mStartLen = signFolder.length();
            int mStorageLen = "Storage".length() + start;
            if (mStorageLen > mStartLen) {
                mStorageLen = mStartLen;
            }

            this.storageName = signFolder.substring(start, mStorageLen);

            // Parsing on path

            if (mStorageLen > mStartLen) {
                signFolder = "";
            } else {
                signFolder = signFolder.substring(mStorageLen);
            }
            // Empty parts from leading, doubled or trailing separators are dropped, so "/a//b/"
            // yields [a, b].
            if (!signFolder.isEmpty() && signFolder.length() > 0) {
                Uri mTestUri = Uri.parse(signFolder);
                mTestUri.getPathSegments();
                if (signFolder != null && signFolder.length() > 0) {
                    String[] mParts = signFolder.split(File.separator);
                    if (mParts != null && mParts.length > 0) {
                        for (String part : mParts) {
                            if (!part.isEmpty()) {
                                this.segments.add(part);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    private void reset() {
        this.segments.clear();
        this.prefix="";
        this.storageName="";
    }

    public String getName() {
        if (this.segments.size()==0) {
            return this.storageName ;
        } else {
            return this.segments.get(this.segments.size() - 1);
        }
    }

    public String getPath() {
        StringBuilder sb = new StringBuilder() ;
        for(String part : this.segments) {
            if (sb.length() > 0) {
                sb.append(File.separator) ;
            }
            sb.append(part) ;
        }
        return sb.toString() ;
    }

    /**
     * Puts storageName first, so the array and getSegmentCount are always one longer than
     * segments.
     */
    public String[] getSegments() {
        int i = 1 ;
        String[] pathParts = new String[this.segments.size() + i] ;
        pathParts[0] = this.storageName ;
        for(String part: this.segments) {
            pathParts[i++] = part ;
        }
        return pathParts;
    }

    /**
     * index counts folders after the marker and must not exceed the number of segments, or get
     * throws.
     */
    public String getPathUpTo(int index) {
        final StringBuilder path = new StringBuilder() ;
        path.append(this.prefix) ;
        path.append(this.storageName) ;
        for(int i = 0 ; i < index ; i++) {
            path.append(File.separator) ;
            path.append(this.segments.get(i)) ;
        }
        return path.toString() ;
    }
    public int getSegmentCount() {
        return this.segments.size() +1 ;
    }
}
