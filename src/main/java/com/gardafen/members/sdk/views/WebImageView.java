package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.gardafen.members.sdk.data.FormField;

import app.attachment.FormFieldView;
import app.util.Strings;
import fieldlayout.ScreenFieldRenderer;
import images.ImageCallback;
import images.ImageLoader;

/**
 * An image loaded from a url (relative urls go to the API server, with the request token unless the
 * url is public). It can be clipped to a circle, framed by a coloured border, show a placeholder
 * drawable, or show a short title on a coloured background instead of an image. As the "webImage"
 * field its size comes from the field's text ("{width,height}" in dp) and a tap runs the field's
 * action.
 */
public class WebImageView extends AppCompatImageView implements FormFieldView {
    public static final String TYPE = "webImage";

    private FormField field;
    private boolean circleShape;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titleBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private String title;
    private String url;

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Builds the view for [field]. Only a "webImage" field loads its image and runs its action on a
     * tap here; other callers (a chat bubble's icon) pass their own field and load the image
     * themselves.
     */
    public WebImageView(Context context, FormField field) {
        super(context);
        this.field = field;
        init();
        int[] size = parseSize(field.text);
        float density = getResources().getDisplayMetrics().density;
        int width = size != null ? Math.round(size[0] * density) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = size != null ? Math.round(size[1] * density) : ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
        setScaleType(TYPE.equals(field.type) ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP); // a screen's image shows whole
        if (TYPE.equals(field.type)) {
            if (field.image != null && !field.image.isEmpty()) {
                loadUrl(field.image, field.hasOption("TDFieldOptionIsPublicUrl"));
            }
            setOnClickListener(v -> {
                if (this.field.clickActionListener != null) {
                    this.field.clickActionListener.onClick(this.field);
                }
            });
            setClickable(field.clickActionListener != null || field.action != null);
        }
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0);
        titleBackgroundPaint.setStyle(Paint.Style.FILL);
        titleBackgroundPaint.setColor(Color.LTGRAY);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public static boolean addToRoot(Context activity, ViewGroup root, FormField field, int index) {
        WebImageView view = new WebImageView(activity, field);
        field.view = view;
        return ScreenFieldRenderer.Helper.addToParentPadded(activity, root, index, view, field);
    }

    /** "{100,100}" gives {100, 100}; anything else gives null. */
    private static int[] parseSize(String text) {
        if (text == null) return null;
        String trimmed = text.replace("{", "").replace("}", "").trim();
        String[] parts = trimmed.split(",");
        if (parts.length != 2) return null;
        try {
            return new int[]{Math.round(Float.parseFloat(parts[0].trim())), Math.round(Float.parseFloat(parts[1].trim()))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Loads the image at [url]; a url that is not public is fetched with the request token. */
    public void loadUrl(String url, boolean isPublicUrl) {
        this.title = null;
        this.url = url;
        ImageLoader.load(getContext(), url, this, null, !isPublicUrl);
    }

    /** Loads the image at [url] and reports the result to [callback]. */
    public void loadImage(String url, ImageCallback callback, boolean cache) {
        this.title = null;
        this.url = url;
        boolean isPublic = field != null && field.hasOption("TDFieldOptionIsPublicUrl");
        ImageLoader.load(getContext(), url, this, callback, !isPublic);
    }

    public void setLocalImage(int resId) {
        this.title = null;
        if (resId != 0) {
            setImageResource(resId);
        }
    }

    public void setPlaceholderResource(int resId) {
        this.title = null;
        setImageResource(resId);
    }

    /** Shows [title] (its first letters) centred on a coloured background instead of an image. */
    public void setTitleWithBackground(String title, int size) {
        this.title = initials(title);
        setImageDrawable(null);
        float textSize = size > 0 ? size * 0.4f : 14f * getResources().getDisplayMetrics().density;
        titlePaint.setTextSize(textSize);
        invalidate();
    }

    private static String initials(String title) {
        if (title == null) return "";
        String trimmed = title.trim();
        if (trimmed.length() <= 2) return trimmed.toUpperCase();
        StringBuilder builder = new StringBuilder();
        for (String word : trimmed.split("\\s+")) {
            if (!word.isEmpty() && builder.length() < 2) builder.append(Character.toUpperCase(word.charAt(0)));
        }
        return builder.toString();
    }

    public void setLayoutSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    public void setCircleShape(boolean circle) {
        this.circleShape = circle;
        invalidate();
    }

    /** Frames the image with a border of the named colour, [widthDp] wide. */
    public void applyBorderResource(String colorName, int widthDp) {
        Integer color = Strings.parseColor(colorName, getContext());
        borderPaint.setColor(color != null ? color : Color.GRAY);
        borderPaint.setStrokeWidth(widthDp * getResources().getDisplayMetrics().density);
        invalidate();
    }

    /** Frames the image with a one dp border of the named colour. */
    public void setBorder(String colorName) {
        applyBorderResource(colorName, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        int save = canvas.save();
        if (circleShape) {
            clipPath.reset();
            clipPath.addOval(bounds, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        if (title != null) {
            if (circleShape) {
                canvas.drawOval(bounds, titleBackgroundPaint);
            } else {
                canvas.drawRect(bounds, titleBackgroundPaint);
            }
            float y = bounds.centerY() - (titlePaint.descent() + titlePaint.ascent()) / 2f;
            canvas.drawText(title, bounds.centerX(), y, titlePaint);
        } else {
            super.onDraw(canvas);
        }
        canvas.restoreToCount(save);
        float stroke = borderPaint.getStrokeWidth();
        if (stroke > 0) {
            bounds.inset(stroke / 2f, stroke / 2f);
            if (circleShape) {
                canvas.drawOval(bounds, borderPaint);
            } else {
                canvas.drawRect(bounds, borderPaint);
            }
        }
    }

    // region FormFieldView

    @Override
    public Object getFieldValue() {
        return url;
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public void refresh() {
        invalidate();
    }

    @Override
    public void reset() {
    }

    @Override
    public void setFieldValue(Object value) {
        if (value != null) {
            loadUrl(value.toString(), field != null && field.hasOption("TDFieldOptionIsPublicUrl"));
        }
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    // endregion
}
