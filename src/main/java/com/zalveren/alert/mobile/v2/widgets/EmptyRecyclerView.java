/*
 * Keeps the list and an optional empty view in opposite visibility states. checkIfEmpty compares
 * the adapter's item count with zero. It runs when an adapter or empty view is set, and again
 * whenever the registered observer hears of a full change, an insertion or a removal.
 */
package com.zalveren.alert.mobile.v2.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view instead of itself while the adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View _emptyView;

    /**
     * Only notifications that can change the item count are overridden. Range changes and moves
     * keep the count the same, so they are left to the observer's empty default methods.
     */
    private final AdapterDataObserver _observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void checkIfEmpty() {
        if (_emptyView != null) {
            // Without an empty view nothing is toggled. A null adapter counts as empty, so setting
            // the empty view before any adapter hides the list.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            _emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The observer is taken off the old adapter before the swap; otherwise that adapter's
        // later notifications would still flip this view's visibility.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(_observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(_observer);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        _emptyView = emptyView;
        checkIfEmpty();
    }
}
