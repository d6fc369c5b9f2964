/*
 * Draws one horizontal divider under each visible list row. Each divider starts at the left edge
 * of the row's right_container view, so it lines up with that part of the row rather than the
 * row's own left edge.
 */
package fm.file.manager.ops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fm.file.manager.R;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /** Adds dividers to RecyclerViews */
    private final Drawable dividerDrawable;

    public ListDividerDecoration(Context context) {
        dividerDrawable = ContextCompat.getDrawable(context, android.R.drawable.divider_horizontal_bright);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		int dividerLeft = 0;
		// The right end is shared by all rows: the parent's width minus its right padding.
		int dividerRight = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            final int dividerTop = child.getBottom() + params.bottomMargin;
            final int dividerBottom = dividerTop + dividerDrawable.getIntrinsicHeight();
			// Every item layout must contain a view with id right_container, otherwise
			// findViewById returns null and drawing throws. getLeft is measured from that view's
			// own parent.
			dividerLeft = child.findViewById(R.id.right_container).getLeft();
            dividerDrawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            dividerDrawable.draw(canvas);
        }
    }

}
