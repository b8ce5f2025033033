/*
 * Backs a list view with a caller-supplied list of ItemInfo rather than ArrayAdapter's own
 * storage. getCount and getItem read that list, and the add and remove overrides redirect into it.
 * Each mutation is mirrored into filteredItems when that list exists, and these methods swallow
 * exceptions. getView inflates a row, shows the item's drawable, and sets a click handler. That
 * handler records selectedPosition and forwards the click to the parent ListView. The mutators do
 * not call notifyDataSetChanged, so callers must refresh the view after adding or removing.
 */
package com.brivetia.skanappplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ImagesAdapter extends ArrayAdapter
{
    public static String TAG = "ImagesAdapter";

    private int thumbnailSize = 100;

    /**
     * Holds the caller's list by reference, so changes made here and by the caller are visible to
     * each other.
     */
    private ArrayList<ItemInfo> items = null;
    private ArrayList<ItemInfo> filteredItems = null;
    private boolean multiSelect = false;

    private int viewMode;
    /**
     * -1 means nothing is selected; a thumbnail click sets it to that row's position.
     */
    public int selectedPosition;

    /**
     * The super constructor received no objects, so ArrayAdapter's internal list stays empty and
     * reads must go to items.
     */
    public Object getItem(int i)
    {
        return getItemAt(i);
    }

    public void add(Object obj)
    {
        addItem((ItemInfo) obj);
    }

    public void remove(Object obj)
    {
        removeItem((ItemInfo) obj);
    }

    public ImagesAdapter(Context context, int thumbSize_pThumbSize, int viewMode_pViewMode, ArrayList<ItemInfo> items_pItems, boolean multi_pMulti)
    {
        // getView is overridden and inflates R.layout.menu_row itself, so this row resource is not
        // used for building views here.
        super(context, R.layout.row);

        this.items = items_pItems;
        this.thumbnailSize = thumbSize_pThumbSize;
        this.viewMode = viewMode_pViewMode;
        selectedPosition = -1;
        multiSelect = multi_pMulti;
    }

    /**
     * Exceptions are swallowed, so a failure partway leaves some items changed and the list not
     * refreshed.
     */
    public void setAllChecked(boolean value)
    {
        try
        {
            for (Iterator it = items.iterator(); it.hasNext(); )
            {
                ((ItemInfo) it.next()).setSelected(value);
            }

            notifyDataSetChanged();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Appends to items and, when present, to filteredItems.
     */
    public void addItem(ItemInfo item)
    {
        try
        {
            items.add(item);

            if (filteredItems != null)
            {
                filteredItems.add(item);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Clamps the index to [0, size]. An index equal to or past size therefore appends the item:
     * with size 3 and i=5, the item goes to position 3. An empty list
     * uses 0.
     */
    public void insertItem(int i, ItemInfo item)
    {
        try
        {
            if (i < 0)
            {
                i = 0;
            }
            else if (i >= items.size())
            {
                i = items.size();
            }

            if (i < 0)
            {
                i = 0;
            }

            items.add(i, item);

            if (filteredItems != null)
            {
                // The same clamped index is used here, so both lists must be the same length or
                // this insert fails and is silently swallowed after items has already changed.
                filteredItems.add(i, item);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Removes the first element equal to item from each list; an absent item leaves both lists
     * unchanged.
     */
    public void removeItem(ItemInfo item)
    {
        try
        {
            items.remove(item);

            if (filteredItems != null)
            {
                filteredItems.remove(item);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The bounds check uses items only; e.g. with size 3, i = 3 returns false and nothing is
     * removed.
     */
    public boolean removeItemAt(int i)
    {
        try
        {
            if (i >= 0 && i < items.size())
            {
                items.remove(i);

                if (filteredItems != null)
                {
                    filteredItems.remove(i);
                }

                return true;
            }

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private Bitmap loadBitmap(Uri uri) throws IOException
    {
        // Opens the content read-only through the ContentResolver and decodes the whole image at
        // full size before closing the descriptor.
        ParcelFileDescriptor openFileDescriptorFileDescriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");

        Bitmap bitmapDecodeFileDescriptor = BitmapFactory.decodeFileDescriptor(openFileDescriptorFileDescriptor.getFileDescriptor());

        openFileDescriptorFileDescriptor.close();

        return bitmapDecodeFileDescriptor;
    }

    public View getView(int position, View view, ViewGroup viewGroup)
    {
        try
        {
            ViewHolder viewHolder;

            ItemInfo item = getItemAt(position);

            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and gravity 17 is CENTER;
            // the weight of 1 lets the image share space in a LinearLayout row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.gravity = 17;
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.weight = 1.0f;

            if (view == null)
            {
                // The system service name is Context.LAYOUT_INFLATER_SERVICE; attachToRoot is
                // false because the list attaches the returned row itself.
                view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.menu_row, viewGroup, false);

            viewHolder = new ViewHolder();

            view.setTag(viewHolder);

            viewHolder.thumbnail = (ImageView) view.findViewById(R.id.img);

            // When the inflated layout has no R.id.img, a fresh ImageView is created and held only
            // in the holder.
            if (viewHolder.thumbnail == null)
            {
                viewHolder.thumbnail = new ImageView(getContext());
                viewHolder.thumbnail.setLayoutParams(layoutParams);
                viewHolder.thumbnail.setAdjustViewBounds(true);
            }
            else
            {
                viewHolder.thumbnail.setLayoutParams(layoutParams);
            }
            }
            else
            {
                // A recycled row reuses the holder stored in its tag, but the thumbnail is looked
                // up again.
                viewHolder = (ViewHolder) view.getTag();

                viewHolder.thumbnail = (ImageView) view.findViewById(R.id.img);
            }

            // The listener captures this call's position and parent. viewGroup must be a ListView;
            // otherwise the cast fails and the exception is only printed.
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    try
                    {
                        ListView listView = (ListView) viewGroup;
                        selectedPosition = position;
                        // The ListView is tagged with this adapter's viewMode before the click is
                        // dispatched with the row's position and id.
                        listView.setTag(Integer.valueOf(viewMode));
                        notifyDataSetChanged();
                        listView.performItemClick(listView, position, listView.getItemIdAtPosition(position));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // The item's index is used directly as a drawable resource id.
            viewHolder.thumbnail.setImageResource(item.getIndex());
        }
        catch (Exception e)
        {
            // Any failure while building the row is rethrown unchecked.
            throw new RuntimeException(e);
        }

        // Failures are passed on to the list rather than returning a partial view.
        return view;
    }

    /**
     * Counts items, not filteredItems, so a filtered subset never changes the row count.
     */
    public int getCount()
    {
        return items.size();
    }

    /**
     * Reads items directly, so an out-of-range position throws IndexOutOfBoundsException.
     */
    public ItemInfo getItemAt(int position)
    {
        return items.get(position);
    }

    /**
     * Cached in each row's tag; getView only assigns thumbnail, so title and checkBox stay null.
     */
    static class ViewHolder
    {
        protected ImageView thumbnail;
        protected TextView title;
        protected CheckBox checkBox;

        ViewHolder()
        {
        }
    }
}
