/*
 * Draws grid cell borders by painting a horizontal line under each visible child and a vertical
 * line along its right edge. Both lines are drawn from the same system divider drawable.
 */
package fm.file.manager.ops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    /** Adds dividers to RecyclerViews */
    private final Drawable horizontalDivider;
    private final Drawable verticalDivider;

    public GridDividerDecoration(Context context) {
        horizontalDivider = AppCompatResources.getDrawable(context, android.R.drawable.divider_horizontal_bright);
        verticalDivider = AppCompatResources.getDrawable(context, android.R.drawable.divider_horizontal_bright);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        // Positions come from each child's current bounds. A border is drawn only for the child
        // cells on screen.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();

            int left = child.getLeft();
            int right = child.getRight();
            // The line starts just below the child's bottom margin and takes the drawable's
            // intrinsic height, for example a child bottom of 200 with margin 4 and height 1 gives
            // rows 204 to 205.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + horizontalDivider.getIntrinsicHeight();

            horizontalDivider.setBounds(left, top, right, bottom);
            horizontalDivider.draw(canvas);
            //cell divs

            left = child.getRight();
            // The vertical line begins exactly at the child's right edge and spans the child's
            // full height, ignoring margins.
            right = left + verticalDivider.getIntrinsicWidth();
            top = child.getTop();
            bottom = child.getBottom();

            verticalDivider.setBounds(left, top, right, bottom);
            verticalDivider.draw(canvas);

        }
    }

}
