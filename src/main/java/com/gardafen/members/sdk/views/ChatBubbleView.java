/*
 * Draws one chat message as a rounded bubble shape behind a message label, an avatar icon, a
 * timestamp label and an optional attachment thumbnail, all stacked in this FrameLayout. The
 * constructor reads the alignment and colors from the form field and the host screen's properties,
 * then builds the children and their margins. onMeasure records the view size and then picks one
 * of three frames: the final frame, a placeholder frame with animated typing dots, or a narrow
 * starting frame. animateIn, activate and reveal call captureBubbleFrames to work out the start
 * and end edges, then either animate the edges and the children's alpha or jump straight to the
 * final frame. The current edges in bubbleLeft, bubbleRight, bubbleTop and bubbleBottom are shared
 * by setBubblePath and drawTypingDots, and the frame getters read lastWidth and the measured sizes
 * of the children, so frames are only meaningful after a measure pass.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.FormFieldView;

import app.accessibility2.MessageAccessibility;

import app.screen.NavigationController;

import app.screens.MessageRoomScreen;
import app.screens.ScreenActions;
import app.screens.TtsChatScreen;

import chat.ChatParticipant;

import fieldlayout.ScreenFieldRenderer;

import res.DimenRes;

import images.ImageCallback;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ChatBubbleView extends FrameLayout implements FormFieldView {

    public static String chatBubbleTag = "chatBubble";
    private int cornerRadius;
    private int iconSize;
    private int iconMargin;
    private int sideMargin;
    private int labelMargin;
    private int marginH;
    protected int iconResource;


    /**
     * Chosen by resolveAlignment from the field params. Right pins the bubble to the end edge,
     * Left reserves an avatar column at the start, and Center centers the message text.
     */
    enum BubbleAlignment {
        ChatBubbleRight,
        ChatBubbleLeft,
        ChatBubbleCenter,
    }

    private MainActivity activity;
    private FormField field;
    private ScreenActions host;
    protected WebImageView iconView;
    protected TextView messageView;
    protected TextView timestampView;
    private WebImageView attachmentView;
    protected FrameLayout.LayoutParams iconParams;
    protected FrameLayout.LayoutParams messageParams;
    protected FrameLayout.LayoutParams timestampParams;
    protected LinearLayout.LayoutParams rowParams;
    private BubbleAlignment alignment;
    private int bubbleColor;
    private float strokeWidth;
    /**
     * Null until setField parses a new color. While it is set, each animation frame blends
     * bubbleColor toward it, and resetToFinalFrame applies it directly.
     */
    private Integer targetColor;
    /**
     * Size from the last onMeasure call that saw a change. The right-edge getters and the
     * Right-aligned left edge subtract from lastWidth, so these frames stay at zero-based values
     * until the first measure.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Gives the same placeholder geometry as placeholder and also starts the typing animation in
     * onMeasure. stopTypingAnimation does not clear it, and onDraw draws the dots only when
     * placeholder is set.
     */
    public boolean forcePlaceholder;
    private boolean placeholder;
    private int textColor;
    private int minHeight;

    private AnticipateOvershootInterpolator bounceInterpolator = new AnticipateOvershootInterpolator();

    private Path bubblePath = new Path();
    private Paint bubblePaint = new Paint();
    private Paint typingDotPaint = new Paint();
    /**
     * Typing-dot geometry, scaled by defaultFontSize like every other dimension here; with a
     * factor of 2 the dots sit 22 px apart with a 7.5 px radius.
     */
    private float dotSpacing = 11 * GardafenSdk.defaultFontSize;
    private float dotRadius = 3.75f * GardafenSdk.defaultFontSize;
    private float dotBounce = 4 * GardafenSdk.defaultFontSize;
    private boolean typingAnimating;

    /**
     * start* and end* hold the edges captured by captureBubbleFrames, and bubble* hold the edges
     * currently drawn. startTop is used as the starting value of the bottom edge, not of the top
     * edge.
     */
    private float startLeft;
    private float endLeft;
    private float startRight;
    private float endRight;
    private float startTop;
    private float endBottom;
    private float bubbleLeft;
    private float bubbleRight;
    private float bubbleTop;
    private float bubbleBottom;

    /**
     * Set once the bubble has reached its final frame. After that, a size change makes onMeasure
     * jump to the final frame, and activate runs its callback at once instead of animating.
     */
    private boolean animationFinished;
    private ValueAnimator typingAnimator;
    private float typingFraction;
    private int minBubbleWidth;

    protected MessageAccessibility accessibilityHelper;

    /**
     * Construct a new ChatBubbleView with the given values.
     *
     * @param activity A reference to the current app activity.
     * @param field A reference to the data to display.
     * @param host The current screen that this view is embedded in.
     */
    public ChatBubbleView(MainActivity activity, FormField field, ScreenActions host) {
        super(activity);
        // ViewGroups skip onDraw by default; without this call the bubble path and the typing dots
        // would never be painted.
        setWillNotDraw(false);

        this.activity = activity;
        this.field = field;
        this.host = host;

        // Subclass hook. It runs before alignment, colors and children exist, so an override
        // cannot rely on them.
        initialize();
        // Must come before getBubbleColor, because the fallback color key depends on whether the
        // bubble is Left-aligned.
        resolveAlignment();

        bubbleColor = getBubbleColor();
        strokeWidth = Math.round(1.5f * GardafenSdk.defaultFontSize);
        sideMargin = getSideMargin();
        minBubbleWidth = Math.round(80 * GardafenSdk.defaultFontSize);
        labelMargin = getMarginLabel();
        marginH = getMarginH();

        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(bubbleColor);
        // The outline option strokes the bubble path with round caps and joins instead of filling
        // it.
        if (field.params.contains("TDFieldOptionOutline")) {
            bubblePaint.setStyle(Paint.Style.STROKE);
            bubblePaint.setStrokeCap(Paint.Cap.ROUND);
            bubblePaint.setStrokeJoin(Paint.Join.ROUND);
            bubblePaint.setStrokeWidth(strokeWidth);
        }
        typingDotPaint.setAntiAlias(true);
        // Dots are red until setPlaceholder supplies a color.
        typingDotPaint.setColor(Color.RED);
        minHeight = Math.round(40 * GardafenSdk.defaultFontSize);
        cornerRadius = getCornerRadius();

        // Order matters. setupIcon sets iconSize and iconMargin, which layoutMessage uses for the
        // Left margin. addAttachmentView copies messageParams, so it has to follow
        // setupMessageView. The timestamp does not exist yet when the message is first laid out,
        // so that first layout uses the fixed bottom margin.
        setupIcon();
        setupMessageView();
        addTimestampView();
        addAttachmentView();

        // Created before applyPadding, because applyPadding returns early while rowParams is null.
        rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        applyPadding();

        // Back-reference, so code holding the field can reach this view.
        this.field.view = this;
        setupAccessibility();
    }

    /**
     * Sets the message label's margins for the alignment; with defaultFontSize 1, labelMargin is
     * 18 and marginRight is 60. Right gives left 60 and right 38 (18 + 20). Left gives left 83 (18
     * + 35 + 15 + 15) and right 60. Center keeps 18 on every side.
     */
    private void layoutMessage() {
        int marginRight = sideMargin + Math.round(10 * GardafenSdk.defaultFontSize);
        int bottomMargin = Math.round(30 * GardafenSdk.defaultFontSize); // if there is no timestamp view
        // The bottom margin reserves room for the timestamp. For example, a 14 px label with 8 px
        // top and bottom margins plus 4 gives 34; without a timestamp the margin is 30 scaled.
        if (timestampView != null && timestampParams != null) {
            // UNSPECIFIED specs give the label's natural height before any layout pass has run.
            timestampView.measure(TextView.MeasureSpec.makeMeasureSpec(0, TextView.MeasureSpec.UNSPECIFIED), TextView.MeasureSpec.makeMeasureSpec(0, TextView.MeasureSpec.UNSPECIFIED));
            bottomMargin = timestampParams.topMargin + timestampView.getMeasuredHeight() + timestampParams.bottomMargin + Math.round(4 * GardafenSdk.defaultFontSize);
        }
        messageParams.leftMargin = labelMargin;
        messageParams.rightMargin = labelMargin;
        messageParams.topMargin = labelMargin;
        messageParams.bottomMargin = bottomMargin;
        if (alignment == BubbleAlignment.ChatBubbleRight) {
            messageParams.leftMargin = marginRight;
            messageParams.rightMargin = labelMargin + marginH;
        } else if (alignment == BubbleAlignment.ChatBubbleCenter) {
        } else if (alignment == BubbleAlignment.ChatBubbleLeft) {
            messageParams.rightMargin = marginRight;
            messageParams.leftMargin = labelMargin + (iconSize + iconMargin + iconMargin);
        }
        if (alignment == BubbleAlignment.ChatBubbleRight) {
            messageParams.gravity = Gravity.END;
        } else if (alignment == BubbleAlignment.ChatBubbleCenter) {
            messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (alignment == BubbleAlignment.ChatBubbleLeft) {
            messageParams.gravity = Gravity.START;
        }
        messageView.setLayoutParams(messageParams);
    }

    /**
     * Get the side margin of the chat bubble.
     *
     * @return Side margin in pixels.
     */
    public static int getSideMargin() {
        return Math.round(50 * GardafenSdk.defaultFontSize);
    }

    /**
     * Get the bubble margin between the bubble stroke and the inner bubble text.
     *
     * @return Bubble margin in pixels.
     */
    public static int getMarginLabel() {
        return Math.round(18 * GardafenSdk.defaultFontSize);
    }

    /**
     * Get the horizontal margin of the bubble.
     *
     * @return Horizontal margin in pixels.
     */
    public static int getMarginH() {
        return Math.round(20 * GardafenSdk.defaultFontSize);
    }

    /**
     * Get the margin around the bubble's avatar image.
     *
     * @return Icon margin in pixels.
     */
    public static int getIconMargin() {
        return Math.round(15 * GardafenSdk.defaultFontSize);
    }

    /**
     * Get the size of the chat bubble's avatar image.
     *
     * @return Avatar image size in pixels.
     */
    public static int getIconSize() {
        return Math.round(35 * GardafenSdk.defaultFontSize);
    }

    /**
     * Get the chat bubble corner radius.
     *
     * @return Bubble corner radius in pixels.
     */
    public static int getCornerRadius() {
        return Math.round(18 * GardafenSdk.defaultFontSize);
    }

    /**
     * Get the bubble color.
     *
     * @return Integer color value.
     */
    @SuppressLint("ResourceType")
    protected int getBubbleColor() {
        // A non-empty field.color wins. Otherwise the host property is chosen by alignment, and if
        // that property is not a String the original null or empty value is passed on to
        // parseColor unchanged.
        String color = field.color;
        if ((color == null) || color.isEmpty()) {
            Object colorTag;
            if ((alignment == BubbleAlignment.ChatBubbleLeft)) {
                colorTag = AppUtils.getValue(host.getProperties(), "remote_user_bubble_color");
            } else {
                colorTag = AppUtils.getValue(host.getProperties(), "user_bubble_color");
            }
            if (colorTag instanceof String) {
                color = (String) colorTag;
            }
        }
        return ColorUtils.parseColor(activity, color);
    }

    /**
     * Get the color for the bubble label TextView.
     *
     * @return Integer color value.
     */
    @SuppressLint("ResourceType")
    protected int getTextColor() {
        // Same lookup order as getBubbleColor, using the label color keys.
        String color = field.textColor;
        if ((color == null) || color.isEmpty() ) {
            Object colorTag;
            if ((alignment == BubbleAlignment.ChatBubbleLeft)) {
                colorTag = AppUtils.getValue(host.getProperties(), "remote_user_label_color");
            } else {
                colorTag = AppUtils.getValue(host.getProperties(), "user_label_color");
            }
            if (colorTag instanceof String) {
                color = (String) colorTag;
            }
        }
        return ColorUtils.parseColor(activity, color);
    }

    /**
     * Get the bottom margin height.
     *
     * @return The bottom margin. Note this is part of the FormFieldView interface.
     */
    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(DimenRes.field_bottom_margin);
    }

    private void resolveAlignment() {
        // Right is checked before Center, so a field carrying both options is Right-aligned;
        // anything else falls back to Left.
        if (field.params.contains("TDFieldOptionRight")) {
            alignment = BubbleAlignment.ChatBubbleRight;
        } else if (field.params.contains("TDFieldOptionCenter")) {
            alignment = BubbleAlignment.ChatBubbleCenter;
        } else {
            alignment = BubbleAlignment.ChatBubbleLeft;
        }
    }

    /**
     * Reads the measured width of the message label and lastWidth, so it gives usable edges only
     * after a measure or layout pass. It also moves the timestamp to line up with the final left
     * edge.
     */
    private void captureBubbleFrames() {

        endLeft = getBubbleFrameLeft();
        endRight = getBubbleFrameRight();

        // Placeholder bubbles start from the typing-bubble frame; others start from the narrow
        // centered strip returned by getInitFrame.
        if (placeholder || forcePlaceholder) {
            startLeft = getPlaceholderBubbleFrameLeft();
            startRight = getPlaceholderBubbleFrameRight();
        } else {
            startLeft = getInitFrame().first;
            startRight = getInitFrame().second;
        }
        // The bubble starts minHeight tall and its bottom edge moves down to endBottom.
        startTop = minHeight;
        endBottom = getBubbleFrameBottom();

        setTimestampLabelPosition(endLeft);
    }

    /**
     * The bottom edge is the message label's stacked margins plus its height. For example, 18 + 40
     * + 34 = 92; an attachment 100 tall adds 100 + 54 (three top margins) for 246.
     */
    protected float getBubbleFrameBottom() {
        float bottom = messageParams.topMargin + messageView.getMeasuredHeight() + messageParams.bottomMargin;
        if (attachmentView != null) {
            bottom += attachmentView.getMeasuredHeight() + (messageParams.topMargin * 3);
        }
        return bottom;
    }

    private float getPlaceholderBubbleFrameLeft() {
        return getBubbleFrameLeft();
    }

    /**
     * A Left-aligned placeholder is minBubbleWidth wide, starting just past the avatar column;
     * other alignments stretch to lastWidth minus marginH.
     */
    private float getPlaceholderBubbleFrameRight() {
        if (alignment == BubbleAlignment.ChatBubbleLeft) {
            return getPlaceholderBubbleFrameLeft() + minBubbleWidth;
        }
        return lastWidth - marginH;
    }

    /**
     * For Right, the bubble is as wide as the text plus its margins, but at least minBubbleWidth.
     * For example, lastWidth 400 with text 120, rightMargin 38 and labelMargin 18 gives width 176
     * and left 224. Other alignments start at 65 scaled, past the avatar column.
     */
    private float getBubbleFrameLeft() {
        if (alignment == BubbleAlignment.ChatBubbleRight) {
            return lastWidth - Math.max(minBubbleWidth, messageView.getMeasuredWidth() + messageParams.rightMargin + labelMargin);
        }
        return iconMargin + iconSize + iconMargin;
    }

    /**
     * For Left, the right edge is the larger of the avatar column plus minBubbleWidth (145 scaled)
     * and the text width plus its margins (120 + 83 + 18 = 221). An attachment can push it
     * further. Other alignments end marginH before the view's right side.
     */
    private float getBubbleFrameRight() {
        if (alignment == BubbleAlignment.ChatBubbleLeft) {
            float right = Math.max(iconMargin + iconSize + iconMargin + minBubbleWidth, messageView.getMeasuredWidth() + messageParams.leftMargin + labelMargin);
            if (attachmentView != null) {
                right = Math.max(right, attachmentView.getMeasuredWidth() + messageParams.leftMargin + labelMargin);
            }
            return right;
        }
        return lastWidth - marginH;
    }

    /**
     * Returns a minBubbleWidth-wide strip centered on the final frame. For example, edges 224 and
     * 380 give center 302 and a start of 262 to 342.
     */
    private Pair<Float, Float> getInitFrame() {
        float left = getBubbleFrameLeft();
        float right = getBubbleFrameRight();
        float centerX = left + (right - left) / 2;
        float width = minBubbleWidth / 2f;
        return new Pair<>(centerX - width, centerX + width);
    }

    protected String getTimestampKey() {
        return "bubble_timestamp";
    }

    protected String getTimestampColorKey() {
        return "timestamp_label_color";
    }

    /**
     * Uses the field's timestamp color when it is a non-empty String, otherwise the message text
     * color. In the constructor that color is set by bindMessageText before the timestamp view is
     * built.
     */
    protected int getTimestampTextColor() {
        Object colorTag = AppUtils.getFieldData(field, getTimestampColorKey());
        if ((colorTag instanceof String) && !TextUtils.isEmpty((String) colorTag)) {
            return ColorUtils.parseColor(activity, (String) colorTag);
        }
        return textColor;
    }

    /**
     * Joda-Time pattern for hour, minutes and AM/PM marker; updateTimestamp lowercases the result,
     * so 3:07PM becomes 3:07pm.
     */
    protected String getTimestampPattern() {
        return "h:mma";
    }

    protected int getTimestampLabelMargin() {
        return labelMargin;
    }

    protected int getTimestampLabelMarginTop() {
        return Math.round(8 * GardafenSdk.defaultFontSize);
    }

    protected int getTimestampLabelMarginBottom() {
        return Math.round(8 * GardafenSdk.defaultFontSize);
    }

    /**
     * Empty hook called first in the constructor; subclasses may override it.
     */
    protected void initialize() {

    }

    /**
     * Scales the field padding by defaultFontSize and then adds field.topMargin unscaled to the
     * top margin. This only affects a parent that honours LinearLayout params.
     */
    private void applyPadding() {
        if (field == null) {
            return;
        }
        if (rowParams == null) {
            return;
        }

        int left = Math.round(field.padding.left * GardafenSdk.defaultFontSize);
        int top = Math.round(field.padding.top * GardafenSdk.defaultFontSize);
        int right = Math.round(field.padding.right * GardafenSdk.defaultFontSize);
        int bottom = Math.round(field.padding.bottom * GardafenSdk.defaultFontSize);
        top += field.topMargin;

        rowParams.setMargins(left, top, right, bottom);
        setLayoutParams(rowParams);
    }


    /**
     * Adds a new chat bubble to the parent view with the given form field data.
     *
     * @param activity A reference to the current app activity.
     * @param parentView The view to add the field to.
     * @param field The data to display.
     * @param sequence Position passed on to the field renderer.
     * @param host The screen that is hosting this new view.
     * @return Always returns true.
     */
    public static boolean addBubbleTo(MainActivity activity, ViewGroup parentView, FormField field, int sequence, ScreenActions host) {
        // Builds the bubble and hands it to the screen renderer at the given sequence position.
        // ConstraintLayout parents also get the field padding applied by the renderer helper.
        ChatBubbleView chatBubbleField = new ChatBubbleView(activity, field, host);
        ScreenFieldRenderer.Helper helper = ScreenFieldRenderer.Helper;
        helper.addFieldView(chatBubbleField, parentView, sequence);

        if (parentView instanceof ConstraintLayout) {
            helper.applyFieldPadding(activity, field);
        }

        return true;
    }

    @Override
    public void reset() {
        // Empty implementation
    }

    @Override
    public void refresh() {
        // Reapplies fonts and margins. A one-shot listener then recomputes the frames after the
        // message label's next layout, snaps to the final frame and removes itself.
        if (messageView != null && timestampView != null && messageParams != null && timestampParams != null) {
            FontUtils.setFont(messageView, AppFonts.regularFont());
            FontUtils.setFont(timestampView, AppFonts.regularFontCustomSize());
            layoutTimestamp();
            layoutMessage();
            messageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    captureBubbleFrames();
                    resetToFinalFrame();
                    messageView.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    private void addTimestampView() {
        timestampView = new TextView(activity);
        // Hidden until resetToFinalFrame or the animation raises its alpha.
        timestampView.setAlpha(0.0f);
        FontUtils.setFont(timestampView, AppFonts.regularFontCustomSize());
        timestampParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutTimestamp();
        setTimestampText();
        addView(timestampView);
    }

    private void addAttachmentView() {
        // An attachment is built only when the field data holds a String thumbnail. The URL is
        // ApiClient.baseUrl followed by that value, and the local field shadows the member, so
        // this.field is the bubble's own data.
        Object value = AppUtils.getFieldData(field, "attachment_thumbnail");
        if (value instanceof String) {
            FormField field = new FormField();
            field.type = "webImage";
            field.text = "{100,100}";
            field.params.add("TDFieldOptionIsPublicUrl");
            field.padding = new Padding("{0,10,10,10}");
            field.image = ApiClient.baseUrl + value;
            field.action = this.field.action;
            // Clicking the thumbnail runs the bubble's own action, passing the attachment field.
            field.clickActionListener = clicked -> onAttachmentClick(field, clicked);
            attachmentView = new WebImageView(activity, field);
            // Same layout as the message text, placed further down
            FrameLayout.LayoutParams attachmentViewParams = new FrameLayout.LayoutParams(messageParams);
            // Tripling the top margin matches the three top margins that getBubbleFrameBottom adds
            // for the attachment.
            attachmentViewParams.topMargin *= 3;
            attachmentViewParams.height = attachmentView.getLayoutParams().height;
            attachmentViewParams.width = attachmentView.getLayoutParams().width;
            attachmentView.setLayoutParams(attachmentViewParams);
            addView(attachmentView);
        }
    }

    private void onAttachmentClick(FormField field, FormField clicked) {
        host.performAction(this.field.action, field);
    }

    private void layoutTimestamp() {
        // Bottom-aligned at the end for Right and at the start otherwise;
        // setTimestampLabelPosition later replaces the side margin once the frames are known.
        timestampParams.topMargin = getTimestampLabelMarginTop();
        timestampParams.bottomMargin = getTimestampLabelMarginBottom();
        if (alignment == BubbleAlignment.ChatBubbleRight) {
            timestampParams.gravity = Gravity.END | Gravity.BOTTOM;
            timestampParams.rightMargin = labelMargin;
        } else {
            timestampParams.gravity = Gravity.START | Gravity.BOTTOM;
            timestampParams.leftMargin = labelMargin;
        }
        timestampView.setLayoutParams(timestampParams);
    }

    private void setTimestampText() {
        // A missing or non-String value leaves the existing text as it is.
        Object timestampTag = AppUtils.getFieldData(field, getTimestampKey());
        if (timestampTag instanceof String) {
            timestampView.setText((String) timestampTag);
        }
        int textColor = getTimestampTextColor();
        timestampView.setTextColor(textColor);
    }

    private void setupAccessibility() {
        ChatParticipant participant = null;
        String senderName = "";
        // The sender name comes from a "participant" entry in the field data and stays empty when
        // that entry is absent or null.
        if (field.data.containsKey("participant")) {
            participant = (ChatParticipant) field.data.get("participant");
            if (participant != null) {
                senderName = participant.getName();
            }
        }
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        accessibilityHelper = new MessageAccessibility(this, field.text, senderName, null);
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
    }

    private void setupIcon() {
        iconView = new WebImageView(activity, field);
        // The icon starts invisible. setIconAlpha later shows it, or removes it when no image was
        // resolved.
        iconView.setAlpha(0.0f);
        iconSize = getIconSize();
        iconMargin = getIconMargin();
        iconView.setLayoutSize(iconSize, iconSize);
        iconView.setCircleShape(true);
        setIconResource(field);
        iconParams = new FrameLayout.LayoutParams(
                iconSize,
                iconSize
        );
        iconParams.gravity = Gravity.BOTTOM;
        iconParams.leftMargin = iconMargin;
        // Keeps the avatar just above the bottom of the bubble, clear of the timestamp row.
        iconParams.bottomMargin = Math.round(27.5f * GardafenSdk.defaultFontSize);
        iconView.setLayoutParams(iconParams);
        addView(iconView);
    }

    private void setupMessageView() {
        // Starts invisible and is faded in by the animation or by resetToFinalFrame.
        messageView = new TextView(activity);
        FontUtils.setFont(messageView, AppFonts.regularFont());
        messageView.setAlpha(0.0f);
        messageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        bindMessageText();
        addView(messageView);
    }

    private void bindMessageText() {
        // Recomputes textColor each time, so setField picks up the new colors. Linked text takes
        // priority over plain text, and the title is used only when the text is empty.
        textColor = getTextColor();
        messageView.setTextColor(textColor);
        if (field.links.size() > 0) {
            AppUtils.setLinkedText(field, messageView, textColor, host, activity);
        } else if (!field.text.isEmpty()) {
            messageView.setText(field.text);
        } else {
            messageView.setText(field.title);
        }
        // Re-runs layoutMessage, because the label's margins depend on the current alignment.
        layoutMessage();
    }

    private void startTypingAnimation() {
        // The guard keeps repeated measure passes from stacking extra animators.
        if (typingAnimating) {
            return;
        }
        typingAnimating = true;
        // Loops forever over 1.25 s at linear speed. Each frame stores the fraction for
        // drawTypingDots and redraws.
        typingAnimator = ValueAnimator.ofFloat(0, 100);
        typingAnimator.setDuration(1250L);
        typingAnimator.setRepeatMode(ValueAnimator.RESTART);
        typingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        typingAnimator.setInterpolator(new LinearInterpolator());
        typingAnimator.addUpdateListener(valueAnimator -> onTypingFrame(valueAnimator));
        typingAnimator.start();
    }

    private void onTypingFrame(ValueAnimator valueAnimator) {
        typingFraction = valueAnimator.getAnimatedFraction();
        invalidate();
    }

    /**
     * Clearing placeholder stops onDraw from painting dots, and it makes later frame captures use
     * the normal starting strip.
     */
    private void stopTypingAnimation() {
        placeholder = false;
        if (typingAnimator != null && typingAnimator.isRunning()) {
            typingAnimator.cancel();
        }
    }

    /**
     * Makes the bubble the active one: the first time it animates in, then onActivated (may be
     * null) runs; a bubble already shown runs onActivated at once.
     */
    public void activate(Runnable onActivated) {
        // A bubble that has already finished skips animating and only marks itself finished and
        // runs the callback.
        if (animationFinished) {
            finishAnimation(onActivated);
            return;
        }
        animateIn(onActivated);
    }

    /**
     * Shows the bubble at its final frame without animating, e.g. a message that arrives while the
     * user is away.
     */
    public void reveal() {
        // No callback runs here. The view just jumps to its final frame and marks itself finished.
        stopTypingAnimation();
        captureBubbleFrames();
        resetToFinalFrame();
        animationFinished = true;
    }

    /**
     * Animates the bubble from its initial frame to its final frame. When animations are
     * disabled, the final frame is applied after the next layout pass of the message text.
     *
     * @param runnable Method to call when the animation has completed.
     */
    public void animateIn(Runnable runnable) {
        stopTypingAnimation();

        // With animations off, the jump waits for a layout pass in which the message label has a
        // non-zero width; otherwise the captured frames would use width 0.
        if (!MainActivity.animationsEnabled) {
            messageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (messageView.getMeasuredWidth() == 0) {
                        return;
                    }
                    captureBubbleFrames();
                    resetToFinalFrame();
                    finishAnimation(runnable);
                    messageView.removeOnLayoutChangeListener(this);
                }
            });
            return;
        }

        // Captured just before animating, so the start and end edges reflect the current measured
        // sizes.
        captureBubbleFrames();

        // Animates from 0 to 100 over 400 ms with deceleration. The end listener marks the bubble
        // finished and runs the callback.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 100);
        anim.setDuration(400L);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(valueAnimator -> onAnimatorUpdate(valueAnimator));
        anim.start();

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishAnimation(runnable);
            }
        });
    }

    private void finishAnimation(Runnable runnable) {
        animationFinished = true;
        if (runnable != null) {
            runnable.run();
        }
    }

    private void onAnimatorUpdate(ValueAnimator valueAnimator) {
        applyAnimationFrame((float) valueAnimator.getAnimatedValue(), valueAnimator.getAnimatedFraction());
    }

    /**
     * Moves the edges, rebuilds the path and fades the children in during the last fifth of the
     * run. For example, value 90 gives alpha 5 × 10 / 100 = 0.5, and value 100 gives 1.
     */
    private void applyAnimationFrame(float value, float fraction) {

        bubbleLeft = NavigationController.lerp(startLeft, endLeft, value);
        bubbleRight = NavigationController.lerp(startRight, endRight, value);
        bubbleBottom = NavigationController.lerp(startTop, endBottom, value);
        setBubblePath(fraction * 100f);

        if (value < 80) {
            messageView.setAlpha(0f);
            timestampView.setAlpha(0f);
            setIconAlpha(0f);
        } else {
            float alpha = 5f * (value - 80f) / 100f;
            messageView.setAlpha(alpha);
            timestampView.setAlpha(alpha);
            setIconAlpha(alpha);
        }

        if (targetColor != null) {
            // The fraction is capped at 1 so the color blend never goes past targetColor.
            if (fraction > 1) {
                fraction = 1;
            }
            int color = ColorUtils.blend(bubbleColor, targetColor, fraction);
            bubblePaint.setColor(color);
        }
        invalidate();
    }

    /**
     * For Left, the timestamp lines up inside the bubble's left edge, for example 65 + 18 = 83.
     * Other alignments keep it labelMargin + marginH (38) from the right side.
     */
    private void setTimestampLabelPosition(float left) {
        if (alignment == BubbleAlignment.ChatBubbleLeft) {
            timestampParams.leftMargin = Math.round(left) + getTimestampLabelMargin();
        } else {
            timestampParams.rightMargin = getTimestampLabelMargin() + marginH;
        }
        timestampView.requestLayout();
    }

    /**
     * Copies the captured end edges, makes every child fully visible and applies any target color,
     * the same end state the animation reaches.
     */
    private void resetToFinalFrame() {
        bubbleLeft = endLeft;
        bubbleRight = endRight;
        bubbleBottom = endBottom;
        setBubblePath(100f);
        messageView.setAlpha(1f);
        timestampView.setAlpha(1f);
        setIconAlpha(1f);
        if (targetColor != null) {
            bubblePaint.setColor(targetColor);
        }
        invalidate();
    }

    /**
     * iconResource 0 means no drawable or remote image was assigned. In that case the icon is
     * removed and set to null on the first alpha change, and later calls return early.
     */
    private void setIconAlpha(float value) {
        if (iconView == null) {
            return;
        }
        if (iconResource != 0) {
            iconView.setAlpha(value);
        } else {
            removeView(iconView);
            iconView = null;
        }
    }

    private void setIconResource(FormField field) {
        setIconResource(field.image);
    }

    /**
     * Strings containing "http" load remotely; anything else is looked up as a drawable name, and
     * a zero id leaves the icon empty.
     */
    protected void setIconResource(String imageString) {
        if (imageString.contains("http")) {
            loadImage(imageString, null);
        } else {
            iconResource = AppUtils.getDrawableId(activity, imageString);
            if (iconResource != 0) {
                iconView.setImageResource(iconResource);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only a change in size recomputes anything, so repeated measure passes cost nothing.
        if ((lastWidth == getMeasuredWidth()) && (lastHeight == getMeasuredHeight())) {
            return;
        }

        lastWidth = getMeasuredWidth();
        lastHeight = getMeasuredHeight();

        // A finished bubble just re-fits its final frame to the new width.
        if (animationFinished) {
            captureBubbleFrames();
            resetToFinalFrame();
        } else {
            bubbleTop = 0;
            if (placeholder || forcePlaceholder) {
                bubbleLeft = getPlaceholderBubbleFrameLeft();
                bubbleRight = getPlaceholderBubbleFrameRight();
                startTypingAnimation();
            } else {
                bubbleLeft = getInitFrame().first;
                bubbleRight = getInitFrame().second;
                // TtsChatScreen and MessageRoomScreen hosts stay at the starting strip until
                // animateIn runs. Any other host shows its final frame right after measuring.
                if (!usesAlternateHost()) {
                    captureBubbleFrames();
                    resetToFinalFrame();
                }
            }

            // On those hosts the bubble starts as a minHeight-tall shape at the top of the view.
            if (usesAlternateHost()) {
                bubbleBottom = minHeight;
                setBubblePath(0);
            }
        }
    }

    private boolean usesAlternateHost() {
        return this.host instanceof TtsChatScreen
                || this.host instanceof MessageRoomScreen;
    }

    /**
     * Traces the bubble clockwise from the top-right corner, using f = cornerRadius / 1.75 (about
     * 10.3 for 18) as the curve's control offset. The top corners are always rounded. The
     * bottom-right corner is rounded only for Left, and the bottom-left corner only for Right. For
     * Center, the bottom-left corner has no curve, so the path goes straight from the bottom edge
     * to the left edge.
     */
    private void setBubblePath(float percent) {

        bubblePath.reset();

        bubblePath.moveTo(bubbleRight - cornerRadius, bubbleTop);

        float f = (float) cornerRadius / 1.75f;
        bubblePath.cubicTo(bubbleRight - cornerRadius + f, bubbleTop,
                bubbleRight, bubbleTop + cornerRadius - f,
                bubbleRight, bubbleTop + cornerRadius);

        if (alignment == BubbleAlignment.ChatBubbleLeft) {
            bubblePath.lineTo(bubbleRight, bubbleBottom - cornerRadius);
            bubblePath.cubicTo(bubbleRight, bubbleBottom - cornerRadius + f,
                    bubbleRight - cornerRadius + f, bubbleBottom,
                    bubbleRight - cornerRadius, bubbleBottom);
        } else {
            bubblePath.lineTo(bubbleRight, bubbleBottom);
        }

        if (alignment == BubbleAlignment.ChatBubbleRight) {
            bubblePath.lineTo(bubbleLeft + cornerRadius, bubbleBottom);
        } else if (alignment == BubbleAlignment.ChatBubbleCenter) {
            bubblePath.lineTo(bubbleLeft + cornerRadius, bubbleBottom);
        } else if (alignment == BubbleAlignment.ChatBubbleLeft) {
            bubblePath.lineTo(bubbleLeft, bubbleBottom);
        }

        if (alignment == BubbleAlignment.ChatBubbleRight) {
            bubblePath.cubicTo(bubbleLeft + cornerRadius - f, bubbleBottom,
                    bubbleLeft, bubbleBottom - cornerRadius + f,
                    bubbleLeft, bubbleBottom - cornerRadius);
        }

        bubblePath.lineTo(bubbleLeft, bubbleTop + cornerRadius);
        bubblePath.cubicTo(bubbleLeft, bubbleTop + cornerRadius - f,
                bubbleLeft + cornerRadius - f, bubbleTop,
                bubbleLeft + cornerRadius, bubbleTop);
        bubblePath.close();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so the bubble sits behind the text, icon and timestamp.
        super.onDraw(canvas);
        canvas.drawPath(bubblePath, bubblePaint);
        if (placeholder) {
            drawTypingDots(canvas);
        }
    }

    private void drawTypingDots(Canvas canvas) {
        // The three dots are centered in the current bubble. The middle and right dots run 0.1 and
        // 0.2 ahead in phase, wrapping past 1; for example, fraction 0.95 gives 0.05 and 0.15.
        float x = bubbleLeft + (bubbleRight - bubbleLeft) / 2;
        float y = bubbleTop + (bubbleBottom - bubbleTop) / 2;
        float t1 = typingFraction + 0.1f;
        if (t1 > 1.0) {
            t1 -= 1.0;
        }
        float t2 = typingFraction + 0.2f;
        if (t2 > 1.0) {
            t2 -= 1.0;
        }
        // Each dot rises by dotBounce times the anticipate-overshoot curve at its phase, so the
        // dots bounce one after another.
        float y0 = y - (bounceInterpolator.getInterpolation(typingFraction) * dotBounce);
        float y1 = y - (bounceInterpolator.getInterpolation(t1) * dotBounce);
        float y2 = y - (bounceInterpolator.getInterpolation(t2) * dotBounce);
        canvas.drawCircle(x - dotSpacing, y0, dotRadius, typingDotPaint);
        canvas.drawCircle(x, y1, dotRadius, typingDotPaint);
        canvas.drawCircle(x + dotSpacing, y2, dotRadius, typingDotPaint);
    }

    /**
     * Set the underlying form field data and update the display accordingly.
     *
     * @param field The updated data.
     */
    public void setField(FormField field) {
        // Rebinds the text, timestamp and icon and sets a target color for the next animation or
        // final frame. It does not recapture the frames or move the timestamp.
        this.field = field;
        targetColor = ColorUtils.parseColor(activity, field.color);
        resolveAlignment();
        bindMessageText();
        setTimestampText();
        setIconResource(field);
    }

    /**
     * Get the underlying form field data.
     *
     * @return The form field data.
     */
    @Override
    public FormField getField() {
        return this.field;
    }

    /**
     * Load a new avatar image.
     *
     * @param imageUrl Remote url of the image file.
     * @param imageCallback Callback for the result of the load.
     */
    public void loadImage(String imageUrl, ImageCallback imageCallback ) {
        loadRemoteImage(imageUrl, imageCallback, true);
    }

    /**
     * Loads a (remote) image for the bubble's image icon view.
     *
     * @param imageUrl Remote url of the image file.
     * @param imageCallback Callback for the result of the load.
     * @param cache Passed on to the icon view's image loader.
     */
    public void loadRemoteImage(String imageUrl, ImageCallback imageCallback, boolean cache) {
        // 1 marks that a remote image was requested, so setIconAlpha keeps the icon instead of
        // removing it.
        iconView.loadImage(imageUrl, imageCallback, cache);
        iconResource = 1;
    }

    public String getFieldTitle() {
        return field.title;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    /**
     * Puts the chat bubble in a placeholder / typing state. The placeholder state ends on the
     * next 'animateIn()' call.
     * @param color The string representation of the typing dots color.
     */
    public void setPlaceholder(String color) {
        // The dots are drawn while placeholder is set; the typing animation itself starts in
        // onMeasure the next time the size changes.
        placeholder = true;
        typingDotPaint.setColor(ColorUtils.parseColor(activity, color));
    }

    /**
     * Update the visible timestamp. The timestamp label will show the current time.
     */
    public void updateTimestamp() {
        // Formats the current local time with getTimestampPattern and passes the same string to
        // the accessibility helper, so spoken and shown times agree.
        String formattedTime = (new DateTime())
                .toString(DateTimeFormat.forPattern(getTimestampPattern()))
                .toLowerCase();
        timestampView.setText(formattedTime);
        accessibilityHelper.setSentAt(formattedTime);
    }

    @Override
    public void setFieldValue(Object value) {
        // Empty implementation
    }

    @Override
    public Object getFieldValue() {
        // A chat bubble holds no editable value, so null is returned.
        return null;
    }
}
