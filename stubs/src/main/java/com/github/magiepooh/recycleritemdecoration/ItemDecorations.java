/*
 * Stand-in for the RecyclerItemDecoration library's ItemDecorations, written for this app.
 * vertical(context).type(viewType, drawableRes)...create() gives a decoration that leaves the
 * drawable's intrinsic height under each row of a listed view type and draws the drawable there,
 * across the row's width.
 */
package com.github.magiepooh.recycleritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public final class ItemDecorations {

    private ItemDecorations() {
    }

    public static VerticalBuilder vertical(Context context) {
        return new VerticalBuilder(context);
    }

    public static final class VerticalBuilder {
        private final Context context;
        private final SparseArray<Drawable> drawables = new SparseArray<>();

        private VerticalBuilder(Context context) {
            this.context = context;
        }

        /** Rows of viewType get drawableRes drawn under them. */
        public VerticalBuilder type(int viewType, int drawableRes) {
            drawables.put(viewType, ContextCompat.getDrawable(context, drawableRes));
            return this;
        }

        public RecyclerView.ItemDecoration create() {
            return new VerticalDecoration(drawables.clone());
        }
    }

    private static final class VerticalDecoration extends RecyclerView.ItemDecoration {
        private final SparseArray<Drawable> drawables;

        VerticalDecoration(SparseArray<Drawable> drawables) {
            this.drawables = drawables;
        }

        private Drawable drawableFor(View child, RecyclerView parent) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
            return holder == null ? null : drawables.get(holder.getItemViewType());
        }

        private static int heightOf(Drawable d) {
            return d == null ? 0 : Math.max(0, d.getIntrinsicHeight());
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, heightOf(drawableFor(view, parent)));
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                Drawable d = drawableFor(child, parent);
                int height = heightOf(d);
                if (height == 0) {
                    continue;
                }
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                d.setBounds(child.getLeft(), top, child.getRight(), top + height);
                d.draw(c);
            }
        }
    }
}
