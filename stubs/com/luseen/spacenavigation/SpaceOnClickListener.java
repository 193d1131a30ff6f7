// Stand-in for the SpaceNavigationView library's SpaceOnClickListener, which no registry serves.
package com.luseen.spacenavigation;

public interface SpaceOnClickListener {
    void onCentreButtonClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);
}
