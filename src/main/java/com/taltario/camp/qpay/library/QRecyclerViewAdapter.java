/*
 * Abstract RecyclerView adapter that adds endless scrolling. A null entry in the subclass's list
 * is drawn as a spinner row. Subclasses supply the live list through getData and build and bind
 * real rows through the two abstract item methods. A scroll listener calls OnLoadMoreListener once
 * the end is near; isLoading then blocks further calls until setLoaded. removeLoadingItem removes
 * the last element, so the spinner must still be last when it is called.
 */
package com.taltario.camp.qpay.library;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltario.camp.qpay.R;

import java.util.List;

public abstract class QRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Items use 0, which is also what the superclass returns for positions beyond the list.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean isLoading;
    /**
     * With 1, loading fires once the last row is visible. With total 20, a last visible position
     * of 19 gives 20 <= 20 and fires; 18 gives 19 and does not.
     */
    private int visibleThreshold = 1;
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            progressBar.setIndeterminate(true);
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
    }

    public QRecyclerViewAdapter(RecyclerView recyclerView) {
        // The listener is added only if a LinearLayoutManager (or subclass) is set before
        // construction; otherwise onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (mOnLoadMoreListener != null) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (linearLayoutManager != null) {
                            int totalItemCount = linearLayoutManager.getItemCount();
                            // With nothing visible this is -1, so an empty list (0 <= 0) also
                            // triggers loading.
                            int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                            if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // End has been reached
                                isLoading = true;
                                mOnLoadMoreListener.onLoadMore();
                            }
                        }
                    }
                }
            });
        }
    }

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return onCreateItemViewHolder(parent, viewType);
        }
        else if (viewType == VIEW_TYPE_LOADING) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
            return new LoadingViewHolder(itemView);
        }
        // Any other view type yields no holder.
        return null;
    }

    public abstract void onBindItemViewHolder(final VH viewHolder, final int position);

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Spinner rows need no binding; all other holders are cast to VH unchecked.
        if (!(viewHolder instanceof LoadingViewHolder)) {
            onBindItemViewHolder((VH)viewHolder, position);
        }
    }

    public abstract List<?> getData();

    @Override
    public int getItemCount() {
        List<?> list = getData();
        // A null list shows no rows; a spinner null counts as a row.
        return (list == null? 0: list.size());
    }

    @Override
    public int getItemViewType(int position) {
        List<?> list = getData();
        if (null != list && position < list.size()) {
            return (list.get(position) == null)? VIEW_TYPE_LOADING: VIEW_TYPE_ITEM;
        }
        return super.getItemViewType(position);
    }

    public void addLoadingItem() {
        List<?> list = getData();
        if (null != list) {
            // getData must return the adapter's own mutable list; an unmodifiable list throws
            // UnsupportedOperationException here.
            list.add(null);
            notifyItemInserted(list.size() - 1);
        }
    }

    public void removeLoadingItem() {
        List<?> list = getData();
        if (null != list) {
            // Size 11 with the spinner at 10: remove(10) leaves size 10, which is the removed
            // position. On an empty list, remove(-1) throws.
            list.remove(list.size() - 1);
            notifyItemRemoved(list.size());
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Re-arms the scroll trigger after the caller has appended the loaded items.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

}
