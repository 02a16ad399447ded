/*
 * A TextView that applies the app's text attributes and color states. It is not focusable until
 * given a non-null click listener, and, unless it is an ErrorView, it gets a TextButtonDelegate
 * for a custom accessibility label. When bound to a ListScreen and a ListItem, its context menu
 * under the voice assistant lists the item's link entries, each of which opens its URL through the
 * bound screen.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.list.ListItem;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;

import app.accessibility.TextButtonDelegate;
import app.attachment.AppUtils;
import app.attachment.ColorStateUtils;
import app.screens.ListScreen;

import org.json.JSONArray;
import org.json.JSONException;

public class TDTextView extends TextView {

    private ListScreen linkHandler;
    private ListItem data;
    private TextButtonDelegate accessibilityHelper;

    public TDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        AppUtils.applyTextAttributes(context, this, attrs);

        // setOnClickListener makes it focusable when a listener is given. Passing null later does
        // not make it unfocusable again.
        setFocusable(false);

        ColorStateUtils.apply(this);

        // ErrorView instances get no delegate, so accessibilityHelper stays null for them.
        if (!(this instanceof ErrorView)) {
            accessibilityHelper = new TextButtonDelegate(this);
            ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
        }
    }

    /**
     * The links menu appears only after bind has provided a screen and an item with raw data.
     */
    public void bind(ListScreen controller, ListItem data) {
        linkHandler = controller;
        this.data = data;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {

        if (GardafenSdk.isVoiceAssistantEnabled() && data != null && data.rawData != null && data.rawData.has("links")) {

            // The controller is marked as having a menu open before the menu is built.
            MainActivity.controller.contextMenuOpen = true;
            MainActivity.controller.onContextMenuStateChanged();

            // Cleared so that the menu holds only the Links submenu, plus whatever the superclass
            // adds afterwards.
            menu.clear();

            final SubMenu subMenu = menu.addSubMenu("Links");

            try {
                final JSONArray links = data.rawData.getJSONArray("links");

                // Each entry needs both "url" and "string". A missing key throws, which ends the
                // loop but keeps entries already added.
                if (links.length() > 0) {
                    for (int i = 0; i < links.length(); i++) {
                        final String url = links.getJSONObject(i).getString("url");
                        final String string = links.getJSONObject(i).getString("string");
                        if (!url.equals("http://bold")) {
                            subMenu.add(string).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    linkHandler.openLink(url);
                                    // Returning false lets the menu's normal item handling
                                    // continue after the link opens.
                                    return false;
                                }
                            });
                        }
                    }
                }
            } catch (JSONException e) {
                // Don't add anything to the menu
            }
        }

        super.onCreateContextMenu(menu);

        // Announced every time the menu is created, even when no links were added.
        announceForAccessibility(GardafenSdk.Localizer.localize("Menu Open"));
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);

        if (listener != null) {
            setFocusable(true);
        }
    }

    /**
     * Passes the label to the accessibility delegate created in the constructor.
     */
    public void setAccessibilityText(String values) {
        accessibilityHelper.setCustomLabel(values);
    }
}
