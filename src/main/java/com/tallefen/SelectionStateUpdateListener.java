/*
 * Callback contract for selection count, a map of integer categories, selected duration,
 * expansion, menu visibility and GoPro disconnection.
 */
package com.tallefen;

import java.util.HashMap;

public interface SelectionStateUpdateListener {
    void onSelectionUpdated(int selectedCount, HashMap<Integer, Integer> categories, long selectedDuration);

    void setExpanded(boolean toExpand, boolean animate);

    void onMenuVisibilityUpdated(boolean isVisible);

    void onGoproDisconnected();
}
