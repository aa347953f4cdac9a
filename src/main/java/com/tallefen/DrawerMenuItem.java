/*
 * A drawer menu row that inflates its icon-and-text layout into itself once, keeps the two child
 * views, and lets the caller set the label and the icon resource afterwards.
 */
package com.tallefen;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the drawer menu: an icon followed by its text.
 */
public class DrawerMenuItem extends LinearLayout {

    private final ImageView mIcon;
    private final TextView mText;

    public DrawerMenuItem(Context context) {
        super(context);
        // Inflates into this layout itself, so the two lookups below find the children and must
        // come after it.
        inflate(context, R.layout.component_drawer_menu_item, this);
        mIcon = (ImageView) findViewById(R.id.drawer_menu_item_icon);
        mText = (TextView) findViewById(R.id.drawer_menu_item_text);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void setIcon(@DrawableRes int icon) {
        mIcon.setImageResource(icon);
    }
}
