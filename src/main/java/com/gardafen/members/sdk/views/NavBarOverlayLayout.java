/*
 * Draws a menu button over the navigation bar and, when opened, a list of navigation items on top
 * of a dimmed backdrop. setItems stores the screen and rebuilds one text row per item. The icon
 * then toggles the list through expand and collapse, which keep the expanded flag, the scrim and
 * the list visibility in step. Without items the icon runs the global action on the last screen
 * given to setItems.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import java.util.ArrayList;

import app.attachment.AppFonts;
import app.screen.BaseScreen;

/**
 * The overlay over the navigation bar: a menu button that, when the screen gives navigation items,
 * opens a list of them over a dimmed screen (a tap on an item runs its action on the screen, a tap
 * outside closes the list). Without items the button runs the global action, if one is set.
 */
public class NavBarOverlayLayout extends FrameLayout {

    private final ImageView iconView;
    private final LinearLayout itemList;
    private final View scrim;
    private final ArrayList<FormField> items = new ArrayList<>();
    private FieldAction globalAction;
    /**
     * Set only by setItems; until then neither the global action nor item actions without a
     * listener can run.
     */
    private BaseScreen screen;
    private boolean expanded;

    public NavBarOverlayLayout(Context context) {
        this(context, null);
    }

    public NavBarOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        scrim = new View(context);
        scrim.setBackgroundColor(0x99000000);
        scrim.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrim.setVisibility(GONE);
        scrim.setOnClickListener(v -> collapse());
        // Children are added as scrim, list, icon, and later children draw on top, so the icon
        // stays tappable above the scrim while the list is open.
        addView(scrim);

        itemList = new LinearLayout(context);
        itemList.setOrientation(LinearLayout.VERTICAL);
        itemList.setBackgroundColor(Color.WHITE);
        LayoutParams listParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        listParams.gravity = Gravity.TOP | Gravity.END;
        listParams.topMargin = Math.round(56 * density);
        itemList.setLayoutParams(listParams);
        itemList.setVisibility(GONE);
        addView(itemList);

        iconView = new ImageView(context);
        int iconSize = Math.round(48 * density);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.gravity = Gravity.TOP | Gravity.END;
        iconView.setLayoutParams(iconParams);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(android.R.drawable.ic_menu_more);
        iconView.setContentDescription("Menu");
        iconView.setOnClickListener(v -> onIconClicked());
        addView(iconView);
    }

    private void onIconClicked() {
        // With items the icon only toggles the list; the global action runs only when there are no
        // items and both it and a screen are set.
        if (!items.isEmpty()) {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        } else if (globalAction != null && screen != null) {
            screen.executeAction(globalAction, null);
        }
    }

    /** Shows the navigation items of [root] in the list. */
    public void setItems(MainActivity activity, ArrayList<FormField> buttons, BaseScreen root) {
        this.screen = root;
        // Each call replaces the previous items and rows entirely, and null leaves the list empty.
        items.clear();
        itemList.removeAllViews();
        if (buttons != null) {
            items.addAll(buttons);
        }
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);
        for (final FormField button : items) {
            TextView row = new TextView(activity);
            // A row shows the title, or the text when the title is null or empty.
            row.setText(button.title != null && !button.title.isEmpty() ? button.title : button.text);
            row.setTextColor(Color.BLACK);
            // The end padding is twice the others, 32 dp against 16 dp.
            row.setPadding(padding, padding, padding * 2, padding);
            FontUtils.setFont(row, AppFonts.fieldBodyFont());
            row.setOnClickListener(v -> {
                // The list closes before the item's action runs. A click listener wins over the
                // field's action, and the action runs on the screen stored at tap time.
                collapse();
                if (button.clickActionListener != null) {
                    button.clickActionListener.onClick(button);
                } else if (button.action != null && screen != null) {
                    screen.executeAction(button.action, button);
                }
            });
            itemList.addView(row);
        }
        if (items.isEmpty()) {
            // An open list that is now empty is closed so that no blank panel stays on screen.
            collapse();
        }
    }

    public void setGlobalAction(FieldAction action) {
        this.globalAction = action;
    }

    public void setIconColor(int color) {
        iconView.setColorFilter(color);
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void expand() {
        // Does nothing without items, so the expanded flag is never true for an empty list.
        if (items.isEmpty()) return;
        expanded = true;
        scrim.setVisibility(VISIBLE);
        itemList.setVisibility(VISIBLE);
        // The list fades in from transparent over 150 ms, while the scrim appears at once.
        itemList.setAlpha(0f);
        itemList.animate().alpha(1f).setDuration(150).start();
    }

    public void collapse() {
        // Closing is immediate and can be repeated; the state ends the same each time.
        expanded = false;
        scrim.setVisibility(GONE);
        itemList.setVisibility(GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }
}
