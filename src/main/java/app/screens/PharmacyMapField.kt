/*
 * Drives a pharmacy picker screen that can switch between a Google map of pharmacies and the
 * ordinary templated list. loadScreenData parses pharmacies from the template data, finds the map
 * field and, on tablets outside accessibility mode, enters map mode: list rows after the map are
 * hidden, the map is set up with markers, and a bottom overlay holding copied manualPharmacy and
 * submit fields is added. A segmented control's "MAP" or "LIST" value starts one shared slide
 * animator, whose update callback moves the map and list rows sideways together. Tapping a marker,
 * or a selectMarker field action, highlights that marker, shows the pharmacy's card in the overlay
 * and loads its raw data into formValues, which addRequestParams later sends.
 */
package app.screens

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.core.view.iterator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.gardafen.members.sdk.Present
import com.gardafen.members.sdk.api.ApiRequest
import com.gardafen.members.sdk.api.ApiResponse
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.SegmentedFieldView
import com.gardafen.members.sdk.views.MapViewField
import app.event.AppEvent
import app.event.EventSource
import display.DensityUtils
import app.attachment.AddressFormatter
import app.attachment.AppUtils
import app.attachment.FieldUtils
import app.attachment.JsonUtil
import app.attachment.TdLog
import app.attachment.hasFineLocationPermission
import app.templating.ScreenDataUtil
import hg.R
import app.templating.FieldCreator
import org.json.JSONArray
import org.json.JSONObject
import app.util.actionDestinations
import app.util.containsRange
import app.util.deepCopy
import app.util.resetEventStates
import app.util.screenRect
import app.util.takeAccessibilityFocus
import app.util.ActionEventState
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry as JsonDeserializers
import kotlin.math.roundToInt

/**
 * Children of screenItemsContainer are split into a map range [mapIndex, listStartIndex) and a
 * list range [listStartIndex, childCount). Every show or hide loop first checks with containsRange
 * that the range fits inside the container before it touches children.
 */
class PharmacyMapField : ScreenFieldBase() {
    override val typeName = "list"
    /**
     * Screen root view. It hosts the map overlay and is the reference rectangle for the card
     * padding math in showPharmacyCard.
     */
    private var parentContainer: ViewGroup? = null

    /**
     * Filled by loadScreenData in template data order. Its indices are the item indices used for
     * the overlay card, list pagination and event states.
     */
    private val pharmacies = mutableListOf<Pharmacy>()

    /**
     * True while the map is showing. The slide transitions flip it only in onAnimationEnd, and
     * updateHiddenParam and createFieldView read it to decide whether new items start hidden.
     */
    private var mapVisible = false
    private var mapIndex: Int = -1
    /**
     * Set to mapIndex + 1, so the map range holds exactly the map child. Without a map field both
     * indices stay -1 and the map range is empty.
     */
    private var listStartIndex: Int = -1

    /**
     * Index of the pharmacy whose card is shown, or -1 for none. showPharmacyCard returns early
     * when asked for the same index again.
     */
    private var selectedPharmacyIndex = -1

    private var mapView: MapViewField? = null
    private var googleMap: GoogleMap? = null
    /**
     * Bottom LinearLayout built by addMapControls. It holds the pharmacy card above the manual and
     * submit fields and slides along with the map.
     */
    private var mapOverlay: ViewGroup? = null
    /**
     * Listener left pending by showPharmacyCard when the overlay had not been laid out yet. It is
     * removed before a new card is shown, so only the latest selection sizes the map padding.
     */
    private var layoutListener: View.OnLayoutChangeListener? = null

    /**
     * One update listener serves both directions. The direction comes from the float values that
     * showListScreen or showMapScreen set before starting.
     */
    private val animatorUpdateListener = ValueAnimator.AnimatorUpdateListener { onSlideAnimation(it) }
    /**
     * Built lazily and reused for every switch, running 350 ms.
     */
    private val slideAnimator by lazy {
        ValueAnimator().apply {
            duration = 350
            addUpdateListener(animatorUpdateListener)
        }
    }
    /**
     * List row visibilities recorded before the rows are hidden for the map. When switching back,
     * each row gets its own earlier state instead of a forced VISIBLE. Rows with no record fall
     * back to VISIBLE.
     */
    private val savedVisibilities = mutableMapOf<View, Int>()

    /**
     * "params" is a '|'-separated option string, read with getString, which throws when the key is
     * absent. In map mode the hidden flag is appended, for example "a|b" becomes
     * "a|b|TDFieldOptionHidden". Otherwise the first occurrence of the flag is removed.
     */
    private fun updateHiddenParam(data: JSONObject) {
        val params = data.getString("params").split('|').toMutableList()
        if (mapVisible) {
            params.add("TDFieldOptionHidden")
        } else {
            params.remove("TDFieldOptionHidden")
        }
        data.put("params", params.joinToString("|"))
    }

    /**
     * Returns the position just after the first "mapViewField". For example, fields [header,
     * mapViewField, list] give 2. With no map field it falls back to super.
     */
    override fun findMapFieldIndex(screen: Screen): Int =
        screen.fields.indexOfFirst { it.type == "mapViewField" }
            .takeIf { it != -1 }
            ?.let { it + 1 }
            ?: super.findMapFieldIndex(screen)

    /**
     * Adds every descendant of the map overlay to the base set of excluded views.
     */
    override fun getExcludedViews(): MutableSet<View> {
        val views = super.getExcludedViews()
        views.addAll(mapOverlay?.descendants ?: emptySequence())
        return views
    }

    /**
     * Overlay children count as touchable only while the overlay is visible and has children.
     */
    override fun getTouchableViews(): ArrayList<View> {
        val views = super.getTouchableViews()
        mapOverlay
            ?.takeIf { it.visibility == View.VISIBLE && it.childCount != 0 }
            ?.also { views.addAll(it.children) }
        return views
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStart() {
        super.onStart()
        requestTemplateFocus()
    }

    /**
     * Turns the location layer back on after activity events, but only while the map is showing
     * and fine location permission is granted.
     */
    override fun onActivityEvent(activityType: AppEvent, map: HashMap<EventSource?, Any?>?) {
        super.onActivityEvent(activityType, map)
        if (mapVisible) {
            if (host.hasFineLocationPermission()) {
                googleMap?.isMyLocationEnabled = true
            }
        }
    }

    /**
     * Each list item's params get the hidden flag for the current mode, so items built while the
     * map is showing start hidden.
     */
    override fun prepareItemField(dataModel: JSONObject, itemField: JSONObject, itemIndex: Int, screenIndex: Int) {
        super.prepareItemField(dataModel, itemField, itemIndex, screenIndex)
        updateHiddenParam(itemField)
    }

    /**
     * Turns the location layer off when the screen is hidden.
     */
    override fun onScreenHidden() {
        super.onScreenHidden()
        if (host.hasFineLocationPermission()) {
            googleMap?.isMyLocationEnabled = false
        }
    }

    /**
     * New field views start GONE in map mode. Their translations are cleared because the slide
     * animation leaves offsets on rows.
     */
    override fun createFieldView(field: FormField): View? {
        return super.createFieldView(field)?.apply {
            visibility = if (mapVisible) View.GONE else View.VISIBLE
            translationY = 0f
            translationX = 0f
        }
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    /**
     * Order matters here. Pharmacy list data must be merged into the screen before super loads it,
     * because the template data under name() is read afterwards to parse pharmacies. Entries the
     * parser rejects are dropped by mapNotNull.
     */
    override fun loadScreenData(screen: Screen?) {
        screen?.also { addPharmacyListData(it) }
        super.loadScreenData(screen)
        val data = currentTemplate()?.data?.get(name())
        val pharmacyList = data?.mapNotNull {
            PharmacyParser.fromJsonOrNull(it) as Pharmacy?
        }
        pharmacies.addAll(pharmacyList ?: emptyList())
        TdLog.debug(this, "pharmacies=$pharmacies")
        // Set before initMapMode so addMapControls has a parent for the overlay.
        parentContainer = screenView as? ViewGroup
        //Setting up the views
        val segmentedControl = fields.values.firstOrNull { it is SegmentedFieldView } as? SegmentedFieldView
        val mapField = fields.values.firstOrNull { it is MapViewField } as? MapViewField
        // Position of the map view among the container's children, or -1 when no MapViewField
        // exists.
        mapIndex = mapField?.let { screenItemsContainer.indexOfChild(it) } ?: -1
        listStartIndex = if (mapIndex >= 0) mapIndex + 1 else mapIndex
        val isAccessibilityActive = Present.isAppInAccessibilityMode() || Present.isTalkbackEnabled
        // The map is used only with a map field, in AppUtils.tabletMode(), when
        // AppUtils.supportpModeOrNotTouchscreen(activity) passes, and with neither app
        // accessibility mode nor TalkBack active. Otherwise the screen stays list-only.
        val shouldShowMap = mapField != null &&
                AppUtils.tabletMode() && AppUtils.supportpModeOrNotTouchscreen(activity) &&
                !isAccessibilityActive

        if (shouldShowMap && mapField != null) {
            initMapMode(mapField)
        } else {
            // List-only path: the segmented control and the map row are hidden. mapOverlay is
            // still null here unless map controls were added earlier.
            segmentedControl?.visibility = View.GONE
            val mapRange = mapIndex until listStartIndex
            if ((0 until screenItemsContainer.childCount).containsRange(mapRange)) {
                for (i in mapRange) {
                    screenItemsContainer.getChildAt(i).visibility = View.GONE
                }
                mapOverlay?.visibility = View.GONE
            }
        }
        // The listener is bound in both modes, even though the control is hidden in list-only
        // mode.
        segmentedControl?.also { bindSelectionListener(it) }
    }

    /**
     * Re-enables the navigator unless AppUtils.sdrEnabled() is true, and turns off the location
     * layer before the base class handles the response.
     */
    override fun onResponse(response: ApiResponse) {
        if (!AppUtils.sdrEnabled()) {
            host.navigator.setEnabled(true)
        }
        if (host.hasFineLocationPermission()) {
            googleMap?.isMyLocationEnabled = false
        }
        super.onResponse(response)
    }

    override fun addRequestParams(request: ApiRequest) {
        super.addRequestParams(request)
        // A user counts as an e-user only when both erx keys are in formValues. Those two values
        // are then sent instead of pharmacy_id.
        val isEUser = formValues.containsKey("erx_vendor_id") && formValues.containsKey("erx_vendor_code")
        if (isEUser) {
            request.params["erx_vendor_id"] = formValues["erx_vendor_id"]
            request.params["erx_vendor_code"] = formValues["erx_vendor_code"]
        } else {
            request.params["pharmacy_id"] = formValues["pharmacy_id"]
        }
        // Builds pharmacy_view from the stored address parts, using "" for any part that is
        // missing or not a String. PrimaryPhone is used only when it has exactly 10 characters,
        // for example "5551234567" becomes "(555) 123-4567". Any other length leaves the phone
        // out.
        request.params["pharmacy_view"] = AddressFormatter.format(
            formValues["StoreName"] as? String ?: "",
            formValues["Address|AddressLine1"] as? String ?: "",
            formValues["Address|AddressLine2"] as? String ?: "",
            formValues["Address|City"] as? String ?: "",
            formValues["Address|State"] as? String ?: "",
            formValues["Address|ZipCode"] as? String ?: "",
            (formValues["PrimaryPhone"] as? String)?.takeIf { it.length == 10 }?.let {
                val npa = it.substring(0, 3)
                val nxx = it.substring(3, 6)
                val line = it.substring(6, it.length)
                "($npa) $nxx-$line"
            } ?: ""
        )
    }

    override fun onFieldAction(action: FieldAction?, field: FormField?) {
        // Only the "selectMarker" action with both arguments non-null is handled here. Every other
        // case goes to super.
        if (action != null && field != null && action.value == "selectMarker") {
            onSelectMarker(field)
        } else {
            super.onFieldAction(action, field)
        }
    }

    /**
     * Merges screen.data's "pharmacy_list_data" array into the screen as list data under this
     * field's name. A non-null value that is not a JSONArray fails the cast with
     * ClassCastException.
     */
    private fun addPharmacyListData(screen: Screen) {
        val data = screen.data["pharmacy_list_data"] as JSONArray?
        data?.also { ScreenDataUtil.addListData(screen, it, name()) }
    }

    private fun bindSelectionListener(segmentedControl: SegmentedFieldView) {
        // The callback passes this instance so onSelectionChanged dispatches to this field.
        segmentedControl.setOnSelectionChangeListener {
            onSelectionChanged(segmentedControl, this)
        }
    }

    /**
     * Sets mapVisible before the view work. It records and hides every list row, then attaches the
     * map and builds the overlay. setMapView relies on pharmacies already being parsed by
     * loadScreenData.
     */
    private fun initMapMode(mapView: MapViewField) {
        mapVisible = true
        val listRange = listStartIndex until screenItemsContainer.childCount
        if ((0 until screenItemsContainer.childCount).containsRange(listRange)) {
            for (i in listRange) {
                screenItemsContainer.getChildAt(i).also { child ->
                    savedVisibilities[child] = child.visibility
                    child.visibility = View.GONE
                }
            }
        }
        setMapView(mapView)
        addMapControls()
    }

    /**
     * Always reports the touch as consumed.
     */
    private fun consumeTouch(view: View, event: MotionEvent): Boolean {
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun addMapControls() {
        // Full-width container anchored to the bottom. It starts GONE and is moved down by its own
        // height until a card is shown.
        val container = LinearLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }

        // The manualPharmacy field is added to the overlay with left padding 2 and bottom padding
        // 6.
        screens.fieldForFieldName("manualPharmacy")?.also {
            FieldUtils.copyOf(it).apply {
                padding.run {
                    left = 2f
                    bottom = 6f
                }
            }.also {
                addFieldView(container, null, it)
            }
        }

        // The submit field is added a second time, named map_submit and given bottom padding 16.
        screens.fieldForFieldName("submit")?.also {
            FieldUtils.copyOf(it).apply {
                name = "map_submit"
                padding.bottom = 16f
            }.also {
                addFieldView(container, null, it)
            }
        }

        // Consuming every touch keeps taps on the overlay from reaching the map beneath it.
        container.setOnTouchListener { v, event ->
            consumeTouch(v, event)
        }
        parentContainer?.addView(container)

        // Height is known only after layout. If the container is already laid out it is shifted
        // now. Otherwise a one-shot layout listener removes itself and shifts the container by its
        // measured height.
        if (ViewCompat.isLaidOut(container) && !container.isLayoutRequested) {
            container.translationY = container.height.toFloat()
        } else {
            container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    view.translationY = view.height.toFloat()
                }
            })
        }

        mapOverlay = container
    }

    /**
     * Values other than "MAP" and "LIST" are ignored.
     */
    private fun onSelectionChanged(control: SegmentedFieldView, screen: PharmacyMapField) {
        when (control.fieldValue) {
            "MAP" -> screen.showMapScreen()
            "LIST" -> screen.showListScreen()
        }
    }

    /**
     * Runs only when no slide is running, the map is showing and a map view exists. The map's
     * current height is pinned in its layoutParams so restoring list rows does not resize it
     * mid-slide. Rows are restored, placed by resetScreenLayout, and slid from 0 to -width. With
     * width 1000, at offset -400 the map is at -400 and the list at 600. At the end the map is at
     * -1000 and the list at 0.
     */
    private fun showListScreen() {
        if (!slideAnimator.isRunning && mapVisible && mapView != null) {
            if (host.hasFineLocationPermission()) {
                googleMap?.isMyLocationEnabled = false
            }
            mapView?.also { it.layoutParams.height = it.height }

            val listRange = listStartIndex until screenItemsContainer.childCount
            if ((0 until screenItemsContainer.childCount).containsRange(listRange)) {
                for (i in listRange) {
                    screenItemsContainer.getChildAt(i).also { child ->
                        child.visibility = savedVisibilities[child] ?: View.VISIBLE
                    }
                }
            }

            resetScreenLayout()

            // cancel() comes first, then this transition's end listener is added and the values
            // are set.
            slideAnimator.apply {
                cancel()
                setFloatValues(0f, -screenItemsContainer.width.toFloat())
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        // mapVisible changes only once the slide has finished. The map row and
                        // overlay are then hidden and list translations cleared.
                        mapVisible = false

                        val mapRange = mapIndex until listStartIndex
                        if ((0 until screenItemsContainer.childCount).containsRange(mapRange)) {
                            for (i in mapRange) {
                                screenItemsContainer.getChildAt(i).visibility = View.GONE
                            }
                            mapOverlay?.visibility = View.GONE
                        }

                        val listItems = listStartIndex until screenItemsContainer.childCount
                        if ((0 until screenItemsContainer.childCount).containsRange(listItems)) {
                            for (i in listItems) {
                                val child = screenItemsContainer.getChildAt(i)
                                child.translationX = 0f
                                child.translationY = 0f
                            }
                        }
                        // Removing the listeners keeps this end handler from firing again on the
                        // next switch.
                        animation.removeAllListeners()
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}
                })
            }.start()
        }
    }

    /**
     * Mirror of showListScreen with the same guard, except the map must be hidden. It records list
     * visibilities, then slides from -width to 0. With width 1000 the map moves from -1000 to 0
     * while the list goes from 0 to 1000. The list rows are hidden when the slide ends.
     */
    private fun showMapScreen() {
        if (!slideAnimator.isRunning && !mapVisible && mapView != null) {
            if (host.hasFineLocationPermission()) {
                googleMap?.isMyLocationEnabled = true
            }

            val listRange = listStartIndex until screenItemsContainer.childCount
            if ((0 until screenItemsContainer.childCount).containsRange(listRange)) {
                for (i in listRange) {
                    screenItemsContainer.getChildAt(i).also { child ->
                        savedVisibilities[child] = child.visibility
                    }
                }
            }

            resetScreenLayout()

            slideAnimator.apply {
                cancel()
                setFloatValues(-screenItemsContainer.width.toFloat(), 0f)
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        mapVisible = true

                        val listItems = listStartIndex until screenItemsContainer.childCount
                        if ((0 until screenItemsContainer.childCount).containsRange(listItems)) {
                            for (i in listItems) {
                                screenItemsContainer.getChildAt(i).visibility = View.GONE
                            }
                        }

                        animation.removeAllListeners()
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}
                })
            }.start()
        }
    }

    /**
     * Calls onCreate(null) and onStart on the map view before getMapAsync. googleMap stays null
     * until the callback runs, which is why other methods use googleMap?. The callback sets up the
     * location layer when permitted, then the map type, buildings and compass.
     */
    private fun setMapView(view: MapViewField) {
        mapView = view
        mapView?.also { textField ->
            textField.onCreate(null)
            textField.onStart()
            textField.getMapAsync { map ->
                googleMap = map
                if (host.hasFineLocationPermission()) {
                    map.isMyLocationEnabled = true
                    map.uiSettings.isMyLocationButtonEnabled = true
                }
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                map.isBuildingsEnabled = true
                map.uiSettings.isCompassEnabled = true
                // Starts at a fixed coordinate with zoom 15. fitMapBounds then replaces this view.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.748368, -73.985809), 15f))

                map.clear()

                // Pharmacies at exactly (-1.0, -1.0) get no marker. Each marker's title is the
                // pharmacy_id, which onMarkerClick uses for pharmacies without a stored marker.
                pharmacies.forEach { p ->
                    if (!(p.lat == -1.0 && p.lng == -1.0)) {
                        p.marker = map.addMarker(
                            MarkerOptions()
                                .position(LatLng(p.lat, p.lng))
                                .title(p.pharmacy_id)
                        )
                    }
                }
                fitMapBounds()
                map.setOnMarkerClickListener { marker ->
                    onMarkerClick(marker)
                }
            }
        }
    }

    /**
     * Finds the pharmacy by marker identity, or, when a pharmacy has no stored marker, by its
     * pharmacy_id matching the marker title. The last match wins, and pharmacyIndex stays -1 with
     * no match. It then highlights the marker, shows the card, applies the data, moves list
     * pagination to that index, rebuilds the map field's event states for it and triggers
     * onMarkerSelect. Returning true tells the map the click was handled.
     */
    private fun onMarkerClick(marker: Marker): Boolean {
        host.hideKeyboard()
        var pharmacyIndex = -1
        var selectedPharmacy: Pharmacy? = null

        pharmacies.forEachIndexed { index, pharmacy ->
            if ((pharmacy.marker != null && pharmacy.marker == marker) ||
                (pharmacy.marker == null && pharmacy.pharmacy_id == marker.title)
            ) {
                pharmacyIndex = index
                selectedPharmacy = pharmacy
            }
        }

        selectMarker(marker, animate = true)
        selectedPharmacy?.also {
            showPharmacyCard(it, animate = true)
            applyPharmacyData(it)
        }

        //Reset event states
        listPagination()?.goToPage(pharmacyIndex)

        // States come from the map field's JSON, run through deepCopy and updateEventStates for
        // pharmacyIndex of pharmacies.size. Their actionEventStates array is then applied by
        // resetEventStates.
        val actionStates = mapView?.getField()?.let { FieldUtils.jsonOf(it) }?.deepCopy()?.let { states ->
            FieldCreator.updateEventStates(states, pharmacyIndex, pharmacies.size)
            states.getJSONArray("actionEventStates")
        }

        mapView?.getField()?.resetEventStates(actionStates)

        //Trigger new action event
        val action = ActionEventState("onMarkerSelect")
        triggerActionEvent(action, mapView?.getField()?.actionDestinations())

        return true
    }

    /**
     * Resets every stored marker to the default icon, then colors the chosen one by
     * screens.barColor: "green" uses HUE_GREEN, "purple" uses hue 260, and anything else uses
     * HUE_CYAN.
     */
    private fun selectMarker(marker: Marker, animate: Boolean) {
        pharmacies.forEach { pharmacy ->
            pharmacy.marker?.setIcon(BitmapDescriptorFactory.defaultMarker())
        }
        when (screens.barColor) {
            "green" -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            "purple" -> marker.setIcon(
                BitmapDescriptorFactory.defaultMarker(
                    260f
                )
            )

            else -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN))
        }
        moveCameraToMarker(marker, animate)
    }

    private fun moveCameraToMarker(marker: Marker, animate: Boolean) {
        googleMap?.also { map ->
            val zoomLevel = map.cameraPosition.zoom.coerceAtLeast(14f)
            val update = CameraUpdateFactory.newLatLngZoom(marker.position, zoomLevel)
            if (animate) {
                map.animateCamera(update, 400, null)
            } else {
                map.moveCamera(update)
            }
        }
    }

    private fun requestTemplateFocus() {
        // Focus moves only when app accessibility mode is on and TalkBack is off. It goes to the
        // first child carrying a non-empty templated view type tag.
        if (Present.isAppInAccessibilityMode() || Present.isTalkbackEnabled) {
            if (Present.isAppInAccessibilityMode() && !Present.isTalkbackEnabled) {
                // Focus the first view that carries a templated view type
                screenItemsContainer.children.find { view ->
                    !(view.getTag(R.id.gardafen_templated_view_type_tag) as? String).isNullOrEmpty()
                }?.takeAccessibilityFocus()
            }
        }
    }

    /**
     * Returns early when the same pharmacy is asked for again. selectedPharmacyIndex is updated
     * before the overlay, map view and template null checks. It builds the "map" item field for
     * this index, swaps it in as the overlay's first child above the buttons, and then sets the
     * map's bottom padding so map content stays clear of the card.
     */
    private fun showPharmacyCard(selection: Pharmacy, animate: Boolean) {
        val index = pharmacies.indexOf(selection)
        if (selectedPharmacyIndex == index) {
            return
        }
        selectedPharmacyIndex = index

        val overlay = mapOverlay ?: return
        val map = mapView ?: return
        val screen = currentTemplate() ?: return

        val cardItem = FieldCreator.createItemField(screen, index, "map", name()) ?: return

        // Drop the previously shown card before adding the new one
        var removedCard = false
        val children = overlay.iterator()
        children.forEachRemaining { child ->
            if (!removedCard && child.getTag(R.id.gardafen_templated_view_type_tag) != null) {
                children.remove()
                removedCard = true
            }
        }

        addFieldView(overlay, 0, cardItem)
        // The overlay is made visible only in map mode. In list mode it stays hidden behind the
        // list.
        if (mapVisible) {
            overlay.visibility = View.VISIBLE
        }
        layoutListener?.also {
            overlay.removeOnLayoutChangeListener(it)
        }
        // deviation is how far the parent's bottom lies below the map's bottom in screen terms.
        // Bottom padding is the overlay height minus deviation, floored at 0. For example, height
        // 300, parent bottom 1900, map.bottom 1500 and mapRect.top 200 give deviation 200 and
        // padding 100.
        layoutListener = if (ViewCompat.isLaidOut(overlay) && !overlay.isLayoutRequested) {
            val parentRect = parentContainer?.screenRect() ?: Rect()
            val mapRect = (map.parent as? View)?.screenRect() ?: Rect()

            val deviation = parentRect.bottom - (map.bottom + mapRect.top)
            val height = overlay.height.toFloat()
            // Slides in over 400 ms only when animation is requested and the overlay is not
            // visible yet. Padding grows as the card rises. At an animated value of 150 it is 300
            // - 150 - 200 = -50, floored to 0. Otherwise the overlay snaps to 0 with the final
            // padding.
            if (animate && overlay.visibility != View.VISIBLE) {
                overlay.translationY = height
                ValueAnimator.ofFloat(height, 0f).apply {
                    duration = 400
                    addUpdateListener {
                        val animationHeight = it.animatedValue as Float
                        overlay.translationY = animationHeight
                        map.setPadding(
                            map.paddingLeft, map.paddingTop, map.paddingRight,
                            (height - animationHeight - deviation).coerceAtLeast(0f).toInt()
                        )
                    }
                }.start()
            } else {
                overlay.translationY = 0f
                val padding = (height - deviation).coerceAtLeast(0f).toInt()
                map.setPadding(map.paddingLeft, map.paddingTop, map.paddingRight, padding)
            }
            // Nothing is left pending when the overlay was already laid out.
            null
        } else {
            // Deferred copy of the same computation. It runs once after the overlay's next layout,
            // when its height is real, and then removes itself.
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    val parentRect = parentContainer?.screenRect() ?: Rect()
                    val mapRect = (map.parent as? View)?.screenRect() ?: Rect()

                    val deviation = parentRect.bottom - (map.bottom + mapRect.top)
                    val height = overlay.height.toFloat()
                    if (animate && overlay.visibility != View.VISIBLE) {
                        overlay.translationY = height
                        ValueAnimator.ofFloat(height, 0f).apply {
                            duration = 400
                            addUpdateListener {
                                val animationHeight = it.animatedValue as Float
                                overlay.translationY = animationHeight
                                map.setPadding(
                                    map.paddingLeft, map.paddingTop, map.paddingRight,
                                    (height - animationHeight - deviation).coerceAtLeast(0f).toInt()
                                )
                            }
                        }.start()
                    } else {
                        overlay.translationY = 0f
                        val padding = (height - deviation).coerceAtLeast(0f).toInt()
                        map.setPadding(map.paddingLeft, map.paddingTop, map.paddingRight, padding)
                    }
                }
            }.also {
                overlay.addOnLayoutChangeListener(it)
            }
        }
    }

    /**
     * Collects every pharmacy whose lat and lng both differ from -1. top and left track the
     * smallest latitude and longitude, bottom and right the largest.
     */
    private fun fitMapBounds() {
        val map = googleMap ?: return
        val boundsBuilder = LatLngBounds.Builder()
        var top = 90.0
        var left = 180.0
        var bottom = -90.0
        var right = -180.0

        pharmacies.forEach { p ->
            if (p.lat != -1.0 && p.lng != -1.0) {
                boundsBuilder.include(LatLng(p.lat, p.lng))
                if (p.lat < top) {
                    top = p.lat
                }
                if (p.lng < left) {
                    left = p.lng
                }
                if (p.lat > bottom) {
                    bottom = p.lat
                }
                if (p.lng > right) {
                    right = p.lng
                }
            }
        }

        // Keep a minimum area around the center of the markers
        if (pharmacies.size > 0) {
            val latCenter = (bottom + top) / 2.0
            val lngCenter = (right + left) / 2.0

            val latExtent = 0.0125 / 2.0
            val lngExtent = 0.0125 / 2.0

            boundsBuilder.include(LatLng(latCenter - latExtent, lngCenter - lngExtent))
            boundsBuilder.include(LatLng(latCenter + latExtent, lngCenter + lngExtent))
        }

        // Bounds are applied with 42.5 dp padding. An IllegalStateException, such as from build()
        // with no included points, is swallowed and leaves the camera where it was.
        try {
            map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    boundsBuilder.build(),
                    DensityUtils.dpToPx(42.5f).roundToInt()
                )
            )
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Prepares a slide. List rows are lifted by the map's height plus its vertical margins so they
     * share the map's slot, and pushed one container width to the right. The map row and overlay
     * become visible. For example, a map of height 800 with margins 16 and 16 gives yOffset -832.
     */
    private fun resetScreenLayout() {
        val map = mapView ?: return
        val params = map.layoutParams as LinearLayout.LayoutParams
        val mapHeight = map.height

        val mapMargins = params.topMargin + params.bottomMargin
        val yOffset = -(mapHeight + mapMargins).toFloat()
        val xOffset = screenItemsContainer.width.toFloat()

        val listRange = listStartIndex until screenItemsContainer.childCount
        if ((0 until screenItemsContainer.childCount).containsRange(listRange)) {
            for (i in listRange) {
                val child = screenItemsContainer.getChildAt(i)
                child.translationY = yOffset
                child.translationX = xOffset
            }
        }

        val mapRange = mapIndex until listStartIndex
        if ((0 until screenItemsContainer.childCount).containsRange(mapRange)) {
            for (i in mapRange) {
                screenItemsContainer.getChildAt(i).visibility = View.VISIBLE
            }
            mapOverlay?.visibility = View.VISIBLE
        }
    }

    /**
     * Map rows and the overlay sit at offset, while list rows sit at width + offset. The two views
     * therefore move together exactly one container width apart.
     */
    private fun onSlideAnimation(animator: ValueAnimator) {
        val offset = animator.animatedValue as Float
        val width = screenItemsContainer.width
        val secondaryOffset = width + offset

        val mapRange = mapIndex until listStartIndex
        if ((0 until screenItemsContainer.childCount).containsRange(mapRange)) {
            for (i in mapRange) {
                screenItemsContainer.getChildAt(i).translationX = offset
            }
            mapOverlay?.translationX = offset
        }

        val listRange = listStartIndex until screenItemsContainer.childCount
        if ((0 until screenItemsContainer.childCount).containsRange(listRange)) {
            for (i in listRange) {
                screenItemsContainer.getChildAt(i).translationX = secondaryOffset
            }
        }
    }

    /**
     * Reads the field's templated data model and passes it through the JSONObject deserializer
     * registered in JsonDeserializers. If none is registered, the error is logged and the raw
     * JSONObject is used. It returns when the data is not a JSONObject or matches no pharmacy's
     * rawData. Unlike a marker tap, selection here moves the camera without animation.
     */
    private fun onSelectMarker(field: FormField) {
        val data = AppUtils.fieldData(field, "templated_field_data_model_key")
        val jsonObject = (data as? JSONObject)?.let { json ->
            val deserializers = JsonDeserializers
            runCatching {
                @Suppress("UNCHECKED_CAST")
                deserializers.jsonDeserializableMap[JSONObject::class] as JsonDeserializer<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializer::class.simpleName}] found for class ${JSONObject::class}. " +
                                "It should be added manually to ${JsonDeserializers::class.qualifiedName}" +
                                ".jsonDeserializableMap"
                    )
            }.onFailure {
                TdLog.error(deserializers, it.message)
            }.getOrNull()?.fromJsonOrNull(json)
        } ?: data as? JSONObject ?: return
        val pharmacy = pharmacies.find { it.rawData == jsonObject } ?: return
        pharmacy.marker?.also { selectMarker(it, false) }
        showPharmacyCard(pharmacy, false)
        applyPharmacyData(pharmacy)
    }

    /**
     * Replaces formValues with the selected pharmacy's raw data, which addRequestParams reads. If
     * toMap throws, formValues stays cleared.
     */
    private fun applyPharmacyData(pharmacy: Pharmacy) {
        val jsonData = pharmacy.rawData
        try {
            formValues.clear()
            formValues = JsonUtil.toMap(jsonData)
        } catch (e: Exception) {
        }

        // Stores the same raw data as "selectedData" in a fresh screens.action.data object.
        // Failures are ignored.
        try {
            screens.action.data = JSONObject()
            screens.action.data.put("selectedData", jsonData)
        } catch (je: Exception) {
        }
    }

    companion object
}
