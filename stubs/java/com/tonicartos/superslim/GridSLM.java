// Stand-in for SuperSLiM's GridSLM (com.tonicartos:superslim 0.4, served only by the retired
// jcenter): the grid section id and the per-row layout params the adapters set; LayoutManager
// does the laying out.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GridSLM {

    public static final int ID = 2;

    public static class LayoutParams extends RecyclerView.LayoutParams {
        int numColumns = -1;
        int columnWidth = -1;
        int firstPosition = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public static LayoutParams from(ViewGroup.LayoutParams other) {
            if (other instanceof ViewGroup.MarginLayoutParams) {
                return new LayoutParams((ViewGroup.MarginLayoutParams) other);
            }
            return other == null ? new LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LayoutParams(other);
        }

        /** The grid is the only section layout here, so the id is not kept. */
        public void setSlm(int id) {
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        /** Used only when no column count is set, as in the library. */
        public void setColumnWidth(int columnWidth) {
            this.columnWidth = columnWidth;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }
    }
}
