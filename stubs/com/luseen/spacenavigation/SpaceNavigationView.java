// Stand-in for the SpaceNavigationView library's bottom bar, which no registry serves: a row of
// item buttons with the centre button in the middle; a click calls the listener, and the current
// item is marked as selected. As the library's bar does, it takes its items only before it is shown.
package com.luseen.spacenavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SpaceNavigationView extends LinearLayout {
    private final List<SpaceItem> spaceItems = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private final ImageButton centreButton;
    private SpaceOnClickListener spaceOnClickListener;
    private int currentSelectedItem = -1;
    private int centreButtonRippleColor;

    public SpaceNavigationView(Context context) {
        this(context, null);
    }

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        centreButton = new ImageButton(context);
        centreButton.setImageResource(android.R.drawable.ic_media_play);
        centreButton.setContentDescription("Videos");
        centreButton.setOnClickListener(v -> {
            if (spaceOnClickListener != null) spaceOnClickListener.onCentreButtonClick();
        });
        addView(centreButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void addSpaceItem(SpaceItem spaceItem) {
        if (isAttachedToWindow()) throw new IllegalStateException("Items are added before the bar is shown");
        final int index = spaceItems.size();
        spaceItems.add(spaceItem);
        ImageButton itemView = new ImageButton(getContext());
        itemView.setImageResource(spaceItem.getItemIcon());
        itemView.setContentDescription(spaceItem.getItemName());
        itemView.setOnClickListener(v -> onItemViewClick(index));
        itemViews.add(itemView);
        // the first half of the items stands left of the centre button, the rest right of it
        removeAllViews();
        int half = (itemViews.size() + 1) / 2;
        for (int i = 0; i < itemViews.size(); i++) {
            if (i == half) addView(centreButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            addView(itemViews.get(i), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        if (half >= itemViews.size()) addView(centreButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        changeCurrentItem(currentSelectedItem);
    }

    private void onItemViewClick(int index) {
        String name = spaceItems.get(index).getItemName();
        if (index == currentSelectedItem) {
            if (spaceOnClickListener != null) spaceOnClickListener.onItemReselected(index, name);
        } else {
            changeCurrentItem(index);
            if (spaceOnClickListener != null) spaceOnClickListener.onItemClick(index, name);
        }
    }

    /** Marks the item at index as the current one; -1 marks none. */
    public void changeCurrentItem(int index) {
        currentSelectedItem = index;
        for (int i = 0; i < itemViews.size(); i++) itemViews.get(i).setSelected(i == index);
    }

    public void showIconOnly() {
        // items show their icons only, as here they always do
    }

    public void setCentreButtonRippleColor(int centreButtonRippleColor) {
        this.centreButtonRippleColor = centreButtonRippleColor;
    }

    public void setSpaceOnClickListener(SpaceOnClickListener spaceOnClickListener) {
        this.spaceOnClickListener = spaceOnClickListener;
    }
}
