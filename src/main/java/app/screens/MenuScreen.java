/*
 * Drives the side menu, whose items are the MenuButtonView children of menuContainer.
 * onScreenLoaded highlights the first item and appends a hidden close button; focusMenu shows that
 * button and focuses the first item only when a screen reader is on, and setActiveItem keeps one
 * item highlighted. A tapped menu item is tracked and its action is posted to the UI handler,
 * where a ChatScreen on top may run its own step first.
 */
package app.screens;

import android.graphics.Color;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.MenuButtonView;

import app.screen.BaseScreen;
import app.screen.ChatScreen;

public final class MenuScreen extends BaseScreen
{
    private TextView closeMenuButton;   // shown only with a screen reader, see focusMenu()

    // set the first menu item active
    private void activateFirstItem()
    {
        // Children that are not menu items, such as the close button, are skipped.
        View item;
        for (int i =0; i < menuContainer.getChildCount(); i++)
        {
            item = menuContainer.getChildAt(i);
            if (item instanceof MenuButtonView)
            {
                ((MenuButtonView)item).setActive(true);
                break;
            }
        }
    }

    // with a screen reader, show the close button and focus the first menu item
    public void focusMenu()
    {
        if (GardafenSdk.isVoiceAssistantEnabled())
        {
            if (closeMenuButton != null)
                closeMenuButton.setVisibility(View.VISIBLE);

            View item;
            for (int i =0; i < menuContainer.getChildCount(); i++)
            {
                item = menuContainer.getChildAt(i);
                if (item instanceof MenuButtonView)
                {
                    // Only the first menu item gets the focus event.
                    item.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
            }
        }
    }

    public void setActiveItem(View active)
    {
        View item;
        for (int i =0; i < menuContainer.getChildCount(); i++)
        {
            item = menuContainer.getChildAt(i);

            if (item instanceof MenuButtonView)
            {
                // Every other menu item is set inactive, so at most one stays active.
                if (item == active)
                    ((MenuButtonView)item).setActive(true);
                else
                    ((MenuButtonView)item).setActive(false);
            }
        }
    }

    @Override
    public void onItemSelected(final FieldAction action, FormField field)
    {
        // Fields without a MenuButtonView view go straight to the parent handler, untracked and
        // not posted.
        if (field == null || field.view == null || !(field.view instanceof MenuButtonView))
        {
            super.onItemSelected(action, field);
            return;
        }

        // Items with an empty title are not tracked.
        if (GardafenSdk.analytics != null && !field.title.isEmpty())
            GardafenSdk.analytics.trackEvent(field.title, "Menu", "");

        // run the action after this call returns
        activity.uiHandler.post(new MainActivity.MainThreadTask()
            {
                @Override
                public void run()
                {
                    // the chat on screen may ask first (the voice chat during a live chat); a confirmed exit goes through
                    BaseScreen shown = activity.navigationController.getTopScreen();
                    // With a ChatScreen on top and no confirmed exit, the parent handling runs
                    // only through the callback given to onBeforeNavigate.
                    if (shown instanceof ChatScreen && !activity.exitConfirmed)
                        ((ChatScreen) shown).onBeforeNavigate(() -> MenuScreen.super.onItemSelected(action, field));
                    else
                        MenuScreen.super.onItemSelected(action, field);
                }
            });
    }

    // when screen loads, highlight first item
    @Override
    public void onScreenLoaded(Screen screen)
    {
        super.onScreenLoaded(screen);
        activateFirstItem();

        // A new close button is built and appended after the menu items on each load, hidden until
        // focusMenu shows it.
        closeMenuButton = new TextView(context);
        if (GardafenSdk.analytics != null)
            closeMenuButton.setText(GardafenSdk.analytics.getLocalizedString("Close Menu button."));
        closeMenuButton.setTextColor(Color.WHITE);
        closeMenuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activity.uiHandler.post(new MainActivity.MainThreadTask()
                        {
                            @Override
                            public void run()
                            {
                            }
                        });
                }
            });

        // Marked important for accessibility so a screen reader can reach it once visible.
        closeMenuButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        closeMenuButton.setVisibility(View.GONE);
        menuContainer.addView(closeMenuButton);
    }
}
