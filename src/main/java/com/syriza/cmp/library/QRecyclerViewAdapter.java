/*
 * Lists that grow page by page are built on this base adapter: subclasses supply the backing list,
 * their item holders and their binding, and null entries in that list become rows showing a
 * progress spinner. A scroll listener calls OnLoadMoreListener when the last visible row comes
 * within visibleThreshold of the end. The isLoading flag then stays true until setLoaded is
 * called, so no further onLoadMore fires before that. addLoadingItem and removeLoadingItem add and
 * remove the null placeholder at the end of the same list that getItemCount and getItemViewType
 * read.
 */
package com.syriza.cmp.library;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syriza.cmp.R;

import java.util.List;

public abstract class QRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null entries in the data list map to VIEW_TYPE_LOADING in getItemViewType, and every other
     * entry maps to VIEW_TYPE_ITEM.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean isLoading;
    /**
     * Rows from the end at which loading starts: with 20 items and a threshold of 1, the callback
     * fires once the last visible index reaches 19 (20 <= 19 + 1), but not at 18.
     */
    private int visibleThreshold = 1;

    public QRecyclerViewAdapter(RecyclerView recyclerView) {
        // Only LinearLayoutManager support Load More
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // The listener is added only if a LinearLayoutManager, or a subclass of it, is already
            // set on the view when the adapter is built; otherwise onLoadMore is never triggered.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (mOnLoadMoreListener == null)
                        return;

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    if (linearLayoutManager != null) {
                        int totalItemCount = linearLayoutManager.getItemCount();
                        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                        // The isLoading check means further scrolling fires the callback only once
                        // until setLoaded clears the flag.
                        if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                            isLoading = true;
                            mOnLoadMoreListener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return onCreateItemViewHolder(parent, viewType);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows have nothing to bind, and every other holder goes to the subclass through
        // an unchecked cast to VH.
        if (!(holder instanceof LoadingViewHolder)) {
            onBindItemViewHolder((VH) holder, position);
        }

    }

    @Override
    public int getItemCount() {
        List<?> data = getData();
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        List<?> data = getData();
        // Positions past the list fall back to the base type, which is 0, the same value as
        // VIEW_TYPE_ITEM.
        if (data == null || position >= data.size())
            return super.getItemViewType(position);

        return data.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void addLoadingItem() {
        List<?> data = getData();
        if (data != null) {
            // A List<?> accepts null, so the placeholder becomes the last row and is announced at
            // its index.
            data.add(null);
            notifyItemInserted(data.size() - 1);
        }
    }

    public void removeLoadingItem() {
        List<?> data = getData();
        if (data != null) {
            // This removes whatever element is last, so it belongs after addLoadingItem; once it
            // is removed, size() equals the old last index, which is the position notified.
            data.remove(data.size() - 1);
            notifyItemRemoved(data.size());
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * Must be called when a load finishes, or onLoadMore never fires again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);
    public abstract void onBindItemViewHolder(VH holder, int position);
    public abstract List<?> getData();

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setIndeterminate(true);
            // Tints the indeterminate spinner with the primary colour; SRC_IN keeps the drawable's
            // shape and replaces its colour.
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(view.getContext(), R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
