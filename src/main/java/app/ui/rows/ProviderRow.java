/*
 * Builds one provider row in a list: an inflated layout filled from a ProviderItem with name,
 * photo, location, languages, badges, availability, a profile link and a tappable label with a
 * tooltip. The constructor inflates the layout, tags the row with its item and calls bindAll.
 * bindAll runs the provider binders in a fixed order and then the shared TableRow binders, ending
 * with addToLayout. The binders share view fields and the name view's RelativeLayout rules, so a
 * later binder can override a rule set by an earlier one. bindSubLabelText can also change the
 * item's enabled and showCarrot flags before the shared binders receive it.
 */
package app.ui.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.accessibility.TextButtonDelegate;
import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ChatTooltipPopup;
import app.attachment.ColorUtils;
import app.attachment.TypefaceSpan;
import app.screens.ListScreen;
import app.util.Strings;

import app.list.ListItem;
import app.items.ProviderItem;

import res.BoolRes;
import res.ColorRes;
import res.DimenRes;
import res.IdRes;
import res.LayoutRes;

public final class ProviderRow extends TableRow {
    private TextView locationText;
    private TextView profileText;
    private TextView availableNowText;
    private TextView languagesText;
    private TextView vpcpText;
    private ImageView videoIcon;
    private ImageView secondaryIcon;
    private ImageView prescribeIcon;
    private MainActivity mainActivity;
    private int rowIndex;
    private ListScreen listener;
    private LinearLayout containerLayout;

    public ProviderRow(MainActivity activity, ListItem data, ListScreen listener,
                       LinearLayout containerLayout, int rowIndex) {
        super(activity);
        rowData = data;
        mainActivity = activity;
        this.listener = listener;
        this.containerLayout = containerLayout;
        this.rowIndex = rowIndex;
        inflateLayout();
        // Stores the item on the view under rowDataTag, so code that holds only the view can get
        // its data back.
        setTag(IdRes.rowDataTag, rowData);
        bindAll();
    }

    private void bindLocation(ProviderItem object) {
        locationText = (TextView) findViewById(IdRes.locationText);

        // An empty or null subtitle leaves the view INVISIBLE rather than GONE, so it keeps its
        // slot in the layout, and its padding is cleared.
        if (object.locationSubtitle != null && !object.locationSubtitle.isEmpty()) {
            locationText.setVisibility(View.VISIBLE);

            locationText.setText(object.locationSubtitle);
            FontUtils.setFont(locationText, AppFonts.listCellSubtitleFont());

            // Accepting new patients?
            if (object.bhNotAcceptingNewPatients) {
                locationText.setTextColor(mainActivity.getResources().getColor(ColorRes.notAcceptingText));
            }
        } else {
            locationText.setVisibility(View.INVISIBLE);
            locationText.setPadding(0, 0, 0, 0);
        }
    }

    private void bindBadges(ProviderItem object) {
        // These only ever show icons and never hide them, so the layout's default visibility
        // applies otherwise. tintIcons must run first, because it assigns these fields.
        if (object.bhAcceptsVideo) {
            videoIcon.setVisibility(View.VISIBLE);
        }
        if (object.bhCanPrescribe) {
            prescribeIcon.setVisibility(View.VISIBLE);
        }
    }

    private void bindPhoto(ProviderItem object) {
        if (object.profileImage != null && !object.profileImage.isEmpty()) {
            // vpcpLayout stays null when vpcpText was never looked up, which happens when the item
            // has no vpcp label.
            RelativeLayout.LayoutParams nameLayout, vpcpLayout = null;
            TextView name = (TextView) findViewById(IdRes.nameText);
            TextView languages = (TextView) findViewById(IdRes.languagesText);
            TextView location = (TextView) findViewById(IdRes.locationText);
            WebImageView pic = (WebImageView) findViewById(IdRes.profilePhoto);

            location.setVisibility(View.VISIBLE);
            pic.setVisibility(View.VISIBLE);
            pic.loadUrl(object.profileImage, false);

            // Logic for available indicator
            if (!TextUtils.isEmpty(object.availableNow)) {
                // The green border is tied to the same availableNow text that bindAvailableNow
                // shows.
                pic.applyBorderResource("green", 2);
            }
            if (vpcpText != null) {
                vpcpLayout = (RelativeLayout.LayoutParams) vpcpText.getLayoutParams();
            }
            nameLayout = (RelativeLayout.LayoutParams) name.getLayoutParams();
            // Get spacing relative to the image and the vpcp label
            if (listener.activity.getResources().getBoolean(BoolRes.isTablet) ||
                    listener.activity.getResources().getBoolean(BoolRes.isLandscape)) {
                if (vpcpLayout != null) {
                    vpcpLayout.addRule(RelativeLayout.RIGHT_OF, pic.getId());
                }
                nameLayout.addRule(RelativeLayout.RIGHT_OF, pic.getId());
                // Change this to be next to the picture
                RelativeLayout.LayoutParams languagesLayout =
                        (RelativeLayout.LayoutParams) languages.getLayoutParams();
                languagesLayout.addRule(RelativeLayout.RIGHT_OF, pic.getId());
                // Give the picture more margin at the bottom
                RelativeLayout.LayoutParams photoParams =
                        (RelativeLayout.LayoutParams) pic.getLayoutParams();
                // With defaultFontSize 2 the photo gets a bottom margin of 40 pixels.
                photoParams.bottomMargin =
                        Math.round(GardafenSdk.defaultFontSize * 20);
            } else {
                if (vpcpLayout != null) {
                    vpcpLayout.addRule(RelativeLayout.BELOW, pic.getId());
                    // The stack is photo, then vpcp label, then name. A BELOW rule set later by
                    // bindAvailableNow replaces this one, because RelativeLayout keeps one anchor
                    // per rule.
                    nameLayout.addRule(RelativeLayout.BELOW, vpcpText.getId());
                } else {
                    nameLayout.addRule(RelativeLayout.BELOW, pic.getId());
                }
            }
        } else {
            WebImageView pic = (WebImageView) findViewById(IdRes.profilePhoto);
            if (pic != null) {
                // GONE removes the photo's space, so the availability text is pinned to the left
                // edge instead of sitting next to an empty slot.
                pic.setVisibility(View.GONE);
            }
            TDTextView availability = (TDTextView) findViewById(IdRes.availabilityText);
            if (availability != null) {
                // Realign to the left since no picture
                RelativeLayout.LayoutParams availableLayout =
                        (RelativeLayout.LayoutParams) availability.getLayoutParams();
                availableLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // Fonts are reapplied only to views that are currently visible. Hidden ones keep whatever
        // the layout gave them.
        if (languagesText != null && languagesText.getVisibility() == View.VISIBLE) {
            FontUtils.setFont(languagesText, AppFonts.fieldBodyFont());
        }
        if (locationText != null && locationText.getVisibility() == View.VISIBLE) {
            FontUtils.setFont(locationText, AppFonts.listCellSubtitleFont());
        }
        if (profileText != null && profileText.getVisibility() == View.VISIBLE) {
            FontUtils.setFont(profileText, AppFonts.fieldBodyFont().inBold());
        }
        if (availableNowText != null && availableNowText.getVisibility() == View.VISIBLE) {
            // The dimension resource is already in pixels, so COMPLEX_UNIT_PX keeps the size from
            // being scaled a second time.
            availableNowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources()
                .getDimension(DimenRes.availableNowTextSize));
        }
    }

    private void bindLanguages(ProviderItem object) {
        if (object.graySubtitle != null && !object.graySubtitle.isEmpty()) {
            languagesText = (TextView) findViewById(IdRes.languagesText);
            languagesText.setVisibility(View.VISIBLE);
            String languagesTag = GardafenSdk.analytics.localize("Languages: ");
            SpannableStringBuilder languages = new SpannableStringBuilder(languagesTag);
            // The bold span covers only the localized prefix, because it is set before the
            // languages are appended. With an unchanged 11-character prefix, only characters 0 to
            // 11 are bold, and setFont below gives the rest the body font.
            languages.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().inBold().getTypeface()),
                    0, languages.length(), 0);
            languages.append(object.graySubtitle);
            languagesText.setText(languages);

            FontUtils.setFont(languagesText, AppFonts.fieldBodyFont());
        }
    }

    private void bindProfileLink(ProviderItem object) {
        profileText = (TextView) findViewById(IdRes.profileText);
        profileText.setTextColor(ColorUtils.getAccentColor(mainActivity));
        profileText.setText(GardafenSdk.analytics.localize("Profile"));
        String label = profileLabelText(object);
        // The accessibility label reads as "Profile for" plus the provider's nameLabel, not just
        // the visible word "Profile".
        setAccessibleText(profileText, label);
        profileText.setOnClickListener(this::onProfileClick);
    }

    private void bindSubLabelText(ProviderItem object) {
        if (object.subLabel != null && !object.subLabel.toString().isEmpty()) {
            // Show subLabel inline with name
            String label = object.subLabel.toString().trim();
            if (object.bhNotAcceptingNewPatients) {
                // A provider who is not accepting new patients gets the localized notice and a
                // blank line placed in front of the sub label.
                label = GardafenSdk.analytics.localize("Not accepting new patients") + "\n\n" + label;
            }
            SpannableStringBuilder spannableLabel = new SpannableStringBuilder(
                    GardafenSdk.analytics.localize(label));
            AppUtils.applyLinks(spannableLabel, label);
            String message = GardafenSdk.analytics.localize("Not accepting new patients");
            int start = label.indexOf(message);
            // This also fires when the sub label itself contains the notice text, even if the
            // item's flag is false.
            if (start != -1) {
                // Color the whole label
                spannableLabel.setSpan(new ForegroundColorSpan(mainActivity.getResources()
                        .getColor(ColorRes.notAcceptingText)), 0, label.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Show black text for message
                spannableLabel.setSpan(new ForegroundColorSpan(ColorUtils.getNamedColor(MainActivity.instance,
                                "black")), start, start + message.length(), 0);
                // Bold the message
                spannableLabel.setSpan(
                        new TypefaceSpan(AppFonts.fieldBodyFont().inBold().getTypeface()),
                        start, start + message.length(), 0);
                // Disable the row
                object.showCarrot = false;
                // Writes to the shared item, so the click, carrot and background binders that
                // bindAll runs afterwards see the row as disabled.
                object.enabled = false;
            }

            final TextView name = (TextView) findViewById(IdRes.nameText);
            // This replaces the name text with the styled label. It runs before bindNameLabel in
            // bindAll.
            name.setText(spannableLabel);
        }
    }

    /**
     * Shows the vpcp label and attaches its tooltip.
     *
     * @param object The provider cell data.
     */
    private void bindVpcpLabel(ProviderItem object) {
        // vpcpText is non-null only when initVpcpLabel found a non-empty label, so items without
        // one skip this whole block.
        if (vpcpText != null) {
            vpcpText.setVisibility(View.VISIBLE);
            vpcpText.setText(object.vpcpLabel);
            // SRC_IN makes the compound drawables take the tint color while keeping their own
            // shapes.
            TextViewCompat.setCompoundDrawableTintMode(vpcpText, PorterDuff.Mode.SRC_IN);
            TextViewCompat.setCompoundDrawableTintList(vpcpText, ColorStateList.valueOf(ContextCompat
                    .getColor(mainActivity, ColorRes.vpcpTint)));

            final String tooltipMessage = object.vpcpTooltip;
            if (tooltipMessage != null && !tooltipMessage.isEmpty()) {
                // One popup is created per row and reused by every tap on the label.
                final ChatTooltipPopup popup = new ChatTooltipPopup(mainActivity, null);
                vpcpText.setOnClickListener(v -> showVpcpTooltip(tooltipMessage, popup, v));
            }
        }
    }

    private void initVpcpLabel(String vpcpLabel) {
        if (vpcpLabel != null && !vpcpLabel.isEmpty()) {
            vpcpText = (TextView) findViewById(IdRes.vpcpLabel);
        }
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(LayoutRes.providerRow, null);
        // The inflated child mirrors the row's pressed and selected states, so state-based
        // backgrounds on rowView react when the row is touched.
        rowView.setDuplicateParentStateEnabled(true);
        addView(rowView);
    }

    private void showVpcpTooltip(final String message, final ChatTooltipPopup popup, View v) {
        if (GardafenSdk.isVoiceAssistantEnabled()) {
            // With a voice assistant on, the tooltip is spoken instead of shown. This skips a
            // popup that would steal focus.
            announceForAccessibility(message);
        } else {
            // The isShowing check keeps repeated taps from opening the popup again while it is
            // already up.
            if (!popup.isShowing()) {
                popup.show(vpcpText, message, false, true);
            }
        }
    }

    private void setAccessibleText(TextView view, String label) {
        ViewCompat.setAccessibilityDelegate(view, createTextDelegate(view, label));
    }

    private void tintIcons() {
        int iconColor = ColorUtils.getAccentColor(mainActivity);
        // Looked up on rowView and assumed present. A layout without any of these three ids would
        // make setColorFilter throw.
        videoIcon = (ImageView) rowView.findViewById(IdRes.videoIcon);
        videoIcon.setColorFilter(iconColor);
        secondaryIcon = (ImageView) rowView.findViewById(IdRes.secondaryIcon);
        secondaryIcon.setColorFilter(iconColor);
        prescribeIcon = (ImageView) rowView.findViewById(IdRes.prescribeIcon);
        prescribeIcon.setColorFilter(iconColor);
    }

    protected void bindAll() {
        tintIcons();

        ProviderItem providerData =
                (ProviderItem) rowData;
        if (providerData != null) {
            // Must precede bindPhoto and bindVpcpLabel, which both read vpcpText.
            initVpcpLabel(providerData.vpcpLabel);
            bindBadges(providerData);
            bindLocation(providerData);
            bindPhoto(providerData);
            bindLanguages(providerData);
            bindProfileLink(providerData);
            bindSubLabelText(providerData);
            bindAvailableNow(providerData);
            // Bind the VPCP label
            bindVpcpLabel(providerData);
        }

        // The shared binders run after the provider binders, so they see any flags that
        // bindSubLabelText changed.
        setupClick(listener, rowData, this);
        bindCarrot(rowData);
        bindImage(listener, rowData);
        bindRightLabel(rowData);
        bindLinksV1(listener, rowData);
        bindNameLabel(rowData);
        bindSubLabel(rowData);
        bindBackground(listener, rowData, rowIndex);
        bindStoredImage(listener, rowData);
        applyEllipsize(rowData);
        // Placement comes last, so the row is fully bound before it joins the layout.
        addToLayout(listener, rowData, rowIndex, containerLayout);
    }

    @Override
    protected void applyHeaderBackground(ListScreen screen, ListItem rowData) {
        if (rowData instanceof ProviderItem) {
            ProviderItem object =
                    (ProviderItem) rowData;
            // Only rows for providers not accepting new patients get the gray state background.
            // Other rows keep the background they already have.
            if (object.bhNotAcceptingNewPatients) {
                int grayColor = ColorUtils.getNamedColor(screen.activity, "messageCellGray");
                rowView.setBackground(buildStateDrawable(grayColor));
            }
        }
    }

    private void bindAvailableNow(ProviderItem object) {
        if (!TextUtils.isEmpty(object.availableNow)) {
            TypefaceSpan myFont = new TypefaceSpan(AppFonts.fieldBodyFont()
                    .inBold().getTypeface());
            SpannableStringBuilder labelText = new SpannableStringBuilder(GardafenSdk
                    .analytics.localize(object.availableNow));
            labelText.setSpan(myFont, 0, labelText.length(), 0);
            labelText.setSpan(new ForegroundColorSpan(ColorUtils.getNamedColor(MainActivity.instance, "black")),
                    0, labelText.length(), 0);
            availableNowText = (TextView) findViewById(IdRes.availableNowText);
            availableNowText.setText(labelText);
            availableNowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources()
                    .getDimension(DimenRes.availableNowTextSize));
            availableNowText.setVisibility(View.VISIBLE);
            // Update layout to be under
            TextView name = (TextView) findViewById(IdRes.nameText);
            RelativeLayout.LayoutParams nameLayout =
                    (RelativeLayout.LayoutParams) name.getLayoutParams();
            // The name moves below the availability text, replacing any BELOW rule that bindPhoto
            // set earlier.
            nameLayout.addRule(RelativeLayout.BELOW, availableNowText.getId());
        }
    }

    private AccessibilityDelegateCompat createTextDelegate(TextView view, String msg) {
        // view::hasOnClickListeners is passed as a reference, so it is checked when the delegate
        // needs it, after the click listener has been attached.
        return new TextButtonDelegate(view, view::hasOnClickListeners) {
            @Override
            protected String getLabel() {
                return msg;
            }
        };
    }

    private String profileLabelText(ProviderItem object) {
        String nameToUse = object.nameLabel;
        // With a nameLabel of "Dr. Lee" the label is "Profile for Dr. Lee".
        return Strings.format("Profile for %s", nameToUse);
    }

    private void onProfileClick(View v) {
        // Hands the item's raw data to the list screen, which opens the profile.
        listener.showProfile(rowData.rawData);
    }
}
