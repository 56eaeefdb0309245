// Stand-in for the FlowingDrawer library (not served by any registry reachable here): a layout
// whose last child is the menu, shown over the content while the drawer is open.
package com.mxn.soul.flowingdrawer_core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FlowingDrawer extends FrameLayout {

    public FlowingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View menu() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        menu().setVisibility(GONE);
    }

    /** Opens the menu. */
    public void e() {
        // Shows the menu at once by changing its visibility, where the FlowingDrawer library
        // slides the menu open with its flowing animation.
        menu().setVisibility(VISIBLE);
    }

    /** Closes the menu. */
    public void a() {
        menu().setVisibility(GONE);
    }

    /** Whether the menu is open. */
    public boolean d() {
        return menu().getVisibility() == VISIBLE;
    }
}
