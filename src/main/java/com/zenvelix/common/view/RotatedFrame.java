/*
 * Its constructor adds child to parent with the parent's width and height swapped, then rotates it
 * 90 degrees. The parent must already be laid out, or both sizes are 0.
 */
package com.zenvelix.common.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class RotatedFrame extends FrameLayout {

    public RotatedFrame(Context context, View child, FrameLayout parent) {
        super(context);

        parent.addView(child, new FrameLayout.LayoutParams(parent.getHeight(), parent.getWidth()));
        child.setPivotX(parent.getWidth()/2f);
        child.setPivotY(parent.getWidth()/2f);

        child.setRotation(90f);
    }
}
