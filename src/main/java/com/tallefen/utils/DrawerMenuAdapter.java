/*
 * Fills the navigation drawer from a list of (label, integer) pairs. Each row is a DrawerMenuItem
 * view that is reused when Android hands one back.
 */
package com.tallefen.utils;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tallefen.DrawerMenuItem;
import com.tallefen.R;

import java.util.List;

/**
 * Adapter for the {@link android.support.v4.widget.DrawerLayout} menu
 */
public class DrawerMenuAdapter extends ArrayAdapter<Pair<String, Integer>> {
  /**
   * The layout resource handed to ArrayAdapter. getView builds its rows itself and does not
   * inflate it.
   */
  private static final int LAYOUT = R.layout.component_drawer_menu_item;

  public DrawerMenuAdapter(Context context, List<Pair<String, Integer>> objects) {
    super(context, LAYOUT, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows are cast directly, so every view this adapter returns has to be a
    // DrawerMenuItem.
    DrawerMenuItem container =
        convertView == null ? new DrawerMenuItem(getContext()) : (DrawerMenuItem) convertView;

    Pair<String, Integer> valuePair = getItem(position);
    container.setText(valuePair.first);
    // The pair's second value is passed straight to setIcon as the icon reference.
    container.setIcon(valuePair.second);

    return container;
  }
}
