/*
 * Parses a comma-separated location of the form root,volume,path into a root name, an optional
 * volume name and a list of folders, and rebuilds display names, path arrays and prefixes from
 * them. The folder path is split on a backslash when it contains one, otherwise on the platform
 * separator. That separator is reused when paths are rebuilt.
 */
package com.brivetia.skanappplus;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FolderTreeComputer {
    private static String logTag = "FolderTreeComputer" ;
    private String rootName = "" ;
    private String volumeName = "" ;
    private ArrayList<String> folders = new ArrayList<>() ;
    private String separator = File.separator ;
    public FolderTreeComputer(String absolutePath) {
        setAbsolutePath(absolutePath);
    }
    public void setAbsolutePath(String parts) {
        try {
            clearFolders();
            // Fields are taken in order, and the index advances only past a non-empty field. An
            // empty field therefore stops later ones from being read: "R,,a/b" sets only the root.
            String[] pathParts = parts.split(",") ;
            if (pathParts != null && pathParts.length >= 1) {
                int partIndex = 0 ;
                if (!pathParts[partIndex].isEmpty()) {
                    this.rootName = pathParts[partIndex++];
                }
                if (pathParts.length > partIndex && !pathParts[partIndex].isEmpty()) {
                    this.volumeName = pathParts[partIndex++];
                }
                if (pathParts.length > partIndex && !pathParts[partIndex].isEmpty()) {
                    String path = pathParts[partIndex++];
                    if (!path.isEmpty() && path.length() > 0) {
                        // For "R,V,a\b\c" the separator becomes a backslash and folders are [a, b,
                        // c]. Pattern.quote makes the backslash split literally.
                        if (path.contains("\\")) {
                            this.separator = "\\";
                        }
                        if (path != null && path.length() > 0) {
                            String[] mParts = path.split(Pattern.quote(this.separator));
                            if (mParts != null && mParts.length > 0) {
                                for (String part : mParts) {
                                    if (!part.isEmpty()) {
                                        this.folders.add(part);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("setAbsolutePath. Ex:%s", ex.getMessage())) ;
        }
    }
    public String getRootName() {
        return this.rootName ;
    }
    public String getVolumeName() {
        return this.volumeName ;
    }
    private void clearFolders() {
        this.folders.clear();
    }

    /**
     * With no folders, the volume name is returned, or the root name when there is no volume.
     */
    public String getLastFolder() {
        if (this.folders.size()==0) {
            if (!this.volumeName.isEmpty()) {
                return this.volumeName ;
            } else {
                return this.rootName ;
            }
        } else {
            return this.folders.get(this.folders.size() - 1);
        }
    }
    /**
     * Joins folders with the separator and adds a trailing one, as in "a\b\c\"; with no folders
     * the result is empty.
     */
    public String getFolderPath() {
        StringBuilder sb = new StringBuilder() ;
        boolean isFolderFound = false ;
        for(String part : this.folders) {
            if (sb.length() > 0) {
                sb.append(this.separator) ;
            }
            sb.append(part) ;
            isFolderFound = true ;
        }
        if (isFolderFound) {
            sb.append(this.separator) ;
        }
        return sb.toString() ;
    }
    /**
     * Root comes first, then the volume if set, then each folder; the length always equals
     * getSegmentCount.
     */
    public String[] getPathParts() {
        int i = 1 ;
        if (!this.volumeName.isEmpty()) {
            i++ ;
        }
        String[] pathParts = new String[this.folders.size() + i] ;
        int index = 0 ;
        pathParts[index] = new String(this.rootName) ;
        if (!this.volumeName.isEmpty()) {
            pathParts[++index] = new String(this.volumeName);
        }
        for(String part: this.folders) {
            pathParts[++index] = part ;
        }
        return pathParts;
    }

    /**
     * containSegments counts root, volume and folders as in getPathParts, and the result uses the
     * comma format that setAbsolutePath reads. For "R,V,a\b\c": 0 gives "R", 1 gives "R,V," and 3
     * gives "R,V,a\b\". Without a volume, only the root name is returned.
     */
    public String getPathPrefix(int containSegments) {
        final StringBuilder path = new StringBuilder() ;
        path.append(this.rootName) ;
        int index = containSegments-1 ;
        if (index >= 0) {
            if (!this.volumeName.isEmpty()) {
                path.append(",");
                path.append(this.volumeName);
                path.append(",");
                index--; // Volume name
                boolean isFolderFound = false ;
                for (int i = 0; i <= index && i < this.folders.size(); i++) {
                    if (i > 0) {
                        path.append(this.separator);
                    }
                    path.append(this.folders.get(i));
                    isFolderFound = true;
                }
                if (isFolderFound) {
                    path.append(this.separator);
                }
            }
        }
        return path.toString() ;
    }

    public int getSegmentCount() {
        int i = 1 ;
        if (!this.volumeName.isEmpty()) {
            i++ ;
        }
        return this.folders.size() + i ;
    }

}
