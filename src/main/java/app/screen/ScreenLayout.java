/*
 * Root view of a screen that NavigationController moves in and out. prepareTransition puts
 * visibility, alpha and both translations back to their defaults, so every transition starts from
 * a shown, opaque, unshifted view.
 */
package app.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The root of a screen layout (screen, screenEmbedded, screenStickyFooter). NavigationController
 * adds it to its screen container and animates it in pushes and pops.
 */
public class ScreenLayout extends RelativeLayout {

  public ScreenLayout(Context context) {
    super(context);
  }

  public ScreenLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Readies the screen for a transition: it is shown, opaque and in place, so the per-view
   * animation tags alone decide what is drawn.
   */
  public void prepareTransition() {
    setVisibility(View.VISIBLE);
    setAlpha(1f);
    setTranslationX(0f);
    setTranslationY(0f);
  }
}
