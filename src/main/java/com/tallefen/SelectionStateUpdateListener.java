package com.tallefen;

import java.util.HashMap;

public interface SelectionStateUpdateListener {
    void onSelectionUpdated(int selectedCount, HashMap<Integer, Integer> values, long selectedDuration);

    void setExpanded(boolean toExpand, boolean immediate);

    void onMenuVisibilityUpdated(boolean isVisible);

    void onGoproDisconnected();
}
