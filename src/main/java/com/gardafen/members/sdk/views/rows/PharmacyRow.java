/*
 * Builds a pharmacy list row from a ListItem by inflating the PHARMACY_ROW layout and running
 * TableRow's binders, and adds the row to the container as the last bind step. It also overrides
 * accessibility event sending: when a voice assistant focuses a row that has no description, the
 * row builds one from the item's label or raw pharmacy JSON. That text is stored as the content
 * description, so later focus events reuse it.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import app.list.ListItem;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;

import res.IdRes;
import res.LayoutRes;

import app.screens.ListScreen;

import org.json.JSONException;

public final class PharmacyRow extends TableRow
{
    private ListItem data;
    private LinearLayout container;
    private int position;
    private MainActivity activity;
    private ListScreen listener;

    public PharmacyRow(MainActivity activity, ListItem data, ListScreen listener, LinearLayout container, int position)
    {
        super (activity);
        this.data = data;
        this.activity = activity;
        this.listener = listener;
        this.container = container;
        this.position = position;
        inflateLayout();
        setTag (IdRes.ROW_DATA_TAG, this.data);
        bind();
    }

    private void inflateLayout()
    {
        LayoutInflater vi = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        rowView = vi.inflate(LayoutRes.PHARMACY_ROW, null);
        rowView.setDuplicateParentStateEnabled(true);
        addView (rowView);
    }

    protected void bind()
    {
        setSelectableStatus (data);
        setupClick (listener, data, this);
        bindCarrot (data);
        showBrandedBadge (data);
        // The tag label is built from the 24-hour, brand color and mail-order flags, and the
        // result is kept in tagLabel.
        tagLabel = TableRow.bindTagLabel (this, data.is24hr, data.brandColor, data.isMailOrder);
        bindImage (listener, data);
        bindRightLabel (data);
        bindLinksV1 (listener, data);
        bindNameLabel (data);
        bindSubLabel (data);
        bindBackground (listener, data, position);
        bindStoredImage (listener, data);
        addToLayout (listener, data, position, container);
    }

    @Override
    public void sendAccessibilityEvent(int eventType)
    {
        CharSequence desc = getContentDescription();
        // A description is built only for accessibility-focus events, only while a voice assistant
        // is enabled and the SDK is not in the foreground, and only if no description exists yet;
        // otherwise the current one is passed through unchanged.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground && desc == null)
        {
            if (data != null)
            {
                // A non-empty accessibility label on the item takes precedence over the address
                // built from the raw data.
                if (data.getAccessibilityLabel() != null && !data.getAccessibilityLabel().isEmpty())
                    desc = data.accessibilityLabel;
                else
                {
                    if (data.rawData != null && data.rawData.has("pharmacy_id"))
                    {
                        StringBuilder builder = new StringBuilder();
                        try
                        {
                            // getString throws when StoreName is missing, which skips the whole
                            // block and leaves the description null; the other keys use optString
                            // and fall back to empty strings.
                            String pharmacyName = data.rawData.getString("StoreName");
                            String addressLine1 = data.rawData.optString("Address|AddressLine1", "");
                            String addressLine2 = data.rawData.optString("Address|AddressLine2", "");
                            String city = data.rawData.optString("Address|City");
                            String state = data.rawData.optString("Address|State");
                            String zipCode = data.rawData.optString("Address|ZipCode");

                            builder.append(pharmacyName).append("\n");
                            if (!addressLine1.isEmpty())
                                builder.append(addressLine1).append(" ").append(addressLine2);
                            if (!city.isEmpty())
                                builder.append(city).append(", ");
                            if (!state.isEmpty())
                                builder.append(state).append(" ");
                            if (!zipCode.isEmpty())
                                builder.append(zipCode);
                            // For 24-hour locations, the localized sentence is appended directly
                            // after the zip code.
                            if (data.is24hr)
                                builder.append(GardafenSdk.analytics.localize ("24 hour location."));
                            desc = builder.toString();
                        }
                        catch (JSONException e)
                        {

                        }
                    }
                }
            }
        }
        // Whatever the outcome, the description is stored before the event is sent, so the built
        // text is what gets announced.
        setContentDescription(desc);
        super.sendAccessibilityEvent(eventType);
    }
}
