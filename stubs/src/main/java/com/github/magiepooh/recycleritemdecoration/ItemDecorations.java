// Stand-in for the RecyclerItemDecoration library, written for this app: dividers under rows.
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

    public static VerticalBuilder vertical(Context context) {
        return new VerticalBuilder(context);
    }

    public static final class VerticalBuilder {
        private final Context context;
        private final SparseArray<Drawable> drawables = new SparseArray<>();

        private VerticalBuilder(Context context) {
            this.context = context;
        }

        public VerticalBuilder type(int viewType, int drawableRes) {
            drawables.put(viewType, ContextCompat.getDrawable(context, drawableRes));
            return this;
        }

        public RecyclerView.ItemDecoration create() {
            return new VerticalDecoration(drawables.clone());
        }
    }

    // Draws each listed type's drawable, at its intrinsic height, in room left under the row.
    private static final class VerticalDecoration extends RecyclerView.ItemDecoration {
        private final SparseArray<Drawable> drawables;

        VerticalDecoration(SparseArray<Drawable> drawables) {
            this.drawables = drawables;
        }

        private Drawable drawableFor(View child, RecyclerView parent) {
            return drawables.get(parent.getChildViewHolder(child).getItemViewType());
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            Drawable d = drawableFor(view, parent);
            outRect.set(0, 0, 0, d == null ? 0 : d.getIntrinsicHeight());
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                Drawable d = drawableFor(child, parent);
                if (d != null) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                    d.setBounds(child.getLeft(), top, child.getRight(), top + d.getIntrinsicHeight());
                    d.draw(c);
                }
            }
        }
    }
}
