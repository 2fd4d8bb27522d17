/*
 * Lays out a RecyclerView as headers, then data items, then footers, all in one position space
 * whose size getItemCount gives as the sum of the three lists. getItemViewType, onCreateViewHolder
 * and onBindViewHolder each split a position by the same ranges. Header and footer rows get an
 * empty FrameLayout holder that the stored view is put into at bind time. Data rows are built and
 * bound by the subclass, with positions shifted so the first item is 0. The add, insert and remove
 * methods change a list and then send the matching notify call; edits made through the list
 * returned by getDataList or getItems send none.
 */
package com.draviza.sdk.customerservice;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<M> extends RecyclerView.Adapter {
    private final String tag = getClass().getSimpleName();
    /**
     * Data items; setData may replace this with the caller's own list, which is then shared by
     * reference.
     */
    protected List<M> dataList = new ArrayList<M>();
    protected List<View> headerViews = new ArrayList<View>();
    protected List<View> footerViews = new ArrayList<View>();
    /**
     * Row types reported by getItemViewType; unless that method is overridden, every data row gets
     * TYPE_DATA, so createItemViewHolder receives 3.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_DATA = 3;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer rows share one holder type: a full-width, wrap-height FrameLayout that
        // stays empty until bindHeaderFooter fills it.
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderFooterViewHolder(frameLayout);
        } else {
            return createItemViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example with 2 headers, 3 items and 1 footer: positions 0-1 are headers, 2-4 bind items
        // 0-2, and position 5 is footer 0 (5 - 3 - 2).
        if (position < headerViews.size()) {
            View view = headerViews.get(position);
            // The cast holds because getItemViewType reports TYPE_HEADER for the same range, so
            // this holder came from the FrameLayout branch of onCreateViewHolder.
            bindHeaderFooter((HeaderFooterViewHolder) holder, view);
        } else if (position >= headerViews.size() + dataList.size()) {
            View view = footerViews.get(position - dataList.size() - headerViews.size());
            bindHeaderFooter((HeaderFooterViewHolder) holder, view);
        } else {
            bindItemViewHolder(holder, position - headerViews.size());
        }
    }


    /**
     * A View can have only one parent, so the previous parent of the stored view is emptied before
     * the view is added here; both branches leave the view as the holder's single child.
     */
    private void bindHeaderFooter(HeaderFooterViewHolder holder, View view) {
        if (holder.container.getChildCount() > 0) {
            holder.container.removeAllViews();
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeAllViews();
            }
            holder.container.addView(view);
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeAllViews();
            }
            holder.container.addView(view);
        }
    }

    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @NonNull
    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);


    @Override
    public int getItemViewType(int position) {
        if (position < headerViews.size()) {
            return TYPE_HEADER;
        } else if (position >= headerViews.size() + dataList.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_DATA;
        }
    }

    public List<M> getDataList() {
        return dataList;
    }

    public void addHeaderView(View view) {
        // Duplicates are ignored; the new header takes the last header position, just before the
        // first data item.
        if (!headerViews.contains(view)) {
            headerViews.add(view);
            notifyItemInserted(headerViews.size() - 1);
        }
    }

    public void insertHeaderView(View view, int index) {
        // index may equal the header count, which appends; anything outside 0..size is ignored
        // without a notify.
        if (index < 0 || index > headerViews.size()) return;
        if (!headerViews.contains(view)) {
            headerViews.add(index, view);
            notifyItemInserted(index);
        }
    }

    public void removeHeaderView(View view) {
        if (headerViews.contains(view)) {
            // A header's adapter position equals its list index, so the index is read before the
            // view leaves the list.
            notifyItemRemoved(headerViews.indexOf(view));
            headerViews.remove(view);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    public void addFooterView(View view) {
        if (!footerViews.contains(view)) {
            footerViews.add(view);
            // After the add, the new footer is the last row, so its position is the new total
            // minus one; for example, 1 header, 4 items and now 1 footer gives 5.
            notifyItemInserted(headerViews.size() + dataList.size() + footerViews.size() - 1);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void showFooterView(View view) {
        if (footerViews.contains(view)) {
            view.setVisibility(View.VISIBLE);
        } else {
            addFooterView(view);
        }
    }

    public void hideFooterView(View view) {
        // INVISIBLE keeps the footer's row and its space; only removeFooterView takes the row out.
        if (footerViews.contains(view)) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void removeFooterView(View view) {
        if (footerViews.contains(view)) {
            // Footer positions start after all headers and items, so footer k sits at headers +
            // items + k.
            notifyItemRemoved(headerViews.size() + dataList.size() + footerViews.indexOf(view));
            footerViews.remove(view);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    public int getDataCount() {
        return dataList.size();
    }


    public List<M> getItems() {
        return dataList;
    }

    @Override
    public int getItemCount() {
        return headerViews.size() + dataList.size() + footerViews.size();
    }

    /**
     * position indexes dataList directly, without the header offset.
     */
    public M getItem(int position) {
        return dataList.get(position);
    }

    public void setData(List<M> data) {
        // A null list keeps the current data but still refreshes every row.
        if (data != null) {
            this.dataList = data;
        }
        notifyDataSetChanged();
    }

    /**
     * position indexes dataList, not adapter positions, so headers are not counted here.
     */
    public void addItem(int position, M item) {
        dataList.add(position, item);
        notifyDataSetChanged();
    }

    public void clearData() {
        dataList.clear();
    }


    public void removeItem(int position) {
        // position is an adapter position: it must fall in the data range and is shifted by the
        // header count. With 2 headers, removeItem(3) drops data index 1, while header or footer
        // positions do nothing.
        if (position > (headerViews.size() - 1) && position <= (headerViews.size() + dataList.size() - 1)) {
            dataList.remove(position - headerViews.size());
            notifyItemRemoved(position);
        }
    }


    /**
     * container is the same object as itemView, cast once so that bindHeaderFooter can add and
     * remove children.
     */
    public class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView;
        }
    }


}
