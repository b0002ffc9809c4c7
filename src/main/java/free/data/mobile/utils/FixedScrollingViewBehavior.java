/*
 * Variant of the app-bar scrolling behaviour that measures a match_parent scrolling child tall
 * enough to scroll under the app bar. It acts only when the child's dependencies include a
 * laid-out AppBarLayout. Otherwise it returns false and lets CoordinatorLayout measure the child
 * itself. The two-argument constructor lets the behaviour be declared in XML layouts.
 */
package free.data.mobile.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    public FixedScrollingViewBehavior() {
    }

    public FixedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child,
                                  int parentWidthMeasureSpec, int widthUsed,
                                  int parentHeightMeasureSpec, int heightUsed) {
        if (child.getLayoutParams().height == CoordinatorLayout.LayoutParams.MATCH_PARENT) {
            // A match_parent child is measured to the parent's height less the app bar,
            // plus the app bar's scroll range
            final List<View> dependencies = parent.getDependencies(child);
            if (!dependencies.isEmpty()) {
                final AppBarLayout ablDependency = findAppBarLayout(dependencies);
                if (ablDependency != null && ViewCompat.isLaidOut(ablDependency)) {
                    // It's been laid out, get the height hint
                    if (ViewCompat.getFitsSystemWindows(ablDependency)) {
                        ViewCompat.setFitsSystemWindows(child, true);
                    }
                    final int availableHeight = ablDependency.getTotalScrollRange();
                    // Example: parent height 1000, heightUsed 0, app bar measured at 200 with
                    // scroll range 150. That gives min(150, 1000) + 1000 - 200 = 950, measured
                    // exactly.
                    final int heightSpec = View.MeasureSpec.makeMeasureSpec(
                            Math.min(availableHeight, parent.getHeight() - heightUsed)
                                    + parent.getHeight() - ablDependency.getMeasuredHeight(),
                            View.MeasureSpec.EXACTLY);
                    parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                            heightSpec, heightUsed);
                    // Returning true tells CoordinatorLayout the child has been measured.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first AppBarLayout in list order, or null when there is none.
     */
    private static AppBarLayout findAppBarLayout(List<View> views) {
        final int size = views.size();
        for (int i = 0; i < size; i++) {
            final View view = views.get(i);
            if (view instanceof AppBarLayout) {
                return (AppBarLayout) view;
            }
        }
        return null;
    }
}
