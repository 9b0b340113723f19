/*
 * Feeds a RecyclerView with photo-and-caption rows: each bind loads the photo into the row's
 * image, sets the caption and forwards taps on the image to the ClickCallback. The adapter
 * attaches itself to the RecyclerView when built and works on the list passed to setItems, which
 * removals and clear change in place. Every change notifies the view and empties its recycled-view
 * pool. Lookups and removals by item match with equals, and bad positions are reported through
 * CloudLogger.
 */
package com.veldevel.UI.Maps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevel.Cloud.CloudLogger;
import com.veldevel.R;
import com.veldevel.UI.Common.ClickablePhotoWithCaption;

import java.util.List;

public class PhotoWithCaptionAdapter  extends RecyclerView.Adapter<PhotoWithCaptionAdapter.ViewHolder>{

    private Context context;
    private List<ClickablePhotoWithCaption> items;
    private ClickCallback clickCallback;
    private RecyclerView recyclerView;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv;
        public TextView tv;

        public ViewHolder(View v) {
            super(v);
            iv = (ImageView) v.findViewById(R.id.imageView);
            tv = (TextView) v.findViewById(R.id.captionTv);
        }
    }

    public PhotoWithCaptionAdapter(Context context, ClickCallback clickCallback,  RecyclerView recyclerView) {
        this.context = context;
        this.clickCallback = clickCallback;
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(this);
    }

    public void setItems(List<ClickablePhotoWithCaption> items) {
        // The list is kept by reference, so removeItem and clear also change the caller's list.
        this.items = items;
        notifyDataSetChanged();
        // The recycled-view pool is emptied after every change, so holders left from before it are
        // not reused from the pool.
        recyclerView.getRecycledViewPool().clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.hor_preview_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ClickablePhotoWithCaption item = items.get(position);
        item.loadToView(context, holder.iv, true);
        holder.tv.setText(item.getCaption());
        // A new listener is set on each bind so that a reused holder reports the item now at its
        // position.
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickCallback != null) {
                    clickCallback.onClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Before setItems the list is null and the adapter counts as empty.
        return items == null ? 0 : items.size();
    }

    public void removeItem(int position) {
        if (items.size() > position && position >= 0) {
            items.remove(position);
            notifyDataSetChanged();
            recyclerView.getRecycledViewPool().clear();
        } else {
            CloudLogger.logError(this, "Bad position: " + position + ", adap size: " + items.size());
        }
    }

    public ClickablePhotoWithCaption getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            CloudLogger.logError(this, "position out of bounds: " + position + ", " + items.size());
            // Out-of-range positions are logged and fall back to the first item, so position 5 in
            // a three-item list returns item 0.
            return items.get(0);
        }
    }

    public void clear() {
        // Going through getItemCount makes a null list count as empty, so nothing is cleared or
        // notified.
        int size = getItemCount();
        if (size > 0) {
            items.clear();
            notifyDataSetChanged();
            recyclerView.getRecycledViewPool().clear();
        }
    }

    public int findPositionOfItem(ClickablePhotoWithCaption item) {
        if (items != null) {
            int i = 0;
            for (ClickablePhotoWithCaption c : items) {
                // The first item equal to the argument wins; -1 means no match or no list.
                if (c.equals(item)) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    public void removeItem(ClickablePhotoWithCaption item) {
        if (items == null) {
            CloudLogger.logError(this, "removeItem: items == null");
        } else {
            int pos = findPositionOfItem(item);
            if (pos >= 0 && pos < items.size()) {
                removeItem(pos);
            } else {
                CloudLogger.logError(this, "removeItem: invalid pos " + pos + ", size " + items.size());
            }
        }
    }

    public void scrollToItemIfFound(ClickablePhotoWithCaption item) {
        if (items == null) {
            CloudLogger.logError(this, "scrollToItemIfFound: items == null");
        } else {
            int pos = findPositionOfItem(item);
            if (pos >= 0 && pos < items.size()) {
                // An item that is not found is ignored without logging.
                recyclerView.scrollToPosition(pos);

            }
        }
    }

    public interface ClickCallback {
        public void onClick(ClickablePhotoWithCaption item);
    }
}
