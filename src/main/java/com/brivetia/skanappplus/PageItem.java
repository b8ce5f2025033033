/*
 * A mutable record of one page: index, size, file path, scale and offset, dpi, quality, flags and
 * identifiers. Both constructors funnel through initialize. It gives each page a fresh random
 * UUID, a zero timestamp, an empty display name, and unselected, unprocessed, unlocked state. The
 * display name is derived lazily from the path on first request. Parent and session ids start null
 * until set.
 */
package com.brivetia.skanappplus;

import java.util.UUID;

public class PageItem
{
    private int index;
    private int width;
    private int height;
    private boolean selected;
    private String path;
    private float scale;
    private float offset;
    private int dpi;
    private int quality;
    private boolean locked;
    private String displayName;
    private String label;
    /**
     * Not touched by initialize, so it stays null until setParentId is called; the same holds for
     * sessionId and thumbnailPath.
     */
    private UUID parentId;
    private String thumbnailPath;
    private boolean processed;
    private long timestamp;
    private UUID uuid;
    private UUID sessionId;
    /**
     * Set before initialize in both constructors because initialize does not reset it.
     */
    private float zoomLevel;

    public PageItem()
    {
        this.zoomLevel = 0.0f;
        // Defaults are index -1, width 0, height -1, empty path, scale 0.0, offset 1.0, dpi 0,
        // quality 0 and an empty label.
        initialize(-1, 0, -1, "", 0.0f, 1.0f, 0, 0, false, "");
    }

    public PageItem(int index, int width, int height, String path, float scale, float offset, int dpi, int quality, String label)
    {
        this.zoomLevel = 0.0f;
        initialize(index, width, height, path, scale, offset, dpi, quality, false, label);
    }

    private void initialize(int index, int width, int height, String path, float scale, float offset, int dpi, int quality, boolean locked, String label)
    {
        this.index = index;
        this.width = width;
        this.timestamp = 0L;
        this.height = height;
        this.path = path;
        this.scale = scale;
        this.offset = offset;
        this.dpi = dpi;
        this.quality = quality;
        this.locked = locked;
        this.displayName = "";
        this.label = label;
        this.selected = false;
        this.processed = false;
        // Each construction gets a new random id; setUuid can replace it, e.g. to restore a saved
        // page.
        this.uuid = UUID.randomUUID();
    }

    public int getIndex()
    {
        return this.index;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    public UUID getUuid()
    {
        return this.uuid;
    }

    public void setSessionId(UUID uuid)
    {
        this.sessionId = uuid;
    }

    public UUID getSessionId()
    {
        return this.sessionId;
    }

    public int getWidth()
    {
        return this.width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return this.height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public boolean isProcessed()
    {
        return this.processed;
    }

    /**
     * A one-way flag: no method in this class sets processed back to false.
     */
    public void markProcessed()
    {
        this.processed = true;
    }

    public void setParentId(UUID uuid)
    {
        this.parentId = uuid;
    }

    public UUID getParentId()
    {
        return this.parentId;
    }

    public void setThumbnailPath(String thumbnailPath)
    {
        this.thumbnailPath = thumbnailPath;
    }

    public String getThumbnailPath()
    {
        return this.thumbnailPath;
    }

    public void setZoomLevel(float zoomLevel)
    {
        this.zoomLevel = zoomLevel;
    }

    public float getZoomLevel()
    {
        return this.zoomLevel;
    }

    public String getLabel()
    {
        return this.label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Computed only while displayName is empty. A later setPath does not refresh a cached name,
     * and setDisplayName("") forces a recompute from the current path.
     */
    public String getDisplayName()
    {
        if (this.displayName.isEmpty())
        {
            this.displayName = MainActivity.getFileNameFromPath(this.path);
        }

        return this.displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Compares paths ignoring case. It throws NullPointerException if this page's path is null,
     * and returns false if the other page's path is null.
     */
    public boolean hasSamePath(PageItem pageItem)
    {
        return this.path.equalsIgnoreCase(pageItem.getPath());
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public float getScale()
    {
        return this.scale;
    }

    public void setOffset(float offset)
    {
        this.offset = offset;
    }

    public float getOffset()
    {
        return this.offset;
    }

    /**
     * Does not clear a cached display name, so getDisplayName keeps returning the old file name.
     */
    public void setPath(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return this.path;
    }

    public void setDpi(int dpi)
    {
        this.dpi = dpi;
    }

    public int getDpi()
    {
        return this.dpi;
    }

    public void setQuality(int quality)
    {
        this.quality = quality;
    }

    public int getQuality()
    {
        return this.quality;
    }
}
