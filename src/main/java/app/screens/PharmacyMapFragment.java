/*
 * Shows a pharmacy list that, when maps are enabled and Play Services are present, starts in map
 * mode with one marker per pharmacy that has coordinates; otherwise only the list is built.
 * Tapping a marker tints it and slides up a detail panel filled by a nested
 * PharmacySelectionScreen, whose select button submits that pharmacy as this screen's selection. A
 * segmented selector switches between map and list by sliding the map and the views below it
 * sideways, with isAnimating and isMapShown blocking overlapping or redundant switches. Lifecycle
 * callbacks forward to the MapView and turn the my-location layer on or off, and voice-assistant
 * or in-foreground mode forces the list.
 */
package app.screens;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.ViewGroupKt;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiError;
import com.gardafen.members.sdk.api.RestResponse;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.rows.TableRow;
import com.gardafen.members.sdk.views.SegmentedFieldView;
import com.gardafen.members.sdk.views.EmptyView;
import com.gardafen.members.sdk.views.MapViewField;

import app.attachment.AppUtils;
import app.attachment.JsonUtil;
import app.attachment.LocationPermissionHelper;
import app.event.AppEvent;
import app.event.EventSource;
import app.list.ListItem;
import res.IdRes;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Pharmacy list screen that can also show the pharmacies on a map
 */

public final class PharmacyMapFragment extends MapScreen {

    /**
     * Set only when the async map callback fires and null until then, so later uses check it;
     * centerOnMarker does not, as it is reached only from a click on this map.
     */
    private GoogleMap googleMap;
    /**
     * Params of the detail panel; the open animation rewrites their height every frame, so they
     * must be the instance configureDetailLayout attached to the current panel.
     */
    private FrameLayout.LayoutParams detailLayoutParams;
    /**
     * Panel over the map for the tapped pharmacy; a new one replaces the old on every marker tap,
     * and removeDetailView takes it out of mapContainer.
     */
    private DrawableLinearLayout detailContainer;
    /**
     * FrameLayout that hosts the detail panel, taken in onViewReady from rootView or its first
     * child; when neither is a FrameLayout it stays null and marker taps show no panel.
     */
    private FrameLayout mapContainer;
    /**
     * Pharmacies to show, replaced by the list from the screen data in onViewReady; the same list
     * is assigned as rowItems when the list is built.
     */
    private ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    private MapViewField mapView;
    /**
     * Nested screen that renders the detail panel's contents; a new one is made for each marker
     * tap.
     */
    private PharmacySelectionScreen detailFragment;
    /**
     * True while a map/list slide runs; showMap and showList return early during it, so two slides
     * never overlap.
     */
    private boolean isAnimating;
    /**
     * True while map mode is current; set in onViewReady when the map can be used and otherwise
     * changed only when a slide ends.
     */
    private boolean isMapShown;
    /**
     * Select button of the current detail panel; it shows loading while back is handled and is
     * cleared on save, on detach, or when back is not handled.
     */
    private CtaFieldView detailHandle;
    /**
     * Zoom for the first camera move, which zoomToPharmacies then replaces with fitted bounds.
     */
    private int defaultZoom = 15;

    @Override
    public boolean hasPharmacies() {
        // True only when there are more pharmacies than visibleCount; for example 3 pharmacies
        // with a visibleCount of 3 gives false, 4 gives true.
        return pharmacies.size() > visibleCount;
    }
    /**
     * Prime the views/fields of this screen with data
     *
     * @param screen - the screen data to show
     */
    @Override
    public void onViewReady(Screen screen) {

        // Read before super.onViewReady runs; when the key is absent the field keeps its empty
        // list, so there are no markers and no rows. The cast is unchecked, so a list of another
        // type fails only when its elements are read.
        Object pharmObj = screen.data.get("pharmacies_list_data");
        if (pharmObj != null) {
            pharmacies = (ArrayList<Pharmacy>) pharmObj;
        }
        super.onViewReady(screen);
        final View listSwitch = views.get("viewSelector");
        final View mapView = views.get("pharmacyMap");
        // Map mode needs all three: a MapViewField under "pharmacyMap", maps enabled for the app,
        // and Play Services on the device; failing any one falls to the list-only branch.
        if (mapView instanceof MapViewField && AppUtils.isMapsEnabled()
                && AppUtils.hasPlayServices(context)) {
            // The screen starts in map mode, so showList is the first switch the guards accept.
            isMapShown = true;
            this.mapView = (MapViewField) mapView;

            // MapView must get its lifecycle calls forwarded; onCreate and onStart are given here
            // once the view is found, and the lifecycle overrides below forward the later ones.
            this.mapView.onCreate(null);
            this.mapView.onStart();

            // Kept so the select-button listener, nested several anonymous classes deep, can pass
            // this screen to ListItem.
            final PharmacyMapFragment self = this;
            this.mapView.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {

                    PharmacyMapFragment.this.googleMap = googleMap;

                    PharmacyMapFragment.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    // The my-location layer and its button are turned on only with the fine
                    // location permission; without it the map shows just the markers.
                    if(LocationPermissionHelper.hasFineLocationPermission(activity)) {
                        PharmacyMapFragment.this.googleMap.setMyLocationEnabled(true);
                        PharmacyMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }
                    PharmacyMapFragment.this.googleMap.setBuildingsEnabled(true);
                    PharmacyMapFragment.this.googleMap.getUiSettings().setCompassEnabled(true);

                    // default location will be Manhattan
                    PharmacyMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(40.748368, -73.985809) , defaultZoom));

                    // clear the map, then drop all marker pins
                    PharmacyMapFragment.this.googleMap.clear();
                    // Drop markers on the map, one for each pharmacy
                    for (int i = 0; i < pharmacies.size(); i++) {
                        Pharmacy pharmacy = pharmacies.get(i);
                        // A coordinate of -1 marks a missing position; a pharmacy gets a marker
                        // unless both are -1, and its pharmacy_id becomes the marker title so a
                        // click can be matched back by title.
                        if (pharmacy.lat != -1 || pharmacy.lng != -1) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(new LatLng(pharmacy.lat, pharmacy.lng));
                            markerOptions.title(pharmacy.pharmacy_id);
                            // The Marker is stored on the pharmacy so a later click can reset its
                            // icon and match it by identity.
                            pharmacy.marker = PharmacyMapFragment.this.googleMap.addMarker(markerOptions);
                        }
                    }

                    // Runs after the markers are added, moving the camera from the default
                    // location to bounds around the pharmacies.
                    zoomToPharmacies();

                    // On a click every stored marker is reset to the default icon, the clicked one
                    // is matched by identity or by title, the camera centers on it, it is tinted
                    // with a hue picked from barColor, and a new detail panel is built; returning
                    // true stops the map's own click behaviour.
                    PharmacyMapFragment.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {
                            activity.hideOverlay();
                            Pharmacy selectedPharmacy = null;
                            for (Pharmacy pharmacy : pharmacies) {
                                if (pharmacy.marker != null) {
                                    pharmacy.marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                                    if (pharmacy.marker.equals(marker)) {
                                        selectedPharmacy = pharmacy;
                                    }
                                } else  if (pharmacy.pharmacy_id.equals(marker.getTitle())) {
                                    // Match by title for a pharmacy that has no stored marker; its
                                    // icon is set again below.
                                    marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                                    selectedPharmacy = pharmacy;
                                }
                            }
                            centerOnMarker(marker);
                            // barColor must be non-null, since equals is called on it; "green" and
                            // "purple" each get their own hue and every other value a third one.
                            if (PharmacyMapFragment.this.screen.barColor.equals("green")) {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(120.f));
                            } else if (PharmacyMapFragment.this.screen.barColor.equals("purple")) {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(260.f));
                            } else {
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(180.f));
                            }
                            // Without a matched pharmacy or a host FrameLayout the click only
                            // moves the camera and tints the marker.
                            if (selectedPharmacy != null && PharmacyMapFragment.this.mapContainer != null) {
                                // The previous panel is removed first, so mapContainer holds at
                                // most one detail panel.
                                removeDetailView();
                                // Builds the detail panel shown over the map for the selected pharmacy
                                detailContainer = new DrawableLinearLayout(PharmacyMapFragment.this.context);
                                detailContainer.setOrientation(LinearLayout.VERTICAL);
                                detailContainer.setBackgroundColor(android.graphics.Color.WHITE);
                                // Gives the new panel full-width, bottom-aligned params and sets
                                // detailLayoutParams, which the height animation below rewrites.
                                configureDetailLayout();
                                // Touches go to detailGestureDetector, so a fast downward fling
                                // closes the panel.
                                detailContainer.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return detailGestureDetector.onTouchEvent(event);
                                    }
                                });

                                // The detail screen gets the selected Pharmacy under
                                // "pharmacy_data" and is given the activity and the panel as its
                                // container before it binds, so its views are built inside
                                // detailContainer.
                                Screen newListScreen = GardafenSdk.tracker.createScreen("PharmacyMapDetail");
                                newListScreen.data.put("pharmacy_data", selectedPharmacy);
                                detailFragment = new PharmacySelectionScreen();

                                detailFragment.activity = activity;
                                detailFragment.attachActivity(activity);

                                detailFragment.container = detailContainer;
                                detailFragment.setScreen(newListScreen);
                                detailFragment.bindScreen(newListScreen);

                                // Measured before it is added, to get the target height for the
                                // open animation.
                                measureDetail();
                                mapContainer.addView(detailContainer);

                                // Grows the panel's height from 0 to its measured height over 250
                                // ms; the overshoot interpolator passes the final height briefly
                                // before settling on it.
                                ValueAnimator anim = ValueAnimator.ofFloat(0, detailContainer.getMeasuredHeight());
                                anim.setDuration(250);
                                anim.setInterpolator(new OvershootInterpolator(0.75f));
                                anim.start();
                                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        detailLayoutParams.height = Math.round((Float) animation.getAnimatedValue());
                                        detailContainer.setLayoutParams(detailLayoutParams);
                                    }
                                });
                                // Held as final for the listener below; when the detail screen has
                                // a select button it becomes detailHandle.
                                final JSONObject rawData = selectedPharmacy.rawData;
                                if (detailFragment.selectButton != null) {
                                    detailHandle = detailFragment.selectButton;
                                    detailFragment.selectButton.getField().clickActionListener = new ClickActionListener() {
                                        @Override
                                        public void onClick(FormField field) {
                                            // Acts like a tap on a list row: a ListItem wraps the
                                            // pharmacy's raw JSON and is tagged on a new TableRow
                                            // stored as lastClickedRow, selectedData is rebuilt
                                            // from that JSON, and the JSON goes under
                                            // "selectedData" in the action data before
                                            // submitSelection; an exception in either try is
                                            // swallowed and the submit still runs.
                                            ListItem item = new ListItem(rawData, self);

                                            lastClickedRow = new TableRow(context);
                                            lastClickedRow.setTag(IdRes.cell_item, item);
                                            try {
                                                selectedData.clear();
                                                selectedData = JsonUtil.toMap(item.rawData);
                                            } catch (Exception e) {
                                            }
                                            try {
                                                // Replaces any existing action data with a new
                                                // object holding only the selection; this needs
                                                // screen.action to be non-null, otherwise the step
                                                // is skipped through the catch.
                                                PharmacyMapFragment.this.screen.action.data = new JSONObject();
                                                PharmacyMapFragment.this.screen.action.data.put("selectedData", item.rawData);
                                            } catch (Exception e) {
                                            }
                                            submitSelection();
                                        }
                                    };
                                }
                            }
                                return true;
                        }
                    });
                }
            });
        } else {
            // The map is not available, show the list only
            rowItems = pharmacies;
            // List-only mode builds the rows from pharmacies at once and hides the selector, as
            // there is no map to switch to.
            resetRows();
            refreshRows();
            if (listSwitch != null)
                listSwitch.setVisibility(View.GONE);
        }
        if (listSwitch != null ) {
            if (listSwitch instanceof SegmentedFieldView) {
                final SegmentedFieldView selector = (SegmentedFieldView) listSwitch;
                // The value "MAP" shows the map and any other non-null value shows the list; the
                // guards in showMap and showList ignore a pick of the mode already shown.
                selector.setOnSelectionChangeListener(new SegmentedFieldView.SelectionListener() {
                    @Override
                    public void onSelectionChanged() {
                        if (selector.getFieldValue() == null)
                            return;
                        if (selector.getFieldValue().equals("MAP"))
                            showMap();
                        else
                            showList();
                    }
                });
            }
        }
        // The detail panel is added to this container: the root view itself, or its first child
        // when that is a FrameLayout.
        if (rootView != null && rootView instanceof FrameLayout) {
            mapContainer = (FrameLayout) rootView;
        } else if (rootView instanceof android.view.ViewGroup && ((android.view.ViewGroup) rootView).getChildAt(0) instanceof FrameLayout) {
            // the screen layout (a RelativeLayout) holds the screen in a FrameLayout
            mapContainer = (FrameLayout) ((android.view.ViewGroup) rootView).getChildAt(0);
        }

        // With the voice assistant on, or while GardafenSdk.inForeground holds, the list is forced
        // and the map toggle is hidden.
        if (GardafenSdk.isVoiceAssistantEnabled() || GardafenSdk.isInForeground) {
            if (listSwitch != null)
                listSwitch.setVisibility(View.GONE);

            // When the map was never shown, showList returns at once, so here only the selector is
            // hidden.
            showList();

            // Only with the voice assistant on and inForeground false, the first TableRow in the
            // container gets a focused accessibility event 600 ms after it is posted.
            if (GardafenSdk.isVoiceAssistantEnabled() && !GardafenSdk.isInForeground) {
                View firstTableRow = kotlin.sequences.SequencesKt.firstOrNull(
                    ViewGroupKt.getChildren(container), view -> isTableRow(view));
                if (firstTableRow != null) {
                    firstTableRow.postDelayed(() -> {
                        sendAccessibilityFocus(firstTableRow);
                    }, 600);
                }
            }
        }
    }

    /**
     * Predicate for the firstOrNull search over the container's children.
     */
    private static Boolean isTableRow(View view) {
        return view instanceof TableRow;
    }

    /**
     * Reports the row to accessibility services as focused.
     */
    private static void sendAccessibilityFocus(View tableRow) {
        tableRow.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Gesture so a downward fling on the detail view hides it
     */
    private GestureDetector detailGestureDetector =
            new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    // The vertical fling speed is divided by defaultFontSize; above 500, which
                    // needs a downward fling since positive velocityY points down, the panel
                    // slides away and is removed. For example velocityY 2000 with defaultFontSize
                    // 3 gives about 667 and closes it.
                    float dp = velocityY / GardafenSdk.defaultFontSize;
                    if (dp > 500) {
                        hideDetail(true);
                        return true;
                    }
                    else
                    return false;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on down lets GestureDetector keep tracking the gesture so
                    // onFling is reported.
                    return true;
                }
            });

    /**
     * Animates the detail view down, optionally removing it
     *
     * @param remove - true if removing the view when done
     */
    private void hideDetail(final boolean remove) {
        // Nothing to do without a panel or when the panel is already GONE.
        if (detailContainer == null || detailContainer.getVisibility() == View.GONE)
            return;

        // Slides the panel down by its measured height over 250 ms; unless remove is true it stays
        // in the view tree, moved down, until resetDetailTranslation puts it back.
        ValueAnimator anim = ValueAnimator.ofFloat(0, detailContainer.getMeasuredHeight());
        anim.setDuration(250);
        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                detailContainer.setTranslationY((float)animation.getAnimatedValue());
            }
        });

        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (remove)
                  removeDetailView();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Shared listener that slides the map and all the components below it
     * horizontally at the same time
     */
    private ValueAnimator.AnimatorUpdateListener translationUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {

        // Runs on every frame of both slides: the map moves by the animated value and each view
        // after it in container sits one container width to its right, so list rows enter or leave
        // in step. For example width 1080 and value -540 put the map at -540 and the rows at 540.
        public void onAnimationUpdate(ValueAnimator animation) {
            mapView.setTranslationX((float) animation.getAnimatedValue());
            float offset = container.getWidth() + (float) animation.getAnimatedValue();
            int index = container.indexOfChild(mapView) + 1;
            if (index <= container.getChildCount()) {
                while (index < container.getChildCount()) {
                    View hidden = container.getChildAt(index);
                    hidden.setTranslationX(offset);
                    index++;
                }
            }
        }
    };

    /**
     * Show the map
     */
    private void showMap() {

        // Ignored during a slide, when the map already shows, or when there is no map view.
        if (isAnimating || isMapShown || mapView == null) return;

        if(LocationPermissionHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
        mapView.setVisibility(View.VISIBLE);

        // Before sliding, the views below the map are lifted over the map's space and pushed one
        // width to the right.
        offsetBelowMap();

        // Slides from minus one width to 0, bringing the map in from the left while the rows move
        // off to the right.
        ValueAnimator anim = ValueAnimator.ofFloat(-container.getWidth(), 0);
        anim.setDuration(250);

        anim.addUpdateListener(translationUpdateListener);
        anim.start();
        isAnimating = true;

        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The mode changes only when the slide ends, so a switch asked for during a slide
                // is dropped, not queued.
                isMapShown = true;
                isAnimating = false;

                // Only TableRow and EmptyView children are set GONE, which takes the list out of
                // layout.
                for (int v = 0; v < container.getChildCount(); v++) {

                    View view = container.getChildAt(v);
                    if (!(view instanceof TableRow) && !(view instanceof EmptyView)) {
                        continue;  // keep the map and selector "visible"
                    }
                    view.setVisibility(View.GONE);
                }
                // The footer is hidden in map mode, matching updateFooter.
                footerView.setVisibility(View.GONE);
                // A panel hidden by showList comes back with the map.
                if (detailContainer != null) {
                    detailContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }
    /**
     * Shows the list, removing the map of the screen
     */
    private void showList() {
        // Same guards as showMap, for the opposite direction.
        if (isAnimating || !isMapShown || mapView == null) return;

        if(LocationPermissionHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
        // The panel is hidden, not removed, so it returns when the map is shown again.
        if (detailContainer != null)
            detailContainer.setVisibility(View.GONE);

        // Fixes the map's layout height at its current on-screen height.
        mapView.getLayoutParams().height = mapView.getHeight();

        // if we have not loaded the list before, load the list
        // when we toggle the map view/list
        if (rowItems.size() == 0) {
            // The first switch to the list builds rows from pharmacies; later switches re-show the
            // rows that showMap set to GONE.
            rowItems = pharmacies;
            resetRows();
            refreshRows();
        } else {
            for (int v = 0; v < container.getChildCount(); v++) {

                View view = container.getChildAt(v);
                if (!(view instanceof TableRow) && !(view instanceof EmptyView)) {
                    continue;  // keep the map and selector "visible"
                }
                view.setVisibility(View.VISIBLE);
            }
        }
        // Rows are lifted by the map's height and pushed one width right, so they start off screen
        // beside the map.
        offsetBelowMap();

        // Slides from 0 to minus one width, moving the map off to the left while the rows, one
        // width to its right, arrive at 0.
        ValueAnimator anim = ValueAnimator.ofFloat(0, -container.getWidth());

        anim.setDuration(250);

        anim.addUpdateListener(translationUpdateListener);
        anim.start();
        isAnimating = true;

        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isMapShown = false;
                isAnimating = false;
                // When the slide ends the lift and sideways offset of the views below the map are
                // cleared, and the map is set GONE so the rows take its place in normal layout.
                int index = container.indexOfChild(mapView) + 1;
                if (index <= container.getChildCount()) {
                    while (index < container.getChildCount()) {
                        View hidden = container.getChildAt(index);
                        hidden.setTranslationY(0);
                        hidden.setTranslationX(0);
                        index++;
                    }
                }
                mapView.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Measure the size of the detail view, given the container it will be
     * attached to
     */
    private void measureDetail() {
        // Skipped until both views exist; the width is exact to the map container and the height
        // unbounded, so a container not yet laid out measures the panel at zero width.
        if (detailContainer != null && mapContainer != null) {
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    mapContainer.getWidth(), View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            detailContainer.measure(widthSpec, heightSpec);
        }
    }

    /**
     * When animating the map offscreen, move all the components below
     * it with the map offset
     */
    private void offsetBelowMap() {

        // Offset is the map's height plus its top and bottom margins; the cast requires the map's
        // params to be LinearLayout params. For example height 600 with margins 16 and 16 lifts
        // the rows by 632.
        int offset = mapView.getHeight();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mapView.getLayoutParams();
        offset += lp.topMargin + lp.bottomMargin;

        int index = container.indexOfChild(mapView) + 1;
        if (index <= container.getChildCount()) {
            while (index < container.getChildCount()) {
                View hidden = container.getChildAt(index);
                hidden.setTranslationY(-offset);
                hidden.setTranslationX(container.getWidth());
                index++;
            }
        }
    }

    /**
     * Zoom out the map so that the bounds will include all the
     * pharmacies in the list
     */
    private void zoomToPharmacies() {

        if (googleMap == null) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Extremes start inverted so the first pharmacy with coordinates sets all four.
        double minLat = + 90;
        double maxLat = - 90;
        double minLon = + 180;
        double maxLon = - 180;
        for (int i = 0; i < pharmacies.size(); i++) {
            Pharmacy pharmacy = pharmacies.get(i);
            // Here both coordinates must be real; a pharmacy with either one at -1 is left out of
            // the bounds.
            if (pharmacy.lat != -1 && pharmacy.lng != -1) {
                builder.include(new LatLng(pharmacy.lat , pharmacy.lng));
                if (pharmacy.lat < minLat) {
                    minLat = pharmacy.lat;
                }
                if (pharmacy.lng < minLon) {
                    minLon = pharmacy.lng;
                }
                if (pharmacy.lat > maxLat) {
                    maxLat = pharmacy.lat;
                }
                if (pharmacy.lng > maxLon) {
                    maxLon = pharmacy.lng;
                }
            }
        }
        // Two corners 0.00625 degrees either side of the center keep the bounds at least 0.0125
        // degrees wide; one pharmacy at (10.0, 20.0) adds (9.99375, 19.99375) and (10.00625,
        // 20.00625). If no pharmacy has coordinates the untouched extremes give a center of (0,
        // 0).
        if (pharmacies.size() > 0) {
            // Fixing the bounds to make a minimum size around the center
            double centerLat = (minLat + maxLat) / 2 ;
            double centerLon = (minLon + maxLon) / 2 ;
            builder.include(new LatLng(centerLat  - 0.00625, centerLon  - 0.00625));
            builder.include(new LatLng(centerLat  + 0.00625, centerLon  + 0.00625));
        }
        // Padding is defaultFontSize times 42.5 pixels, rounded. An empty builder or a map view
        // without a size yet throws IllegalStateException, which is caught and leaves the camera
        // where it was.
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                builder.build(), Math.round(GardafenSdk.defaultFontSize * 42.5f)));
        } catch (IllegalStateException e)  {
        }
    }

    /****************************************************************
     * Lifecycle handlers
     ***************************************************************/
    @Override
    public void onStart() {
        // Forwarded to the MapView, which needs each lifecycle call; null in list-only mode.
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }

    }

    @Override
    public void onPause() {
        // Forwarded to the MapView, if present.
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        // Forwarded to the MapView, if present.
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onStop() {
        // Forwarded to the MapView, if present.
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        // The panel slides down but stays attached, so onLoadState or onLayoutChanged can bring it
        // back.
        hideDetail(false);
    }

    @Override
    public void onHideAndDetach() {
        super.onHideAndDetach();
        // The location layer is turned off when the screen leaves.
        if(LocationPermissionHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
        hideDetail(false);
    }

    @Override
    public void onSaveRequest(RestResponse response) {
        // A save response ends the select button's loading state.
        if (detailHandle != null) {
            detailHandle.hideLoading();
            detailHandle = null;
        }
        // Outside an active session the app state is flagged for a refresh.
        if(!AppUtils.isSessionActive()) {
            activity.appState.setRefreshRequired(true);
        }
        if(LocationPermissionHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
        super.onSaveRequest(response);
    }

    @Override
    public boolean handleBack() {
        // The select button shows loading while back is processed; when the base class did not
        // handle back the loading is cleared at once.
        boolean r = super.handleBack();
        if (detailHandle != null) {
            detailHandle.showLoading();
            if (!r) {
                detailHandle.hideLoading();
                detailHandle = null;
            }
        }
        return r;
    }

    @Override
    public void onLoadState(AppEvent event, HashMap<EventSource, Object> data) {
        super.onLoadState(event, data);
        // Turns the location layer back on after save or detach turned it off, but only in map
        // mode.
        if (isMapShown && LocationPermissionHelper.hasFineLocationPermission(activity)
                && googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
        resetDetailTranslation();
    }

    @Override
    public void onDetach(ApiError error)   {
        if (detailHandle != null) {
            detailHandle.hideLoading();
            detailHandle = null;
        }
        super.onDetach(error);
    }

    private void resetDetailTranslation() {
        // reset the offset of the detail panel if it is shown
        if (detailContainer != null && detailContainer.getVisibility() != View.GONE) {
            detailContainer.setTranslationY(0);
        }
    }

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();
        resetDetailTranslation();
    }

    @Override
    public void onConfigChanged() {
        super.onConfigChanged();
        // After a config change the panel gets new WRAP_CONTENT params and is measured again at
        // the container's new width.
        if (detailFragment != null)
            detailFragment.onConfigChanged();
        configureDetailLayout();
        measureDetail();
    }

    /**
     * The footer is hidden while the map is shown
     */
    @Override
    public void updateFooter() {
        // Kept in line with the mode so a footer refresh does not show the footer over the map.
        if (isMapShown) {
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configure the layout of the detail view, full width at the bottom
     * of the map container
     */
    private void configureDetailLayout() {

        // Nothing to configure before the first marker tap creates a panel.
        if (detailContainer == null)
            return;

        int height = FrameLayout.LayoutParams.WRAP_CONTENT;
        detailLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
        detailLayoutParams.gravity = Gravity.BOTTOM;
        detailContainer.setLayoutParams(detailLayoutParams);
    }

    /**
     * Remove, if present, the view that holds the detail panel
     */
    private void removeDetailView() {
        // Checks the index first, so a panel already taken out of mapContainer is ignored; a panel
        // exists only when mapContainer was set.
        if (detailContainer != null) {
            int index = mapContainer.indexOfChild(detailContainer);
            if (index != -1) {
                mapContainer.removeViewAt(index);
            }
        }
    }

    @Override
    public String getHelpText() {
        // Localized text for the help line of the list.
        return GardafenSdk.analytics.localize("Don't see the one you want?");
    }

    @Override
    public String getAddLabel() {
        return GardafenSdk.analytics.localize("Add a pharmacy manually");
    }

    /**
     * Center the map on the marker clicked
     *
     * @param marker - the clicked marker
     */
    private void centerOnMarker(Marker marker) {

        // For example zoom 11 animates to 14, while zoom 16 stays 16.
        float zoom = googleMap.getCameraPosition().zoom;
        // zoom in to at least level 14
        float targetZoom = zoom <= 14 ? 14 : zoom;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), targetZoom));
    }
}
