/*
 * Shows scan images as square thumbnails in a RecyclerView and tracks one long-press selection.
 * Binding a row renders the item's bitmap on first use. It decodes a cached file in the thumbnail
 * directory, named after the scan with a .thumb suffix, or creates it through
 * AppLog.createImageThumbnail when it is missing. The image is then scaled, centred on a grey
 * square and stored on the ScanItem, so later binds reuse it. Clicks clear the selection and
 * report the row. Long presses move the highlight to the row and report it together with the
 * item's stored position.
 */
package com.brivetia.skanappplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    private LayoutInflater inflater;
    /**
     * The caller's list is kept, not copied, so clear, addItem and setItem change that same list.
     */
    private List<ScanItem> items;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;
    private int selectedColor;
    private OnItemClickListener listener;
    private int itemSize, itemMargin;
    private String thumbDirectory = "";
    private Paint paint = null;
    private Matrix matrix = new Matrix();
    private float scale = 1.0f;

    @NonNull
    @Override
    public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position) {
        bindItem(holder, position);
    }

    ThumbnailAdapter(Context context, List<ScanItem> items, int selectedColor, int itemSize, int itemMargin, String thumbDirectory) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedColor = selectedColor;
        this.itemSize = itemSize;
        this.itemMargin = itemMargin;
        // Adds a trailing separator so that file names can be appended directly; "/data/thumbs"
        // becomes "/data/thumbs/".
        this.thumbDirectory = !thumbDirectory.endsWith(File.separator) ? thumbDirectory + File.separator : thumbDirectory;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // scale is (itemSize - itemMargin) / itemSize; with itemSize 200 and itemMargin 20 it is
        // 0.9, which leaves a border around each image.
        float originSize = itemSize - itemMargin;
        float s1 = originSize / itemSize;
        float s2 = originSize / itemSize;
        scale = Math.min(s1, s2);
        matrix.setScale(scale, scale);
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }
    /**
     * Only stores the value; the scale and matrix set up in the constructor stay as they were.
     */
    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }
    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    @NonNull
    public ThumbnailHolder inflateHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.recyclerview_item, parent, false);
        return new ThumbnailHolder(v);
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * For example "scan1.jpg" gives the thumbnail directory plus "scan1.jpg.thumb";
     * renderThumbnail builds the same path itself.
     */
    public String getThumbPath(String fileName) {
        String thumbPath = String.format("%s%s%s", thumbDirectory, fileName, ".thumb");
        return thumbPath;
    }

    public void addItem(String path, int pos) {
        File f = new File(path);
        // The thumbnail path comes from the file name, and notifyDataSetChanged redraws every row.
        ScanItem item = new ScanItem(null, path, getThumbPath(f.getName()), f.getName(), pos);
        this.items.add(item);
        notifyDataSetChanged();
    }

    public void bindItem(@NonNull ThumbnailHolder holder, int position) {
        try {
            ScanItem item = this.items.get(position);
            // If rendering fails, the holder's previous image is cleared and its highlight follows
            // the current selection.
            if (!item.hasBitmap()) {
                if (!renderThumbnail(item, itemSize, itemMargin, thumbDirectory, paint, matrix, scale)) {
                    holder.thumbnail.setImageBitmap(null);
                    holder.thumbnail.setBackgroundColor(selectedPosition == position ? selectedColor : 0);
                    return;
                }
            }
            // From here on the bitmap is the one cached on the item, so binding the row again
            // doesn't decode the file again.
            Bitmap bitmap = item.getBitmap();
            holder.thumbnail.setImageBitmap(bitmap);
            holder.thumbnail.setBackgroundColor(selectedPosition == position ? selectedColor : 0);
            holder.thumbnail.clearAnimation();
        } catch (Exception ignored) { }
    }

    /**
     * Static, but it draws with the adapter's paint and matrix, changing the matrix and the paint
     * colour on every call.
     */
    private static boolean renderThumbnail(ScanItem item, int itemSize, int itemMargin, String thumbDirectory, Paint paint, Matrix matrix, float scale) {
        try {
            String thumbName, path = item.getPath();
            thumbName = new File(path).getName();
            String thumbPath = String.format("%s%s%s", thumbDirectory, thumbName, ".thumb");
            Bitmap origBmp = null;

            File fItem = new File(thumbPath);
            if (fItem.exists()) {
                origBmp = BitmapFactory.decodeFile(thumbPath);
            }

            // A .thumb file that is missing or fails to decode is rebuilt from the scan through
            // AppLog.createImageThumbnail, with itemSize passed in, and then decoded again.
            if (origBmp == null) {
                if (AppLog.createImageThumbnail(path, thumbPath, itemSize)) {
                    origBmp = BitmapFactory.decodeFile(thumbPath);
                }
            }

            if (origBmp == null) { return false; }

            Bitmap bitmap = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Reset first so the translation from the previous item doesn't add to this one.
            matrix.reset();

            matrix.setScale(scale, scale);
            // Centres the scaled image: with itemSize 200, scale 0.9 and a 200 x 150 thumbnail,
            // the scaled size is 180 x 135, giving x 10 and y 32.5.
            float x = (float)(itemSize - origBmp.getWidth() * scale) / 2;
            float y = (float)(itemSize - origBmp.getHeight() * scale) / 2;
            matrix.postTranslate(x, y);

            // The grey square uses the smaller offset on both axes; in that example it runs from
            // 10 to 190, a square as wide as the scaled image.
            float rectX = Math.min(x, y);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.argb(255, 210, 210, 210));
            float inverseX = (float)itemSize - rectX;
            float inverseY = inverseX;
            canvas.drawRect(rectX, rectX, inverseX, inverseY, paint);

            canvas.drawBitmap(origBmp, matrix, paint);
            // The decoded thumbnail is freed once it is drawn; only the composed square is kept on
            // the item.
            origBmp.recycle();

            item.setBitmap(bitmap);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public List<ScanItem> getItems() {
        return this.items;
    }

    public ScanItem getItem(int position) {
        return items.get(position);
    }

    public void setItem(ScanItem item, int position) {
        this.items.set(position, item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView thumbnail;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.recyclerView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Clears the highlight, repaints the row that had it, then reports this row's adapter
         * position.
         */
        @Override
        public void onClick(View v) {
            try {
                if (listener != null) {
                    int pos = getSelectedPosition();
                    setSelectedPosition(-1);
                    notifyItemChanged(pos);
                    listener.onItemClick(v, getAdapterPosition());
                }
            } catch (Exception ignored) { }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (listener != null) {
                    // Reports the item's stored position as the id and the list position second;
                    // rows are repainted only when the selection actually moved.
                    int prevPos = selectedPosition;
                    selectedPosition = getAdapterPosition();
                    ScanItem item = getItem(selectedPosition);
                    listener.onItemLongClick(v, item.getPosition(), selectedPosition);
                    if (prevPos != selectedPosition) {
                        // prevPos is -1 when nothing was selected, and then there is no old row to
                        // repaint.
                        if (prevPos >= 0)
                            notifyItemChanged(prevPos);
                        notifyItemChanged(selectedPosition);
                    }
                }
            } catch (Exception ex) {
                // Returning false on an exception leaves the long press unhandled.
                return false;
            }
            return true;
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
        public void onItemLongClick(View view, int id, int position);
    }
}
