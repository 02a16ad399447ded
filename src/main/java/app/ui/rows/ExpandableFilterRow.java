/*
 * Builds a collapsible filter section: a header showing the filter name plus a summary of checked
 * options, and below it a list of checkbox cells built from the section's "filter_options" JSON.
 * The row's height is whatever currentHeight holds, because onMeasure forces it. expand and
 * collapse animate that value between the header height and expandedHeight, which buildOptions
 * adds up from the spacers and cells. Clicking a cell toggles its checkbox, writes the "selected"
 * flag back into that option's cell_data, and recomputes the header summary from the same JSON
 * through collectSelected. While expanded, a listener on the nearest enclosing scroll view pins
 * the header to the top of the visible area.
 */
package app.ui.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.items.FilterRowData;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.CheckBoxButton;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.attachment.AppFonts;
import app.attachment.TypefaceSpan;

import res.ColorRes;
import res.DimenRes;
import res.DrawableRes;

import java.util.ArrayList;
import java.util.HashMap;

import app.screens.FilterScreen;
import app.screens.ListScreen;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExpandableFilterRow extends TableRow {

    private Context context;
    /**
     * Height of the header area including its divider line. It sets the header layout's height and
     * the options container's top margin, so the options start right below the header.
     */
    private int headerOffset;
    private FilterRowData section;
    private LinearLayout optionsContainer;
    private ImageView arrowView;
    private RelativeLayout headerLayout;
    public TextView headerText;
    /**
     * Titles from the section data that count as selected on top of each option's own "selected"
     * flag; may be null.
     */
    private ArrayList<String> selectedTitles;
    /**
     * Height that onMeasure forces on this row; the animators change it on every frame.
     */
    private int currentHeight;
    /**
     * Target height when open. It starts at COLLAPSED_HEIGHT, then buildOptions adds two spacers
     * and one ITEM_HEIGHT per option entry that is a JSON object.
     */
    private int expandedHeight;
    /**
     * animating blocks a new expand or collapse until the running animation's end callback clears
     * it; expanded flips only when an animation ends.
     */
    private boolean expanded, animating;

    public boolean hasSuperHeader = false;
    /**
     * Option cells keyed by title; if two options share a title, only the last cell is kept.
     */
    public HashMap<String, View> optionViews = new HashMap<>();
    private ScreenScrollView scrollView;

    private ListScreen listener;

    /**
     * Pixel sizes derived from density in each constructor. At density 2 they are 110, 90 and 26
     * px.
     */
    private static int COLLAPSED_HEIGHT;
    private static int ITEM_HEIGHT;
    private static int SPACER_HEIGHT;

    /**
     * Zero until the first layout, so the first pass only records the width and does not
     * reposition the header.
     */
    private int lastWidth;
    private LinearLayout layoutParent;
    private int index;
    /**
     * Display density used to turn dp values into pixels across the row.
     */
    private float density = getResources().getDisplayMetrics().density;

    /**
     * Counts option entries that have a cell_data object and collects the given key's value for
     * each one marked selected, skipping empty values. It returns (selected values, total with
     * cell_data). Example: three entries with cell_data, two selected, with titles "A" and "",
     * gives (["A"], 3). The empty title still counts toward the total but is not listed.
     */
    public static Pair<ArrayList<String>, Integer> collectSelected(JSONArray options, String key) {
        ArrayList<String> selectedValues = new ArrayList<>();
        int totalOptions = 0;

        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option != null) {
                JSONObject cellData = option.optJSONObject("cell_data");
                if (cellData != null) {
                    totalOptions++;
                    if (cellData.optBoolean("selected")) {
                        String unformattedValue = cellData.optString(key);
                        if (!unformattedValue.isEmpty()) {
                            selectedValues.add(unformattedValue);
                        }
                    }
                }
            }
        }

        return new Pair<>(selectedValues, totalOptions);
    }

    /**
     * Summary shown after the header name. It is "(All)" when the selected count equals the total,
     * the single title when one is selected, the count when several are, and empty when none are.
     * Example: five options with two selected gives "(2)".
     */
    private String summaryText() {
        if (section.rawData == null) {
            return "";
        }

        JSONArray filterOptions = section.rawData.optJSONArray("filter_options");
        if (filterOptions == null) {
            return "";
        }

        Pair<ArrayList<String>, Integer> result = collectSelected(filterOptions, "title");

        // Tested first, so a list with no cell_data entries (0 of 0) gives the "All" text rather
        // than an empty summary.
        if (result.first.size() == result.second) {
            return "(" + GardafenSdk.Localizer.localize("All") + ")";
        } else if (result.first.size() == 1) {
            return "(" + result.first.get(0) + ")";
        } else if (result.first.size() > 1) {
            return "(" + result.first.size() + ")";
        } else {
            return "";
        }
    }

    /**
     * The sizes are set before the null check, so a null section or rawData still measures at the
     * collapsed height but gets no children. Order matters here: headerOffset must be set before
     * setHeaderView and buildOptions, which use it. setHeaderView must run before buildOptions
     * because pre-checked cells call updateHeaderText on headerText. The header is added after the
     * options container, so it is drawn over the options when it is translated.
     */
    public ExpandableFilterRow(final MainActivity context, FilterRowData section, ListScreen listener, LinearLayout layoutParent, int index) {
        super(context);
        COLLAPSED_HEIGHT = Math.round(density * 55f);
        ITEM_HEIGHT = Math.round(density * 45f);
        SPACER_HEIGHT = Math.round(density * 13f);
        expandedHeight = currentHeight = COLLAPSED_HEIGHT;

        if (section != null && section.rawData != null) {
            this.context = context;
            this.selectedTitles = section.selectedFilter;
            headerOffset = COLLAPSED_HEIGHT + context.getResources().getDimensionPixelSize(DimenRes.dividerHeight);
            this.section = section;
            this.listener = listener;
            this.layoutParent = layoutParent;
            this.index = index;
            this.rowView = this;

            setHeaderView(context);
            buildOptions();
            addView(headerLayout);

            bindRow();

            if (this.section.rawData.has("filter_super_header")) {
                hasSuperHeader = true;
            }
        }
    }

    /**
     * When the width changes after the first layout, reruns the scroll listener so the pinned
     * header matches the new geometry.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int newWidth = getWidth();
        if (newWidth != lastWidth) {
            if (lastWidth != 0) {
                scrollListener.onAction();
            }
            lastWidth = newWidth;
        }
    }

    /**
     * Animates currentHeight from expandedHeight down to COLLAPSED_HEIGHT over 250 ms and turns
     * the arrow from 0 to 180 degrees. requestLayout on each frame lets onMeasure apply the new
     * height. Does nothing while collapsed or during another animation.
     */
    private void collapse() {
        if (expanded && !animating) {
            ValueAnimator expandAnim = ValueAnimator.ofFloat(expandedHeight, COLLAPSED_HEIGHT);
            expandAnim.setDuration(250);
            expandAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator anim) {
                    float f = anim.getAnimatedFraction();

                    arrowView.setRotation(f * 180f);
                    currentHeight = Math.round((float) anim.getAnimatedValue());
                    requestLayout();
                }
            });

            animating = true;
            expandAnim.start();
            expandAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once closed, the header returns to its resting place and scroll tracking
                    // stops, because pinning only applies while expanded.
                    expanded = false;
                    animating = false;
                    headerLayout.setTranslationY(0);

                    if (scrollView != null) {
                        scrollView.removeScrollListener(scrollListener);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    /**
     * Mirror of collapse: the height grows from COLLAPSED_HEIGHT to expandedHeight and the arrow
     * turns from 180 to 0 degrees. The scroll view is looked up on first expand rather than in the
     * constructor, because the row may not be attached yet. The scroll listener is registered
     * before the animation, so the header can be pinned during and after it.
     */
    private void expand() {
        if (!expanded && !animating) {
            if (scrollView == null) {
                scrollView = findScrollView(getParent());
            }

            if (scrollView != null) {
                scrollView.addScrollListener(scrollListener);
            }

            ValueAnimator expandAnim = ValueAnimator.ofFloat(COLLAPSED_HEIGHT, expandedHeight);
            expandAnim.setDuration(250);
            expandAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator anim) {
                    float f = anim.getAnimatedFraction();

                    arrowView.setRotation(180f - f * 180f);
                    currentHeight = Math.round((float) anim.getAnimatedValue());
                    requestLayout();
                }
            });

            animating = true;
            expandAnim.start();
            expandAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    expanded = true;
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }

    }

    /**
     * Walks up the parent chain and returns the first ScreenScrollView ancestor, or null once the
     * root is passed.
     */
    private ScreenScrollView findScrollView(ViewParent view) {
        if (view == null) {
            return null;
        }

        if (view instanceof ScreenScrollView) {
            return (ScreenScrollView) view;
        }

        return findScrollView(view.getParent());
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        refreshFonts();
    }

    /**
     * Runs the shared TableRow binding steps against the section data. The last step, addToLayout,
     * receives layoutParent and index.
     */
    protected void bindRow() {
        setupClick(listener, section, this);
        bindCarrot(section);
        showBrandedBadge(section);
        bindImage(listener, section);
        bindRightLabel(section);
        bindLinksV1(listener, section);
        bindNameLabel(section);
        bindSenderLabel(section);
        bindSubLabel(section);
        bindBadgeCount(section);
        bindBody(section, listener);
        bindBackground(listener, section, index);
        bindStoredImage(listener, section);
        applyEllipsize(section);
        addToLayout(listener, section, index, layoutParent);
    }

    /**
     * Keeps the header in view while an expanded row scrolls past the top of the scroll view, by
     * comparing the row's screen top with the scroll view's. If the row starts above the view's
     * top and still reaches below it, the header moves down by the overlap. Example: view top 100,
     * row top 40, currentHeight 400, headerOffset 111 gives 40 + 400 - 111 = 329 >= 100, so the
     * translation is 60.
     */
    private ScrollChangeListener scrollListener = new ScrollChangeListener() {
        @Override
        public void onAction() {
            if (!expanded) {
                headerLayout.setTranslationY(0);
                return;
            }

            int[] relativePos = new int[] {0, 0};
            getLocationOnScreen(relativePos);
            int[] pos = new int[] {0, 0};
            scrollView.getLocationOnScreen(pos);

            if (relativePos[1] <= pos[1] && relativePos[1] + currentHeight >= pos[1]) {
                if (relativePos[1] + currentHeight - headerOffset >= pos[1]) {
                    headerLayout.setTranslationY(pos[1] - relativePos[1]);
                } else {
                    // Once less than headerOffset of the row remains visible, the header stops at
                    // currentHeight - COLLAPSED_HEIGHT, its lowest position inside the row.
                    headerLayout.setTranslationY(currentHeight - COLLAPSED_HEIGHT);
                }
            } else {
                headerLayout.setTranslationY(0);
            }
        }
    };

    /**
     * Creates the options container below the header, then one cell per JSON object in
     * filter_options, framed by a top and a bottom spacer. Each cell adds ITEM_HEIGHT to
     * expandedHeight, so the expand target matches the content. Without a filter_options array the
     * container stays empty and expandedHeight stays at the collapsed height.
     */
    private void buildOptions() {
        // layout container
        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.topMargin = headerOffset;
        optionsContainer.setLayoutParams(layout);
        optionsContainer.setBackgroundColor(getResources().getColor(ColorRes.optionsBackground));
        addView(optionsContainer);

        JSONArray options = section.rawData.optJSONArray("filter_options");
        if (options == null) {
            return;
        }

        // account for the top and bottom spacers
        expandedHeight += SPACER_HEIGHT * 2;

        View topSpacer = new View(context);
        topSpacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SPACER_HEIGHT));
        optionsContainer.addView(topSpacer);

        // add each option to list
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option == null) {
                // Entries that are not objects get no cell and add no height.
                continue;
            }

            // layout
            final FrameLayout cellLayout = new FrameLayout(context);
            ViewGroup.MarginLayoutParams layoutParams =
                new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
            cellLayout.setLayoutParams(layoutParams);
            cellLayout.setPadding(Math.round(density * 25f), 0, 0, 0);
            cellLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            // title and selection from the option's cell data
            JSONObject cellData = option.optJSONObject("cell_data");
            final String title = (cellData == null) ? "" : cellData.optString("title");
            boolean checked = (cellData != null) && cellData.optBoolean("selected");

            // A cell is checked if its JSON flag is set or its title appears in selectedTitles; an
            // empty title relies on the flag alone.
            if (!title.isEmpty() && selectedTitles != null) {
                checked = checked || selectedTitles.contains(title);
            }

            // title
            final TextView label = new TextView(context);
            FrameLayout.LayoutParams labelLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            labelLayout.gravity = Gravity.CENTER_VERTICAL;
            label.setLayoutParams(labelLayout);
            label.setPadding(Math.round(density * 47.5f), 0, Math.round(density * 8f), 0);
            label.setText(title);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextColor(Color.BLACK);
            label.setLines(2);
            FontUtils.setFont(label, AppFonts.fieldBodyFont());
            label.setEllipsize(TextUtils.TruncateAt.END);
            cellLayout.addView(label);

            // checkbox
            final CheckBoxButton checkbox = new CheckBoxButton(context, null);
            checkbox.setClickable(false);
            // The initial checked state is written back into cell_data, so summaryText, which
            // reads only the JSON, also counts titles matched through selectedTitles.
            if (checked) {
                checkbox.setChecked(true);
                label.setTextColor(getSelectedColor());
                setCellSelected(cellData, true);
                updateHeaderText(summaryText(), headerText);

                // Accessibility descriptions are set only while isInForeground is false; the same
                // holds for every description in this row.
                if (!GardafenSdk.isInForeground) {
                    cellLayout.setContentDescription(
                        GardafenSdk.Localizer.localize("%s, checkbox.", title) + " " +
                        GardafenSdk.Localizer.localize("Checked.") + " " +
                        GardafenSdk.Localizer.localize("Double tap to activate.")
                    );
                }
            }

            if (!GardafenSdk.isInForeground && !checkbox.isChecked()) {
                cellLayout.setContentDescription(
                    GardafenSdk.Localizer.localize("%s, checkbox.", title) + " " +
                    GardafenSdk.Localizer.localize("Not checked.") + " " +
                    GardafenSdk.Localizer.localize("Double tap to activate.")
                );
            }

            cellLayout.addView(checkbox);
            // The cast relies on addView having given the checkbox FrameLayout parameters, which
            // FrameLayout supplies when adding a child.
            FrameLayout.LayoutParams checkboxLayout = (FrameLayout.LayoutParams) checkbox.getLayoutParams();
            checkboxLayout.gravity = Gravity.CENTER_VERTICAL;

            // The checkbox is not clickable itself, so a tap anywhere on the cell toggles it
            // through performClick. The handler then updates the label color, the accessibility
            // text, the JSON flag and the header summary, in that order. A FilterScreen listener
            // receives the title and header view last, so it sees the updated header text.
            cellLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    checkbox.performClick();
                    boolean c = checkbox.isChecked();
                    if (c) {
                        label.setTextColor(getSelectedColor());

                        if (!GardafenSdk.isInForeground) {
                            cellLayout.setContentDescription(
                                GardafenSdk.Localizer.localize("%s, checkbox.", title) + " " +
                                GardafenSdk.Localizer.localize("Checked.") + " " +
                                GardafenSdk.Localizer.localize("Double tap to activate.")
                            );
                        }
                    } else {
                        label.setTextColor(Color.BLACK);

                        if (!GardafenSdk.isInForeground) {
                            cellLayout.setContentDescription(
                                GardafenSdk.Localizer.localize("%s, checkbox.", title) + " " +
                                GardafenSdk.Localizer.localize("Not checked.") + " " +
                                GardafenSdk.Localizer.localize("Double tap to activate.")
                            );
                        }
                    }

                    setCellSelected(cellData, c);
                    updateHeaderText(summaryText(), headerText);

                    // let the filter screen know about the change
                    if (listener instanceof FilterScreen) {
                        ((FilterScreen)listener).syncFilterRow(title, headerText);
                    }
                }
            });

            optionsContainer.addView(cellLayout);
            // Each built cell grows the expanded height, so at density 2 three options give 110 +
            // 52 + 270 = 432 px.
            expandedHeight += ITEM_HEIGHT;
            optionViews.put(title, cellLayout);
        }

        View bottomSpacer = new View(context);
        bottomSpacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SPACER_HEIGHT));
        optionsContainer.addView(bottomSpacer);
    }

    /**
     * Applies the body font to the header text and to the first child of each FrameLayout cell,
     * which is its label; spacers are plain Views and are skipped. When setHeaderView calls this,
     * optionsContainer is still null, so only the header is updated.
     */
    private void refreshFonts() {
        if (headerText != null) {
            FontUtils.setFont(headerText, AppFonts.fieldBodyFont());
        }

        if (optionsContainer != null) {
            for (int j = 0; j < optionsContainer.getChildCount(); j++) {
                if (optionsContainer.getChildAt(j) instanceof FrameLayout) {
                    View view = ((FrameLayout) optionsContainer.getChildAt(j)).getChildAt(0);
                    if (view instanceof TextView) {
                        FontUtils.setFont(((TextView) view), AppFonts.fieldBodyFont());
                    }
                }
            }
        }
    }

    /**
     * Replaces the "selected" flag on the shared cell_data object, so later summaryText calls see
     * the change. Any exception is printed and otherwise ignored.
     */
    private static void setCellSelected(JSONObject cellData, boolean selected) {
        try {
            cellData.remove("selected");
            cellData.put("selected", selected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a header headerOffset tall: the text fills the top COLLAPSED_HEIGHT, the divider sits
     * right below it, and the arrow sits at the right, starting at 180 degrees to mark the
     * collapsed state. Also applies horizontal padding to the row itself.
     */
    private void setHeaderView(Context context) {
        headerLayout = new RelativeLayout(context);
        headerLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerOffset);
        headerLayout.setLayoutParams(layout);

        int horizontalPadding = context.getResources().getDimensionPixelSize(DimenRes.rowHorizontalPadding);
        setPadding(horizontalPadding, 0, horizontalPadding, 0);

        headerText = new TextView(context);
        refreshFonts();
        headerText.setMaxLines(3);
        headerText.setGravity(Gravity.CENTER_VERTICAL);
        headerText.setPadding(Math.round(density * 10f), 0, Math.round(density * 70f), 0);
        RelativeLayout.LayoutParams textLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, COLLAPSED_HEIGHT);
        headerText.setLayoutParams(textLayout);
        headerText.setEllipsize(TextUtils.TruncateAt.END);
        headerLayout.addView(headerText);
        // Starts with an empty summary; pre-checked cells in buildOptions refresh it later.
        updateHeaderText("", headerText);

        arrowView = new ImageView(context);
        arrowView.setImageResource(DrawableRes.expandArrow);
        RelativeLayout.LayoutParams arrowLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowLayout.rightMargin = Math.round(density * 20f);
        arrowLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowLayout.topMargin = Math.round(density * 22f);
        arrowView.setLayoutParams(arrowLayout);
        arrowView.setRotation(180f);
        arrowView.setColorFilter(-4473925);
        headerLayout.addView(arrowView);

        // Toggles between expand and collapse based on the expanded flag, and swaps the word
        // "expand" or "collapse" in the current accessibility text to match.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!expanded) {
                    expand();

                    if (!GardafenSdk.isInForeground) {
                        headerLayout.setContentDescription(headerLayout.getContentDescription()
                            .toString()
                            .replace("expand", "collapse")
                        );
                    }
                } else {
                    collapse();

                    if (!GardafenSdk.isInForeground) {
                        headerLayout.setContentDescription(headerLayout.getContentDescription()
                            .toString()
                            .replace("collapse", "expand")
                        );
                    }
                }
            }
        });

        View lineView = new View(context);
        lineView.setBackgroundColor(context.getResources().getColor(ColorRes.divider));
        RelativeLayout.LayoutParams lineLayout = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            context.getResources().getDimensionPixelSize(DimenRes.dividerHeight)
        );
        lineLayout.topMargin = COLLAPSED_HEIGHT;
        lineView.setLayoutParams(lineLayout);
        headerLayout.addView(lineView);
    }

    /**
     * Builds the visible header: the "filter_header" name in black, then a space and the summary
     * in the selected color, so header "Size" with summary "(2)" shows "Size (2)". The
     * accessibility text names the header, the selection or "Nothing selected", and a double-tap
     * hint chosen from the current expanded flag.
     */
    public void updateHeaderText(String secondPart, TextView textView) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        String firstPart = section.rawData.optString("filter_header");
        text.append(firstPart);
        text.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().getTypeface()), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String accessibilityDescription = GardafenSdk.Localizer.localize("%s filter header.", firstPart) + " ";
        String summaryDescription;

        if (secondPart != null && !secondPart.isEmpty()) {
            secondPart = " " + secondPart;
            text.append(secondPart);
            text.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().getTypeface()), text.length() - secondPart.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(getSelectedColor()), text.length() - secondPart.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            summaryDescription = accessibilityDescription + GardafenSdk.Localizer.localize("Currently selected: %s", secondPart);
        } else {
            summaryDescription = accessibilityDescription + GardafenSdk.Localizer.localize("Nothing selected");
        }

        if (expanded) {
            summaryDescription += ". " + GardafenSdk.Localizer.localize("Double tap to collapse.");
        } else {
            summaryDescription += ". " + GardafenSdk.Localizer.localize("Double tap to expand.");
        }

        if (!GardafenSdk.isInForeground) {
            headerLayout.setContentDescription(summaryDescription);
        }

        textView.setText(text);
    }

    /**
     * The height is always exactly currentHeight, whatever the parent allows, so the animations
     * alone control the row size; width is measured normally.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY)
        );
    }

    private int getSelectedColor() {
        return getResources().getColor(ColorRes.selectedText);
    }
}
