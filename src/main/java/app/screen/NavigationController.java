/*
 * Keeps a stack of screen views in one container and animates push and pop by moving each screen's
 * animated views along a shared progress value from 0 to 100. Modal screens open in a child
 * controller laid over a backdrop. pushScreen inflates and binds the new screen, and finishPush
 * then settles the stack, either right away or after the layout-driven animation. popScreen and
 * the edge-swipe listener both give the two screens' views ViewAnimTag windows and feed
 * transitionProgress through updateTransitionProgress, which slides the bar's buttons and blends
 * colors through applyScreenTransforms. pushScreen and popScreen return early while animating or
 * transitioning is set. Container children are kept in the same order as screenStack, and each
 * modal's controller points back through parentController, so back, close and refresh calls walk
 * down that chain.
 */
package app.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.SdkEvents;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.NavBarOverlayLayout;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.TDImageButton;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.event.AppEvent;
import app.event.EventSource;
import app.event.SingleEntryMap;

import app.attachment.AccessibilityFilterDelegate;
import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import app.attachment.GestureTracker;
import app.attachment.ScreenState;
import app.attachment.StateListener;
import app.attachment.TdLog;

import res.AnimRes;
import res.AppStrings;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import app.screens.AgreementScreen;
import app.screens.BiometricsController;
import app.screens.ConsultHeaderScreen;
import app.screens.ConsultMessageScreen;
import app.screens.MessageCenterScreen;
import app.screens.MessageRoomScreen;
import app.screens.QuickbloxChatScreen;
import app.screens.VideoVisitScreen2;

import app.cysarex.CysaRexChatScreen;

import navigation.NavigationBarConfig;

import org.json.JSONObject;

import app.util.Strings;
import app.util.ViewAccessibilityKt;

/**
 * Manages a stack of screens with animated view-based transitions
 * and a modal screen overlay.
 */
public final class NavigationController implements GestureTracker.GestureListener
{
  public ScreenState screenState;
  /**
   * The screens, bottom first. Its order must match the order of screenContainer's children,
   * because a finished pop removes the child at index size - 1 and finishPush hides every child
   * except the last.
   */
  public Stack<BaseScreen> screenStack = new Stack<>();
  // The screen stack under the name its callers use.
  public Stack<BaseScreen> controllers = screenStack;
  /**
   * A third name for the same Stack object, so a push or pop made through any of the three names
   * is seen by all of them.
   */
  public Stack<BaseScreen> screens = screenStack;
  /** What the device offers for biometric login, and whether the member turned it on. */
  public app.biometrics.Biometrics biometrics;
  /** Takes over when a login fails on the visible login screen. */
  public final LoginErrorHandler loginErrorHandler = new LoginErrorHandler();
  /** The bar's action button (the right-hand button). */
  public TDImageButton actionButton;
  /**
   * The hosting activity as given. The activity field below is the same object only when the host
   * is a MainActivity and stays null otherwise, so code that reaches activity needs a MainActivity
   * host.
   */
  public MainActivity2 activityHost;
  /**
   * The screen shown over this stack, or null. While it is set, showModalScreen refuses another
   * modal and the back swipe ignores touches; back, close, refresh and field calls go to its own
   * navigation when it has one.
   */
  public BaseScreen modalScreen;
  /**
   * The edge strip found by setupSwipeListener that receives swipes. Its width is set by
   * applyLayoutDimensions, setWidthToNormal and setSwipeFullWidth, all of which expect it to be
   * found first.
   */
  public View swipeArea;
  /**
   * Hex form of this object's hash code, written into log lines so that nested controllers can be
   * told apart.
   */
  public String hexId;
  /**
   * Set while a push, a pop or a swipe's pop or revert animation runs. pushScreen, popScreen and
   * both swipe modes check it and return early while it is true.
   */
  public boolean animating;
  public boolean backgroundBlocked = false;
  /**
   * Field values of screens with TDScreenOptionSaveFieldValues, keyed by screen name and stored by
   * saveFieldValues when such a screen is popped. A later save under the same name replaces the
   * earlier one.
   */
  public HashMap<String, HashMap> savedFieldValues = new HashMap<>();
  /**
   * The bar logo. updateNavBarDivider shows or hides it, and setNavColor tints it or fades it for
   * a divider.
   */
  public ImageView logoImage;
  public ImageView titleLogo;
  public TextView titleView;
  /************************************************************************************************
   * Constants
   ************************************************************************************************/
  private final float parallaxFactor = 1.5f;
  /************************************************************************************************
   * Navigation state
   ************************************************************************************************/
  // Parent/child hierarchy (for modals)
  private NavigationController parentController;
  /**
   * This controller, for use inside the anonymous touch listener, where this names the listener
   * instead. It is passed to GestureTracker.track as the gesture listener.
   */
  private NavigationController self = this;
  // Progress-based transition (0-100)
  // At 100 the top screen is fully shown, at 0 the screen below it.
  float transitionProgress = 100f;
  // Animation state
  private boolean transitioning;
  /**
   * Length in milliseconds of a full run from 100 to 0. computeAnimationSteps sets it to 1300, and
   * swipe completions scale it by the distance still to go.
   */
  long transitionDuration;
  /**
   * Number of time units the view windows are cut into. computeAnimationSteps sets it from the
   * sizes of the two view lists, and both prepare methods divide by it, so it has to be computed
   * before either of them runs.
   */
  private int animationSteps;
  /**
   * Bar content margins in pixels, loaded by loadDimensions. applyScreenConfig uses edgeMargin on
   * a side with no button and progressMargin on a side where a button shows.
   */
  private int edgeMargin;
  private int progressMargin;
  /**
   * Negative translation that moves a left-side button off the bar; right-side buttons use its
   * negation. With a 120 px dimension, hiddenOffset is -120 and a hidden close button sits at
   * +120.
   */
  private int hiddenOffset;
  /**
   * Read from the transitionOffset dimension, not from the view's width. It is the distance views
   * slide during a transition and the value lerp scales.
   */
  private float screenWidth;
  /**
   * Fraction of the timeline where the second set of windows begins. It is computed at the end of
   * prepareExitAnimation and read by prepareEnterAnimation, so the two must run in that order.
   */
  private float swipeOffset;
  /**
   * End progress of the last window that prepareExitAnimation tagged. applyPushProgress hides the
   * covered screen's content once progress passes it.
   */
  private float revertThreshold;
  /**
   * Makes that hiding happen only once per push. pushScreen clears it, and applyPushProgress sets
   * it after hiding.
   */
  private boolean enteringAnimated;
  /************************************************************************************************
   * Animation interpolators
   ************************************************************************************************/
  private Interpolator decelerateInterpolator = new DecelerateInterpolator();
  private Interpolator accelerateInterpolator = new AccelerateInterpolator();
  private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
  /************************************************************************************************
   * Gesture tracking
   ************************************************************************************************/
  private float touchStartX;
  /**
   * Distance GestureTracker returns at the end of a gesture, read on ACTION_UP in home mode: above
   * 10 opens the side menu and below -10 closes it.
   */
  private float swipeDeltaX;
  /**
   * Width in pixels of the edge zone. A home-screen drag that starts inside it moves the menu by
   * the drag distance minus this width.
   */
  private int swipeEdgeThreshold;
  /**
   * Side menu width. On a slow release the menu closes when its negated offset is more than half
   * of this value, and opens otherwise.
   */
  private float swipeDistance;
  /**
   * Trackers that GestureTracker keeps for this controller; dispose hands them back for release.
   */
  private LinkedList<GestureTracker> touchListeners = new LinkedList<>();
  // Animated views (fields, buttons)
  private ArrayList<View> animatedViews = new ArrayList<>();
  /**
   * In a pop and a back swipe these are the views of the screen below. When prepareEnterAnimation
   * runs with transitioningRight, these views get FROM_RIGHT or FROM_BOTTOM tags and slide in.
   */
  ArrayList<View> exitingViews;                                 // bottom
  /**
   * The top screen's views in a pop, tagged by prepareExitAnimation with TO_RIGHT windows. A push
   * tags them TO_LEFT or TO_BOTTOM.
   */
  ArrayList<View> enteringViews;                                // top
  /************************************************************************************************
   * View references
   ************************************************************************************************/
  private View rootView;
  private RelativeLayout navContainer;
  private FrameLayout screenContainer;
  /**
   * Holds the modal content, either a child controller's root view or an inflated web modal. It
   * slides in and out on translationY.
   */
  FrameLayout modalContainer;
  /**
   * Shaded view behind a modal. Its alpha follows the modal's slide, and it is GONE when no modal
   * shows.
   */
  View modalBackdrop;
  private RelativeLayout navBarLayout;
  private TDImageButton backButton;
  private TDImageButton leftButton;
  private TDImageButton closeButton;
  private TDImageButton rightButton;
  private View navSpacer;
  private LinearLayout navBarContent;
  /**
   * Logo that takes the bar content's place once logoFraction reaches 0.5, as done in
   * updateLogoVisibility.
   */
  private ImageView logoContainer;
  private NavBarOverlayLayout navBarOverlay;
  /**
   * Largest screenContainer height getMaxHeight has seen.
   */
  private int maxHeight;
  private MainActivity activity;
  /**
   * The title fade in progress, kept so that fadeInTitle and fadeOutTitle can cancel each other.
   */
  private ValueAnimator titleFadeAnimator;
  /**
   * Spacer weight last applied by applyScreenTransforms. dispatchTransitionState reports it as 1 -
   * barWeight.
   */
  private float barWeight;
  /**
   * Copies made by saveButtonParams and put back by restoreButtonParams. A non-null
   * savedBackButton also tells hideNavigation that the save has already happened.
   */
  private RelativeLayout.LayoutParams savedContainerParams;
  private TDImageButton savedBackButton;
  private TDImageButton savedCloseButton;
  /**
   * Bar settings read by loadNavBarConfig from the screen's navigation_bar_config param. It is
   * null when that param is absent or not a JSONObject, and then the default icons, labels and
   * title font apply.
   */
  private NavigationBarConfig navBarConfig;
  /**
   * The four values sent to the SDK's transform listener, each clamped to 0..1: stack depth, bar
   * fill, back shown, and close or right button shown.
   */
  private float[] transformValues = new float[4];
  /**
   * Values sent last time, starting at -1. dispatchTransitionState compares against them so that
   * it broadcasts only when something changed.
   */
  private float lastTranslationX = -1f;
  private float lastCloseTranslationX = -1f;
  private float lastRightTranslationX = -1f;
  private float lastFadeValue = -1f;
  /**
   * Inflates the controller layout, looks up the bar views, adds the root to parent, and then sets
   * up the swipe area and dimensions before wiring the button listeners. Needs a MainActivity host
   * for the listeners and for the content descriptions set with the isInForeground flag.
   */
  public NavigationController(MainActivity2 host, ViewGroup parent)
  {
    this.activityHost = host;
    if (host instanceof MainActivity)
      activity = (MainActivity) host;
    biometrics = new app.biometrics.Biometrics(host);
    this.hexId = Integer.toHexString(hashCode());

    // attachToRoot is false here; the view is added to parent explicitly further down, after its
    // children have been looked up.
    rootView = host.getLayoutInflater().inflate(LayoutRes.navigationController, parent, false);

    navContainer = rootView.findViewById(IdRes.navContainer);
    // With the SDK's isInForeground flag set, views get fixed description strings; without it they
    // get spoken, localized labels, as the menu button below shows.
    if (GardafenSdk.isInForeground)
    {
      navContainer.setContentDescription(activity.getResources().getString(AppStrings.navContainerDescription));
    }
    screenContainer = rootView.findViewById(IdRes.screenContainer);
    modalContainer = rootView.findViewById(IdRes.modalContainer);

    modalBackdrop = rootView.findViewById(IdRes.modalBackdrop);
    // The backdrop consumes every touch, so nothing under an open modal reacts. The empty click
    // listener also makes it clickable.
    modalBackdrop.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        return true;
      }
    });
    modalBackdrop.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
      }
    });
    // The backdrop is kept out of accessibility and focus, so screen readers and keyboard focus
    // skip it.
    modalBackdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    modalBackdrop.setFocusable(false);

    navBarLayout = rootView.findViewById(IdRes.navBar);
    // When the SDK reports the bar as hidden, the bar takes no height and is GONE; setupScreenBar
    // then also leaves the screen's top margin alone.
    if (SdkEvents.isNavBarHidden())
    {
      navBarLayout.getLayoutParams().height = 0;
      navBarLayout.setVisibility(View.GONE);
    }

    if (GardafenSdk.isInForeground)
    {
      navBarLayout.setContentDescription(activity.getString(AppStrings.navBarDescription));
    }
    // The names map like this: backButton holds the menu button view, leftButton the back arrow,
    // closeButton the close button, and rightButton the second close style, which also serves as
    // actionButton.
    logoImage = rootView.findViewById(IdRes.navLogo);
    backButton = rootView.findViewById(IdRes.menuButton);
    leftButton = rootView.findViewById(IdRes.backButton);
    closeButton = rootView.findViewById(IdRes.closeButton);
    rightButton = rootView.findViewById(IdRes.closeButtonType2);
    actionButton = rightButton;
    navSpacer = rootView.findViewById(IdRes.navSpacer);
    navBarContent = rootView.findViewById(IdRes.navBarContent);
    titleLogo = rootView.findViewById(IdRes.titleLogo);
    titleView = rootView.findViewById(IdRes.navTitle);
    logoContainer = rootView.findViewById(IdRes.logoContainer);
    navBarOverlay = rootView.findViewById(IdRes.navBarOverlay);
    titleView.setLetterSpacing(AppUtils.getLetterSpacing(host));
    parent.addView(rootView);

    // setupSwipeListener assigns swipeArea, which applyLayoutDimensions and the swipe-width
    // methods use, so it runs before any of them. loadDimensions fills the offsets and margins
    // that applyScreenConfig needs.
    setupSwipeListener();
    loadDimensions();

    if (GardafenSdk.isInForeground && backButton != null)
    {
      backButton.setContentDescription("_button_menu");
    }
    else if (backButton != null)
    {
      backButton.setContentDescription(GardafenSdk.analytics.localize("Menu Button. Double tap to open menu."));

      backButton.setAccessibilityDelegate(new AccessibilityFilterDelegate());
    }
    // Outside embedded mode the menu button toggles the side menu; in embedded mode it is hidden.
    // Taps while the menu animates are ignored, and refreshSideMenu runs only when open() returns
    // true.
    if (!AppUtils.isEmbeddedMode())
    {
      backButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          if (activity.sideMenu.isAnimating())
            return;

          if (activity.sideMenu.isOpen())
            activity.sideMenu.close(null);
          else if (activity.sideMenu.open())
            activity.refreshSideMenu();
        }
      });
    }
    else
    {
      backButton.setVisibility(View.GONE);
    }

    // Checks run in order: a pending back-press consumer wins, a screen that refuses canGoBack
    // blocks the tap, the keyboard closes, and until the alert flag is stored, a tip about the
    // long press shows instead (its Okay then pops).
    leftButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (AppUtils.consumeBackPress(activity))
          return;

        // Only checked with more than one screen, since popScreen needs two screens to do
        // anything.
        if (screenStack.size() > 1 && !screenStack.peek().canGoBack())
          return;

        if (activity.isKeyboardOpen)
          activity.hideKeyboard();

        if (!AppUtils.isEmbeddedMode() && !PreferencesStore.Companion.getInstance().getAlertView())
          showBackHoldTip();
        else if (screenStack.peek() instanceof ChatScreen) // a chat may ask first (the voice chat's exit confirmation)
          ((ChatScreen) screenStack.peek()).onBeforeNavigate(() -> popScreen(true, false, null));
        else
          popScreen(true, false, null);
      }
    });

    // A long press offers to start over. It returns showStartOverPrompt's result, so a press taken
    // by a back-press consumer is not reported as handled.
    leftButton.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        if (activity.isKeyboardOpen)
          activity.hideKeyboard();

        return showStartOverPrompt();
      }
    });
    // navBarConfig is still null at this point, so the default labels apply until a screen's
    // config loads.
    applyContentDescriptions();
    // Both close styles share one handler, onCloseTapped.
    View.OnClickListener closeListener = v -> onCloseTapped(host, v);
    closeButton.setOnClickListener(closeListener);
    rightButton.setOnClickListener(closeListener);
    // Tab handling lets keyboard focus move from a bar button into the screen content; see
    // handleTabKey.
    View.OnKeyListener tabFocusListener = (v, keyCode, event) -> handleTabKey(v, keyCode, event);
    backButton.setOnKeyListener(tabFocusListener);
    closeButton.setOnKeyListener(tabFocusListener);
    rightButton.setOnKeyListener(tabFocusListener);
    leftButton.setOnKeyListener(tabFocusListener);
  }

  /**
   * Picks the screen layout. The sticky-footer layout wins whenever the params hold
   * TDScreenOptionStickyFooter, in either mode; otherwise the mode picks the embedded or the
   * normal layout. A screen without screenData gets that plain choice.
   */
  public static int resolveLayoutId(BaseScreen screen)
  {
    boolean sticky = screen.screenData != null &&
                     screen.screenData.params.contains("TDScreenOptionStickyFooter");
    int baseLayout = AppUtils.isEmbeddedMode() ? LayoutRes.screenEmbedded : LayoutRes.screen;
    return sticky ? LayoutRes.screenStickyFooter : baseLayout;
  }

  /**
   * Fixed identifiers with the isInForeground flag; otherwise labels from navBarConfig or
   * translated defaults. closeButton and rightButton share the close label.
   */
  private void applyContentDescriptions()
  {
    if (GardafenSdk.isInForeground)
    {
      leftButton.setContentDescription("_button_back");
      closeButton.setContentDescription("_button_close");
      rightButton.setContentDescription("_button_close_type_2");
    }
    else
    {
      String leftLabel = getBackButtonLabel();
      leftButton.setContentDescription(leftLabel);
      String closeLabel = getCloseButtonLabel();
      closeButton.setContentDescription(closeLabel);
      rightButton.setContentDescription(closeLabel);
    }
  }

  /**
   * A right-button icon in navBarConfig replaces both close icons; each falls back to its own
   * default.
   */
  private void applyButtonImages()
  {
    leftButton.setImageResource(DrawableRes.icBack);
    closeButton.setImageResource(getCloseIconRes());
    rightButton.setImageResource(getBackIconRes());
    backButton.setImageResource(DrawableRes.icMenu);
  }

  /**
   * Uses the font from navBarConfig's title config only when all three levels are present, and the
   * app's title font otherwise.
   */
  private void applyTitleFont()
  {
    FontUtils titleFont = navBarConfig != null
                            && navBarConfig.getTitleConfig() != null
                            && navBarConfig.getTitleConfig().getFont() != null
                          ? navBarConfig.getTitleConfig().getFont()
                          : AppFonts.getTitleFont();
    FontUtils.setFont(titleView, titleFont);
  }

  /************************************************************************************************
   * Navigation Bar Configuration
   ************************************************************************************************/
  private void loadNavBarConfig(Screen screenData)
  {
    // Anything other than a JSONObject clears navBarConfig, and fromJsonOrNull may also give null,
    // so readers must allow for null.
    Object json = AppUtils.getParam(screenData, "navigation_bar_config");
    if (json instanceof JSONObject)
      navBarConfig = NavigationBarConfig.Factory.fromJsonOrNull((JSONObject) json);
    else
      navBarConfig = null;
  }

  /************************************************************************************************
   * Keyboard Navigation
   ************************************************************************************************/
  private static boolean handleTabKey(View focusable, int keyCode, KeyEvent keyEvent)
  {
    // On an unmodified Tab press, if the next forward focus would be the screen container itself,
    // focus goes to the view found downward and the key is consumed. Any other key, or a null
    // search, returns false so the default handling runs.
    if (keyEvent.hasNoModifiers() &&
        keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
        keyCode == KeyEvent.KEYCODE_TAB)
    {
      View next = focusable.focusSearch(View.FOCUS_FORWARD);
      if (next != null && next.getId() == IdRes.screenContainer)
      {
        next = focusable.focusSearch(View.FOCUS_DOWN);
        if (next != null)
        {
          next.requestFocus();
          return true;
        }
      }
    }
    return false;
  }

  /************************************************************************************************
   * Screen Management
   ************************************************************************************************/

  public void pushScreenSimple(BaseScreen screen, boolean animated)
  {
    // Push with no completion and no forwarded parameters.
    pushScreen(screen, animated, null, null);
  }

  /**
   * Starts a video visit instead of pushing a view. The screen is wired to the activity, the bar
   * is blocked for focus and accessibility, and LAUNCH_VIDEO_ROOM is sent with the current top as
   * source. If another video screen is active and not in a call, it ends first and the launch
   * follows in its callback. If it is in a call, nothing launches and activeVideoScreen keeps the
   * old screen.
   */
  private void pushVideoRoom(BaseScreen screen, StateListener listener)
  {
    if (screenStack.size() > 0)
    {
      BaseScreen lastScreen = (BaseScreen) screenStack.get(screenStack.size() - 1);
      // A top screen flagged TDScreenOptionDismissDialogOnTransition has the activity's open
      // dialog closed first.
      if (lastScreen.screenData != null && lastScreen.screenData.params.contains("TDScreenOptionDismissDialogOnTransition"))
        activity.dismissDialog();
    }
    final VideoVisitScreen2 videoScreen = (VideoVisitScreen2) screen;

    videoScreen.hostActivity = activity;
    videoScreen.bindActivity(activity);
    videoScreen.loadingIndicator = listener;
    getNavBarLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    getNavBarLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    // Built before any ending call, so the event source is the screen that is on top now.
    final HashMap params = SingleEntryMap.singletonMap(EventSource.FROM_CONTROLLER, screenStack.peek());

    if (activityHost.activeVideoScreen != null)
    {
      if (!activityHost.activeVideoScreen.inCall)
        activityHost.activeVideoScreen.endConsult(new Runnable()
        {
          @Override
          public void run()
          {
            activityHost.activeVideoScreen = videoScreen;
            screen.sendEvent(AppEvent.LAUNCH_VIDEO_ROOM, params);
          }
        });
    }
    else
    {
      activityHost.activeVideoScreen = videoScreen;
      screen.sendEvent(AppEvent.LAUNCH_VIDEO_ROOM, params);
    }
  }

  /**
   * Gives dest the tag of root's first child found in either list and adds dest to that same list,
   * so a view outside root, such as ConsultHeaderScreen's sticky layout, moves with the content.
   * The test reads as (tag set and in exitingViews) or in enteringViews. It stops at the first
   * match and does nothing for null views or an empty root.
   */
  private void transferTag(ViewGroup root, View dest)
  {
    if (dest == null || root == null || root.getChildCount() == 0)
      return;

    for (int i = 0; i < root.getChildCount(); i++)
    {
      View v = root.getChildAt(i);
      Object tag = v.getTag();
      if (tag != null && exitingViews.contains(v) || enteringViews.contains(v))
      {
        dest.setTag(tag);
        if (exitingViews.contains(v))
          exitingViews.add(dest);
        else if (enteringViews.contains(v))
          enteringViews.add(dest);

        break;
      }
    }
  }

  /**
   * Stops any running refresh first. Then false turns pull-to-refresh off, while true turns it on
   * only for screens with TDScreenOptionPullToRefresh and leaves other screens as they are.
   * Screens without a refreshLayout are skipped.
   */
  private void setPullToRefresh(BaseScreen screen, boolean enabled)
  {
    if (screen.refreshLayout != null)
    {
      if (screen.refreshLayout.isRefreshing())
        screen.refreshLayout.setRefreshing(false);

      if (!enabled)
        screen.refreshLayout.setRefreshEnabled(false);
      else if (screen.screenData != null && screen.screenData.params.contains("TDScreenOptionPullToRefresh"))
        screen.refreshLayout.setRefreshEnabled(true);
    }
  }

  /**
   * Reloads the dimensions and re-applies every scaled size of the bar, logo, swipe area and
   * buttons, then the top screen's bar targets and transforms. Needs a non-empty stack and a
   * MainActivity host.
   */
  private void applyLayoutDimensions()
  {
    loadDimensions();

    ViewGroup.LayoutParams layoutParams = navBarLayout.getLayoutParams();
    layoutParams.height = activity.getScaledSize(DimenRes.navBarHeight);
    navBarLayout.setLayoutParams(layoutParams);

    navBarContent.setTranslationY(activity.getScaledSize(DimenRes.navBarContentOffset));

    ViewGroup.MarginLayoutParams navLayoutParams = (ViewGroup.MarginLayoutParams) navBarContent.getLayoutParams();
    navLayoutParams.height = activity.getScaledSize(DimenRes.navBarContentHeight);
    navBarContent.setLayoutParams(navLayoutParams);

    layoutParams = logoImage.getLayoutParams();
    layoutParams.height = activity.getScaledSize(DimenRes.navLogoHeight);
    logoImage.setLayoutParams(layoutParams);

    layoutParams = swipeArea.getLayoutParams();
    layoutParams.width = activity.getScaledSize(DimenRes.swipeAreaWidth);
    swipeArea.setLayoutParams(layoutParams);

    ViewGroup.MarginLayoutParams backParams = (ViewGroup.MarginLayoutParams) leftButton.getLayoutParams();
    backParams.leftMargin = activity.getScaledSize(DimenRes.navEdgeMargin);
    backParams.topMargin = activity.getScaledSize(DimenRes.navButtonTopMargin);
    leftButton.setLayoutParams(backParams);

    ViewGroup.MarginLayoutParams closeParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
    closeParams.rightMargin = activity.getScaledSize(DimenRes.navEdgeMargin);
    closeParams.topMargin = activity.getScaledSize(DimenRes.navButtonTopMargin);
    closeButton.setLayoutParams(closeParams);

    ViewGroup.MarginLayoutParams height = (ViewGroup.MarginLayoutParams) rightButton.getLayoutParams();
    height.width = activity.getScaledSize(DimenRes.closeButtonType2Size);
    height.height = activity.getScaledSize(DimenRes.closeButtonType2Size);
    rightButton.setLayoutParams(height);

    ViewGroup.MarginLayoutParams height1 = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
    height1.width = activity.getScaledSize(DimenRes.menuButtonWidth);
    height1.height = activity.getScaledSize(DimenRes.menuButtonHeight);
    height1.leftMargin = activity.getScaledSize(DimenRes.menuButtonLeftMargin);
    height1.topMargin = activity.getScaledSize(DimenRes.menuButtonTopMargin);
    backButton.setLayoutParams(height1);


    // The targets depend on the reloaded hiddenOffset and margins, so they are recomputed after
    // loadDimensions.
    applyScreenConfig(screenStack.peek());
    applyScreenTransforms();
  }

  /**
   * Changes focus only on FormFieldView entries and leaves other views in the map untouched.
   * finishPush and the pop paths use it to take a covered screen's fields out of focus and bring
   * them back.
   */
  final void setFocusableViews(HashMap<String, View> views, boolean focusable)
  {
    for (Map.Entry<String, View> entry : views.entrySet())
    {
      if (!(entry.getValue() instanceof FormFieldView))
        continue;

      entry.getValue().setFocusable(focusable);
      entry.getValue().setFocusableInTouchMode(focusable);
    }

  }

  /**
   * Returns the largest container height seen so far, so a result never shrinks: heights of 1800
   * and then 1200 both return 1800.
   */
  public int getMaxHeight()
  {
    if (screenContainer.getHeight() > maxHeight)
      maxHeight = screenContainer.getHeight();

    return maxHeight;
  }

  /**
   * Bar background from the screen's color string, or white when that string is empty. The
   * background image string is passed as dotsColor, so setNavColor changes the color only when
   * that string names no color resource.
   */
  public void applyBackground(Screen screen)
  {
    if (!screen.backgroundColor.isEmpty())
      setNavBackground(ColorUtils.parseColor(activityHost, screen.backgroundColor), screen.backgroundImage);
    else
      setNavBackground(Color.WHITE, screen.backgroundImage);
  }

  /**
   * Transparent bar and hidden logo for ConsultHeaderScreen, TDScreenOptionNoBar, or a non-zero
   * navBarStyle; otherwise the screen's bar color, blended during a push. The divider flag only
   * changes how setNavColor draws the logo.
   */
  public void updateNavBarDivider(BaseScreen screen)
  {
    boolean hasNavBarDivider = screen.screenData.params.contains("TDScreenOptionNavBarDivider");
    if (screen instanceof ConsultHeaderScreen || screen.screenData.params.contains("TDScreenOptionNoBar"))
    {
      logoImage.setVisibility(View.INVISIBLE);
      setNavColor(Color.TRANSPARENT, null, hasNavBarDivider);
    }
    else
    {
      if (screen.navBarStyle == 0)
      {
        int navBgColor = resolveBarColor(screen);
        // During a push, the bar color is blended from the previous screen's color. The blend
        // starts at the first exiting view's start minus 1.5 and reaches the full color at 100.
        // (views built while the screen was covered, such as a list's rebuilt rows, have no tag yet)
        if (screenStack.size() > 1 && exitingViews.size() > 0 && exitingViews.get(0).getTag() instanceof ViewAnimTag)
        {
          int destBgColor = resolveBarColor(screen);
          ViewAnimTag firstTag = (ViewAnimTag) exitingViews.get(0).getTag();
          // Example: a first start of 72.73 gives 71.23 and a scale of 100 / 28.77, about 3.48.
          // Progress 85.6 then gives about 50, a half blend, and progress 100 gives the
          // destination color in full.
          float firstTagStart = firstTag.startProgress - 1.5f;
          float barTransitionProgress = 100 / (100 - firstTagStart);
          float adjustedProgress = (transitionProgress - firstTagStart) * barTransitionProgress;
          BaseScreen previousScreen = screenStack.get(screenStack.size() - 2);
          int prevBgColor = resolveBarColor(previousScreen);
          float navBarProgress = adjustedProgress / 100;
          navBgColor = androidx.core.graphics.ColorUtils.blendARGB(prevBgColor, destBgColor, navBarProgress);
        }
        setNavColor(navBgColor, null, hasNavBarDivider);
        logoImage.setVisibility(View.VISIBLE);
      }
      else
      {
        setNavColor(Color.TRANSPARENT, null, hasNavBarDivider);
        logoImage.setVisibility(View.INVISIBLE);
      }
    }

  }

  /**
   * White for screens with TDScreenOptionNavBarLogo; otherwise the screen's backgroundColor int.
   */
  private int resolveBarColor(BaseScreen screen)
  {
    return screen.screenData.params.contains("TDScreenOptionNavBarLogo") ? Color.WHITE : screen.backgroundColor;
  }

  /**
   * Works out the screen's bar targets (button offsets, spacer weight, bar width fraction, margins
   * and logo fraction) from its progress and params, and stores them on the screen so
   * applyScreenTransforms can blend between two screens. It applies them straight away only when
   * the stack holds fewer than two screens.
   */
  public void applyScreenConfig(BaseScreen screen)
  {
    loadNavBarConfig(screen.screenData);
    refreshNavBar();

    // The option hides the bar content; setProgressBarVisible(true) sets it GONE.
    setProgressBarVisible(screen.screenData.params.contains("TDScreenOptionHideProgressBar"));

    screen.buttonColor = ColorUtils.parseColor(activityHost, screen.screenData.barColor);

    // Screens without a menu button move it off the bar; the branches below may override this.
    if (!screen.showsMenuButton())
      screen.menuOffset = hiddenOffset;

    navBarLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    boolean hasRightButton = navBarConfig != null && navBarConfig.getRightButtonConfig() != null;

    // Progress -1, or the home screen in embedded mode, shows no back or menu button.
    // TDScreenOptionNavBarType2 shows the second close style and collapses the bar content;
    // otherwise the normal close button shows beside full-width content.
    if (screen.screenData.progress == -1 || AppUtils.isEmbeddedMode() && screen.screenData.params.contains("TDScreenOptionIsHome"))
    {
      screen.backOffset = screen.menuOffset = hiddenOffset;
      if (screen.screenData.params.contains("TDScreenOptionNavBarType2"))
      {
        screen.closeOffset = -hiddenOffset;
        screen.rightOffset = 0;
        screen.barWidthFraction = 0f;
        screen.spacerWeight = 1f;
      }
      else
      {
        screen.closeOffset = 0;
        screen.rightOffset = -hiddenOffset;
        screen.barWidthFraction = 1f;
        screen.spacerWeight = 0f;
      }

      screen.barLeftMargin = edgeMargin;
      screen.barRightMargin = progressMargin;
    }
    else if (screen.screenData.progress == 0 || screen.screenData.params.contains("TDScreenOptionHideNavBarContent"))
    {
      // This branch covers progress 0 or TDScreenOptionHideNavBarContent. Back is hidden, the menu
      // shows when the screen wants it, and the close button shows only when navBarConfig has a
      // right button. Negative values other than -1 match no branch and keep the offsets as they
      // were.
      screen.backOffset = hiddenOffset;
      screen.rightOffset = -hiddenOffset;

      screen.spacerWeight = 0f;
      if (screen.showsMenuButton())
      {
        screen.menuOffset = 0;
        if (screen.hidesProgressBar())
        {
          screen.barLeftMargin = progressMargin;
          screen.barRightMargin = edgeMargin;
          screen.spacerWeight = 0f;
          screen.barWidthFraction = 0f;
        }
        else
        {
          screen.barLeftMargin = progressMargin;
          screen.barRightMargin = edgeMargin;
          screen.spacerWeight = 0f;
          screen.barWidthFraction = 1f;
        }
      }
      else
      {
        if (screen.hidesProgressBar())
        {
          screen.barLeftMargin = edgeMargin;
          screen.barRightMargin = edgeMargin;
          screen.barWidthFraction = 0f;
        }
        else
        {
          screen.barLeftMargin = edgeMargin;
          screen.barRightMargin = edgeMargin;
          screen.barWidthFraction = 1f;
        }
      }

      if (hasRightButton)
      {
        screen.closeOffset = 0;
        screen.barRightMargin = progressMargin;
      }
      else
      {
        screen.closeOffset = -hiddenOffset;
      }
    }
    else if (screen.screenData.progress > 0)
    {
      // Positive progress shows back and a filled bar, and the percentage is announced to screen
      // readers. The spacer weight is 1 - progress / 100, so progress 40 gives 0.6.
      navBarLayout.setContentDescription(GardafenSdk.analytics.localize("Flow Progress: %s percent", screen.screenData.progress));
      navBarLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

      screen.backOffset = 0;
      screen.rightOffset = -hiddenOffset;

      screen.barLeftMargin = progressMargin;
      screen.spacerWeight = (1 - screen.getScreenData().progress / 100f);
      screen.barWidthFraction = 1;

      if (hasRightButton)
      {
        screen.closeOffset = 0;
        screen.barRightMargin = progressMargin;
      }
      else
      {
        screen.closeOffset = -hiddenOffset;
        screen.barRightMargin = edgeMargin;
      }
    }

    // Used by updateLogoVisibility: 1 swaps the bar content for the logo, 0 keeps the content.
    if (screen.screenData.params.contains("TDScreenOptionNavBarLogo"))
      screen.logoFraction = 1f;
    else
      screen.logoFraction = 0f;

    // With two or more screens, applyScreenTransforms runs from the progress updates instead.
    if (screenStack.size() < 2)
      applyScreenTransforms();

    // Makes focus follow the button that is now shown.
    updateFocusability(screen);
  }

  /**
   * An empty click listener makes the container clickable, so taps that reach it stop there; null
   * removes that.
   */
  final void setModalClickBlocker(boolean block)
  {
    if (block)
    {
      modalContainer.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
        }
      });
    }
    else
    {
      modalContainer.setOnClickListener(null);
    }
  }

  /**
   * Only screens flagged with the option are saved, under their screen name.
   */
  private void saveFieldValues(BaseScreen screen)
  {
    if (screen.screenData.params.contains("TDScreenOptionSaveFieldValues"))
      savedFieldValues.put(screen.screenData.name, screen.getFieldValues());
  }

  /**
   * Makes the first shown bar button, checked in the order menu, back, close, right (offset 0
   * means shown), the only focusable one of the four. If none is at 0, the focus flags stay as
   * they were. The isFocusable checks only skip calls that would change nothing.
   */
  private void updateFocusability(BaseScreen screen)
  {
    if (screen.menuOffset == 0)
    {
      if (!backButton.isFocusable())
        backButton.setFocusable(true);
      if (leftButton.isFocusable())
        leftButton.setFocusable(false);
      if (closeButton.isFocusable())
        closeButton.setFocusable(false);
      if (rightButton.isFocusable())
        rightButton.setFocusable(false);
    }
    else if (screen.backOffset == 0)
    {
      if (backButton.isFocusable())
        backButton.setFocusable(false);
      if (!leftButton.isFocusable())
        leftButton.setFocusable(true);
      if (closeButton.isFocusable())
        closeButton.setFocusable(false);
      if (rightButton.isFocusable())
        rightButton.setFocusable(false);
    }
    else if (screen.closeOffset == 0)
    {
      if (backButton.isFocusable())
        backButton.setFocusable(false);
      if (leftButton.isFocusable())
        leftButton.setFocusable(false);
      if (!closeButton.isFocusable())
        closeButton.setFocusable(true);
      if (rightButton.isFocusable())
        rightButton.setFocusable(false);
    }
    else if (screen.rightOffset == 0)
    {
      if (backButton.isFocusable())
        backButton.setFocusable(false);
      if (leftButton.isFocusable())
        leftButton.setFocusable(false);
      if (closeButton.isFocusable())
        closeButton.setFocusable(false);
      if (!rightButton.isFocusable())
        rightButton.setFocusable(true);
    }
  }

  /**
   * Collapses the overlay menu of a screen with TDScreenOptionNavBarOverlay before it is covered.
   */
  private void applyNavBarOverlay(BaseScreen screen)
  {
    if (screen.screenData != null && screen.screenData.params.contains("TDScreenOptionNavBarOverlay"))
      navBarOverlay.collapse();
  }

  /**
   * Re-applies font, icons and labels after navBarConfig changes, so loadNavBarConfig runs before
   * it.
   */
  private void refreshNavBar()
  {
    applyTitleFont();
    applyButtonImages();
    applyContentDescriptions();
  }

  /**
   * Closes the modal. It calls onWillDisappear, clears modalScreen, restores the bar's focus and
   * accessibility, then slides the container down over 250 ms or removes it at once. It then
   * notifies the top screen, runs runnable and calls resumeTopScreen. It does nothing when no
   * modal is open.
   */
  public void dismissModalScreen(boolean animated, final Runnable runnable)
  {
    if (modalScreen == null)
      return;

    TdLog.info(this, " " + hexId + " hideModalScreen | " + screenStack.size());
    String modalScreenName = modalScreen.screenData != null ? modalScreen.screenData.name : null;

    modalScreen.onWillDisappear();

    // Built before modalScreen is cleared, so the event names the closing modal as its source.
    final HashMap params = SingleEntryMap.singletonMap(EventSource.FROM_CONTROLLER, modalScreen);

    // Cleared before the slide starts. A modal shown during the slide sets modalScreen again, and
    // the end handler then keeps that modal's views.
    modalScreen = null;

    if (activity != null) activity.navigationPending = false;

    getNavBarLayout().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    getNavBarLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

    if (GardafenSdk.isInForeground && !activity.isOverlayShown())
      getNavBarLayout().setVisibility(View.VISIBLE);

    if (animated)
    {
      modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      // The children present now belong to the closing modal. If a new modal has arrived by the
      // end, only this many children are removed from the front.
      final int oldChildCount = modalContainer.getChildCount();
      ValueAnimator modalHide = ValueAnimator.ofFloat(0, modalContainer.getHeight());
      modalHide.setDuration(250);
      modalHide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
          float v = (float) animation.getAnimatedValue();
          modalContainer.setTranslationY(v);
          modalBackdrop.setAlpha(1 - animation.getAnimatedFraction());
        }
      });

      modalHide.start();
      // Tracking is switched off for the slide and back on at its end.
      GardafenSdk.isTrackingEnabled = false;

      final String finalModalScreenName = modalScreenName;
      modalHide.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
          if (modalScreen == null)
          {
            modalContainer.removeAllViews();
            modalBackdrop.setVisibility(View.GONE);
          }
          else
            modalContainer.removeViews(0, Math.min(oldChildCount, modalContainer.getChildCount()));
          modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
          // MODAL_DISMISSED goes to the top screen only when GardafenSdk.isRegistered is false and
          // no video screen is active. With a video screen active, that screen is told about the
          // closed modal instead.
          if (!GardafenSdk.isRegistered && activity.activeVideoScreen == null)
          {
            setFocusableViews(screenStack.peek().fieldViews, true);
            screenStack.peek().sendEvent(AppEvent.MODAL_DISMISSED, params);
          }
          else if (activity.activeVideoScreen != null)
            activity.activeVideoScreen.onScreenDismissed(finalModalScreenName);

          // Sends the transform values again; only values that changed cause a broadcast.
          dispatchTransitionState();
          GardafenSdk.isTrackingEnabled = true;

          if (runnable != null)
            runnable.run();

          resumeTopScreen();

        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
      });

    }
    else
    {
      // Without animation the content goes at once, and MODAL_DISMISSED goes to the top screen
      // without the registration and video checks of the animated path.
      modalContainer.setTranslationY(modalContainer.getHeight());
      modalContainer.removeAllViews();
      modalBackdrop.setVisibility(View.GONE);

      screenStack.peek().sendEvent(AppEvent.MODAL_DISMISSED, params);

      if (runnable != null)
        runnable.run();

      resumeTopScreen();

    }

    // With the voice assistant on, any click blocker on the modal container is removed.
    if (GardafenSdk.isVoiceAssistantEnabled())
    {
      setModalClickBlocker(false);
    }

  }

  /**
   * dotsColor is looked up as a color resource, and the bar background changes only when the
   * lookup gives id 0. Without a divider the logo is tinted with the bar color at full alpha; with
   * a divider the tint is cleared and the logo is drawn at 10% alpha.
   */
  public void setNavColor(int color, String dotsColor, boolean divider)
  {
    if (AppUtils.getColorResId(activityHost, dotsColor) == 0)
      navBarLayout.setBackgroundColor(color);

    if (!divider)
    {
      logoImage.setColorFilter(color);
      logoImage.setAlpha(1.0f);
    }
    else
    {
      logoImage.clearColorFilter();
      logoImage.setAlpha(0.1f);

    }
  }

  /**
   * One color for all four buttons and the bar content background. applyScreenTransforms passes a
   * blended color during transitions.
   */
  public void setButtonsColor(int color)
  {
    closeButton.setButtonColor(color);
    rightButton.setButtonColor(color);
    backButton.setButtonColor(color);
    leftButton.setButtonColor(color);
    navBarContent.setBackgroundColor(color);
  }

  /**
   * Fades the title from 1 to 0 over 250 ms and then sets it GONE, cancelling any fade in progress
   * first. Android runs the end listener on cancel too, and fadeInTitle sets VISIBLE after its
   * cancel, so its VISIBLE wins.
   */
  public void fadeOutTitle(boolean animated)
  {
    if (animated)
    {
      if (titleFadeAnimator != null && titleFadeAnimator.isRunning())
        titleFadeAnimator.cancel();

      titleFadeAnimator = ValueAnimator.ofFloat(1f, 0f);
      titleFadeAnimator.setDuration(250);
      titleFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
          float v = (float) animation.getAnimatedValue();
          titleView.setAlpha(v);

        }
      });
      titleFadeAnimator.start();
      titleFadeAnimator.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
          titleView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
      });
    }
    else
    {
      titleView.setVisibility(View.GONE);
    }
  }

  /**
   * Copies the layout params, as a new RelativeLayout.LayoutParams, and the drawable from source
   * to dest. The source's params must be RelativeLayout params, and a null on either side does
   * nothing.
   */
  private void copyButtonLayout(TDImageButton source, TDImageButton dest)
  {
    if (source == null || dest == null)
      return;

    // Copy layout params
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) source.getLayoutParams());
    dest.setLayoutParams(params);

    dest.setImageDrawable(source.getDrawable());
  }

  /************************************************************************************************
   * Modal Screen Management
   ************************************************************************************************/
  public void applyScreenBackground(BaseScreen screen)
  {
    // Sets the root color and shows the background image with a transparent color filter, clearing
    // the white filter blendBackgrounds may have left on it.
    screen.rootLayout.setBackgroundColor(screen.backgroundColor);
    if (screen.backgroundImageView != null)
    {
      screen.backgroundImageView.setVisibility(View.VISIBLE);
    }

    ScreenBackgroundImageView backgroundView = screen.backgroundImageView;
    if (backgroundView != null)
    {
      backgroundView.setColorFilter(Color.TRANSPARENT);
    }
  }

  /**
   * Inflates and attaches a screen without animation. Its view joins the container and the screen
   * joins the stack in the same order, which keeps the index rule. showModalScreen uses it for a
   * modal's first screen.
   */
  public void addScreenView(BaseScreen screen)
  {
    int layoutId = resolveLayoutId(screen);

    View view = activityHost.getLayoutInflater().inflate(layoutId, null);
    screenContainer.addView(view);
    screen.attach(this, view);

    if (GardafenSdk.isInForeground && layoutId != LayoutRes.screenStickyFooter && view != null)
    {
      view.setContentDescription(activityHost.getResources().getString(AppStrings.screenDescription));
    }
    screenStack.add(screen);
  }

  public void setTitle(String title, String color)
  {
    titleView.setText(title);
    titleView.setTextColor(ColorUtils.parseColor(activityHost, color));

  }

  /**
   * Opens newModal over this stack in a new child controller that lives in modalContainer. It is
   * refused when newModal is null or a modal is already open. Video visits go to pushVideoRoom,
   * and a chat that is closed shows an error, finishes the listener and opens nothing. The
   * slide-in is left to SlideInLayoutListener, which Android calls on the container's layout.
   */
  public void showModalScreen(BaseScreen newModal, ApiResponse response)
  {
    if (newModal == null || modalScreen != null)
      return;
    if (newModal.screenData == null)
      newModal.setScreen(newModal.screen); // a screen made by hand gets its model as "screen"

    TdLog.info(this, " " + hexId + " showModalScreen: " + newModal.screenData.name + " | " + newModal.screenData.osController + " | " + screenStack.size());

    ApiResponse res = newModal.response;
    // The listener may be null, and every use below checks for that.
    StateListener listener = res != null ? (StateListener) res.listenerRef.get() : null;

    navBarOverlay.collapse();

    if (newModal instanceof VideoVisitScreen2)
    {
      pushVideoRoom(newModal, listener);
      return;
    }
    else if (newModal instanceof QuickbloxChatScreen)
    {
      if (!QuickbloxChatScreen.Companion.isChatOpen(newModal.screenData))
      {
        if (listener != null)
          listener.onFinished();
        activity.showError(GardafenSdk.analytics.localize("This chat is closed"));
        GardafenSdk.isTrackingEnabled = true;
        return;
      }
    }

    // The child controller inflates into modalContainer and points back here; getStackDepth, close
    // handling and onSubmitComplete use that link.
    final NavigationController modalNav = new NavigationController(activityHost, modalContainer);
    modalNav.parentController = this;
    modalNav.addScreenView(newModal);

    // A response passed in replaces the one the screen came with.
    if (response != null)
    {
      newModal.responsePayload = response.payload;
      newModal.response = response;
    }

    newModal.bindScreen(newModal.screenData);
    modalNav.applyBackground(newModal.screenData);
    modalNav.applyScreenBackground(newModal);
    modalNav.setupScreenBar(newModal);

    // Set before the layout listener fires, so another showModalScreen call in between is refused.
    modalScreen = newModal;
    modalBackdrop.setVisibility(View.VISIBLE);
    modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    if (activity != null) activity.navigationPending = false;

    getNavBarLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    getNavBarLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    View.OnLayoutChangeListener onLayout = new SlideInLayoutListener(this, newModal, listener);

    modalContainer.addOnLayoutChangeListener(onLayout);
  }

  /**
   * Asks before popping back to the root; Okay dismisses the alert and pops with backToRoot.
   * Returns false without asking when a back-press consumer took the press, true otherwise. Okay
   * uses the top screen's bar color, or lightBlue when that is empty or white.
   */
  public boolean showStartOverPrompt()
  {
    if (AppUtils.consumeBackPress(activity))
      return false;

    ArrayList<FormField> buttons = new ArrayList<>();

    FormField okayBtn = new FormField();
    okayBtn.title = GardafenSdk.analytics.localize("Okay");
    okayBtn.color = screenStack.peek().screenData.barColor;

    if (okayBtn.color.isEmpty() || okayBtn.color.equals("white"))
      okayBtn.color = "lightBlue";

    okayBtn.clickActionListener = new ClickActionListener()
    {
      @Override
      public void onClick(FormField formField)
      {
        activity.dismissAlert(true);
        popScreen(true, true, null);
      }
    };

    buttons.add(okayBtn);

    activity.showAlert(
        GardafenSdk.analytics.localize("Start over?"),
        null,
        GardafenSdk.analytics.localize("You will be sent all the way back to the start and all your changes will be discarded"),
        activityHost.getString(android.R.string.cancel),
        buttons,
        false,
        null
    );

    return true;
  }

  /**
   * Tip shown by the back arrow until the alert flag is stored. Okay stores the flag, so the tip
   * does not show again, and then pops one screen.
   */
  private void showBackHoldTip()
  {
    ArrayList<FormField> buttons = new ArrayList<>();

    FormField okayBtn = new FormField();
    okayBtn.title = GardafenSdk.analytics.localize("Okay");
    okayBtn.color = screenStack.peek().screenData.barColor;

    if (okayBtn.color.isEmpty() || okayBtn.color.equals("white"))
      okayBtn.color = "lightBlue";

    okayBtn.clickActionListener = new ClickActionListener()
    {
      @Override
      public void onClick(FormField formField)
      {
        activity.dismissAlert(true);
        PreferencesStore.Companion.getInstance().setAlertView(true);
        popScreen(true, false, null);
      }
    };

    buttons.add(okayBtn);

    activity.showAlert(
        GardafenSdk.analytics.localize("Hold down the back button to start over"),
        GardafenSdk.analytics.localize("HERE'S A TIP"),
        GardafenSdk.analytics.localize("It's just that simple."),
        null,
        buttons,
        false,
        null
    );
  }

  /**
   * Shows the title at full alpha at once and, when animated, runs it from 0 to 1 over 250 ms. A
   * fade in progress is cancelled first; its end listener may set GONE, which the VISIBLE here
   * then overrides.
   */
  public void fadeInTitle(boolean animated)
  {
    if (titleFadeAnimator != null && titleFadeAnimator.isRunning())
      titleFadeAnimator.cancel();

    titleView.setVisibility(View.VISIBLE);
    titleView.setAlpha(1.0f);

    if (!animated)
      return;

    titleFadeAnimator = ValueAnimator.ofFloat(0f, 1f);
    titleFadeAnimator.setDuration(250);
    titleFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator animation)
      {
        float v = (float) animation.getAnimatedValue();
        titleView.setAlpha(v);

      }
    });
    titleFadeAnimator.start();
  }

  /**
   * Inflates the web modal layout into modalContainer, routes the WebView's page events to
   * callback, turns on JavaScript and loads url. When a modal is already open the page still loads
   * into the container, but no modal state or slide is set up. Otherwise a bare BaseScreen marks
   * the modal and a one-shot layout listener slides it up. A null or empty url does nothing.
   */
  public void showWebViewModal(String url, final WebViewCallback callback)
  {
    if (url == null || url.isEmpty())
      return;

    TdLog.info(this, " " + hexId + " showWebViewModal | " + screenStack.size());

    activity.navigationPending = false;

    activityHost.prepareForModal();

    final View webContainer = activityHost.getLayoutInflater().inflate(LayoutRes.webModal, modalContainer);
    // inflate with a root attaches the layout and returns that root, so webContainer is
    // modalContainer and the lookups below search the whole container. callback gets it before
    // anything loads.
    callback.onViewInflated(webContainer);

    WebView webView = webContainer.findViewById(IdRes.webView);
    final TextView titleText = webContainer.findViewById(IdRes.web_modal_title);
    final ProgressSpinner spinner = webContainer.findViewById(IdRes.webSpinner);

    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        super.onPageStarted(view, url, favicon);
        callback.onPageStarted(webContainer, view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);
        spinner.setVisibility(View.GONE);
        // The page title fills the header only when nothing else has set one.
        if (titleText.getText().toString().isEmpty()) titleText.setText(view.getTitle());
        callback.onPageFinished(webContainer, view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        TdLog.info(this, " webView loading url: " + url);
        return callback.shouldOverrideUrl(view, url);
      }
    });

    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(url);

    if (modalScreen != null)
      return;

    // A bare BaseScreen marks the modal as open, so showModalScreen refuses others and
    // dismissModalScreen can close this one.
    modalScreen = new BaseScreen();
    modalBackdrop.setVisibility(View.VISIBLE);
    modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    getNavBarLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    getNavBarLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    View.OnLayoutChangeListener onLayout = new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
        // Runs from the container's height to 0 over 250 ms while the backdrop fades in. The
        // listener removes itself so later layouts do not slide the modal again.
        ValueAnimator modalShown = ValueAnimator.ofFloat(modalContainer.getHeight(), 0);
        modalShown.setDuration(250);

        modalShown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
          @Override
          public void onAnimationUpdate(ValueAnimator animation)
          {
            float v = (float) animation.getAnimatedValue();
            modalContainer.setTranslationY(v);
            modalBackdrop.setAlpha(animation.getAnimatedFraction());
          }
        });

        GardafenSdk.isTrackingEnabled = false;
        modalShown.start();
        modalShown.addListener(new Animator.AnimatorListener()
        {
          @Override
          public void onAnimationStart(Animator animation)
          {
          }

          @Override
          public void onAnimationEnd(Animator animation)
          {
            modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            GardafenSdk.isTrackingEnabled = true;
            // With the voice assistant on, focus moves to the title and it is announced once the
            // modal is in place.
            if (GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground)
            {
              ViewAccessibilityKt.focusAndAnnounce(titleText);
            }
          }

          @Override
          public void onAnimationCancel(Animator animation)
          {
          }

          @Override
          public void onAnimationRepeat(Animator animation)
          {
          }
        });
        modalContainer.removeOnLayoutChangeListener(this);
      }
    };
    modalContainer.addOnLayoutChangeListener(onLayout);
  }

  /**
   * Same flow as showWebViewModal for a given screen, which becomes modalScreen. When it is an
   * AgreementScreen, a finished page marks it as scrolled to the bottom. The parameter hides the
   * field, so this.modalScreen names the field. Only onViewInflated and shouldOverrideUrl are
   * called on callback.
   */
  public void showWebModalForScreen(String url, final BaseScreen modalScreen, final WebViewCallback callback)
  {
    if (url == null || url.isEmpty())
      return;

    TdLog.info(this, " " + hexId + " showWebViewModal | " + screenStack.size());
    activity.navigationPending = false;

    activityHost.prepareForModal();

    final View webContainer = activityHost.getLayoutInflater().inflate(LayoutRes.webModal, modalContainer);
    callback.onViewInflated(webContainer);

    WebView webView = webContainer.findViewById(IdRes.webView);
    final TextView titleText = webContainer.findViewById(IdRes.web_modal_title);

    final ProgressSpinner spinner = webContainer.findViewById(IdRes.webSpinner);

    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished(WebView view, String url)
      {
        spinner.setVisibility(View.GONE);
        if (titleText.getText().toString().isEmpty()) titleText.setText(view.getTitle());

        if (modalScreen instanceof AgreementScreen)
        {
          ((AgreementScreen) modalScreen).setScrolledToBottom(true);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        TdLog.info(this, " webView loading url: " + url);
        return callback.shouldOverrideUrl(view, url);
      }
    });

    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(url);

    if (this.modalScreen != null)
      return;

    this.modalScreen = modalScreen;
    modalBackdrop.setVisibility(View.VISIBLE);
    modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    getNavBarLayout().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    getNavBarLayout().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    View.OnLayoutChangeListener onLayout = new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
        ValueAnimator modalShown = ValueAnimator.ofFloat(modalContainer.getHeight(), 0);
        modalShown.setDuration(250);

        modalShown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
          @Override
          public void onAnimationUpdate(ValueAnimator animation)
          {
            float v = (float) animation.getAnimatedValue();
            modalContainer.setTranslationY(v);
            modalBackdrop.setAlpha(animation.getAnimatedFraction());
          }
        });

        GardafenSdk.isTrackingEnabled = false;
        modalShown.start();
        modalShown.addListener(new Animator.AnimatorListener()
        {
          @Override
          public void onAnimationStart(Animator animation)
          {
          }

          @Override
          public void onAnimationEnd(Animator animation)
          {
            modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            GardafenSdk.isTrackingEnabled = true;
            if (GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground)
            {
              ViewAccessibilityKt.focusAndAnnounce(titleText);
            }
          }

          @Override
          public void onAnimationCancel(Animator animation)
          {
          }

          @Override
          public void onAnimationRepeat(Animator animation)
          {
          }
        });
        modalContainer.removeOnLayoutChangeListener(this);
      }
    };
    modalContainer.addOnLayoutChangeListener(onLayout);
  }

  /**
   * Adds up the time units: 6 base, 2 per entering view, 5 per exiting view and 12 for the last
   * window. For example, 3 entering and 4 exiting views give 6 + 6 + 20 + 12 = 44 units. The
   * duration stays 1300 ms whatever the count.
   */
  public void computeAnimationSteps()
  {
    int baseSteps = 6;
    int viewSteps = enteringViews.size() * 2;
    int buttonSteps = 12;
    int fieldSteps = exitingViews.size() * 5;

    animationSteps = baseSteps + viewSteps + fieldSteps + buttonSteps;

    transitionDuration = 1300;
  }

  /**
   * The modal pauses when it has a model and is not a video screen. Otherwise (no modal, a modal
   * without a model, or a video modal) the top screen pauses, unless it is itself a video screen.
   */
  public void notifyScreenPaused()
  {
    if (modalScreen != null && modalScreen.screenData != null && !(modalScreen instanceof VideoVisitScreen2))
    {
      modalScreen.onPause();
    }
    else if (getTopScreen() != null && !(getTopScreen() instanceof VideoVisitScreen2))
    {
      getTopScreen().onPause();
    }
  }

  /** Set when the screens must be loaded again the next time the app comes back to the front. */
  private boolean refreshRequired;

  /** Asks for the top screen to be loaded again from the server when the app next resumes. */
  public void setRefreshRequired(boolean required)
  {
    refreshRequired = required;
  }

  /**
   * A pending refresh reloads the top screen before the resume call. The flag is cleared first, so
   * the reload happens once.
   */
  public void notifyScreenResumed()
  {
    if (refreshRequired)
    {
      refreshRequired = false;
      reload(false, false, null);
    }
    if (modalScreen != null && modalScreen.screenData != null && !(modalScreen instanceof VideoVisitScreen2))
    {
      modalScreen.onResume();
    }
    else if (getTopScreen() != null && !(getTopScreen() instanceof VideoVisitScreen2))
    {
      getTopScreen().onResume();
    }
  }

  /** Pushes a screen with no completion and no forwarded parameters. */
  public void pushScreen(BaseScreen screen, boolean animated)
  {
    pushScreen(screen, animated, null, null);
  }

  /** Pushes a screen with the push animation; onPushed runs once it is shown. */
  public void pushScreen(BaseScreen screen, Runnable onPushed)
  {
    pushScreen(screen, true, onPushed, null);
  }

  /** Pushes a screen with the push animation, forwarding the given parameters to it. */
  public void navigateTo(BaseScreen screen, HashMap<String, Object> params)
  {
    pushScreen(screen, true, null, params);
  }

  public void openScreen(BaseScreen screen, boolean animated)
  {
    pushScreen(screen, animated, null, null);
  }

  /** Back to the screen named backToId (or to the root with backToRoot), else one screen back. */
  public void goBack(boolean animated, boolean backToRoot, String backToId)
  {
    popScreen(animated, backToRoot, backToId);
  }

  /** Whether there is a screen under the top one to go back to. */
  public boolean hasHistory()
  {
    return screenStack.size() > 1;
  }

  /** Closes the top screen of the stack. */
  public void popTopScreen()
  {
    popScreen(true, false, null);
  }

  /** While loading (a form is being submitted) the fields of the top screen take no input. */
  public void setLoading(boolean loading)
  {
    // An empty stack is skipped; otherwise setFormFieldsEnabled gets the opposite of loading and
    // reaches the open modal's fields when there is one.
    if (!screenStack.isEmpty())
      setFormFieldsEnabled(!loading);
  }

  /** Loading on or off; done runs afterwards when given. */
  public void setLoading(boolean loading, boolean animated, Runnable done)
  {
    // done runs at once, since this loading change has no animation.
    setLoading(loading);
    if (done != null)
      done.run();
  }

  /** The submit finished: loading ends. */
  public void hideSpinner()
  {
    setLoading(false);
  }

  /** A screen that submitted for its delegate is done: loading ends and the screen closes. */
  public void onSubmitComplete()
  {
    // A controller with one screen and a parent belongs to a modal, so closing goes through the
    // parent's dismissModal. With neither, only loading ends.
    setLoading(false);
    if (hasHistory())
      popTopScreen();
    else if (parentController != null)
      parentController.dismissModal();
  }

  /** The bar over a header that shows through it: a transparent background, the title kept. */
  public void showTransparentBar(boolean animated)
  {
    navBarLayout.setBackgroundColor(Color.TRANSPARENT);
    fadeInTitle(animated);
  }

  /** The bar in the top screen's bar color (white without one), with its title. */
  public void showSolidBar(boolean animated)
  {
    BaseScreen top = getTopScreen();
    String barColor = top != null && top.screenData != null ? top.screenData.barColor : null;
    // barColor is null when there is no top screen or model; Color.WHITE is passed to parseColor
    // as the fallback.
    navBarLayout.setBackgroundColor(ColorUtils.parseColor(barColor, Color.WHITE));
    fadeInTitle(animated);
  }

  public void setTitleBar(String title, String color)
  {
    setTitle(title, color);
  }

  /** The bar's action button: its icon (none for 0) and what a tap on it does. */
  public void setActionButton(int iconResId, View.OnClickListener listener)
  {
    // An icon id of 0 clears the image. The listener replaces the one the constructor set, which
    // sent taps to onCloseTapped.
    if (iconResId != 0)
      actionButton.setImageResource(iconResId);
    else
      actionButton.setImageDrawable(null);
    actionButton.setOnClickListener(listener);
  }

  /** The name of the screen the member sees: the modal's when one is open, else the top screen's. */
  public String getVisibleScreenName()
  {
    // An open modal takes precedence; an empty stack or a screen without a model gives null.
    BaseScreen visible = modalScreen != null ? modalScreen : (screenStack.isEmpty() ? null : screenStack.peek());
    return visible != null && visible.screenData != null ? visible.screenData.name : null;
  }

  /** A login failed on the visible login screen: the member is told, the form stays for a new try. */
  public class LoginErrorHandler
  {
    public void handleError()
    {
      if (activity != null)
        activity.showRequestError();
    }
  }

  /** Back one level: inside the open modal when there is one, else the top screen of this stack. */
  public void navigateBack()
  {
    // Back inside a modal goes through goBack, which walks into nested modals.
    if (modalScreen != null)
      goBack();
    else if (getTopScreen() instanceof ChatScreen) // a chat may ask first (a live agent's close dialog, the voice chat's exit confirmation)
    {
      ChatScreen chat = (ChatScreen) getTopScreen();
      // The pop runs only through the two callbacks, onBackRequested first and onBeforeExit inside
      // it.
      chat.onBackRequested(() -> chat.onBeforeExit(() -> popScreen(true, false, null)));
    }
    else
      popScreen(true, false, null);
  }

  /**
   * Walks into the open modal: a modal without its own navigation closes, a nested modal gets the
   * call passed down, several screens pop one, and a single screen asks confirmDismiss and closes
   * once confirmed. Needs modalScreen to be set.
   */
  public void goBack()
  {
    if (modalScreen.navigation == null)
    {
      dismissModal();
    }
    else if (modalScreen.navigation.modalScreen != null)
    {
      modalScreen.navigation.goBack();
    }
    else if (modalScreen.navigation.getStackSize() > 1)
    {
      modalScreen.navigation.popScreen(true, false, null);
    }
    else
    {
      modalScreen.confirmDismiss(new Runnable()
      {
        @Override
        public void run()
        {
          dismissModal();
        }
      });
    }

  }

  /** Lays the screens of this controller out again (after the message center changed). */
  public void refresh()
  {
    refreshScreens();
  }

  /**
   * Re-applies dimensions and lets every screen lay itself out again. Then the modal's controller
   * refreshes, or for a modal without one, such as a web modal, the container's fonts are
   * re-applied.
   */
  public void refreshScreens()
  {
    applyLayoutDimensions();

    for (BaseScreen screen : screenStack)
    {
      screen.onLayoutRefresh();
    }

    if (modalScreen != null)
    {
      if (modalScreen.navigation != null)
        modalScreen.navigation.refreshScreens();
      else
        applyModalFonts();
    }
  }

  /**
   * Restores the swipe area to the unscaled dimension; applyLayoutDimensions uses the scaled size
   * instead.
   */
  public void setWidthToNormal()
  {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeArea.getLayoutParams();
    params.width = activityHost.getResources().getDimensionPixelSize(DimenRes.swipeAreaWidth);
    swipeArea.setLayoutParams(params);
  }

  /**
   * Goes to the modal's navigation when one is open; a modal without navigation means nothing
   * changes. Otherwise each FormFieldView of the top screen gets handleFocusChange(enable).
   */
  public void setFormFieldsEnabled(boolean enable)
  {
    if (modalScreen != null)
    {
      if (modalScreen.navigation != null)
        modalScreen.navigation.setFormFieldsEnabled(enable);
    }
    else
    {
      if (screenStack.size() == 0)
        return;

      for (FormField f : screenStack.peek().screenData.fields)
      {
        if (f.view != null && f.view instanceof FormFieldView)
          ((FormFieldView) f.view).handleFocusChange(enable);
      }
    }
  }

  /**
   * Pops one screen, goes back to the root with backToRoot, or back to the screen named backToId.
   * Middle screens leave at once, but the top stays until the animation ends (zero length when not
   * animated), so both screens render while progress runs from 100 to 0. Refused while animating
   * or transitioning; with one screen it only forwards a back press when that screen is a
   * MessageRoomScreen.
   */
  public void popScreen(boolean animated, boolean backToRoot, final String backToId)
  {
    if (!(!animating && !transitioning))
      return;

    if (screenStack.size() < 2)
    {
      if (screenStack.size() == 1 && screenStack.get(0) instanceof MessageRoomScreen)
      {
        activityHost.onBackPressed();
      }

      return;
    }

    AppUtils.consumeBackPress(activityHost);

    TdLog.info(this, " " + hexId + " popScreen, tooRoot: " + backToRoot + " ,target: " + backToId + " | " + screenStack.size());

    animating = true;
    GardafenSdk.isTrackingEnabled = false;
    if (activity != null) activity.navigationPending = false;

    // The same steps run with or without animation; without it the duration is zero.
    {
      final BaseScreen destination;
      if (backToId != null)
      {
        //Destination screen that we are going back to.
        BaseScreen lastFound = null;
        boolean found = false;
        // Example: with stack A, B, C, D and backToId B, C goes with its view, and D stays because
        // its name equals the top's, leaving A, B, D with B as the destination. Any other screen
        // after B sharing the top's name also stays. An unknown id leaves the stack as it was and
        // the destination null.
        for (Iterator<BaseScreen> iterator = screenStack.iterator(); iterator.hasNext(); )
        {
          BaseScreen s = iterator.next();
          if (found)
          {
            if (!screenStack.peek().screenData.name.equals(s.screenData.name))
            {
              iterator.remove();
              screenContainer.removeView(s.getScreenView());
            }

            continue;
          }
          if (s.screenData.name.equals(backToId))
          {
            lastFound = s;
            found = true;
          }
        }
        destination = lastFound;
      }
      else if (backToRoot)
      {
        destination = screenStack.get(0);
        int i = 1;
        // Removes index 1 until only the root and the top remain. i never changes because each
        // removal shifts the next screen down: A, B, C, D loses B, then C. Each removed screen
        // saves its field values when flagged.
        while (i < screenStack.size() - 1)
        {
          screenContainer.removeView(screenStack.get(i).getScreenView());
          saveFieldValues(screenStack.get(i));
          screenStack.removeElementAt(i);
        }
      }
      else
      {
        destination = screenStack.get(screenStack.size() - 2);
      }

      // No target was found: animating is cleared so later navigation can run, and the pop ends.
      if (destination == null)
      {
        animating = false;
        return;
      }

      // finishPush left the screen below GONE; it has to be visible to animate back in.
      destination.getScreenView().setVisibility(View.VISIBLE);
      setFocusableViews(destination.fieldViews, true);

      //The top screen in screenStack that we are popping.
      final BaseScreen top = screenStack.peek();

      // In a pop, exitingViews are the destination's views coming back from the left and
      // enteringViews are the top's views leaving to the right.
      exitingViews = destination.getAnimatedViews();
      enteringViews = top.getAnimatedViews();

      // The bar targets come from the destination, and applyScreenTransforms reaches them as
      // progress falls to 0.
      applyScreenConfig(destination);
      screenStack.peek().onRemoved();
      // Animation

      computeAnimationSteps();

      // Order matters: the units are counted first, then prepareExitAnimation sets swipeOffset,
      // which prepareEnterAnimation starts from.
      prepareExitAnimation(false);
      prepareEnterAnimation(false);
      // after the views below are tagged for the pop (a screen rebuilt while covered has new views), as a swipe does
      updateNavBarDivider(destination);

      // Must follow the tagging, because updateTransitionProgress reads each view's tag from
      // animatedViews.
      rebuildAnimatedViews(top, destination);

      // Both screens' scrolling is locked for the animation; the end handler unlocks the
      // destination.
      destination.getScrollContainer().lockScroll();
      top.getScrollContainer().lockScroll();

      // The top screen goes transparent so the destination root, colored by blendBackgrounds,
      // shows through.
      top.rootLayout.setBackgroundColor(Color.TRANSPARENT);

      // Linear from 100 to 0; the easing is applied per view in updateTransitionProgress.
      ValueAnimator animator = ValueAnimator.ofFloat(100, 0);
      animator.setInterpolator(new LinearInterpolator());
      animator.setDuration(animated ? transitionDuration : 0);

      final BaseScreen finalDestination1 = destination;
      final BaseScreen finalTop1 = top;
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
          transitionProgress = (float) animation.getAnimatedValue();
          updateTransitionProgress();
          blendBackgrounds(finalDestination1, finalTop1);
        }
      });
      animator.start();

      animator.addListener(new Animator.AnimatorListener()
      {

        @Override
        public void onAnimationStart(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
          //reset back stack
          animating = false;
          GardafenSdk.isTrackingEnabled = true;

          for (View animView : exitingViews)
          {
            animView.setLayerType(View.LAYER_TYPE_NONE, null);
          }
          for (View enteringView : enteringViews)
          {
            enteringView.setLayerType(View.LAYER_TYPE_NONE, null);
          }

          //Remove top screen
          View top_screen_children = screenContainer.getChildAt(getStackSize() - 1);
          // Relies on child index matching stack index: before the pop, the top screen's view is
          // child size - 1.
          screenContainer.removeView(top_screen_children);

          saveFieldValues(finalTop1);

          //Remove top screen from the screen stack.
          screenStack.pop();
          // Clears leftover alpha and translation on the new top's content and footer children.
          resetChildViews();

          final BaseScreen finalDestination = destination;
          final BaseScreen finalTop = top;

          finalDestination.getScrollContainer().unlockScroll();
          setPullToRefresh(finalDestination, true);

          finalDestination.getScrollContainer().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

          finalDestination.onWillAppear(); // shown again, as a pushed screen is: its title
          finalDestination.sendEvent(AppEvent.POP_SCREEN, SingleEntryMap.singletonMap(EventSource.FROM_CONTROLLER, finalTop));

          updateFocusability(finalDestination);
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
      });
    }
  }

  /**
   * Keeps the bar's layout params and, in throwaway button objects, the back and close buttons'
   * layout and icon. The buttons are built with activity as their context, so this needs a
   * MainActivity host.
   */
  public void saveButtonParams()
  {
    savedContainerParams = (RelativeLayout.LayoutParams) navBarLayout.getLayoutParams();
    savedBackButton = new TDImageButton(activity);
    savedCloseButton = new TDImageButton(activity);

    copyButtonLayout(leftButton, savedBackButton);
    copyButtonLayout(closeButton, savedCloseButton);
  }

  /**
   * Disables each FormFieldView of the top screen; enableFields undoes this. Unlike
   * setFormFieldsEnabled, it never reaches into a modal.
   */
  public void disableFields()
  {
    for (FormField f : screenStack.peek().screenData.fields)
    {
      if (f.view != null && f.view instanceof FormFieldView)
        f.view.setEnabled(false);
    }

  }

  /**
   * Puts newScreen over the current top. It inflates and binds the screen, passes request data
   * along and adds it to the stack, then either starts the animated transition after layout or
   * jumps straight to progress 100 and finishPush. Refused while animating or transitioning, or
   * for null. Needs a non-empty stack and a MainActivity host.
   */
  public void pushScreen(final BaseScreen newScreen, boolean animated, Runnable runnable, HashMap<String, Object> params)
  {
    if (!(!animating && !transitioning) || newScreen == null)
      return;
    if (newScreen.screenData == null)
      newScreen.setScreen(newScreen.screen); // a screen made by hand gets its model as "screen"

    // The side menu closes and stays locked for the push; finishPush unlocks it.
    activity.sideMenu.closeImmediately();

    activity.sideMenu.locked = true;
    TdLog.info(this, " " + hexId + " pushViewController: " + newScreen.screenData.name + " | " + newScreen.screenData.osController + " | " + screenStack.size());

    final ApiResponse res = newScreen.response;
    final StateListener listener = res != null ? (StateListener) res.listenerRef.get() : null;

    if (activity != null)
      activity.sideMenu.setCurrentScreen(newScreen.screenData.name);

    // A video visit goes to pushVideoRoom before any view is inflated, so the stack does not
    // change for it.
    if (newScreen instanceof VideoVisitScreen2)
    {
      pushVideoRoom(newScreen, listener);
      return;
    }

    animating = true;
    GardafenSdk.isTrackingEnabled = false;

    int layoutId = resolveLayoutId(newScreen);

    View screenView = activityHost.getLayoutInflater().inflate(layoutId, screenContainer, false);

    if (GardafenSdk.isInForeground && layoutId != LayoutRes.screenStickyFooter && screenView != null)
    {
      screenView.setContentDescription(activityHost.getResources().getString(AppStrings.screenDescription));
    }
    // The view goes to the end of the container, and the screen joins the end of the stack below,
    // keeping both in the same order.
    screenContainer.addView(screenView);

    final BaseScreen oldScreen = screenStack.peek();

    setPullToRefresh(oldScreen, false);

    applyNavBarOverlay(oldScreen);

    newScreen.attach(this, screenView);

    newScreen.bindScreen(newScreen.screenData);

    // TDScreenOptionStartNewFlow starts with an empty request. Otherwise the request is copied
    // from the old screen, the response is shared, and the old screen's response payload is merged
    // in.
    if (newScreen.screenData.params.contains("TDScreenOptionStartNewFlow"))
    {
      newScreen.request = new ApiRequest();
      newScreen.response = null;
    }
    else
    {
      // Transfer data from first screen to next.
      newScreen.request = oldScreen.copyRequest();
      newScreen.response = oldScreen.response;

      if (oldScreen.responsePayload != null)
        newScreen.request.merge(screenStack.peek().responsePayload);

    }

    // Progress 0 also resets the request and, unless either screen is a BiometricsController, the
    // response; finishPush later drops every other screen.
    if (newScreen.screenData.progress == 0)
    {
      newScreen.request = new ApiRequest();
      if (!(newScreen instanceof BiometricsController) && !(oldScreen instanceof BiometricsController))
        newScreen.response = null;
    }

    screenStack.add(newScreen);

    if (activity != null) activity.navigationPending = false;
    // Cleared so applyPushProgress hides the covered screen's content once during this push.
    enteringAnimated = false;

    if (animated)
    {
      // FadeInLayoutListener gets everything it needs to finish: the view, screen, runnable,
      // params and listener. Android calls it when the new view is laid out.
      screenView.addOnLayoutChangeListener(new FadeInLayoutListener(this, screenView, newScreen, runnable, params, listener));
    }
    else
    {
      // Without animation, one update at 100 places the views and the bar. The lifecycle calls and
      // finishPush then run right away, and the response listener hears that loading finished.
      transitionProgress = 100;
      applyPushProgress();
      BaseScreen finalOldScreen = oldScreen;
      BaseScreen finalNewScreen = newScreen;
      finalOldScreen.onWillDisappear();
      finalNewScreen.onWillAppear();
      finishPush(oldScreen, runnable, false, params);
      if (null != listener) listener.onFinished();
    }
  }

  /** Turns the fields of the top screen on or off (off while its request runs). */
  public void setEnabled(boolean enabled)
  {
    if (enabled)
      enableFields();
    else
      disableFields();
  }

  /** Pushes a screen with the push animation; onPushed runs once it is shown. */
  public void push(BaseScreen screen, Runnable onPushed)
  {
    pushScreen(screen, true, onPushed, null);
  }

  /**
   * Loads a screen of the stack again from the server: the one named screenName, else the top one.
   * With backToRoot the screens above the root are closed first, with a screenName those above that
   * screen (as goBack does); with animated the screen's refresh indicator shows while it loads.
   */
  public void reload(boolean animated, boolean backToRoot, String screenName)
  {
    if (backToRoot)
      popScreen(animated, true, null);
    else if (screenName != null && getTopScreen() != null && !screenName.equals(getTopScreen().screenData.name))
      popScreen(animated, false, screenName);
    // The pops above may still be animating, so the search runs on the stack as it is now. The
    // last match in stack order, the one nearest the top, wins; an unknown name falls back to the
    // top screen.
    BaseScreen target = null;
    if (screenName != null)
    {
      for (BaseScreen screen : screenStack)
      {
        if (screen.screenData != null && screenName.equals(screen.screenData.name))
          target = screen;
      }
    }
    if (target == null)
      target = getTopScreen();
    if (target == null)
      return;
    if (animated && target.refreshLayout != null)
      target.refreshLayout.setRefreshing(true);
    // onPullToRefresh does the load, with the indicator already showing when animated.
    target.onPullToRefresh();
  }

  /**
   * Enables each FormFieldView of the top screen; needs a non-empty stack.
   */
  public void enableFields()
  {
    for (FormField f : screenStack.peek().screenData.fields)
    {
      if (f.view != null && f.view instanceof FormFieldView)
        f.view.setEnabled(true);
    }

  }

  /**
   * The swipe area covers the whole width; setWidthToNormal undoes this.
   */
  public void setSwipeFullWidth()
  {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeArea.getLayoutParams();
    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
    swipeArea.setLayoutParams(params);
  }

  /**
   * Follows modal controllers down to the deepest one and returns that controller's backdrop, the
   * view over everything beneath it.
   */
  public View getTopmostView()
  {
    if (hasModal() && modalScreen.navigation != null)
      return modalScreen.navigation.getTopmostView();
    else
      return modalBackdrop;
  }

  /**
   * Recomputes a fixed bar width as the root width minus margins, times the top's
   * barWidthFraction; MATCH_PARENT and 0 are left alone. Width 1080, margins 40 and 40 and
   * fraction 0.5 give 500. The modal's controller repeats this.
   */
  public void updateNavWidth()
  {
    RelativeLayout.LayoutParams pr = (RelativeLayout.LayoutParams) navBarContent.getLayoutParams();
    if (pr.width != RelativeLayout.LayoutParams.MATCH_PARENT && pr.width != 0)
    {
      pr.width = (int) (Math.round((rootView.getWidth() - pr.leftMargin - pr.rightMargin) * screenStack.peek().barWidthFraction));
      navBarContent.getParent().requestLayout();
    }

    if (modalScreen != null)
    {
      if (modalScreen.navigation != null)
        modalScreen.navigation.updateNavWidth();
    }
  }

  /**
   * Puts back what saveButtonParams kept. Without a save, copyButtonLayout gets null and does
   * nothing, and the container params stay as they are.
   */
  public void restoreButtonParams()
  {
    copyButtonLayout(savedBackButton, leftButton);
    copyButtonLayout(savedCloseButton, closeButton);

    if (savedContainerParams != null)
      navBarLayout.setLayoutParams(savedContainerParams);
  }

  /**
   * Closes the modal this controller shows, through the parent; onCloseTapped calls it only when
   * parentController is set.
   */
  private void goBackFromButton()
  {
    parentController.dismissModal();
  }


  /**
   * Linear blend with t as a percentage, clamped to 0..100: lerp(0, 200, 25) is 50, and a t of 130
   * gives b.
   */
  public static float lerp(float a, float b, float t)
  {
    if (t > 100)
      t = 100;
    else if (t < 0)
      t = 0;

    return a + ((b - a) / 100) * t;
  }

  /**
   * Returns the outer navContainer, not navBarLayout; the video and modal code blocks focus and
   * accessibility on this whole container.
   */
  public RelativeLayout getNavBarLayout()
  {
    return navContainer;
  }

  /** The navigation bar's container, which a video visit shuts off for accessibility while it runs. */
  public RelativeLayout getContainerView()
  {
    return getNavBarLayout();
  }

  /**
   * Created lazily by getCurrentFragment and kept for reuse.
   */
  private NavigationFragment currentFragment;

  /** Where the member navigates now: the topmost modal's navigation, else this one. */
  public NavigationFragment getCurrentFragment()
  {
    // Without the check against this, a modal whose navigation is this controller would recurse
    // with no end.
    if (hasModal() && modalScreen.navigation != null && modalScreen.navigation != this)
      return modalScreen.navigation.getCurrentFragment();
    if (currentFragment == null)
      currentFragment = new NavigationFragment(this);
    return currentFragment;
  }

  public void setNavList(ArrayList<FormField> buttons, BaseScreen root)
  {
    navBarOverlay.setItems(activity, buttons, root);
  }

  public View getRootView()
  {
    return rootView;
  }

  public int getStackSize()
  {
    return screenStack.size();
  }

  public BaseScreen getTopScreen()
  {
    return screenStack.isEmpty() ? null : screenStack.peek();
  }

  /** The screen on top of this navigator's stack (the one shown), or null. */
  public BaseScreen getCurrentScreen()
  {
    return getTopScreen();
  }

  public void dismissModal()
  {
    dismissModal(true);
  }

  public void dismissModal(boolean animated)
  {
    dismissModalScreen(animated, null);
  }

  public void dismissModal(Runnable runnable)
  {
    dismissModalScreen(true, runnable);
  }

  public void setNavBackground(int color, String dotsColor)
  {
    setNavColor(color, dotsColor, false);
  }

  public void setProgressBarVisible(boolean visible)
  {
    navBarContent.setVisibility(visible ? View.GONE : View.VISIBLE);
  }

  public void setBarVisibility(int visibility)
  {
    navBarContent.setVisibility(visibility);
  }

  /**
   * Also true while the side menu animates; needs a MainActivity host.
   */
  public boolean isTransitioning()
  {
    return (transitioning || animating || activity.sideMenu.isAnimating());
  }

  /**
   * Needs a non-empty stack; reads TDScreenOptionIsHome from the top screen's model.
   */
  public boolean isHomeScreen()
  {
    return screenStack.peek().screenData.params.contains("TDScreenOptionIsHome");
  }

  public boolean isRootController()
  {
    return this == activity.rootNavigation;
  }

  public boolean hasModal()
  {
    return modalScreen != null;
  }

  /**
   * Needs a non-empty stack.
   */
  public void notifyScreenVisible()
  {
    BaseScreen topScreen = screenStack.peek();
    topScreen.onVisible();
  }

  /**
   * Part of the GestureListener contract; gives the trackers back to GestureTracker.
   */
  @Override
  public void dispose()
  {
    GestureTracker.release(touchListeners);
  }

  /**
   * Gives exitingViews time windows, one per view, each 12 units long and starting 5 units after
   * the previous one, the first 2 units past swipeOffset. With transitioningRight (a push),
   * windows rise, and views start hidden to the right, or below for a progress-0 screen. Otherwise
   * the windows are stored as 100 - value with FROM_LEFT. Windows that overshoot are then shifted
   * so the last one ends at 100 or at 0.
   */
  final void prepareEnterAnimation(boolean transitioningRight)
  {
    // with no views to animate in (an empty chat), nothing would show the first element again
    if (transitioningRight && !exitingViews.isEmpty())
    {
      //hide first element
      View firstVisible = screenStack.peek().getScrollContainer().getChildAt(0);
      // The top screen's first child stays hidden until applyPushProgress passes the first exiting
      // start.
      firstVisible.setVisibility(View.INVISIBLE);
    }

    // Example with 44 units and a swipeOffset of 0.2727: the first window starts at (0.2727 + 2 ×
    // 5/44) × 100 = 50 and ends at 50 + 12/44 × 100 = 77.27, and with four views the last ends at
    // 111.36.
    float swipeStep2 = swipeOffset;
    float topElementDurationUnit = 5f / animationSteps;
    float lastStep = 12f / animationSteps;
    swipeStep2 += topElementDurationUnit * 2;
    float end = 0;

    float screenWidth = this.screenWidth;
    int i = 0;
    while (i < exitingViews.size())
    {
      View animView = exitingViews.get(i);

      // Early enable hardware layer
      animView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

      animView.setAlpha(0);
      if (transitioningRight)
      {
        if (screenStack.peek().getScreenData().progress == 0)
          animView.setTranslationY(screenWidth);
        else
          animView.setTranslationX(screenWidth);
      }

      float start = swipeStep2 * 100;
      end = start + lastStep * 100;
      if (transitioningRight)
      {
        AnimationType t;
        if (screenStack.peek().getScreenData().progress == 0)
          t = AnimationType.ANIM_FROM_BOTTOM;
        else
          t = AnimationType.ANIM_FROM_RIGHT;
        animView.setTag(new ViewAnimTag(start, end, t));
      }
      else
      {
        animView.setTag(new ViewAnimTag(100 - start, 100 - end, AnimationType.ANIM_FROM_LEFT));
      }
      swipeStep2 += topElementDurationUnit;
      i++;
    }

    if (transitioningRight)
    {
      //align view to last exiting.
      float offsetToEnd = end - 100;

      // Push: with an end of 111.36, every window moves down by 11.36, so the last runs from 72.73
      // to 100.
      if (offsetToEnd > 0)
      {
        for (i = 0; i < exitingViews.size(); i++)
        {
          ViewAnimTag tag = (ViewAnimTag) exitingViews.get(i).getTag();
          tag.startProgress -= offsetToEnd;
          tag.endProgress -= offsetToEnd;
        }
      }
    }
    else
    {
      // Pop: windows were stored as 100 - value, so an end of 111.36 means the last ends at
      // -11.36. Adding 11.36 makes it end at 0, and the first moves from 50..22.73 to
      // 61.36..34.09.
      float offsetToEnd = -(100 - end);

      if (offsetToEnd > 0)
      {
        for (i = 0; i < exitingViews.size(); i++)
        {
          ViewAnimTag tag = (ViewAnimTag) exitingViews.get(i).getTag();
          tag.startProgress += offsetToEnd;
          tag.endProgress += offsetToEnd;
        }
      }
    }
  }

  /**
   * Gives enteringViews windows 6 units long, each starting 2 units after the previous one and the
   * first at 2 units. For a progress-0 screen the list is reversed first, so its last view goes
   * first. A push uses TO_LEFT or TO_BOTTOM windows from low to high; a pop uses TO_RIGHT windows
   * stored as 100 - value. It finishes by setting revertThreshold and the swipeOffset that
   * prepareEnterAnimation starts from.
   */
  final void prepareExitAnimation(boolean transitioningRight)
  {
    if (screenStack.peek().getScreenData().progress == 0)
      Collections.reverse(enteringViews);

    float step2 = 2f;
    float durationUnit = step2 / animationSteps;
    float lastStep = 6f / animationSteps;
    float swipeStep1 = durationUnit * 2;
    float end = 0;

    int i = 0;
    while (i < enteringViews.size())
    {
      View animView = enteringViews.get(i);

      if (transitioningRight)
      {
        AnimationType t;
        if (screenStack.peek().getScreenData().progress == 0)
        {
          t = AnimationType.ANIM_TO_BOTTOM;

          float start = swipeStep1 * 100;
          end = start + 100 * lastStep;
          animView.setTag(new ViewAnimTag(start, end, t));
        }
        else
        {
          t = AnimationType.ANIM_TO_LEFT;

          float start = swipeStep1 * 100;
          end = start + 100 * lastStep;
          animView.setTag(new ViewAnimTag(start, end, t));
        }
      }
      else
      {
        // Example with 44 units: the first pop window runs from 90.91 down to 77.27 and the next
        // from 86.36 to 72.73, each 13.64 wide.
        AnimationType t = AnimationType.ANIM_TO_RIGHT;

        float start = swipeStep1 * 100;
        end = 100 - (lastStep * 100 + start);
        animView.setTag(new ViewAnimTag(100 - start, end, t));
      }
      swipeStep1 += durationUnit;
      i++;
    }

    // With three views and 44 units, a pop gives a revertThreshold of 68.18 and a swipeOffset of
    // 0.2273 + 0.1364 - 0.0909 = 0.2727.
    revertThreshold = end;
    swipeOffset = swipeStep1 + lastStep - durationUnit * 2;
  }

  /**
   * Handles the swipe area's touches in two modes: on a home screen outside embedded mode a touch
   * drags the side menu, and anywhere else it drives the back swipe. Returning false passes the
   * touch on, and true keeps the gesture here.
   */
  private void setupSwipeListener()
  {
    swipeArea = rootView.findViewById(IdRes.swipeArea);
    swipeArea.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        // Touches pass through when back gestures are off: the SDK's isRegistered flag with an
        // active video, an expanded overlay, or TDScreenOptionDisableBackGesture.
        if (!isBackGestureEnabled())
          return false;

        if (isHomeScreen() && !AppUtils.isEmbeddedMode())
        {
          if (activity.sideMenu.isDisabled() || modalScreen != null || animating)
            return false;

          // Feed the gesture tracker
          Float distance = GestureTracker.track(motionEvent, touchListeners, self, GardafenSdk.defaultFontSize);

          // At the end of the gesture cycle, save swipe distance.
          if (distance != null)
            swipeDeltaX = distance;

          // DOWN records the start x, refreshes a closed menu and cancels the screen's own scroll
          // touch.
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
          {
            touchStartX = motionEvent.getX();

            if (!activity.sideMenu.isOpen())
              activity.refreshSideMenu();

            screenStack.peek().getScrollContainer().cancelTouch();
          }
          else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
          {
            // locked is set during a push. Moves are ignored while it is set, and the next UP
            // clears it without acting.
            if (activity.sideMenu.locked)
              return false;

            // A drag starting inside the edge zone is reduced by its width: a start x of 20, a
            // threshold of 48 and a raw x of 220 drag the menu to 152.
            if (touchStartX < swipeEdgeThreshold && !activity.sideMenu.isOpen())
            {
              activity.sideMenu.dragTo(motionEvent.getRawX() - touchStartX - swipeEdgeThreshold);
            }
            else
            {
              activity.sideMenu.dragTo(motionEvent.getRawX() - touchStartX);
            }
            screenStack.peek().getScrollContainer().cancelTouch();
          }
          else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
          {
            if (activity.sideMenu.locked)
            {
              activity.sideMenu.locked = false;
              return false;
            }

            // A flick is decided by the tracker's distance; a slow release is decided by how far
            // the menu is open.
            if (swipeDeltaX > 10)
            {
              activity.sideMenu.open();
            }
            else if (swipeDeltaX < -10)
            {
              activity.sideMenu.close(null);
            }
            else
            {
              if (-activity.sideMenu.getOffset() > Math.round(swipeDistance / 2))
                activity.sideMenu.close(null);
              else
                activity.sideMenu.open();
            }
            activity.sideMenu.setDragging(false);
          }
          else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
          {
            activity.sideMenu.closeImmediately();
          }
          else
          {
            return false;
          }
        }
        else
        {
          // The back swipe needs two screens, no modal and no running animation. The destination
          // and top are read fresh on each event.
          if (animating || screenStack.size() <= 1 || modalScreen != null)
            return false;

          final BaseScreen destination = screenStack.get(screenStack.size() - 2);

          final BaseScreen top = screenStack.peek();

          // DOWN prepares the views as popScreen does, but sets transitioning instead of animating
          // and takes the progress from the finger.
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
          {
            if (AppUtils.consumeBackPress(activityHost))
              return false;

            transitioning = true;

            exitingViews = destination.getAnimatedViews();
            enteringViews = top.getAnimatedViews();

            computeAnimationSteps();
            prepareExitAnimation(false);
            prepareEnterAnimation(false);

            rebuildAnimatedViews(top, destination);

            destination.getScrollContainer().lockScroll();
            top.getScrollContainer().lockScroll();
            destination.getScreenView().setVisibility(View.VISIBLE);

            // Progress follows the finger; see convertRawXToPercent.
            transitionProgress = (convertRawXToPercent(motionEvent.getRawX()));

            updateNavBarDivider(destination);

            updateTransitionProgress();
            top.rootLayout.setBackgroundColor(Color.TRANSPARENT);
            blendBackgrounds(destination, top);
            top.onWillDisappear();
          }
          else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
          {
            // Moves only track while the top allows going back; otherwise the views stay where
            // DOWN put them.
            if (screenStack.size() > 1 && screenStack.peek().canGoBack())
            {
              transitioning = true;
              transitionProgress = (convertRawXToPercent(motionEvent.getRawX()));

              activityHost.hideKeyboard();
              updateTransitionProgress();

              blendBackgrounds(destination, top);
            }
          }
          else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
          {
            // Released past the middle (progress under 50), the pop completes; otherwise the
            // screen springs back. On a root 1080 wide, lifting at raw x 700 gives 35.2, which
            // pops.
            if (transitionProgress < 50)
              animatePop();
            else
              animateRevert();
          }
          else
          {
            return false;
          }
        }

        return true;
      }
    });
  }

  /**
   * The configured right-button icon, or null without a config.
   */
  private Integer getRightButtonIcon()
  {
    return navBarConfig != null && navBarConfig.getRightButtonConfig() != null
           ? navBarConfig.getRightButtonConfig().getIcon()
           : null;
  }

  /**
   * A non-empty label from the right-button config wins; otherwise the translated default.
   */
  private String getCloseButtonLabel()
  {
    if (navBarConfig != null && navBarConfig.getRightButtonConfig() != null)
    {
      String accessibilityLabel = navBarConfig.getRightButtonConfig().getAccessibilityLabel();
      if (!android.text.TextUtils.isEmpty(accessibilityLabel))
      {
        return accessibilityLabel;
      }
    }

    return Strings.translate("Close Button. Double tap to dismiss current screen.");
  }

  /**
   * A non-empty label from the left-button config wins; otherwise the translated default.
   */
  private String getBackButtonLabel()
  {
    if (navBarConfig != null && navBarConfig.getLeftButtonConfig() != null)
    {
      String accessibilityLabel = navBarConfig.getLeftButtonConfig().getAccessibilityLabel();
      if (!android.text.TextUtils.isEmpty(accessibilityLabel))
      {
        return accessibilityLabel;
      }
    }
    return Strings.translate("Back Button. Double tap to go back. Double tap and hold to return to start.");
  }

  private int getCloseIconRes()
  {
    Integer iconResId = getRightButtonIcon();
    return iconResId != null
           ? iconResId
           : DrawableRes.icClose;
  }

  /**
   * The icon for rightButton, the second close style; a configured right-button icon applies to
   * both close buttons.
   */
  private int getBackIconRes()
  {
    Integer iconResId = getRightButtonIcon();
    return iconResId != null
           ? iconResId
           : DrawableRes.icCloseType2;
  }

  /**
   * Converts a touch/raw X coordinate (0-screenWidth) to a transitionProgress value (0-100).
   * Left edge of screen  → 100 (top screen fully shown)
   * Right edge of screen → 0 (screen below fully shown)
   */
  private float convertRawXToPercent(float rawX)
  {
    float screenW = rootView.getWidth();
     // Example: width 1080 and rawX 270 give 100 - 25 = 75. A raw x beyond the width gives a
     // negative value, which animatePop raises to 0.
     return  100 - (rawX / (screenW / 100));
  }

  /**
   * Applies pop-direction progress to every animated view. Inside its window a view moves by the
   * eased share of the window covered; outside it, a view is hidden or put in place depending on
   * its list and side. Windows here run from a high startProgress down to a low endProgress. The
   * top screen then hears the progress.
   */
  private void updateTransitionProgress()
  {
    if (screenStack.size() < 2)
      return;

    BaseScreen topScreen = screenStack.peek();

    applyScreenTransforms();

    for (int i = 0; i < animatedViews.size(); i++)
    {
      View animView = animatedViews.get(i);
      ViewAnimTag tag = (ViewAnimTag) animView.getTag();
      if (transitionProgress <= tag.startProgress && transitionProgress >= tag.endProgress)
      {
        float range = (tag.startProgress - tag.endProgress) / 100;
        float distanceGone = tag.startProgress - transitionProgress;
        if (distanceGone < 0)
          distanceGone = 0;
        // Example: the window 90.91 to 77.27 at progress 84.09 gives a range of 0.1364, a distance
        // of 6.82 and 50 percent. The accelerate curve turns that into 25, so the view is a
        // quarter of the way right at alpha 0.75.
        float relativeProgress = distanceGone / range;

        switch (tag.animType)
        {
          case ANIM_FROM_LEFT:
          {
            // Starts one full slide to the left and transparent, and eases into place.
            float animProgress = decelerateInterpolator.getInterpolation(relativeProgress / 100) * 100;

            float offset = lerp(0, screenWidth, animProgress);

            animView.setTranslationX(-screenWidth + offset);
            animView.setAlpha(lerp(0, 1, animProgress));

            break;
          }
          case ANIM_TO_RIGHT:
          {

            float animProgress = accelerateInterpolator.getInterpolation(relativeProgress / 100) * 100;

            float offset = lerp(0, screenWidth, animProgress);
            animView.setTranslationX(offset);

            float alpha = lerp(1, 0, animProgress);
            animView.setAlpha(alpha);

            break;
          }
        }
      }
      else if (enteringViews.contains(animView) && transitionProgress < tag.startProgress)
      {
        // transitionProgress is less than startProgress, the view hasn't started animating, hide it
        animView.setAlpha(0);
      }
      else if (exitingViews.contains(animView) && transitionProgress > tag.endProgress)
      {
        // transitionProgress exceeds endProgress, the view is complete, hide it
        animView.setAlpha(0);
      }
      else if (exitingViews.contains(animView) && transitionProgress <= tag.endProgress)
      {
        animView.setTranslationX(0);
        animView.setAlpha(1);
      }
      else if (enteringViews.contains(animView) && transitionProgress >= tag.startProgress)
      {
        animView.setAlpha(1);
        animView.setTranslationX(0);
      }

    }

    // Hide the top screen's first child until the last of its animated views has finished.
    float stopProgress = enteringViews.size() > 0 ? ((ViewAnimTag) enteringViews.get(enteringViews.size() - 1).getTag()).endProgress : 100;
    // With the pop example the last window ends at 68.18, so below that progress the first child
    // is INVISIBLE.
    if (transitionProgress < stopProgress)
    {
      topScreen.getScrollContainer().getChildAt(0).setVisibility(View.INVISIBLE);
    }
    else
    {
      topScreen.getScrollContainer().getChildAt(0).setVisibility(View.VISIBLE);
    }

    topScreen.onPopProgress(transitionProgress);
  }

  /**
   * Push counterpart of updateTransitionProgress, with windows running from a low start to a high
   * end and 1.5 of margin on each side so views settle at their ends. The first exiting view found
   * inside its window calls setupScreenBar once in each update. Afterwards the top's first child
   * shows once progress passes the first exiting start, and past revertThreshold the content of
   * the screen below is hidden for the rest of the push.
   */
  final void applyPushProgress()
  {
    if (screenStack.size() < 2)
      return;

    BaseScreen topScreen = screenStack.peek();

    applyScreenTransforms();

    boolean barPrepared = false;
    for (int i = 0; i < animatedViews.size(); i++)
    {
      View animView = animatedViews.get(i);
      ViewAnimTag tag = (ViewAnimTag) animView.getTag();
      if (transitionProgress >= tag.startProgress - 1.5f && transitionProgress <= tag.endProgress + 1.5f)
      {
        if (!barPrepared && exitingViews.contains(animView))
        {
          setupScreenBar(topScreen);
          barPrepared = true;
        }

        float range = (tag.endProgress - tag.startProgress) / 100;
        float distanceDone = transitionProgress - tag.startProgress;
        if (distanceDone < 0)
          distanceDone = 0;
        // Example: the window 50 to 77.27 at progress 63.6 gives about 50 percent. The decelerate
        // curve maps 0.5 to 0.75, so the view sits a quarter of the slide from its place at alpha
        // 0.75.
        float relativeProgress = distanceDone / range;

        switch (tag.animType)
        {
          case ANIM_FROM_RIGHT:
          {
            float animProgress = decelerateInterpolator.getInterpolation(relativeProgress / 100) * 100;
            animView.setTranslationX(screenWidth - lerp(0, screenWidth, animProgress));
            animView.setAlpha(lerp(0, 1, animProgress));
            break;
          }
          case ANIM_FROM_BOTTOM:
          {
            float animProgress = decelerateInterpolator.getInterpolation(relativeProgress / 100) * 100;
            // Rises by the slide distance plus the screen's topOffset from setupScreenBar.
            float offset = screenWidth + topScreen.topOffset;
            animView.setTranslationY(offset - lerp(0, offset, animProgress));
            animView.setAlpha(lerp(0, 1, animProgress));
            break;
          }
          case ANIM_TO_LEFT:
          {
            float animProgress = accelerateInterpolator.getInterpolation(relativeProgress / 100) * 100;
            animView.setTranslationX(-lerp(0, screenWidth, animProgress));
            animView.setAlpha(lerp(1, 0, animProgress));
            break;
          }
          case ANIM_TO_BOTTOM:
          {
            float animProgress = accelerateInterpolator.getInterpolation(relativeProgress / 100) * 100;
            animView.setTranslationY(lerp(0, screenWidth, animProgress));
            animView.setAlpha(lerp(1, 0, animProgress));
            break;
          }
        }
      }
      else if (enteringViews.contains(animView) && transitionProgress >= tag.endProgress)
      {
        animView.setAlpha(0);
      }
    }

    if (exitingViews != null && exitingViews.size() > 0)
    {
      float firstStart = ((ViewAnimTag) exitingViews.get(0).getTag()).startProgress;
      if (transitionProgress > firstStart && topScreen.getScrollContainer().getChildAt(0).getVisibility() == View.INVISIBLE)
        topScreen.getScrollContainer().getChildAt(0).setVisibility(View.VISIBLE);
    }

    // Once past the threshold, hide the content of the screen below for good.
    if (transitionProgress > revertThreshold && !enteringAnimated)
    {
      BaseScreen below = screenStack.get(screenStack.size() - 2);
      for (int i = 0; i < below.contentLayout.getChildCount(); i++)
        below.contentLayout.getChildAt(i).setAlpha(0);

      enteringAnimated = true;
    }

    topScreen.onPushProgress(transitionProgress);
  }

  /**
   * Positions the bar for the current state. With one screen it applies the top's stored targets
   * directly. With two it blends from the screen below to the top by eased progress, so 100 shows
   * the top's bar and 0 the lower one's. Both paths end by reporting the transform values. Needs a
   * non-empty stack.
   */
  private void applyScreenTransforms()
  {
    BaseScreen top = screenStack.peek();

    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) navSpacer.getLayoutParams();

    if (screenStack.size() < 2)
    {
      leftButton.setTranslationX(top.backOffset);
      closeButton.setTranslationX(top.closeOffset);
      rightButton.setTranslationX(top.rightOffset);
      backButton.setTranslationX(top.menuOffset);

      if (activity != null && activity.brandLogo != null)
        titleLogo.setTranslationX(top.menuOffset);

      barWeight = top.spacerWeight;
      params.weight = top.spacerWeight;
      navSpacer.setLayoutParams(params);

      RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) navBarContent.getLayoutParams();

      barParams.setMargins(top.barLeftMargin, 0, top.barRightMargin, 0);

      // A fraction of 0 means width 0; any other fraction fills the parent.
      if (top.barWidthFraction == 0)
        barParams.width = 0;
      else
        barParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

      navBarContent.setLayoutParams(barParams);

      if (top.getOverlayAlpha() > 0)
      {
        navBarOverlay.setVisibility(View.VISIBLE);
        navBarOverlay.setAlpha(top.getOverlayAlpha());
      }
      else
      {
        navBarOverlay.setVisibility(View.GONE);
      }
      setButtonsColor(top.buttonColor);

      updateLogoVisibility(top.logoFraction);
    }
    else
    {
      BaseScreen destination = screenStack.get(screenStack.size() - 2);

      float fraction = transitionProgress / 100;
      // AccelerateDecelerate eases the bar: progress 50 stays 50, and progress 25 becomes about
      // 14.6.
      float animPercent = accelerateDecelerateInterpolator.getInterpolation(fraction) * 100;

      float leftValue = lerp(destination.backOffset, top.backOffset, animPercent);
      float closeValue = lerp(destination.closeOffset, top.closeOffset, animPercent);
      float rightValue = lerp(destination.rightOffset, top.rightOffset, animPercent);

      leftButton.setTranslationX(leftValue);
      closeButton.setTranslationX(closeValue);
      rightButton.setTranslationX(rightValue);

      float containerValue = lerp(destination.menuOffset, top.menuOffset, animPercent);
      backButton.setTranslationX(containerValue);
      if (activity != null && activity.brandLogo != null)
        titleLogo.setTranslationX(containerValue);

      barWeight = lerp(destination.spacerWeight, top.spacerWeight, animPercent);
      params.weight = lerp(destination.spacerWeight, top.spacerWeight, animPercent);
      navSpacer.setLayoutParams(params);

      RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) navBarContent.getLayoutParams();

      int leftMargin = Math.round(lerp(destination.barLeftMargin, top.barLeftMargin, animPercent));
      int rightMargin = Math.round(lerp(destination.barRightMargin, top.barRightMargin, animPercent));

      float parentWidth = rootView.getWidth() - leftMargin - rightMargin;
      float a = parentWidth * destination.barWidthFraction;
      float b = parentWidth * top.barWidthFraction;
      // Example: with a root 1080 wide, margins of 40 and 40, and fractions of 1 below and 0 on
      // top, the width is 500 at animPercent 50.
      barParams.width = Math.round(lerp(a, b, animPercent));
      barParams.setMargins(leftMargin, 0, rightMargin, 0);

      navBarContent.getParent().requestLayout();

      updateNavBarAlpha(destination.getOverlayAlpha(), top.getOverlayAlpha());

      float dotsFraction = animPercent / 100;
      int barColor = androidx.core.graphics.ColorUtils.blendARGB(destination.buttonColor, top.buttonColor, dotsFraction);

      setButtonsColor(barColor);

      updateLogoVisibility(lerp(destination.logoFraction, top.logoFraction, animPercent));
    }
    dispatchTransitionState();
  }

  /**
   * Hidden when neither screen shows the overlay. Otherwise the alpha blends between the two by
   * raw progress, not by the eased value the bar uses.
   */
  private void updateNavBarAlpha(float fromAlpha, float toAlpha)
  {
    if (!(fromAlpha > 0) && !(toAlpha > 0))
    {
      navBarOverlay.setVisibility(View.GONE);
    }
    else
    {
      navBarOverlay.setVisibility(View.VISIBLE);
      navBarOverlay.setAlpha(lerp(fromAlpha, toAlpha, transitionProgress));
    }
  }

  /**
   * Sends stack depth, bar fill and button visibility to the SDK's transform listener when any of
   * them changed since the last call; with no listener nothing happens. The depth is also stored
   * in the SDK's scaleFactor, which all controllers share.
   */
  private void dispatchTransitionState()
  {
    if (SdkEvents.getTransformListener() == null)
      return;

    boolean broadcast = false;

    if (getStackDepth(0) != GardafenSdk.scaleFactor)
    {
      broadcast = true;
      GardafenSdk.scaleFactor = getStackDepth(0);
      transformValues[0] = GardafenSdk.scaleFactor;
    }
    if (barWeight != lastFadeValue)
    {
      broadcast = true;
      lastFadeValue = barWeight;
      transformValues[1] = 1 - barWeight;
    }
    if (leftButton.getTranslationX() != lastTranslationX)
    {
      broadcast = true;
      lastTranslationX = leftButton.getTranslationX();
      // Example with a hiddenOffset of -120: back at -60 gives 0.5, at 0 gives 1 and at -120 gives
      // 0. Close and right use 1 + x / hiddenOffset, so +120 gives 0.
      transformValues[2] = 1 - (lastTranslationX / hiddenOffset);
    }
    if (closeButton.getTranslationX() != lastCloseTranslationX)
    {
      broadcast = true;
      lastCloseTranslationX = closeButton.getTranslationX();
      transformValues[3] = 1 + (lastCloseTranslationX / hiddenOffset);
    }
    if (rightButton.getTranslationX() != lastRightTranslationX)
    {
      broadcast = true;
      lastRightTranslationX = rightButton.getTranslationX();
      // Index 3 is shared: when both buttons moved, the right button's value, written last, is the
      // one sent.
      transformValues[3] = 1 + (lastRightTranslationX / hiddenOffset);
    }
    if (broadcast)
    {
      // normalize those transform values
      for (int i = 0; i < transformValues.length; i++)
      {
        if (transformValues[i] > 1)
          transformValues[i] = 1;
        else if (transformValues[i] < 0)
          transformValues[i] = 0;
      }
      SdkEvents.getTransformListener().onTransform(GardafenSdk.currentView, transformValues);

    }
  }

  /**
   * Needs a MainActivity host. An empty stack allows the gesture.
   */
  private boolean isBackGestureEnabled()
  {
    if (GardafenSdk.isRegistered && activity.activeVideoScreen != null)
      return false;

    if (navBarOverlay.isExpanded())
      return false;

    BaseScreen top = getTopScreen();

    return top == null ||
           !top.screenData.params.contains("TDScreenOptionDisableBackGesture");
  }

  /**
   * Cross-fades the two screens' backgrounds by progress. When their images differ, the lower
   * image gets a white filter whose alpha grows below 45 and is fully white from 45 up, while the
   * top image is visible only above 55. Different colors blend into the lower root, which shows
   * through the transparent top root.
   */
  final void blendBackgrounds(BaseScreen bottom, final BaseScreen top)
  {
    String bottomImage = bottom.screenData.backgroundImage;
    String topImage = top.screenData.backgroundImage;
    if ((!bottomImage.isEmpty() || !topImage.isEmpty()) && !bottomImage.equalsIgnoreCase(topImage))
    {
      if (bottom.backgroundImageView != null)
      {
        if (!bottomImage.isEmpty())
        {
          float progress = transitionProgress;
          if (progress < 45)
          {
            // Example: progress 40 gives a white filter alpha of 224 over the lower image.
            int argb = Color.argb(Math.round(progress * 5.6f), 255, 255, 255);
            bottom.backgroundImageView.setColorFilter(argb);
          }
          else
          {
            bottom.backgroundImageView.setColorFilter(Color.WHITE);
          }
        }
        else
        {
          bottom.backgroundImageView.setColorFilter(Color.WHITE);
        }
      }
      if (top.backgroundImageView != null)
      {
        if (!topImage.isEmpty())
        {
          float progress = transitionProgress;
          if (progress > 55)
          {
            int argb = Color.argb(Math.round((55 - progress) * 5.6f), 255, 255, 255);
            top.backgroundImageView.setColorFilter(argb);
            if (top.backgroundImageView.getVisibility() != View.VISIBLE)
            {
              top.backgroundImageView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  top.backgroundImageView.setVisibility(View.VISIBLE);
                }
              });
            }
          }
          else
          {
            top.backgroundImageView.setVisibility(View.INVISIBLE);
          }
        }
        else
        {
          top.backgroundImageView.setVisibility(View.INVISIBLE);
        }
      }
    }
    int bottomColor = bottom.backgroundColor;
    int topColor = top.backgroundColor;
    if (bottomColor != topColor)
    {
      // Example: at progress 25 the lower root sits a quarter of the way from its own color to the
      // top's.
      int blended = androidx.core.graphics.ColorUtils.blendARGB(bottomColor, topColor, transitionProgress / 100);
      bottom.rootLayout.setBackgroundColor(blended);
    }
  }

  /************************************************************************************************
   * Screen Animation
   ************************************************************************************************/
  final void finishPush(BaseScreen fromApi, Runnable runnable, boolean instant, HashMap<String, Object> params)
  {
    // Settles a push: clears the slid views, tells the covered screen, handles a progress-0
    // restart, puts params into the new top's request, fires onPushed and PUSH_SCREEN, hides every
    // view except the top's, unlocks the side menu and posts runnable. fromApi is the covered
    // screen.
    animating = false;
    GardafenSdk.isTrackingEnabled = true;

    // Transforms are cleared so the views end in place even if the last update stopped short of
    // the end.
    if (exitingViews != null)
    {
      for (View view : exitingViews)
      {
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setAlpha(1);
        view.setLayerType(View.LAYER_TYPE_NONE, null);
      }
    }
    if (enteringViews != null)
    {
      for (View view : enteringViews)
      {
        view.setLayerType(View.LAYER_TYPE_NONE, null);
      }
    }

    fromApi.onCoveredByPush();
    final BaseScreen toApi = screenStack.peek();

    // Progress 0 restarts the flow. Every other screen gets onRemoved, the stack keeps only the
    // new top, and all container children except the last are removed, keeping the indexes
    // aligned.
    if (toApi.screenData.progress == 0)
    {
      toApi.request = new ApiRequest();

      if (!(fromApi instanceof BiometricsController) && !(toApi instanceof BiometricsController))
        toApi.response = null;

      for (BaseScreen topScreen : screenStack)
        if (topScreen != toApi)
          topScreen.onRemoved();

      screenStack.clear();
      screenStack.add(toApi);

      if (screenContainer.getChildCount() > 1)
        screenContainer.removeViews(0, screenContainer.getChildCount() - 1);

    }

    // params go into the new top's request after any reset above, so the reset does not drop them.
    if (params != null)
      toApi.request.values.putAll(params);

    applyScreenBackground(toApi);
    toApi.onPushed();
    toApi.sendEvent(AppEvent.PUSH_SCREEN, SingleEntryMap.singletonMap(EventSource.FROM_CONTROLLER, fromApi));

    // The covered screen's fields stop taking focus, except when the new top is VideoConsultRoom.
    if (toApi.screenData != null && toApi.screenData.name != null && !toApi.screenData.name.equals("VideoConsultRoom"))
      setFocusableViews(fromApi.fieldViews, false);

    toApi.getScrollContainer().unlockScroll();
    fromApi.getScrollContainer().unlockScroll();

    // Only a root controller hands its scroll view to the side menu.
    if (parentController == null && toApi.scrollView != null)
    {
      activity.sideMenu.scrollView = toApi.scrollView;
      activity.refreshSideMenu();
    }

    int len = screenContainer.getChildCount();

    // Everything under the top is GONE; popScreen and the swipe make the screen below visible
    // again.
    for (int i = 0; i < len - 1; i++)
      screenContainer.getChildAt(i).setVisibility(View.GONE);

    activity.sideMenu.locked = false;

    if (runnable != null)
    {
      // Posted, so runnable runs in a later message on the main thread.
      activity.getMainHandler().post(runnable);
    }

    // A screen flagged TDScreenOptionDropFromBackstack leaves the stack and its view leaves the
    // container, so the child and stack indexes still line up.
    if (fromApi.screenData.params.contains("TDScreenOptionDropFromBackstack"))
    {
      screenStack.remove(fromApi);
      screenContainer.removeView(fromApi.getScreenView());
    }
  }

  /**
   * Completes a back swipe. Progress runs from where the finger left off down to 0, in time
   * proportional to that distance, and then the top screen is removed as at the end of popScreen.
   * A release at 40 runs 1300 / 100 × 40 = 520 ms.
   */
  private void animatePop()
  {
    if (transitionProgress < 0)
      transitionProgress = 0;

    long duration = (long) (transitionDuration / 100f * (transitionProgress));

    final BaseScreen bottom = screenStack.get(screenStack.size() - 2);
    final BaseScreen top = screenStack.peek();
    // The top is told it is removed when this animation starts, not at its end.
    top.onRemoved();
    ValueAnimator animator = ValueAnimator.ofFloat(transitionProgress, 0);

    animator.setInterpolator(new LinearInterpolator());

    animator.setDuration(duration);

    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator animation)
      {
        transitionProgress = (float) animation.getAnimatedValue();
        updateTransitionProgress();
        blendBackgrounds(bottom, top);
      }
    });
    animator.start();
    animating = true;

    animator.addListener(new Animator.AnimatorListener()
    {
      @Override
      public void onAnimationStart(Animator animation)
      {
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        //reset back stack
        animating = false;

        for (View aFwdElements : exitingViews
            )
        {
          aFwdElements.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        for (View prevElement : enteringViews
            )
        {
          prevElement.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        //Remove top screen
        View top_screen_children = screenContainer.getChildAt(getStackSize() - 1);
        screenContainer.removeView(top_screen_children);

        saveFieldValues(top);
        //Remove top screen from the screen stack.
        screenStack.pop();
        resetChildViews();

        // The new top gets focus, appearance, POP_SCREEN, scrolling, pull-to-refresh and the side
        // menu's scroll view back, as popScreen's end gives them.
        setFocusableViews(screenStack.peek().fieldViews, true);

        screenStack.peek().onWillAppear(); // shown again, as a pushed screen is: its title
        screenStack.peek().sendEvent(AppEvent.POP_SCREEN, SingleEntryMap.singletonMap(EventSource.FROM_CONTROLLER, top));

        screenStack.peek().getScrollContainer().unlockScroll();

        setPullToRefresh(screenStack.peek(), true);

        if (parentController == null && screenStack.peek().scrollView != null)
        {
          activity.sideMenu.scrollView = screenStack.peek().scrollView;
          activity.refreshSideMenu();
        }

        // Clearing transitioning last ends the swipe and lets pushes and pops run again.
        transitioning = false;

      }

      @Override
      public void onAnimationCancel(Animator animation)
      {
      }

      @Override
      public void onAnimationRepeat(Animator animation)
      {
      }
    });
  }

  private void animateRevert()
  {
    // Time proportional to what is left, for example 780 ms from 40. At 100 or beyond,
    // finishRevert runs at once.
    long duration = (long) (transitionDuration / 100f * (100 - transitionProgress));

    if (duration <= 0)
    {
      finishRevert();
      return;
    }

    final BaseScreen bottom = screenStack.get(screenStack.size() - 2);
    final BaseScreen top = screenStack.peek();
    ValueAnimator animator = ValueAnimator.ofFloat(transitionProgress, 100);

    animator.setInterpolator(new LinearInterpolator());

    animator.setDuration(duration);

    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator animation)
      {
        transitionProgress = (float) animation.getAnimatedValue();
        updateTransitionProgress();
        blendBackgrounds(bottom, top);
      }
    });
    animator.start();
    animating = true;

    animator.addListener(new Animator.AnimatorListener()
    {
      @Override
      public void onAnimationCancel(Animator animation)
      {
      }

      @Override
      public void onAnimationEnd(Animator animation)
      {
        finishRevert();
      }

      @Override
      public void onAnimationRepeat(Animator animation)
      {
      }

      @Override
      public void onAnimationStart(Animator animation)
      {
      }
    });
  }

  /**
   * Undoes a cancelled swipe: turns off the view layers, restores the top's scrolling, background
   * color and image, and makes the screen below GONE again, as finishPush left it.
   */
  private void finishRevert()
  {
    animating = false;

    for (View view : exitingViews)
    {
      view.setLayerType(View.LAYER_TYPE_NONE, null);
    }
    for (View view : enteringViews)
    {
      view.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    BaseScreen top = screenStack.peek();
    top.getScrollContainer().unlockScroll();
    top.onRevertCompleted();
    top.rootLayout.setBackgroundColor(top.backgroundColor);

    if (top.backgroundImageView != null)
      top.backgroundImageView.setVisibility(View.VISIBLE);

    transitioning = false;
    // Needs at least two screens, which the swipe listener checked before starting.
    screenStack.get(screenStack.size() - 2).getScreenView().setVisibility(View.GONE);
  }

  private void resumeTopScreen()
  {
    if (!screenStack.isEmpty())
      screenStack.peek().onReturnFromModal();
  }

  /**
   * Needs a non-empty stack.
   */
  private void resetChildViews()
  {
    for (int i = 0; i < screenStack.peek().contentLayout.getChildCount(); i++)
    {
      View v = screenStack.peek().contentLayout.getChildAt(i);
      v.setAlpha(1);
      v.setTranslationX(0);
    }

    for (int i = 0; i < screenStack.peek().footerLayout.getChildCount(); i++)
    {
      View v = screenStack.peek().footerLayout.getChildAt(i);
      v.setAlpha(1);
      v.setTranslationX(0);
    }
  }

  /**
   * Counts the parent links up to the root: a root controller gives 0, its modal's controller 1,
   * and a modal inside that 2.
   */
  private int getStackDepth(int depth)
  {
    if (parentController == null)
      return depth;

    return parentController.getStackDepth(depth + 1);
  }

  /**
   * Reads unscaled dimensions from resources. hiddenOffset is stored negated, so left buttons hide
   * at negative x.
   */
  private void loadDimensions()
  {
    swipeEdgeThreshold = activityHost.getResources().getDimensionPixelSize(DimenRes.swipeEdgeThreshold);
    swipeDistance = activityHost.getResources().getDimension(DimenRes.sideMenuWidth);
    screenWidth = activityHost.getResources().getDimension(DimenRes.transitionOffset);
    edgeMargin = activityHost.getResources().getDimensionPixelSize(DimenRes.navEdgeMargin);
    progressMargin = activityHost.getResources().getDimensionPixelSize(DimenRes.navProgressMargin);
    hiddenOffset = -activityHost.getResources().getDimensionPixelSize(DimenRes.navButtonHiddenOffset);
  }

  /**
   * Rebuilds animatedViews as exitingViews followed by enteringViews, after giving each
   * ConsultHeaderScreen's sticky layout the tag of its matching content child.
   */
  final void rebuildAnimatedViews(BaseScreen top, BaseScreen destination)
  {
    animatedViews.clear();

    if (destination instanceof ConsultHeaderScreen)
      transferTag(destination.contentLayout, ((ConsultHeaderScreen) destination).stickyLayout);

    if (top instanceof ConsultHeaderScreen)
      transferTag(top.contentLayout, ((ConsultHeaderScreen) top).stickyLayout);

    for (View view : exitingViews)
      animatedViews.add(view);

    for (View view : enteringViews)
      animatedViews.add(view);
  }

  /**
   * Places the screen's refresh layout under the bar: a margin of the full bar height for normal
   * screens, and for screens without a bar a margin that shrinks with progress, also kept as
   * topOffset for ANIM_FROM_BOTTOM. A height of 150 at progress 60 gives 60. The bar color is
   * updated first, even when the SDK hides the bar.
   */
  public void setupScreenBar(BaseScreen screen)
  {
    int h = activityHost.getResources().getDimensionPixelSize(DimenRes.navBarHeight);
    ViewGroup.MarginLayoutParams params = screen.refreshLayout.getMarginLayoutParams();

    updateNavBarDivider(screen);

    if (SdkEvents.isNavBarHidden())
      return;

    if (screen instanceof ConsultHeaderScreen || screen.screenData.params.contains("TDScreenOptionNoBar"))
    {
      screen.topOffset = (100 - transitionProgress) / 100 * h;
      params.topMargin = Math.round(screen.topOffset);
    }
    else
    {
      screen.topOffset = 0;
      params.topMargin = h;
    }

    screen.refreshLayout.setMarginLayoutParams(params);
  }

  /**
   * A configured right-button action wins. Inside a modal, the top screen confirms and the parent
   * closes the modal. Otherwise embedded mode finishes the activity with its exit animation, and
   * normal mode acts as a back press.
   */
  private void onCloseTapped(MainActivity2 host, View v)
  {
    TdLog.info(this, " " + hexId + " close button tapped");

    BaseScreen screen = getTopScreen();
    if (screen != null && navBarConfig != null && navBarConfig.getRightButtonConfig() != null && navBarConfig.getRightButtonConfig().getAction() != null)
    {
      screen.performAction(navBarConfig.getRightButtonConfig().getAction(), null);
      return;
    }

    if (parentController != null && parentController.hasModal())
    {
      if (screenStack.size() > 0 && screenStack.peek() != null)
      {
        screenStack.peek().confirmClose(() -> goBackFromButton());
      }
      return;
    }

    if (AppUtils.isEmbeddedMode())
    {
      host.finish();
      host.overridePendingTransition(AnimRes.finishEnter, AnimRes.finishExit);
    }
    else
    {
      host.onBackPressed();
    }
  }

  /**
   * Cross-fades bar content and logo over logoFraction: 0.25 gives content alpha 0.5 with no logo,
   * and 0.75 gives logo alpha 0.5 with the content hidden.
   */
  private void updateLogoVisibility(float progress)
  {
    if (progress == 0)
    {
      logoContainer.setVisibility(View.GONE);
      navBarContent.setAlpha(1);
    }
    else if (progress < 0.5)
    {
      logoContainer.setVisibility(View.GONE);
      navBarContent.setAlpha(1 - progress * 2);
    }
    else
    {
      logoContainer.setVisibility(View.VISIBLE);
      logoContainer.setAlpha((progress * 2) - 1);
      navBarContent.setAlpha(0);
    }
  }

  public MainActivity getActivity()
  {
    return activity;
  }

  public NavBarOverlayLayout getNavBarOverlay()
  {
    return navBarOverlay;
  }

  public NavigationController getParentController()
  {
    return parentController;
  }

  public RelativeLayout getNavBarContainer()
  {
    return navBarLayout;
  }

  public View getLogoView()
  {
    return logoImage;
  }

  public void setGlobalAction(FieldAction action)
  {
    navBarOverlay.setGlobalAction(action);
  }

  public void setNavIconColor(int color)
  {
    navBarOverlay.setIconColor(color);
  }

  /**
   * Sets medium fonts on the modal's button and titles and scales the separator's height. The
   * separator must be present in modalContainer.
   */
  private void applyModalFonts()
  {
    FontUtils.setFont((TextView) modalContainer.findViewById(IdRes.button), AppFonts.getButtonFont().inMedium());

    FontUtils.setFont((TextView) modalContainer.findViewById(IdRes.screenTitle), AppFonts.getTitleFont().inMedium());
    FontUtils.setFont((TextView) modalContainer.findViewById(IdRes.web_modal_title), AppFonts.getTitleFont().inMedium());

    View separator = modalContainer.findViewById(IdRes.screenSeparator);
    ViewGroup.LayoutParams layoutParams = separator.getLayoutParams();
    layoutParams.height = activity.getScaledSize(DimenRes.separatorHeight);
    separator.setLayoutParams(layoutParams);
  }

  public void setNavIconResource(int resId)
  {
    navBarOverlay.setIconResource(resId);
  }

  /**
   * Restores the scroll position saved on the screen.
   */
  private void applyScrollState(BaseScreen screen)
  {
    screen.restoreScroll(screen.savedScrollX, screen.savedScrollY);
  }

  private static void scrollToTop(BaseScreen screen)
  {
    screen.getScrollContainer().smoothScrollTo(0, 0);
  }

  /**
   * Applies new screen models to screens on the stack, on the main thread: the parent controller
   * first, then each stack screen whose name matches an update and whose hashCode differs, with
   * embedded mode updating even when it matches. By screen type it pushes a fresh screen, refills
   * children, replaces the model or rebinds in place. c runs after the last updated screen is laid
   * out with a non-zero width.
   */
  public void applyScreenUpdates(ArrayList<Screen> updates, BaseScreen repoApi, BaseScreen.RefreshCallback c, AppEvent evt)
  {
    activityHost.getMainHandler().post(new Runnable()
    {
      @Override
      public void run()
      {
        if (parentController != null)
          parentController.applyScreenUpdates(updates, repoApi, c, evt);

        BaseScreen lastApi = null;

        for (int i = 0; i < screenStack.size(); i++)
        {
          BaseScreen screenApi = screenStack.get(i);

          for (Screen s : updates)
          {
            if (!s.name.equals(screenApi.screenData.name)) continue;

            if (!AppUtils.isEmbeddedMode() && s.hashCode == screenApi.screenData.hashCode) continue;

            TdLog.info(this, " " + hexId + " refreshing screen on stack: " + screenApi.screenData.name + " | " + screenApi.screenData.osController);
            if (GardafenSdk.userData.dataInMemory)
            {
              // With data kept in memory, the tracker's copy of the screen is used instead of the
              // update.
              s = GardafenSdk.tracker.getScreen(s.identifier);
            }
            // A new screen is built for the cases that push a replacement; it takes over the old
            // request and extras.
            final BaseScreen designScreen = activityHost.screenFactory.create(s.osController);

            designScreen.request = screenApi.request;
            designScreen.extras = screenApi.extras;
            designScreen.screenData = s;

            boolean isVisible;

            if (screenApi instanceof ConsultHeaderScreen && screenApi.screenData != null)
            {
              // Only the screen passed as repoApi gets a fresh screen pushed; the others keep
              // their object and only refill their child screens.
              if (screenApi == repoApi)
              {
                pushScreenSimple(designScreen, true);
              }
              else
              {
                screenApi.screenData = s;
                ((ConsultHeaderScreen) screenApi).populateChildScreens();
              }
            }
            else if (screenApi instanceof MessageCenterScreen && !(screenApi instanceof ConsultMessageScreen) && screenApi.screenData != null)
            {
              if (screenApi == repoApi)
                pushScreenSimple(designScreen, true);
            }
            else if (screenApi instanceof CysaRexChatScreen)
            {
              CysaRexChatScreen haGrid = (CysaRexChatScreen) screenApi;
              haGrid.replaceScreen(s);
            }
            else if (screenApi instanceof MessageRoomScreen)
            {
              // A message room always gets a fresh screen pushed, whatever repoApi is.
              pushScreenSimple(designScreen, true);
            }
            else
            {
              // Here isVisible actually means the view was GONE. The view is shown for binding and
              // then re-hidden in a posted runnable while it is still covered: not the top screen,
              // nor the one a running pop goes back to (the one below the top).
              isVisible = screenApi.getScreenView().getVisibility() == View.GONE;

              screenApi.getScreenView().setVisibility(View.VISIBLE);
              screenApi.screenData = s;
              // Old content and footer views are removed before binding, so the bind starts from
              // empty layouts.
              screenApi.contentLayout.removeAllViews();
              screenApi.footerLayout.removeAllViews();
              screenApi.bindScreen(s);
              screenApi.sendEvent(evt, null);

              boolean scrollToTop = s.params.contains("TDScreenOptionRefreshScrollToTop")
                                    && screenApi.getScrollContainer() != null;

              if (scrollToTop)
              {
                final BaseScreen finalScreen = screenApi;
                // Posted, so the scroll to the top runs in a later message than the rebind.
                activityHost.getMainHandler().post(() -> scrollToTop(finalScreen));
              }

              if (isVisible)
              {
                final BaseScreen finalScreen = screenApi;
                screenApi.getScreenView().post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    // Example: with four screens while animating, indexes 0 and 1 are hidden again
                    // and 2 and 3 stay; without an animation only index 3 stays.
                    if (screenStack.indexOf(finalScreen) < screenStack.size() - (animating ? 2 : 1))
                      finalScreen.getScreenView().setVisibility(View.GONE);
                  }
                });
              }
            }
            final BaseScreen finalScreenApi = screenApi;
            // The saved scroll position is restored in a later message, after the rebind.
            activity.getMainHandler().post(() -> applyScrollState(finalScreenApi));
            lastApi = screenApi;
          }
        }

        if (lastApi != null && c != null)
        {
          final BaseScreen lastUpd = lastApi;
          // The listener removes itself after the first layout that has a width, so c runs once.
          lastApi.getScreenView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
          {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
              if (v.getWidth() == 0)
                return;

              activityHost.getMainHandler().post(new Runnable()
              {
                @Override
                public void run()
                {
                  c.execute();
                }
              });
              lastUpd.getScreenView().removeOnLayoutChangeListener(this);
            }
          });
        }
      }
    });
  }

  /**
   * Callbacks for the web modals. showWebViewModal calls all four; showWebModalForScreen calls
   * only onViewInflated and shouldOverrideUrl.
   */
  public interface WebViewCallback
  {
    void onViewInflated(View view);

    void onPageStarted(View view, WebView webview, String url);

    void onPageFinished(View view, WebView webview, String url);

    boolean shouldOverrideUrl(WebView view, String url);
  }

  /**
   * Direction of a view's slide. FROM_ values move in with alpha rising and TO_ values move out
   * with alpha falling. updateTransitionProgress handles FROM_LEFT and TO_RIGHT, and
   * applyPushProgress the other four.
   */
  enum AnimationType
  {
    ANIM_FROM_RIGHT, ANIM_TO_LEFT, ANIM_TO_RIGHT, ANIM_FROM_LEFT, ANIM_TO_BOTTOM, ANIM_FROM_BOTTOM
  }

  /** The bar's title holder: the title, and the subtitle a chat screen adds under it. */
  public LinearLayout getProgressBar()
  {
    return rootView.findViewById(IdRes.navTitleBar);
  }

  public TextView getProgressBarTitle()
  {
    return titleView;
  }

  /** The bar's layout (buttons, title and logo). */
  public RelativeLayout getBarView()
  {
    return navBarLayout;
  }

  /** Shows or hides the logo in the bar. */
  public void setLogoVisible(boolean visible)
  {
    if (logoContainer != null)
      logoContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /** The back arrow of the bar. */
  public TDImageButton getBackButton()
  {
    return leftButton;
  }

  /** The close button of the bar. */
  public TDImageButton getCloseButton()
  {
    return closeButton;
  }

  /**
   * The shade/shadow under the bar. The bar layout draws none, so this view is not attached
   * anywhere: screens that hide or flatten it (chat screens) have nothing to remove.
   */
  public View getProgressBarShade()
  {
    return getShadowView();
  }

  private View barShadow;

  public View getShadowView()
  {
    if (barShadow == null)
    {
      barShadow = new View(activityHost);
      barShadow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
      barShadow.setVisibility(View.GONE);
    }
    return barShadow;
  }

  public void setShadowVisibility(int visibility)
  {
    getShadowView().setVisibility(visibility);
  }

  /** The bar's left button (the chat screens put the mic toggle there). */
  public TDImageButton getLeftButton()
  {
    return leftButton;
  }

  /** The screen this controller shows as a modal, or null. */
  public BaseScreen getPresentedScreen()
  {
    return modalScreen;
  }

  /** The controller whose modal this controller shows, or null for a root controller. */
  public NavigationController getParentNavController()
  {
    return parentController;
  }

  /** The controller that routes back: the one holding this controller's modal, else this one. */
  public NavigationController getRouter()
  {
    return parentController != null ? parentController : this;
  }

  public void presentModal(BaseScreen screen, ApiResponse response)
  {
    showModalScreen(screen, response);
  }

  public void showScreen(BaseScreen screen, boolean animated)
  {
    pushScreenSimple(screen, animated);
  }

  /** Goes back to the screen named backToId (or the root), like popScreen. */
  public void showScreen(boolean animated, boolean backToRoot, String backToId)
  {
    popScreen(animated, backToRoot, backToId);
  }

  public void popToScreen(boolean animated, boolean backToRoot, String backToId)
  {
    popScreen(animated, backToRoot, backToId);
  }

  /** Moves the nav bar's buttons off the bar for the top screen, until another screen's bar is set; the title and progress stay. */
  public void hideNavigation()
  {
    if (savedBackButton == null)
      saveButtonParams(); // the back and close buttons' layout, which restoreButtonParams puts back
    BaseScreen top = getTopScreen();
    // Left-side buttons go to hiddenOffset and right-side ones to its negation, and the transforms
    // then apply them; needs a top screen.
    top.backOffset = top.menuOffset = hiddenOffset;
    top.closeOffset = top.rightOffset = -hiddenOffset;
    applyScreenTransforms();
  }

  /** Shows the title, fading it in when it changed. */
  public void setTitleAnimated(boolean animated)
  {
    fadeInTitle(animated);
  }

  public TDImageButton getNavBackButton()
  {
    return leftButton;
  }

  public TDImageButton getNavCloseButton()
  {
    return closeButton;
  }

  public TDImageButton getNavRightButton()
  {
    return rightButton;
  }

  /**
   * Window of progress in which a view animates, stored as the view's tag by the prepare methods.
   * Push tags run from a low start to a high end and pop tags from a high start to a low end.
   * prepareEnterAnimation shifts them in place, and updateNavBarDivider and applyPushProgress read
   * the first exiting view's start.
   */
  public class ViewAnimTag
  {
    public float startProgress;
    public float endProgress;
    AnimationType animType;

    private ViewAnimTag(float start, float end, AnimationType type)
    {
      startProgress = start;
      endProgress = end;
      animType = type;
    }
  }

}
