/*
 * A list row for a provider item. It replaces the default right-label detail with the provider's
 * image, subtitle and gray subtitle.
 */
package app.ui.rows;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;

import app.items.ProviderItem;
import app.screens.ListScreen;

import res.IdRes;

/** A care-team member row: the provider's photo, name and subtitle; a click opens the member through the list screen. */
public final class CareTeamRow extends ActionRow {

    public CareTeamRow(MainActivity activity, ProviderItem data, ListScreen listener, LinearLayout container, int position) {
        super(activity, data, listener, container, position);
    }

    /** The provider's photo in place of the right label; under the name the subtitle (role) and the gray subtitle. */
    @Override
    protected void bindDetail() {
        // The cast to ProviderItem holds because this constructor accepts only a ProviderItem.
        // This runs from ActionRow's constructor, before this class's own constructor body.
        bindImage(listener, data);
        ((TextView) findViewById(IdRes.subLabel)).setText(data.subLabel);
        ((TextView) findViewById(IdRes.bodyLabel)).setText(((ProviderItem) data).graySubtitle);
    }
}
