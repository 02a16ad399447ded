/*
 * Displays a field's HTML text in a WebView as a read-only form field. The text is normalized,
 * written back to the field and loaded as base64 with an inline body style, so getFieldValue
 * returns the cleaned HTML. When the view sits inside a ScrollView, D-pad and Tab key releases
 * scroll that ancestor so the element tracked by WebFocusTracker stays inside a margin-inset
 * window.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.attachment.ColorStateUtils;
import app.attachment.FormFieldView;
import app.attachment.WebFocusTracker;

import com.gardafen.members.sdk.data.FormField;

import fieldlayout.ScreenFieldRenderer;

import java.io.UnsupportedEncodingException;

public final class HtmlTextFieldView extends WebView implements FormFieldView {
  public static String TYPE_NAME = "htmlTextField";
  private FormField formField;
  private String htmlText;
  private ScrollView scrollView;
  private WebFocusTracker scrollHelper;
  /**
   * Sixteen density-independent pixels taken from the system density. For example, density 2.0
   * gives 32 px.
   */
  private final int edgeMargin =
      (int) (16.0F * Resources.getSystem().getDisplayMetrics().density);
  /**
   * Reused by scrollToCursor on each key event instead of allocating new rectangles.
   */
  private final Rect visibleRect = new Rect();
  private final Rect scrollBounds = new Rect();

  /**
   * Changes curly single quotes to straight ones, non-breaking spaces to spaces and © to its
   * entity. It also drops one fixed image tag and one fixed trailing script fragment, and turns em
   * tags into b tags.
   */
  private void sanitizeHtml() {
    htmlText = htmlText.replaceAll("\u2018", "'");
    htmlText = htmlText.replaceAll("\u2019", "'");
    htmlText = htmlText.replaceAll(Character.toString('\u00A0'), " ");
    htmlText = htmlText.replaceAll(Character.toString('\u00A9'), "&copy;");
    htmlText = htmlText.replaceAll("<img src=\"../../graphics/global/hdr_ftrAdamlogo.gif\" width=\"77\" height=\"15\" border=\"0\" alt=\"adam.com\" />", "");
    htmlText = htmlText.replace("E\"));\n", "\n");
    htmlText = htmlText.replaceAll("<em>", "<b>");
    htmlText = htmlText.replaceAll("</em>", "</b>");
  }

  public static boolean create(
      Context context, ViewGroup viewGroup, FormField field, int indx) {
    final HtmlTextFieldView view = new HtmlTextFieldView(context, field);
    ScreenFieldRenderer.Helper.addFieldView(view, viewGroup, indx);
    ScreenFieldRenderer.Helper.applyFieldPadding(context, field);
    return true;
  }

  public HtmlTextFieldView(Context context, FormField field) {
    super(context);
    this.formField = field;
    // Gives the field a back-reference to its view.
    field.view = this;
    setLayoutParams(
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    getSettings().setDefaultTextEncodingName("utf-8");
    setWebChromeClient(new WebChromeClient());

    loadHtml();
  }

  /**
   * The cleaned text replaces formField.text before loading, so later reads see the normalized
   * HTML.
   */
  private void loadHtml() {
    htmlText = formField.text;
    sanitizeHtml();
    formField.text = htmlText;
    String text =
        "<body>"
            + formField.text
            + "</body><style>body{font-family:'Effra-Regular'; font-size: 15px;}</style>";
    try {
      byte[] data = text.getBytes("UTF-8");
      // Base64 keeps characters such as '#' and '%' in the HTML from being read as URL syntax by
      // loadData.
      String base64 = Base64.encodeToString(data, Base64.DEFAULT);
      loadData(base64, "text/html; charset=utf-8", "base64");
    } catch (UnsupportedEncodingException e) {
      loadData(text, "text/html", "utf-8");
    }
  }

  /**
   * The WebView keeps whatever layer type it starts with.
   */
  @Override
  public void setLayerType(final int layerType, final Paint paint) {
    // Requests to change the layer type are ignored.
  }

  @Override
  public void reset() {
  }

  @Override
  public Object getFieldValue() {
    // Empty text is reported as no value.
    return formField.text.isEmpty() ? null : formField.text;
  }

  @Override
  public void refresh() {
  }

  @Override
  public void setFieldValue(Object value) {
  }

  /**
   * Null input leaves the current content. Any other text is stored and fully re-sanitized and
   * reloaded.
   */
  public void setHtmlData(final String htmlText) {
    if (htmlText == null) {
      return;
    }
    formField.text = htmlText;
    loadHtml();
  }

  @Override
  public int getBottomMargin() {
    return 0;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Web content handles the key first. Scrolling runs only on key release and only while a
    // ScrollView ancestor is known.
    boolean result = super.dispatchKeyEvent(event);
    if ((scrollView != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
          if (event.hasNoModifiers()) {
            scrollToCursor(false);
          }
          break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
          if (event.hasNoModifiers()) {
            scrollToCursor(true);
          }
          break;
        // Plain Tab moves forward and Shift+Tab moves back, matching the scroll direction.
        case KeyEvent.KEYCODE_TAB:
          if (event.hasNoModifiers()) {
            scrollToCursor(true);
          } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
            scrollToCursor(false);
          }
          break;
      }
    }
    return result;
  }

  /**
   * Example: scrollY 0, height 800 and margin 32 give bounds 32..768 (height 736). A focused rect
   * at 900..940 moving down gives computedY 204, so the view scrolls to 172, putting 940 exactly
   * on the inset bottom.
   */
  private void scrollToCursor(final boolean downward) {
    if (scrollView == null) {
      return;
    }
    visibleRect.set(scrollHelper.getFocusedRect());
    // Shifts the focused rect from this view's coordinates into the scroll content's coordinates.
    visibleRect.offset(0, getTop());
    scrollBounds.set(
        scrollView.getScrollX(),
        scrollView.getScrollY(),
        scrollView.getScrollX() + scrollView.getWidth(),
        scrollView.getScrollY() + scrollView.getHeight());
    scrollBounds.inset(0, edgeMargin);
    if (!scrollBounds.contains(visibleRect)) {
      int computedY = downward ? visibleRect.bottom - scrollBounds.height() : visibleRect.top;
      scrollView.smoothScrollTo(0, computedY - edgeMargin);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The focus tracker is created once and kept across later attaches. The ScrollView reference
    // is refreshed on each attach.
    scrollView = ColorStateUtils.findAncestor(this, ScrollView.class);
    if (scrollView != null && scrollHelper == null) {
      scrollHelper = new WebFocusTracker(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Clearing the ancestor stops key-driven scrolling while detached.
    scrollView = null;
  }

  @Override
  public FormField getField() {
    return formField;
  }

}
