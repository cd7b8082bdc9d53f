// Stand-in for SuperSLiM's LayoutManager (com.tonicartos:superslim 0.4, served only by the retired
// jcenter): a vertical list of sections, each an optional full-width header and then its rows in a
// grid of GridSLM.LayoutParams columns. A row is its section's header when it sits at the
// section's first position and has a view type other than the default 0 (the library reads a
// layout attribute instead). All rows stay laid out, fine for short lists; no sticky headers.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LayoutManager extends RecyclerView.LayoutManager {

    private int mScroll = 0;
    private int mContentHeight = 0;

    public LayoutManager(Context context) {
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        int col = 0;
        int rowHeight = 0;
        int section = -1;
        for (int i = 0; i < state.getItemCount(); i++) {
            View v = recycler.getViewForPosition(i);
            addView(v);
            GridSLM.LayoutParams lp = (GridSLM.LayoutParams) v.getLayoutParams();
            boolean header = lp.firstPosition == i && getItemViewType(v) != 0;
            int columns = lp.numColumns > 0 ? lp.numColumns
                    : Math.max(1, lp.columnWidth > 0 ? width / lp.columnWidth : 1);
            // A header or a new section starts a new line.
            if (col > 0 && (header || col == columns || lp.firstPosition != section)) {
                y += rowHeight;
                col = 0;
                rowHeight = 0;
            }
            section = lp.firstPosition;
            int cellWidth = header ? width : width / columns;
            measureChildWithMargins(v, width - cellWidth, 0);
            int x = left + col * cellWidth;
            int h = getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin;
            layoutDecoratedWithMargins(v, x, y, x + cellWidth, y + h);
            if (header) {
                y += h;
                continue;
            }
            rowHeight = Math.max(rowHeight, h);
            col++;
        }
        mContentHeight = y + rowHeight + getPaddingBottom();
        mScroll = Math.max(0, Math.min(mScroll, mContentHeight - getHeight()));
        offsetChildrenVertical(-mScroll);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scroll = Math.max(0, Math.min(mScroll + dy, mContentHeight - getHeight()));
        int consumed = scroll - mScroll;
        mScroll = scroll;
        offsetChildrenVertical(-consumed);
        return consumed;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new GridSLM.LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return GridSLM.LayoutParams.from(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof GridSLM.LayoutParams;
    }
}
