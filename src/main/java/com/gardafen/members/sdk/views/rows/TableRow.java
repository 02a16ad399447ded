/*
 * Renders one list row: bind methods read a ListItem and fill child views that they look up by id.
 * Several bind methods cache the views they find in fields, which applyFonts and the link code
 * read later, so a binder must run before those readers. HTML bodies have their anchors turned
 * into TextLinkSpan ranges by buildLinkedText, whose URLs are stored by link text in linkUrls.
 * addCollapsibleRows then splits that text into stacked views and routes link taps through
 * handleLinkClick. Link lists in the JSON "links" field are applied to the sub labels by
 * applyLinkSpan. addRowView places the row and its bottom divider in the screen's list.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.accessibility2.TextViewAccessibility;
import app.accessibility.TextButtonDelegate;
import app.ui.rows.SingleChoiceRow;
import app.attachment.AppFonts;
import app.attachment.TdLog;
import app.attachment.ColorUtils;
import imageloading.ImageLoadListener;
import app.util.ViewAccessibilityKt;
import rowdata.DisplayOnlyRowData;
import app.items.FilterRowData;
import app.list.ListItem;
import app.items.ProviderItem;
import app.screens.ListScreen;
import app.screens.MessageCenterScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.TextLinkSpan;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableRow extends RelativeLayout {

    // Supplies a constant true to the link accessibility delegate
    private static Boolean alwaysTrue() {
        return true;
    }

    /**
     * Public flag that isRowClickable reports; enableClicks and disableClicks set it, and it does
     * not by itself remove the row's click listener.
     */
    public boolean clickable = true;
    /**
     * Target of every background change in bindBackground and applyHeaderBackground; nothing in
     * this class assigns it, so it must be non-null before those run.
     */
    public View rowView;
    protected ListItem rowData;
    /**
     * Cached by bindNameLabel and read by applyFonts; it stays null until bindNameLabel runs, and
     * applyFonts then skips it.
     */
    TextView nameView;
    /**
     * Set by bindBody or applyEllipsize; addCollapsibleRows uses its parent as the container for
     * the extra segment views.
     */
    TextView bodyView;
    /**
     * Cached by bindRightLabel and used by applyFonts for the subtitle font.
     */
    TextView rightLabelView;
    /**
     * Cached by bindSubLabel and used by applyFonts for the body font.
     */
    TextView subLabelView;
    TextView senderView;
    TextView badgeView;
    TagLabel tagLabel;
    /**
     * Maps the full marker text of each link, as built by buildLinkedText, to its URL; findLinkUrl
     * searches the keys by substring.
     */
    private HashMap<String, String> linkUrls = new HashMap<>();

    public TableRow(Context context) {
        super(context);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRowClickable() {
        return clickable;
    }

    public ListItem getRowData() {
        return rowData;
    }

    /**
     * URLs with the gardafen action prefix go straight to the screen. Any other URL opens a
     * confirmation alert whose Continue button starts an ACTION_VIEW intent through
     * MainActivity.instance. Canceling the alert opens nothing.
     */
    private void handleLinkClick(final String url, final ListScreen screen, View v) {
        if (url.startsWith("http://gardafen/action/")) {
            screen.handleActionUrl(url);
        } else {
            ArrayList<FormField> buttons = new ArrayList<>();
            // The button takes the bar colour. If the bar colour is empty or white, it takes the
            // background colour, or "lightBlue" when the background is white or clear, so the
            // button stays visible.
            String color = screen.config.barColor;
            FormField continueButton = new FormField();
            continueButton.title = GardafenSdk.Localizer.localize("Continue");
            continueButton.color = color;

            if (color.isEmpty() || color.equalsIgnoreCase("white")) {
                if (screen.config.backgroundColor.equalsIgnoreCase("white")
                        || screen.config.backgroundColor.equalsIgnoreCase("clear")) {
                    continueButton.color = "lightBlue";
                } else {
                    continueButton.color = screen.config.backgroundColor;
                }
            }

            continueButton.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    MainActivity.instance.startActivity(browserIntent);
                }
            };

            buttons.add(continueButton);
            MainActivity.instance.showAlert(GardafenSdk.Localizer.localize("Opening link..."),
                    null, GardafenSdk.Localizer.localize("You will be redirected to an external webpage"),
                    screen.activity.getString(android.R.string.cancel), buttons,
                    false, null);
        }
    }

    /**
     * Called from both image-load callbacks in bindImage, so the spinner goes away whether the
     * load succeeds or fails.
     */
    private void hideSpinner() {
        ProgressSpinner spinner = findViewById(IdRes.progressSpinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Colours the first occurrence of str at or after start and makes it clickable, then returns
     * the offset just past that occurrence, so repeated calls walk through repeated occurrences.
     * If str is not found from start, ix is -1 and start becomes str.length() - 1, and no span is
     * applied.
     */
    private int applyLinkSpan(String url, final ListScreen screen, Spannable srcSpannable, String str, int start) {
        // Apply URL link
        int ix = srcSpannable.toString().indexOf(str, start);

        // Computed before the guard, so callers advance even when no span is applied.
        start = ix + str.length();
        // A span is only set for a non-empty url and a real match. For example, str "here" found
        // at 10 gives a span over 10 to 14 and returns 14.
        if (!url.isEmpty() && ix >= 0 && srcSpannable.toString().contains(str)) {
            final String finalUrl = url;
            // The click handler repeats the handleLinkClick flow, except that the button reads
            // "Okay" and the alert and browser intent go through screen.activity instead of
            // MainActivity.instance.
            srcSpannable.setSpan(new TextLinkSpan() {
                @Override
                public void onClick(View textView) {
                    if (finalUrl.startsWith("http://gardafen/action/")) {
                        screen.handleActionUrl(finalUrl);
                    } else {
                        ArrayList<FormField> buttons = new ArrayList<>();
                        String color = screen.config.barColor;
                        FormField continueButton = new FormField();
                        continueButton.title = GardafenSdk.Localizer.localize("Okay");
                        continueButton.color = color;

                        if (color.isEmpty() || color.equalsIgnoreCase("white")) {
                            if (screen.config.backgroundColor.equalsIgnoreCase("white")
                                    || screen.config.backgroundColor.equalsIgnoreCase("clear")) {
                                continueButton.color = "lightBlue";
                            } else {
                                continueButton.color = screen.config.backgroundColor;
                            }
                        }

                        continueButton.clickActionListener = new ClickActionListener() {
                            @Override
                            public void onClick(FormField field) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(finalUrl));
                                screen.activity.startActivity(browserIntent);
                            }
                        };

                        buttons.add(continueButton);
                        screen.activity.showAlert(GardafenSdk.Localizer.localize("Go to Browser"),
                                null, GardafenSdk.Localizer.localize("You will be redirected to an external webpage"),
                                screen.activity.getString(android.R.string.cancel), buttons,
                                false, null);
                    }
                }
            }, ix, ix+str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The link colour follows the same fallback as the button colour, but uses "purple"
            // where the button uses "lightBlue".
            String color = screen.config.barColor;
            if (color.isEmpty() || color.equalsIgnoreCase("white")) {
                if (screen.config.backgroundColor.equalsIgnoreCase("white")
                        || screen.config.backgroundColor.equalsIgnoreCase("clear")) {
                    color = "purple";
                } else {
                    color = screen.config.backgroundColor;
                }
            }
            srcSpannable.setSpan(new ForegroundColorSpan(ColorUtils.parseColor(screen.activity, color)), ix, ix + str.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return start;
    }

    /**
     * Splits the linked text at every TextLinkSpan boundary, so plain and link segments alternate.
     * The first segment reuses bodyView, and each later one becomes a new TDTextView placed below
     * the previous view. For example, "Call us now" with "us" linked gives "Call ", "us", " now",
     * where index 1 is the link.
     */
    private void addCollapsibleRows(Spanned str, final ListScreen screen) {
        ArrayList<CharSequence> textList = new ArrayList<>();
        int start = 0;
        int end = 0;

        // Keep link segments at odd positions when the text begins with a link
        if (str.length() > 0 && str.getSpans(0, 1, TextLinkSpan.class).length > 0) {
            // The empty placeholder takes index 0, so a text such as "us now" yields "", "us", "
            // now" and the link still lands at odd index 1.
            textList.add("");
        }

        // Iterate through spans
        while (true) {
            // Returns str.length() when no further boundary exists. For empty text this adds a
            // single empty segment and then exits.
            end = str.nextSpanTransition(start, str.length(), TextLinkSpan.class);
            textList.add(str.subSequence(start, end));

            if (end >= str.length()) {
                break;
            }

            start = end;
        }

        // Add one view per text segment
        ViewGroup layout = (ViewGroup) bodyView.getParent();
        // Holds the id of the previous segment view so that each new view is laid out BELOW it; it
        // becomes bodyView's id after the first pass.
        int lastID = 0;

        for (int i = 0; i < textList.size(); i++) {
            TextView view;
            if (i == 0) {
                view = bodyView;
            } else {
                view = new TDTextView(bodyView.getContext(), null);
                view.setId(View.generateViewId());
                view.setTextColor(Color.BLACK);
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, lastID);
                view.setLayoutParams(lp);
                layout.addView(view);

                // Give link spans different tag
                if (i % 2 == 1) {
                    view.setTag("collapsible_link");
                    boolean hasLink = false;

                    // Segment text is matched against the stored marker keys by containment, so
                    // the first key that contains the segment supplies the URL.
                    final String url = findLinkUrl(textList.get(i).toString());
                    if (url != null && !url.isEmpty()) {
                        hasLink = true;
                    }

                    if (hasLink) {
                        // Tapping anywhere on the segment view opens the link; the span's own
                        // onClick set in buildLinkedText is empty.
                        view.setOnClickListener(v -> handleLinkClick(url, screen, v));
                    }
                    // Only message rows get an accessibility delegate: links are announced as
                    // buttons, and link segments without a URL defer to the body view.
                    if (this instanceof MessageRowView) {
                        ViewCompat.setAccessibilityDelegate(view,
                                hasLink
                                        ? new TextButtonDelegate(view, TableRow::alwaysTrue)
                                        : new TextViewAccessibility(bodyView, (MessageRowView) this)
                        );
                    }
                } else {
                    view.setTag("collapsible");
                }
            }
            view.setText(textList.get(i));
            lastID = view.getId();
        }
    }

    /**
     * Turns anchor markup into TextLinkSpan ranges coloured purple, records each link's URL in
     * linkUrls, and strips the markup. Empty or null input gives an empty builder.
     */
    private Spanned buildLinkedText(String str, final ListScreen screen) {
        if (str == null || str.isEmpty()) {
            return new SpannableStringBuilder();
        }

        // Anchors are rewritten to plain marker text before Html.fromHtml, so they stay in the
        // result as literal text that the loop below can locate.
        str = str.replaceAll("<a href=", "{td link}");
        str = str.replaceAll("</a>", "{link}");

        if (!str.contains("{td link}")) {
            final Spanned result = Html.fromHtml(str);
            return result;
        }

        // Build link spans
        SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(str));

        // Works from the last link backward, so the offsets of earlier links are still valid after
        // each removal below.
        while (builder.toString().contains("{td link}")) {
            final int startLink = builder.toString().lastIndexOf("{td link}");
            // endURL is where the quote closes the href, whether single or double; it is used to
            // cut away the marker and the URL.
            int endURL = builder.toString().indexOf("'>", startLink);

            if (endURL <= 1) {
                endURL = builder.toString().indexOf("\">", startLink);
            }

            final int startSpan =  builder.toString().lastIndexOf("{link}");
            final CharSequence cs = builder.toString();
            // Skips the 9-character marker plus the opening quote and drops the closing quote. For
            // "{td link}'u'>T{link}", ">" is at 12, so substring(10, 11) gives "u".
            final String url = builder.toString().substring(startLink + 9 + 1, cs.toString().indexOf(">", startLink) - 1);

            // Associate URLs to text
            final String linkText = cs.subSequence(startLink, startSpan).toString();
            linkUrls.put(linkText, url);

            builder.setSpan(new TextLinkSpan() {
                        @Override
                        public void onClick(View textView) {
                        }
                    },
                    startLink, startSpan,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String color = "purple";
            builder.setSpan(new ForegroundColorSpan(ColorUtils.parseColor(MainActivity.instance, color)), startLink, startSpan,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Remove tags
            builder.replace(startSpan, startSpan + 6, "");
            builder.replace(startLink,endURL + 2, "");
        }
        return builder;
    }

    private String findLinkUrl(String str) {
        for (String s : linkUrls.keySet()) {
            if (s.contains(str)) {
                return linkUrls.get(s);
            }
        }
        return null;
    }

    /**
     * Static helper that shows a tag label for 24/7 rows, or for mail-order refills when the row
     * is not 24/7. Both tags default to green when no colour is given. It returns the label view,
     * which may be null, even when no tag applies.
     */
    public static TagLabel bindTagLabel(View mainView, boolean is24_7, String color, boolean isMailOrderRefill) {
        TagLabel lab = mainView.findViewById(IdRes.tagLabel);
        TDTextView nameView = mainView.findViewById(IdRes.nameLabel);
        String tag = null;

        if (is24_7) {
            tag = "24/7";

            if (color == null || color.isEmpty()) {
                color = "green";
            }
        } else if (isMailOrderRefill) {
            tag = GardafenSdk.Localizer.localize("Mail Order");

            if (color == null || color.isEmpty()) {
                color = "green";
            }
        }

        if (lab != null && tag != null) {
            lab.setColor(ColorUtils.parseColor(mainView.getContext(), color));
            lab.setText(tag);
            // The tag text is also set as the row view's tag.
            mainView.setTag(tag);
            lab.setVisibility(View.VISIBLE);

            // The name label is narrowed to its content and freed from its LEFT_OF rule.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.removeRule(RelativeLayout.LEFT_OF);
        }

        return lab;
    }

    /**
     * Single choice rows always hide the sub label. Provider items and the no-messages placeholder
     * keep their existing text, but link spans in their sub label still get a movement method so
     * that taps reach the spans.
     */
    protected void bindSubLabel(ListItem item) {
        subLabelView = findViewById(IdRes.subLabel);

        if (subLabelView != null) {
            if (this instanceof SingleChoiceRow) {
                subLabelView.setVisibility(View.GONE);
            } else if (item.subLabel != null) {

                if (! (item instanceof ProviderItem)
                        && !item.nameLabel.equals("YOU HAVE NO MESSAGES")) {
                    subLabelView.setText(item.subLabel);
                }

                if (item.subLabel.getSpans(0, item.subLabel.toString().length() - 1, TextLinkSpan.class).length > 0) {
                    subLabelView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    /**
     * Shows the image container only when both memberID and attachmentID differ from -1. An
     * explicit iconPath wins over the URL built from ApiClient.baseUrl, and the load runs only
     * when the context is MainActivity.
     */
    protected void bindImage(final ListScreen screen, final ListItem item) {
        if (item.memberID != -1 && item.attachmentID != -1) {
            if (findViewById(IdRes.imageContainer) != null) {
                findViewById(IdRes.imageContainer).setVisibility(View.VISIBLE);

                String path;
                if (item.iconPath != null && !item.iconPath.isEmpty()) {
                    path = item.iconPath;
                } else {
                    path = ApiClient.baseUrl + "//get_image/large?member_id=" + item.memberID + "&member_attachment_id=" + item.attachmentID;
                }


                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).loadImage(path, findViewById(IdRes.image), new ImageLoadListener() {
                        @Override
                        public void onError() {
                            hideSpinner();
                        }

                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            hideSpinner();
                        }
                    }, false);
                }
            }
        }
    }

    /**
     * Shows the stored drawable when storedImageID is not -1. A second drawable is shown only when
     * the first is set and the second container exists.
     */
    protected void bindStoredImage(final ListScreen screen, final ListItem item) {
        if (item.storedImageID != -1) {
            if (findViewById(IdRes.imageContainer) != null) {
                findViewById(IdRes.imageContainer).setVisibility(View.VISIBLE);

                ImageView view = findViewById(IdRes.image);
                view.setImageDrawable(screen.activity.getResources().getDrawable(item.storedImageID));

                // Allow two images
                if (item.storedImageID2 != -1) {
                    if (findViewById(IdRes.imageContainer2) != null) {
                        findViewById(IdRes.imageContainer2).setVisibility(View.VISIBLE);

                        ImageView view2 = findViewById(IdRes.image2);
                        view2.setImageDrawable(screen.activity.getResources().getDrawable(item.storedImageID2));
                    }
                }
            }
        }
    }

    /**
     * Passes childCount - 1 as the insert position. For example, with 3 children the row goes in
     * at index 2, ahead of the last existing child, and its divider follows at index 3.
     */
    protected void addToLayout(ListScreen screen,  ListItem item, int index, LinearLayout layout) {
        addRowView(screen, item, index, layout, screen.listContainer.getChildCount() - 1, screen instanceof MessageCenterScreen);
    }

    /**
     * Labels the row for testing or voice access, adds it either to the given layout or at pos in
     * the screen's list, then adds a divider right after it.
     */
    protected void addRowView(ListScreen screen, ListItem item, int index, LinearLayout layout, int pos, boolean isMessageCenter) {
        // Hidden rows get "noprint" plus the index. Otherwise, in the foreground without a voice
        // assistant, a row at index 3 named "Refills" gets "_ListRow_3|Refills".
        if (item != null && item.hideFromPrinting && !GardafenSdk.isVoiceAssistantEnabled()) {
            setContentDescription("noprint" + index);
        } else if (GardafenSdk.isInForeground && !GardafenSdk.isVoiceAssistantEnabled()) {
            StringBuilder elementDescription  = new StringBuilder("_ListRow_");
            elementDescription.append(index);
            if (item != null && item.nameLabel != null && !item.nameLabel.isEmpty()) {
                elementDescription.append("|").append(item.nameLabel);
            }
            setContentDescription(elementDescription.toString());
        }

        // Add view
        if (item == null || !item.doNotAddView) {
            if (layout != null) {
                layout.addView(this);
            } else {
                screen.listContainer.addView(this, pos);
            }
        }

        // Add divider
        if (item != null && !item.doNotAddView) {
            addBottomDivider(screen, item, layout, pos + 1, isMessageCenter);
        }
    }

    /**
     * The fonts depend on state that the bind methods leave behind: the cached label fields, and
     * the visibility of the image view that bindChevron sets.
     */
    public void applyFonts() {
        if (rightLabelView != null) {
            FontUtils.setFont(rightLabelView, AppFonts.listCellSubtitleFont());
        }

        ImageView view = findViewById(IdRes.image);
        // The row counts as showing a chevron whenever the image view is visible, which bindImage
        // and bindStoredImage also cause.
        boolean chevronShown = (view != null && view.getVisibility() == View.VISIBLE);
        if (nameView != null) {
            // Set a bold font for name fields if we're showing a chevron
            if (chevronShown) {
                FontUtils.setFont(nameView, AppFonts.messageThreadNameFont().inBold());
            } else {
                FontUtils.setFont(nameView, AppFonts.listCellTitleFont());
            }
        }

        if (subLabelView != null) {
            FontUtils.setFont(subLabelView, AppFonts.fieldBodyFont());
        }

        if (tagLabel != null) {
            tagLabel.refresh();
        }
    }

    /**
     * Disabled items and filter or display-only rows get no click listener and no button role.
     */
    protected void setupClick(final ListScreen screen, final ListItem item, final TableRow row) {
        if (item.enabled && !(item instanceof FilterRowData) && !(item instanceof DisplayOnlyRowData)) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    screen.onRowClicked(row);
                }
            });
            ViewAccessibilityKt.setButtonRole(this);
        }
    }

    /**
     * Places the chevron in the image view, makes it visible, and bolds the name and sender
     * labels; rows without an image view are left untouched.
     */
    protected void bindChevron(final ListScreen screen) {
        ImageView indicatorView = findViewById(IdRes.image);
        if (indicatorView == null) {
            return;
        }

        Drawable drawable = screen.activity.getResources().getDrawable(DrawableRes.chevron);
        indicatorView.setImageDrawable(drawable);

        // Make chevron visible
        indicatorView.setVisibility(View.VISIBLE);

        // Make name view bold
        TDTextView nameView = findViewById(IdRes.nameLabel);
        FontUtils.setFont(nameView, AppFonts.messageThreadNameFont().inBold());

        TDTextView senderView = findViewById(IdRes.senderLabel);
        if (senderView != null)
            FontUtils.setFont(senderView, AppFonts.messageThreadSublabelFont().inBold());
    }

    /**
     * Tracking is turned off only around the assignment and ends up true, whatever its previous
     * value was.
     */
    public void enableClicks() {
        GardafenSdk.isTrackingEnabled = false;
        clickable = true;
        GardafenSdk.isTrackingEnabled = true;
    }

    public void disableClicks() {
        GardafenSdk.isTrackingEnabled = false;
        clickable = false;
        GardafenSdk.isTrackingEnabled = true;
    }

    protected int themeColor(int inputColor) {
        return ColorUtils.highlightColor(inputColor);
    }

    /**
     * StateListDrawable uses the first state set that matches. The focused entry must therefore
     * come before the empty catch-all set, or the highlight would never show.
     */
    protected Drawable buildStateDrawable(int inputColor) {
        StateListDrawable listDrawable = new StateListDrawable();
        int highlightedColor = themeColor(inputColor);
        ColorDrawable hiLitColor = new ColorDrawable(highlightedColor);
        ColorDrawable regularColor = new ColorDrawable(inputColor);
        listDrawable.addState(new int[] {android.R.attr.state_focused}, hiLitColor);
        listDrawable.addState(new int[] {}, regularColor);
        return listDrawable;
    }

    /**
     * Rows whose raw data lacks background_color or updated_at, or whose subject is the consult
     * summary, get the default row resource. Other rows get a focus-aware colour drawable.
     */
    protected void bindBackground(final ListScreen screen, final ListItem item, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turns off the platform focus highlight on Android O and later, so the focused colour
            // from buildStateDrawable is the only focus cue.
            setDefaultFocusHighlightEnabled(false);
        }

        // Background color
        if (!item.rawData.has("background_color") || !item.rawData.has("updated_at")
                || item.rawData.optString("subject", "").equals("Your consult summary:")) {
            rowView.setBackgroundResource(DrawableRes.rowBackground);
        } else {
            String backgroundColor = item.rawData.optString("background_color", "white");
            // A gray colour, or any colour on row 0 of a screen whose config name contains
            // "detail", becomes messageCellGray on row 0 and white on every other row. For
            // example, gray at index 2 gives white.
            if (backgroundColor.equals("gray")
                    || (index == 0 && screen.config.name.toLowerCase().contains("detail"))) {
                backgroundColor = "messageCellGray";
                if (index != 0) {
                    backgroundColor = "white";
                }
            }

            int color = ColorUtils.parseColor(screen.activity, backgroundColor);

            // Prepare highlighted background
            rowView.setBackground(buildStateDrawable(color));
        }

        // Runs last, so the message header colour overrides whatever was chosen above.
        applyHeaderBackground(screen, item);
    }

    protected void applyHeaderBackground(ListScreen screen, ListItem item) {
        if (item.useMessageHeaderExtraCell) {
            // Prepare highlighted background
            int color = ColorUtils.parseColor(screen.activity, "messageCellGray");

            rowView.setBackground(buildStateDrawable(color));
        }
    }

    /**
     * The divider comes from the screen. On the MessageCenter screen it is inset from the left by
     * messageDividerInset and has no right margin, and its layout params must be LinearLayout
     * params.
     */
    protected void addBottomDivider(ListScreen screen, ListItem item, LinearLayout layout, int pos, boolean isMessageCenter) {
        if (item != null && !item.hideBottomDivider) {
            View divider = screen.createSeparator(false, isMessageCenter);

            if (screen.config.name.equalsIgnoreCase("MessageCenter")) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                params.rightMargin = 0;
                params.leftMargin = Math.round(screen.activity.getResources().getDimension(DimenRes.messageDividerInset));
                divider.setLayoutParams(params);
            }

            if (layout != null) {
                layout.addView(divider);
            } else {
                screen.listContainer.addView(divider, pos);
            }
        }
    }

    protected void showBrandedBadge(ListItem item) {
        // Show branded badge if necessary
        View badge = findViewById(IdRes.brandedBadge);
        // The badge is only ever made visible here and never hidden again.
        if (item.isBranded && badge != null) {
            badge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints the carrot with the brand colour when one is given. INVISIBLE hides it while keeping
     * its space in the layout.
     */
    protected void bindCarrot(final ListItem item) {
        ImageView carrot = findViewById(IdRes.carrot);
        if (carrot != null) {
            if (item.brandColor != null && !item.brandColor.isEmpty()) {
                carrot.setColorFilter(ColorUtils.parseColor(getContext(), item.brandColor));
            }

            if (!item.showCarrot) {
                carrot.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Ellipsizing
    protected void applyEllipsize(final ListItem item) {
        // HTML bodies are left without a line limit here, because bindBody sets them to 99 lines.
        if (item.disableEllipsize) {
            bodyView = findViewById(IdRes.bodyLabel);
            if (bodyView != null) {
                bodyView.setEllipsize(null);

                if (!item.useHTMLBody) {
                    bodyView.setMaxLines(12);
                }
            }
        }
    }

    // Parse V1 links
    protected void bindLinksV1(final ListScreen screen, final ListItem item) {
        // Each entry gives a string and an array of URLs, and the j-th URL links the j-th
        // occurrence of that string. The search offset restarts at 0 for every entry, and subLabel
        // is tried before subLabelLower.
        if (item.rawData != null && item.rawData.has("links")) {
            String url;
            String str;

            try {
                JSONArray linksObj = item.rawData.getJSONArray("links");
                if (linksObj.length() > 0) {
                    for (int i = 0; i < linksObj.length(); i++) {
                        str = linksObj.getJSONObject(i).getString("string");
                        JSONArray urls = linksObj.getJSONObject(i).getJSONArray("url");
                        int start = 0;
                        for (int j = 0; j < urls.length(); j++) {
                            url = urls.optString(j, "");

                            if (!url.isEmpty() && item.subLabel.toString().contains(str)) {
                                // For example, with str "here" appearing at 5 and 30, the first
                                // URL links offset 5 and returns 9, and the second search from 9
                                // finds and links 30.
                                start = applyLinkSpan(url, screen, item.subLabel, str, start);
                            } else if (!url.isEmpty() && item.subLabelLower.toString().contains(str)) {
                                start = applyLinkSpan(url, screen, item.subLabelLower, str, start);
                            }
                        }
                    }
                }
            } catch (JSONException x) {
                TdLog.error(this, "Error parsing link V1.");
            }
        }
    }

    @Override
    public void sendAccessibilityEvent(int type) {
        // Fall back to the row's accessibility label when focused without a description
        if (type == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                && GardafenSdk.isVoiceAssistantEnabled()
                && !GardafenSdk.isInForeground
                && (getContentDescription() == null || getContentDescription().toString().isEmpty())
                && rowData != null && rowData.getAccessibilityLabel() != null && !rowData.getAccessibilityLabel().isEmpty()) {
            // Applies only when a voice assistant is on, the SDK is not in the foreground, and the
            // row has no description yet, so a description set by addRowView is never overwritten.
            setContentDescription(rowData.accessibilityLabel);
        }

        super.sendAccessibilityEvent(type);
    }

    public void setSelectableStatus(ListItem item) {
        if(item.rawData == null) return;
        JSONObject cellDataObj = item.rawData.optJSONObject("cell_data");
        if (cellDataObj != null && cellDataObj.has("selectable")) {
            // A single "selectable" flag drives both clickability and carrot visibility; without
            // the key both stay as they were.
            item.enabled = item.showCarrot = cellDataObj.optBoolean("selectable");
        }
    }

    /**
     * Each entry has one URL and one string. Unlike V1, the search offset carries over from one
     * entry to the next unless the entry gives a range.
     */
    protected void bindLinksV2(final ListScreen screen, final ListItem item) {
        if (item.rawData != null && item.rawData.has("links")) {
            try {
                JSONArray linksObj = item.rawData.getJSONArray("links");
                if (linksObj.length() > 0) {
                    int start = 0;
                    for (int i = 0; i < linksObj.length(); i++) {
                        String url = linksObj.getJSONObject(i).getString("url");
                        String str = linksObj.getJSONObject(i).getString("string");
                        String range = linksObj.getJSONObject(i).optString("range", "");

                        // Calculate start offset from range
                        if (!range.isEmpty()) {
                            // The first and last characters are dropped and the text before the
                            // first comma becomes the start, so "{12,5}" gives 12. A range with no
                            // comma, or with a non-numeric start, leaves start at 0.
                            range = range.substring(1, range.length()-1);
                            start = 0;

                            try {
                                int commaIndex = range.indexOf(",");
                                start = Integer.parseInt(range.substring(0, commaIndex));
                            } catch (Exception ex) {
                                // Keep start at 0 when the range can't be parsed
                            }
                        }

                        if (!url.isEmpty() && item.subLabel.toString().contains(str)) {
                            start = applyLinkSpan(url, screen, item.subLabel, str, start);
                        } else if (!url.isEmpty() && item.subLabelLower.toString().contains(str)) {
                            start = applyLinkSpan(url, screen, item.subLabelLower, str, start);
                        }
                    }
                }
            } catch (JSONException x) {
                TdLog.error(this, "Error parsing link V2.");
            }
        }
    }

    /**
     * Does nothing when subLabelLower is null or empty. HTML bodies are cleaned, converted to link
     * spans and split into segment views, and plain bodies are set as they are.
     */
    protected void bindBody(final ListItem item, final ListScreen screen) {
        if (item.subLabelLower != null && !item.subLabelLower.toString().isEmpty()) {
            bodyView = findViewById(IdRes.bodyLabel);
            if (bodyView != null) {
                bodyView.setVisibility(View.VISIBLE);

                if (item.useHTMLBody) {
                    String txt = item.subLabelLower.toString().trim();
                    boolean hasHTML = false;

                    // Trim trailing break tags and whitespace
                    do {
                        hasHTML = false;
                        // Only checks for break tags when the text ends in ">".
                        if (txt.lastIndexOf(">") == txt.length() - 1) {
                            if (txt.endsWith("<br>")) {
                                txt = txt.substring(0, txt.length() - 4);
                                hasHTML = true;
                            }

                            if (txt.endsWith("<br/>")) {
                                txt = txt.substring(0, txt.length() - 5);
                                hasHTML = true;
                            }

                            if (txt.endsWith("<br />")) {
                                txt = txt.substring(0, txt.length() - 6);
                                hasHTML = true;
                            }
                        }

                        txt = txt.trim();
                    } while(hasHTML);

                    // Replace runs of eight spaces with &emsp;
                    txt = txt.replaceAll("        ","&emsp;");

                    // Trim white space
                    txt = txt.trim();

                    bodyView.setMaxLines(99);

                    // Build spannable
                    Spanned spnd = buildLinkedText(txt, screen);

                    // Append content
                    addCollapsibleRows(spnd, screen);
                } else {
                    // Set JUST the body view text
                    bodyView.setText(item.subLabelLower);
                }

                // Checks the spans of the original subLabelLower, not the rebuilt HTML text.
                // bodyView must be a TDTextView for the cast.
                if (item.subLabelLower.getSpans(0, item.subLabelLower.toString().length() - 1, TextLinkSpan.class).length > 0) {
                    bodyView.setMovementMethod(LinkMovementMethod.getInstance());
                    ((TDTextView) bodyView).bind(screen, item);
                }
            }
        }
    }

    protected void bindThumbnail(final ListScreen screen, final ListItem item) {
        final WebImageView imageView = findViewById(IdRes.thumbnail);
        if (imageView != null) {
            imageView.setBorder("gray");
            imageView.setVisibility(View.VISIBLE);

            // A thumbnail starting with "/" is loaded as a path. The value "Gardafen" and an empty
            // value use the placeholder, and any other text is drawn as a title with a background.
            if (item.thumbnail != null && !item.thumbnail.isEmpty() && item.thumbnail.startsWith("/")) {
                imageView.loadUrl(item.thumbnail, false);
            } else if (item.thumbnail != null && !item.thumbnail.isEmpty() &&
                    item.thumbnail.equals("Gardafen")) {
                imageView.setPlaceholderResource(DrawableRes.thumbnailPlaceholder);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else if (item.thumbnail != null && !item.thumbnail.isEmpty()) {
                imageView.setTitleWithBackground(item.thumbnail, screen.thumbnailSize);
            } else {
                imageView.setPlaceholderResource(DrawableRes.thumbnailPlaceholder);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }
    }

    /**
     * Provider items and the no-messages placeholder leave the badge as it is. Other rows show
     * numThreads when it is above 0 and hide the badge otherwise.
     */
    protected void bindBadgeCount(final ListItem item) {
        badgeView = findViewById(IdRes.badgeCount);
        if (badgeView != null) {
            if( !(item instanceof ProviderItem)
                    && !item.nameLabel.equals("YOU HAVE NO MESSAGES")) {
                if (item.tdMessage != null && item.tdMessage.numThreads > 0) {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setText(String.format("%d", item.tdMessage.numThreads));
                } else {
                    badgeView.setVisibility(View.GONE);
                }
            }
        }
    }

    protected TextView bindNameLabel(final ListItem item) {
        nameView = findViewById(IdRes.nameLabel);
        if (nameView != null) {
            nameView.setText(item.nameLabel);

            // An empty name, including a null nameLabel, falls back to the app name followed by
            // "Auto Response".
            if (nameView.getText().toString().isEmpty()) {
                nameView.setText(GardafenSdk.Localizer.appName() + " " + GardafenSdk.Localizer.localize("Auto Response"));
            }

            // Center the name vertically in single choice rows
            if (this instanceof SingleChoiceRow) {
                ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
            }

            // Color the name when the provider is not accepting new patients
            if(item instanceof ProviderItem
                    && ((ProviderItem) item).bhNotAcceptingNewPatients) {
                nameView.setTextColor(MainActivity.instance.getResources()
                        .getColor(ColorRes.unavailableText));
            }
        }
        return nameView;
    }

    protected void bindRightLabel(final ListItem item) {
        rightLabelView = findViewById(IdRes.rightLabel);
        if (rightLabelView != null) {
            // Null or empty right labels are hidden with GONE, so they take no space.
            if (item.rightLabel != null && !item.rightLabel.isEmpty()) {
                rightLabelView.setText(item.rightLabel);
                rightLabelView.setVisibility(View.VISIBLE);
            } else {
                rightLabelView.setVisibility(View.GONE);
            }
        }
    }

    protected void bindSenderLabel(final ListItem item) {
        senderView = findViewById(IdRes.senderLabel);
        if (senderView != null) {
            // Sets the sender text as given, with no fallback for a null or empty value.
            senderView.setText(item.messageSenderLabel);
        }
    }
}
