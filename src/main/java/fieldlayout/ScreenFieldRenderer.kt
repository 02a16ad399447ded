/*
 * Turns FormField data into Android views and places them in screen containers. addField picks a
 * view factory by the field's type string. It then gives the view an id, style, background,
 * content description, click handling, tags and visibility, and registers it with the screen
 * controller. addContainerFields renders every child of a container through addField, builds the
 * container's ConstraintSet from each child's layout (size, parent alignment, sibling anchors,
 * barriers) and applies it once at the end. The Helper companion holds the insertion and margin
 * routines, including single-line rows and item groups. rearrangeSection reorders the root
 * layout's field views to match the main section.
 */
package fieldlayout

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Section
import com.gardafen.members.sdk.views.ActionFieldView
import com.gardafen.members.sdk.views.TokenWebView
import com.gardafen.members.sdk.views.AvatarTitleView
import com.gardafen.members.sdk.views.ButtonFieldView
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.CarouselField
import com.gardafen.members.sdk.views.CellWithCheckView
import com.gardafen.members.sdk.views.ChatTextView
import com.gardafen.members.sdk.views.ChipGroupView
import com.gardafen.members.sdk.views.ClickableFieldView
import com.gardafen.members.sdk.views.CompositeFieldView
import com.gardafen.members.sdk.views.CtaFieldView
import com.gardafen.members.sdk.views.DatePickerField
import com.gardafen.members.sdk.views.DecoratorView
import com.gardafen.members.sdk.views.DotsLoadingView
import com.gardafen.members.sdk.views.FabFieldView
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormCheckboxContainerView
import com.gardafen.members.sdk.views.FormImageView
import com.gardafen.members.sdk.views.FormStatusField
import com.gardafen.members.sdk.views.FormTextField
import com.gardafen.members.sdk.views.HtmlTextFieldView
import com.gardafen.members.sdk.views.ImageFieldView
import com.gardafen.members.sdk.views.InfoCardView
import com.gardafen.members.sdk.views.LabelFieldView
import com.gardafen.members.sdk.views.ListFieldView
import com.gardafen.members.sdk.views.MapViewField
import com.gardafen.members.sdk.views.MenuButtonView
import com.gardafen.members.sdk.views.MultiValueFormField
import com.gardafen.members.sdk.views.NumberFieldView
import com.gardafen.members.sdk.views.OptionCellView
import com.gardafen.members.sdk.views.PersonThumbnailView
import com.gardafen.members.sdk.views.PhotoFieldView
import com.gardafen.members.sdk.views.PhotoPickerField
import com.gardafen.members.sdk.views.PickerFieldView
import com.gardafen.members.sdk.views.ProgressSpinnerField
import com.gardafen.members.sdk.views.RadioButtonFieldView
import com.gardafen.members.sdk.views.SegmentedFieldView
import com.gardafen.members.sdk.views.SliderFieldView
import com.gardafen.members.sdk.views.calendar.CalendarPickerSlotsField
import com.gardafen.members.sdk.views.SwitchFieldView
import com.gardafen.members.sdk.views.SystemServiceMessageView
import com.gardafen.members.sdk.views.TabBarView
import com.gardafen.members.sdk.views.TextFieldView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.WebFormView
import com.gardafen.members.sdk.views.WebImageView
import com.gardafen.members.sdk.views.calendar.CalendarFieldView
import com.gardafen.members.sdk.views.calendar.CalendarPickerField
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import app.attachment.AppUtils
import common.AttachmentLayouts
import app.attachment.ColorUtils
import app.attachment.FormFieldView
import app.attachment.TdLog
import res.DimenRes
import res.DrawableRes
import res.IdRes
import core.SelectFieldView
import events.ScreenEvent
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import com.gardafen.members.sdk.views.ChatBubbleView
import app.fields.layout.FieldLayoutFactory
import org.json.JSONObject
import panels.BorderedPanelView
import app.screen.BaseScreen
import app.screens.ScreenActions
import app.util.ActionHelper
import app.util.LayoutApplier
import util.applyActionTags
import util.setImportantNoHideDescendants
import widgets.ActionButton
import kotlin.math.roundToInt

// Renders form fields into screen containers and applies their constraint layout rules
// (alignment, anchoring, sizing), click overlays and field actions.
class ScreenFieldRenderer(
    private val activity: MainActivity,
    val viewController: BaseScreen,
) : FieldRenderer {
    /**
     * The same object as viewController, held through its ScreenActions type. Factories that take
     * a host receive this, while factories that take the full BaseScreen receive viewController.
     */
    private val host: ScreenActions = viewController

    /**
     * Builds a field view and adds it to [root].
     *
     * @param root The parent container.
     * @param indexInRoot The index at which to add the created view, or null to append it.
     * @param field The field to render.
     * @return Whether the field view was added directly to [root].
     */
    override fun addField(root: ViewGroup, indexInRoot: Int?, field: FormField): Boolean {
        // Factories and the Helper methods take -1 to mean append, which matches
        // ViewGroup.addView's handling of a -1 index.
        val index = indexInRoot ?: -1
        // For either dropdown-conditional option, the field's top and bottom padding and its top
        // margin are zeroed before any view is built, so factories that read them see zero.
        if (field.params.contains("DropdownConditional") || field.params.contains("DropdownConditionalSwitch")) {
            val padding = field.padding
            padding.top = 0.0f
            padding.bottom = 0.0f
            field.topMargin = 0
        }
        // The top margin is settled before dispatch so every factory reads it: zero when vertical
        // padding is skipped, otherwise whatever AttachmentLayouts gives for this root.
        if (field.params?.contains("TDFieldOptionSkipVerticalPadding") == true) {
            field.topMargin = 0
        } else {
            field.topMargin = AttachmentLayouts.topMarginFor(root)
        }

        // Each branch builds the view for one type string and returns whether it went directly
        // into root. A type with no branch builds nothing and yields false. The container and
        // composite factories receive this renderer itself, and addContainerFields is the method
        // here that renders a container's children.
        val added =
            when (field.type) {
                "callToActionButton" -> CtaFieldView.tryBind(activity, root, field, index)
                CallToActionButton.SETTINGS_BUTTON_TAG -> CallToActionButton.create(activity, root, field, index)
                "formTextField" -> com.gardafen.members.sdk.views.FormFieldView.addToRoot(activity, root, field, index, viewController)
                "text" -> addTextField(field, root, index)
                HtmlTextFieldView.TYPE_NAME -> HtmlTextFieldView.create(activity, root, field, index)
                FormCheckboxContainerView.containerTag -> FormCheckboxContainerView.create(activity, root, field, index, host)
                MultiValueFormField.MULTI_TYPE_NAME -> MultiValueFormField.attachTo(activity, root, field, index, viewController)
                DatePickerField.TYPE -> DatePickerField.addToRoot(activity, root, field, index)
                DotsLoadingView.TYPE -> DotsLoadingView.addToRoot(activity, root, field, index)
                "photoPicker" -> PhotoPickerField.create(activity, root, field, index, viewController)
                ListFieldView.TYPE_NAME -> ListFieldView.create(activity, root, field, index, host)
                "formImage" -> FormImageView.addToRoot(activity, root, field, index)
                MenuButtonView.typeName -> MenuButtonView.attachTo(activity, root, field, index)
                SelectFieldView.fieldType -> SelectFieldView.addToRoot(activity, root, field, index, host)
                FormStatusField.viewType -> FormStatusField.createAndAdd(activity, root, field, index)
                CellWithCheckView.TYPE_NAME -> CellWithCheckView.create(activity, root, field, index)
                NumberFieldView.TYPE -> NumberFieldView.addToRoot(activity, root, field, index)
                PickerFieldView.TYPE -> PickerFieldView.addToRoot(activity, root, field, index, viewController)
                "bar" -> addBarField(field, root, index)
                ButtonFieldView.typeName -> ButtonFieldView.attachTo(activity, root, field, index)
                CarouselField.type -> CarouselField.bind(activity, root, field, index)
                "webImage" -> WebImageView.addToRoot(activity, root, field, index)
                "image" -> ImageFieldView.create(activity, root, field, index, viewController)
                OptionCellView.typeName -> OptionCellView.attachTo(activity, root, field, index)
                SliderFieldView.SLIDER_TYPE -> SliderFieldView.insertInto(activity, root, field, index)
                LabelFieldView.TYPE -> LabelFieldView.addToRoot(activity, root, field, index)
                "mapViewField" -> MapViewField.addToRoot(activity, root, field, index)
                WebFormView.WEB_VIEW_FIELD_TYPE -> WebFormView.create(activity, root, field, index, viewController)
                "authenticatedWebView" -> TokenWebView.show(activity, root, field, index, viewController)
                PhotoFieldView.TYPE -> PhotoFieldView.create(activity, root, field, index)
                "segmentControlField" -> SegmentedFieldView.createAndAttach(activity, root, field, index)
                RadioButtonFieldView.getFieldType() -> RadioButtonFieldView.create(activity, root, field, index, viewController)
                ProgressSpinnerField.getTypeName() -> ProgressSpinnerField.create(activity, root, field, index, host)
                ActionFieldView.TYPE_NAME -> ActionFieldView.create(activity, root, field, index)
                SwitchFieldView.TYPE -> SwitchFieldView.addToRoot(activity, root, field, index, host)
                // The chat text, system service message and FAB factories get no index, so their
                // placement does not follow indexInRoot.
                ChatTextView.TYPE -> ChatTextView.attachTo(activity, root, field)
                TextFieldView.TYPE -> TextFieldView.create(activity, root, field, index)
                FooterIconButton.FOOTER_ICON_BUTTON_TYPE -> FooterIconButton.create(activity, root, field, index)
                TabBarView.typeName -> TabBarView.attachTo(activity, root, field, index, host)
                AvatarTitleView.TYPE -> AvatarTitleView.attachTo(activity, root, field, index)
                "messageRoomBubble" -> FieldLayoutFactory.attachFieldView(activity, root, field, index, viewController)
                ChatBubbleView.chatBubbleTag -> ChatBubbleView.addBubbleTo(activity, root, field, index, viewController)
                "suggestionChips" -> ChipGroupView.attachTo(activity, root, field, index, host)
                CalendarFieldView.fieldType -> CalendarFieldView.addToRoot(activity, root, field, index, host)
                CalendarPickerField.formName -> CalendarPickerField.attach(activity, root, field, index, host)
                CalendarPickerSlotsField.getFormKey() -> CalendarPickerSlotsField.create(activity, root, field, index, host)
                "dateDelimiter" -> DateDelimiterView.addToRoot(activity, root, field, index, host)
                "unread_message" -> UnreadMessageView.addToRoot(activity, root, field, index)
                "personThumbnail" -> PersonThumbnailView.addToRoot(activity, root, field, index)
                "borderedPanel" -> BorderedPanelView.addToRoot(activity, root, field, index, host)
                "container" -> FieldContainerView.addToRoot(activity, root, field, index, this)
                "containerSpacer" -> ClickableFieldView.create(activity, root, field, index)
                CompositeFieldView.fieldType -> CompositeFieldView.addToRoot(activity, root, field, index, this)
                "systemServiceMessage" -> SystemServiceMessageView.addToRoot(activity, root, field)
                InfoCardView.fieldType -> InfoCardView.addToRoot(activity, root, field, index)
                "FAB" -> FabFieldView.show(activity, root, field, host)
                "decoratorView" -> DecoratorView.addToRoot(activity, root, field, index)
                "cameraPreview" -> com.gardafen.members.sdk.views.FieldItemView.attach(activity, root, field, index)
                else -> false
            }

        // Everything below works on field.view as the factory left it. When it is null, only the
        // keyboard option at the end still runs.
        val view = field.view
        if (view != null) {
            // Constraint sets, anchors and barriers address views by id, so a view without one
            // gets a generated id before any layout rule touches it.
            if (view.id == View.NO_ID) {
                field.view.id = View.generateViewId()
            }
            val layout = field.layout
            if (layout != null) {
                // Text styling from the layout is applied only to TextView and CtaFieldView
                // instances; other views keep their own look.
                if (isTextLike(view)) {
                    LayoutApplier.applyStyle(view, layout)
                }
                val cornerRadius = layout.cornerRadius
                // A plain background color is set only when there is no corner radius (null or 0)
                // and the field is neither a slider nor a container. Rounded, slider and container
                // backgrounds are not painted here.
                if (layout.backgroundColor != null &&
                    (cornerRadius == null || cornerRadius == 0.0f) &&
                    field.type != SliderFieldView.SLIDER_TYPE &&
                    field.type != "container"
                ) {
                    view.setBackgroundColor(ColorUtils.parseColor(activity, field.layout?.backgroundColor))
                }
            }
            // The controller is told about the view after it has an id, style and background, but
            // before listeners, registration and the visibility options are set.
            viewController.onFieldViewCreated(field)

            // Content descriptions in the form "_Type_name" identify field views
            if (GardafenSdk.isInForeground && field.name != null) {
                // Example: type switchField with name notify gives "_SwitchField_notify". No
                // description is set for call-to-action buttons, for types starting with
                // settingsButton or footerIconButton, or for formTextField types that have
                // options.
                val type = field.type
                if (type != null && type.length >= 2 && field.type != "callToActionButton") {
                    if (!field.type.startsWith("settingsButton") &&
                        !field.type.startsWith("footerIconButton") &&
                        (!field.type.startsWith("formTextField") || field.options.size <= 0)
                    ) {
                        val typeName = field.type.substring(0, 1).uppercase() + field.type.substring(1)
                        field.view.contentDescription = "_" + typeName + "_" + field.name
                    }
                }
            }

            // Views rendered inside a FieldContainerView or CompositeFieldView are not put into
            // the controller's fields map at this step. Every other view is stored there under its
            // field name.
            if (root !is FieldContainerView && root !is CompositeFieldView) {
                viewController.fields[field.name] = field.view
            }

            // Click handling has three tiers, and the first that matches wins. A field action with
            // a non-empty type sends the click event and then runs that action. A call-to-action
            // button without one falls back to the screen's action. Otherwise an event-only
            // listener is set when ActionHelper builds a payload. The payload is rebuilt inside
            // each listener at click time.
            val action = field.action
            if (action != null && !action.type.isNullOrEmpty()) {
                field.setOnActionListener {
                    viewController.sendEvent(ScreenEvent.ON_CLICK_EVENT, ActionHelper.eventPayload(field))
                    viewController.executeAction(field.action, field)
                }
            } else if (field.type == "callToActionButton" && viewController.screenData.action != null) {
                TdLog.info(
                    this,
                    " setting screen action, type: ${viewController.screenData.action.type} : " +
                        "${viewController.screenData.action.value} for button: ${field.name}",
                )
                field.setOnActionListener {
                    viewController.sendEvent(ScreenEvent.ON_CLICK_EVENT, ActionHelper.eventPayload(field))
                    viewController.executeAction(viewController.screenData.action, field)
                }
            } else if (ActionHelper.eventPayload(field) != null) {
                field.setOnActionListener {
                    viewController.sendEvent(ScreenEvent.ON_CLICK_EVENT, ActionHelper.eventPayload(field))
                }
            }

            ActionHelper.actionTags(field)?.let { tags -> view.applyActionTags(tags) }

            // A templated_field_type param may be a JSON object or a plain string. A JSON object
            // is decoded with the String deserializer from JsonDeserializerRegistry; if none is
            // registered, the error is logged and the value becomes null. Any other value is used
            // only if it is a String, so a number yields null and no tag is set.
            val templatedFieldType: String? =
                when (val rawType = AppUtils.fieldParam(field, "templated_field_type")) {
                    is JSONObject -> {
                        val deserializer =
                            runCatching {
                                @Suppress("UNCHECKED_CAST")
                                JsonDeserializerRegistry.jsonDeserializableMap[String::class] as JsonDeserializer<String>?
                                    ?: throw IllegalStateException(
                                        "No [${JsonDeserializer::class.simpleName}] found for class ${String::class}. " +
                                            "It should be added manually to " +
                                            "${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap",
                                    )
                            }.onFailure { TdLog.error(JsonDeserializerRegistry, it.message) }
                                .getOrNull()
                        deserializer?.fromJsonOrNull(rawType)
                    }
                    else -> rawType as? String
                }
            if (templatedFieldType != null) {
                view.setTag(IdRes.templatedFieldType, templatedFieldType)
            }

            if (field.params?.contains("TDFieldOptionIsNotAccessible") == true) {
                view.setImportantNoHideDescendants()
            }
            // Hidden fields become GONE and take no space. For container children,
            // addContainerFields repeats this in the constraint set.
            if (field.params?.contains("TDFieldOptionHidden") == true) {
                view.visibility = View.GONE
            }
        }
        // The keyboard is dismissed whenever the option is present, even when no view was created.
        if (field.params.contains("TDFieldOptionDismissKeyboard")) {
            AppUtils.hideKeyboard(activity)
        }
        // False for unknown types; otherwise it is whatever the factory reported.
        return added
    }

    /**
     * Does nothing when the screen asks to ignore its layout or when no main section can be found.
     * Otherwise it compares orders and rebuilds the root layout only if they differ.
     */
    override fun rearrangeSection() {
        // If team request to ignore screen layout this method should not execute
        if (viewController.screenData.params.contains("TDScreenOptionIgnoreScreenLayout")) return

        val screenLayout = viewController.rootLayout
        val mainSection = findMainSection() ?: return

        // find all field views tagged with a name and view
        val currentFields = collectFieldViews(screenLayout)
        // Only names present both among the layout's field views and in the section are compared.
        // Example: children [b, a] with section fields [a, b, c] give old [b, a] and new [a, b].
        // The views are re-added as a then b, and c is skipped because it has no view.
        val newFieldsOrder = ArrayList<String>()
        val oldFieldsOrder = ArrayList<String>()
        for ((key) in currentFields) oldFieldsOrder.add(key)
        for (name in mainSection.fields) {
            if (oldFieldsOrder.contains(name)) {
                newFieldsOrder.add(name)
            }
        }

        // List equality checks order as well as content, so a pure reordering is enough to trigger
        // the rebuild.
        val shouldRearrange = newFieldsOrder != oldFieldsOrder

        TdLog.info(
            this,
            "shouldRearrange on width(${viewController.screenWidth}) change: $shouldRearrange, section fields: ${mainSection.fields}",
        )

        if (shouldRearrange) {
            // After removeAllViews, only views found in currentFields whose names appear in the
            // main section are added back, in section order. Other children are not re-added.
            screenLayout.removeAllViews()
            for (name in mainSection.fields) {
                val view = currentFields.firstOrNull { pair -> name == pair.first }?.second
                if (view != null) {
                    try {
                        screenLayout.addView(view)
                    } catch (e: Exception) {
                        // Protect against crash
                    }
                }
            }
        }
    }

    /**
     * Adds [containerFields] to [container] and constrains them according to their layouts.
     *
     * @param container The container to render into.
     * @param field The field that defines the container.
     * @param containerFields The fields rendered inside the container.
     */
    fun addContainerFields(
        container: FieldContainerView,
        field: FormField,
        containerFields: List<FormField>,
    ) {
        // The container gets a fresh id every time it is filled, replacing any id it had before.
        container.id = View.generateViewId()

        // Every child is rendered before any constraint is set. An anchor can therefore name a
        // sibling that comes later in the list, because its view and id already exist when the
        // lookup runs. A null index appends children in list order.
        for (childField in containerFields) {
            addField(container, null, childField)
        }

        // Adds a clickable overlay filling the container when the field
        // has an action or an accessibility label.
        addClickOverlay(field, container)

        // should check the related param to define
        // how the container should measure the focus
        // as true -> wrapper only
        // as false or not defined -> wrapper + content
        val makeFocusableWrapperOnly = field.params?.contains("TDFieldOptionFocusForWrapperOnly") == true

        // For each child the steps run in this order: a default left and top connection to the
        // parent, then width and height, then alignment and anchors, then margins and visibility.
        // A later connect on the same side replaces an earlier one, so the parent defaults survive
        // only where no layout rule overrides them. Children without a view are skipped.
        for (child in containerFields) {
            val childView = child.view ?: continue
            val constraint = container.constraintSet
            constrainToParent(childView.id, constraint)
            // if only the wrapper should be focusable,
            // sub field views must not become focusable
            if (makeFocusableWrapperOnly) {
                childView.setImportantNoHideDescendants()
            }

            // Children with no layout keep only the default parent connections, and their visible
            // flag and hidden option are not read here.
            child.layout?.apply {
                width?.let { applyWidth(it, childView.id, container.constraintSet) }
                height?.let { applyHeight(it, childView.id, container.constraintSet) }
                // Anchor names are looked up only in containerFields, so a name that belongs to a
                // field outside this container matches nothing.
                applyLayout(this, childView, container.constraintSet) { name -> FormField.getFieldByName(containerFields, name) }

                // copyMargins runs after applyLayout, so the margins attach to whichever sides the
                // anchors connected.
                copyMargins(childView, container.constraintSet, child)
                // When visible is false the child becomes INVISIBLE, which keeps its space and its
                // position for siblings anchored to it.
                if (!visible) {
                    childView.visibility = View.INVISIBLE
                }

                // Hidden fields are also marked GONE in the constraint set,
                // which is applied to the container below
                if (child.params?.contains("TDFieldOptionHidden") == true) {
                    childView.visibility = View.GONE
                    container.constraintSet.setVisibility(childView.id, View.GONE)
                }
            }
        }

        // Only here do the accumulated rules take effect on the container's children, including
        // the rules for the click overlay.
        container.constraintSet.applyTo(container)
    }

    /**
     * Gives the view a starting left and top connection to the parent. Width and height rules and
     * anchors applied later may replace them.
     */
    private fun constrainToParent(
        viewId: Int,
        constraintSet: ConstraintSet,
    ) = constraintSet.apply {
        constrainDefaultWidth(viewId, 1)
        constrainDefaultHeight(viewId, 1)
        connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
    }

    private fun addTextField(
        field: FormField,
        root: ViewGroup,
        indexInRoot: Int,
    ): Boolean {
        if (field.title.isEmpty()) {
            field.title = " " // Work around empty view
        }
        // A field with an image becomes an ActionButton; a field without one becomes a text label.
        val textView: View =
            if (field.image.isEmpty()) {
                FormTextLabelTextView(activity, field, host)
            } else {
                ActionButton(activity, field)
            }

        // Helper.addToParent may put the view into a single-line row or an item group instead of
        // root. The margin logic below runs only when it reports a direct add.
        val added = Helper.addToParent(activity, root, indexInRoot, textView, field)
        if (added) {
            // Replaces the top margin set in addField. It is zero when vertical padding is
            // skipped, when root is a FieldContainerView, or when the screen has no title and this
            // non-footer view is the root layout's only child. Otherwise it is the default font
            // size times 12, so 1.5 gives 18.
            val hasTitle = viewController.screenData.title.length > 0
            val sizeOne = !field.isFooter && viewController.rootLayout?.childCount == 1
            val skipVerticalPadding = field.params?.contains("TDFieldOptionSkipVerticalPadding") == true
            val shouldSetPadding = !skipVerticalPadding && root !is FieldContainerView && (hasTitle || !sizeOne)
            field.topMargin = if (shouldSetPadding) (GardafenSdk.defaultFontSize * 12.0f).roundToInt() else 0
            // Turns the padding and this top margin into the view's layout margins; field.view
            // must be set by this point.
            Helper.applyFieldPadding(activity, field)
        }
        return added
    }

    private fun addBarField(
        field: FormField,
        root: ViewGroup,
        indexInRoot: Int,
    ): Boolean {
        // With an image, the bar is a horizontal row holding a tinted icon and then a divider.
        // Without one, it is the divider alone.
        var layout: View
        if (field.image.isNotEmpty()) {
            layout =
                LinearLayout(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    gravity = Gravity.CENTER_VERTICAL
                }
            val imageView = AttachmentLayouts.createIcon(activity, field)
            // If no icon can be created the row stays empty: neither the icon nor the divider is
            // added.
            if (imageView != null) {
                layout.apply {
                    // The icon's params must be LinearLayout.LayoutParams, or this cast throws.
                    val params = imageView.layoutParams as LinearLayout.LayoutParams
                    params.leftMargin = activity.resources.getDimensionPixelSize(DimenRes.barMargin)
                    imageView.setColorFilter(ColorUtils.parseColor(activity, field.color))
                    addView(imageView)
                    val dividerView = createDividerView(field)
                    val dividerViewParams = dividerView.layoutParams as LinearLayout.LayoutParams
                    // Inside the row the divider's vertical margins are cleared, so the top margin
                    // taken from field.topMargin does not apply there.
                    dividerViewParams.bottomMargin = 0
                    dividerViewParams.topMargin = 0
                    addView(dividerView)
                }
            }
        } else {
            layout = createDividerView(field)
            // A lone divider adds the field's padding, scaled by the default font size, to its
            // margins, and its bottom margin stays zero. Example: padding.left 1.0 at font size 16
            // gives barMargin plus 16 on the left.
            val params = layout.layoutParams as LinearLayout.LayoutParams
            params.setMargins(
                params.leftMargin + Math.round(field.padding.left * GardafenSdk.defaultFontSize),
                params.topMargin + Math.round(field.padding.top * GardafenSdk.defaultFontSize),
                params.rightMargin + Math.round(field.padding.right * GardafenSdk.defaultFontSize),
                0,
            )
        }
        // The bar always goes into root itself, so this path always reports true.
        Helper.addFieldView(layout, root, indexInRoot)
        return true
    }

    /**
     * Builds a full-width line barHeight tall, inset by barMargin on both sides and offset by the
     * field's top margin. It is colored only when field.color is not empty.
     */
    private fun createDividerView(field: FormField): View {
        val divider = View(activity)
        val params =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.resources.getDimensionPixelSize(DimenRes.barHeight),
            )

        val margin = activity.resources.getDimensionPixelSize(DimenRes.barMargin)
        params.setMargins(margin, field.topMargin, margin, 0)

        divider.layoutParams = params
        if (field.color.isNotEmpty()) {
            divider.setBackgroundColor(ColorUtils.parseColor(activity, field.color))
        }
        return divider
    }

    /**
     * Maps a layout width to constraint-set terms. PARENT stretches the view between the parent's
     * left and right. PERCENT uses a fraction of the parent, so 50 becomes 0.5. DP converts to
     * pixels with the screen density, so 24 at density 2.75 gives 66. Any other type leaves the
     * width as it was.
     */
    private fun applyWidth(
        width: Dimension,
        viewId: Int,
        set: ConstraintSet,
    ) {
        when (width.type) {
            DimensionType.PARENT -> {
                set.constrainDefaultWidth(viewId, ConstraintSet.UNSET)
                set.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                // Left to left of parent
                set.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                // Right to right of parent
                set.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }
            DimensionType.PERCENT -> {
                set.constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainPercentWidth(viewId, width.value / 100.0f)
            }
            DimensionType.DP -> {
                set.constrainDefaultWidth(viewId, ConstraintSet.UNSET)
                set.constrainWidth(viewId, (density * width.value).roundToInt())
            }
            else -> {}
        }
    }

    /**
     * Works like applyWidth on the vertical axis, with PARENT connecting top and bottom. Example:
     * PERCENT 25 gives 0.25 of the parent's height.
     */
    private fun applyHeight(
        height: Dimension,
        viewId: Int,
        set: ConstraintSet,
    ) {
        when (height.type) {
            DimensionType.PARENT -> {
                set.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
                set.constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                // Top to top of parent
                set.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                // Bottom to bottom of parent
                set.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            DimensionType.PERCENT -> {
                set.constrainDefaultHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainHeight(viewId, ConstraintSet.MATCH_CONSTRAINT)
                set.constrainPercentHeight(viewId, height.value / 100.0f)
            }
            DimensionType.DP -> {
                set.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
                set.constrainHeight(viewId, (density * height.value).roundToInt())
            }
            else -> {}
        }
    }

    /**
     * Read from resources on every access, so it follows the current display metrics.
     */
    private val density: Float
        get() = activity.resources.displayMetrics.density

    /**
     * Adds an overlay when the field has an action or a non-blank accessibility label. Only when
     * neither holds is the disable-click-through option checked, so that option has no effect once
     * an overlay is made.
     */
    private fun addClickOverlay(
        field: FormField,
        root: FieldContainerView,
    ) {
        val hasAction = field.action != null || ActionHelper.hasClickAction(field)
        val accessibilityLabel = field.accessibilityLabel
        val hasAccessibility = accessibilityLabel != null && !accessibilityLabel.isBlank()
        when {
            hasAction || hasAccessibility -> {
                val overlayId = View.generateViewId()
                val overlay =
                    View(activity).apply {
                        id = overlayId
                    }
                // The overlay is added after the container's children, so it comes last in child
                // order. Its constraints live only in the set until addContainerFields calls
                // applyTo.
                root.addView(overlay)

                overlay.setBackgroundResource(DrawableRes.clickOverlayBackground)
                overlay.setTag(IdRes.clickOverlay, true)
                root.constraintSet.apply {
                    constrainWidth(overlayId, ConstraintSet.MATCH_CONSTRAINT)
                    constrainHeight(overlayId, ConstraintSet.MATCH_CONSTRAINT)

                    connect(overlayId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                    connect(overlayId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    connect(overlayId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    connect(overlayId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                }

                // A click listener is set only when there is an action. A label-only overlay gets
                // none, and a null clickActionListener makes a click do nothing.
                if (hasAction) {
                    overlay.setOnClickListener { field.clickActionListener?.onClick(field) }
                }

                // The accessibility delegate is attached whether or not the field has an action.
                ViewCompat.setAccessibilityDelegate(
                    overlay,
                    FieldClickDelegate(
                        overlay,
                        field,
                        null,
                        root,
                    ),
                )
            }

            // Without an overlay, this option makes the container clickable, so it consumes
            // touches that reach it. It also marks the container itself, though not its children,
            // as unimportant for accessibility.
            field.params.contains("TDFieldOptionDisableClickThrough") -> {
                root.isClickable = true
                root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
    }

    /**
     * Placement and margin helpers that need no renderer instance; addTextField and addBarField
     * call them through the name Helper.
     */
    companion object Helper {
        /**
         * Adds the field's padding, scaled by the default font size, plus its top margin onto the
         * margins the view already has. Example: left margin 12 and padding.left 1.0 at font size
         * 16 give 28. Views without margin params are left unchanged.
         */
        private fun applyPaddingMargins(
            parent: View,
            field: FormField,
        ) {
            if (parent.layoutParams !is ViewGroup.MarginLayoutParams) {
                return
            }
            val params = parent.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(
                params.leftMargin + (field.padding.left * GardafenSdk.defaultFontSize).roundToInt(),
                params.topMargin + (field.padding.top * GardafenSdk.defaultFontSize).roundToInt() + field.topMargin,
                params.rightMargin + (field.padding.right * GardafenSdk.defaultFontSize).roundToInt(),
                params.bottomMargin + (field.padding.bottom * GardafenSdk.defaultFontSize).roundToInt(),
            )
        }

        /**
         * A field view added straight into a ConstraintLayout spans the parent's width; the
         * container's constraint set refines its place once every child is added.
         */
        fun applyConstraints(
            context: Context,
            field: FormField,
        ) {
            // Only views that already hold ConstraintLayout params are changed; any other view is
            // left alone.
            val view = field.view ?: return
            val params = view.layoutParams as? ConstraintLayout.LayoutParams ?: return
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            view.layoutParams = params
        }

        /**
         * Makes sure the view has an id, picks one of three placements, and records on the field
         * whether the view went into the parent directly.
         */
        fun addToParent(
            context: Context,
            viewGroup: ViewGroup,
            indexInRoot: Int,
            view: View,
            field: FormField,
        ): Boolean {
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }

            var intent = if (indexInRoot != -1) indexInRoot else -1

            // An item field joins the nearest preceding item group. The search starts just before
            // the insert position: index -1 with 5 children starts at child 4, and index 3 starts
            // at child 2. If an item field was found, the view joins that group and the result is
            // false. Otherwise a new FieldItemView starts a group in the parent and the result is
            // true.
            val isHandled =
                if (FieldItemGrouping.isItemField(field)) {
                    val (priorGroupItem, hasSeenItemField) =
                        FieldItemGrouping.findGroupAnchor(
                            viewGroup,
                            if (indexInRoot == -1) viewGroup.childCount - 1 else indexInRoot - 1,
                            field,
                        )

                    if (hasSeenItemField) {
                        priorGroupItem?.attachToGroup(view, field)
                        false
                    } else {
                        FieldItemView(context).addItem(viewGroup, indexInRoot, intent, view, field)
                        true
                    }
                } else if (field.params.contains("TDFieldOptionSingleLine")) {
                    val relationship =
                        RelativeLayout(context).apply {
                            gravity = Gravity.BOTTOM
                            setTag(IdRes.singleLineRow, 1100)
                            // Non-footer rows get full width, the horizontal field margins and the
                            // root's top margin, and applyPaddingMargins then adds padding to
                            // those. Footer rows have no params at that point, so the padding step
                            // does nothing for them.
                            if (!field.isFooter) {
                                layoutParams =
                                    LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ).apply {
                                        rightMargin = context.resources.getDimensionPixelSize(DimenRes.fieldHorizontalMargin)
                                        leftMargin = context.resources.getDimensionPixelSize(DimenRes.fieldHorizontalMargin)
                                        topMargin = AttachmentLayouts.topMarginFor(viewGroup)
                                    }
                            }
                        }
                    applyPaddingMargins(relationship, field)
                    viewGroup.addView(relationship, intent)

                    val params = view.layoutParams as? RelativeLayout.LayoutParams ?: RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    params.rightMargin = Math.round(GardafenSdk.defaultFontSize * 10.0f)
                    view.layoutParams = params
                    relationship.addView(view)
                    false
                } else {
                    // Every other field checks the parent's last child, not the child at
                    // indexInRoot. If that child is a single-line row holding fewer than two
                    // views, the new view joins the row.
                    val len: RelativeLayout? =
                        if (viewGroup.childCount - 1 != -1) {
                            val last = viewGroup.getChildAt(viewGroup.childCount - 1)
                            if (last.getTag(IdRes.singleLineRow) != null && last is RelativeLayout) last else null
                        } else {
                            null
                        }
                    if (len != null && len.childCount < 2) {
                        // When the row already holds a view and the field lacks
                        // TDFieldOptionRight, that first view gets the fixed id
                        // singleLineFirstChild, replacing its earlier id, and the new view is laid
                        // out RIGHT_OF it. With TDFieldOptionRight the view is added with its own
                        // params.
                        if (len.childCount != 0 && !field.params.contains("TDFieldOptionRight")) {
                            len.getChildAt(0).id = IdRes.singleLineFirstChild
                            val params = RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            )
                            params.addRule(RelativeLayout.RIGHT_OF, IdRes.singleLineFirstChild)
                            view.layoutParams = params
                        }
                        len.addView(view)
                        false
                    } else {
                        // Otherwise the view goes straight into the parent at the index, with -1
                        // meaning append.
                        viewGroup.addView(view, intent)
                        true
                    }
                }

            field.addedToRoot = isHandled
            return isHandled
        }

        /**
         * Works like addToParent's direct case but without the grouping or row logic, so bars
         * added through it never join a single-line row or item group.
         */
        fun addFieldView(
            fieldView: View,
            viewGroup: ViewGroup,
            index: Int,
        ) {
            if (fieldView.id == View.NO_ID) {
                fieldView.id = View.generateViewId()
            }
            viewGroup.addView(fieldView, index)
        }

        /** Adds a field's view as addToParent does; inside a ConstraintLayout its field padding applies too. */
        @JvmStatic
        fun addToParentPadded(context: Context, root: ViewGroup, index: Int, view: View, field: FormField): Boolean {
            val added = addToParent(context, root, index, view, field)
            if (root is ConstraintLayout) applyFieldPadding(context, field)
            return added
        }

        /**
         * Sets the margins outright rather than adding to them. It uses the field's padding scaled
         * by display density plus a horizontal inset. The inset is zero for footers, edge-to-edge
         * fields and views with ConstraintLayout params; otherwise it is fieldHorizontalMargin.
         * Example: density 3, padding.left 4 and an inset of 48 give a left margin of 60. The top
         * margin also adds field.topMargin, and the bottom gets padding only.
         */
        fun applyFieldPadding(
            context: Context,
            field: FormField,
        ) {
            // field.view must already be set; this line throws otherwise.
            val view = field.view!!
            if (view.layoutParams !is ViewGroup.MarginLayoutParams) {
                return
            }

            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            val horizontal =
                if (field.isFooter || field.params.contains("TDFieldOptionEdgeToEdge") || params is ConstraintLayout.LayoutParams) {
                    0
                } else {
                    context.resources.getDimensionPixelSize(DimenRes.fieldHorizontalMargin)
                }
            val top = field.topMargin
            val density = context.resources.displayMetrics.density

            params.setMargins(
                (field.padding.left * density).roundToInt() + horizontal,
                (field.padding.top * density).roundToInt() + top,
                horizontal + (field.padding.right * density).roundToInt(),
                (field.padding.bottom * density).roundToInt(),
            )

            // Assigning the params again makes the view request a layout with the new margins.
            view.layoutParams = params
        }
    }

    /**
     * The order matters because a later connect on the same side replaces an earlier one. Parent
     * alignment comes first, then alignment relative to an anchor field, then explicit edge
     * anchors. The multi-field barrier comes last, so its top connection wins.
     */
    private fun applyLayout(
        layout: FieldLayout,
        view: View,
        set: ConstraintSet,
        fieldByName: (String?) -> FormField?,
    ) {
        applyHorizontalAlign(layout, view.id, set)
        applyVerticalAlign(layout, view.id, set)
        applyXAlignment(layout, view.id, set, fieldByName)
        applyYAlignment(layout, view.id, set, fieldByName)
        applyLeftRightAnchors(layout, view.id, set, fieldByName)
        applyTopBottomAnchors(layout, view, set, fieldByName)
        applyBelowAnchors(layout, view.id, set, fieldByName)
    }

    // Copies the view's non-zero margins into the constraint set
    private fun copyMargins(
        view: View,
        constraintSet: ConstraintSet,
        field: FormField,
    ) {
        // ConstraintSet.applyTo rewrites each child's layout params from the set, so margins
        // placed on the params earlier are copied into the set here. A zero margin is skipped and
        // leaves the set's value for that side unchanged.
        if (view.layoutParams !is ViewGroup.MarginLayoutParams) {
            return
        }
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        if (params.leftMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.LEFT, params.leftMargin)
        }
        if (params.rightMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.RIGHT, params.rightMargin)
        }
        if (params.topMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.TOP, params.topMargin)
        }
        if (params.bottomMargin != 0) {
            constraintSet.setMargin(view.id, ConstraintSet.BOTTOM, params.bottomMargin)
        }
    }

    private fun isTextLike(view: View): Boolean {
        return view is TextView || view is CtaFieldView
    }

    /**
     * Looks only at direct children that are FormFieldView and have a non-null field. Each field
     * name is paired with its view in current child order, and nested fields are not collected.
     */
    private fun collectFieldViews(root: ViewGroup): ArrayList<Pair<String, View>> {
        val result = ArrayList<Pair<String, View>>()
        val previousCount = root.childCount
        for (i in 0 until previousCount) {
            val child = root.getChildAt(i)
            if (child is FormFieldView) {
                val childField = child.field ?: continue
                result.add(Pair(childField.name, child))
            }
        }
        return result
    }

    /**
     * The main section comes from the screen layout whose minWidth is 0. If there is no such
     * layout, or no section named main, the result is null.
     */
    private fun findMainSection(): Section? {
        val minimumLayout = viewController.screenData.screenLayouts.firstOrNull { it.minWidth == 0 }
        return minimumLayout?.sections?.firstOrNull { section -> section.name == "main" }
    }

    /**
     * Skipped when the width is PARENT, which already ties both sides to the parent. LEFT and
     * RIGHT connect one side and clear the other. CENTER connects both sides, so the view sits
     * between them.
     */
    private fun applyHorizontalAlign(
        layout: FieldLayout,
        viewId: Int,
        set: ConstraintSet,
    ) {
        layout.alignXParent?.let { align ->
            val settings = layout.width
            if (settings == null || settings.type != DimensionType.PARENT) {
                when (align) {
                    HorizontalAlign.LEFT -> {
                        set.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                        set.clear(viewId, ConstraintSet.RIGHT)
                    }

                    HorizontalAlign.CENTER -> {
                        set.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                        set.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    }

                    HorizontalAlign.RIGHT -> {
                        set.clear(viewId, ConstraintSet.LEFT)
                        set.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Works like applyHorizontalAlign on the vertical axis and is skipped when the height is
     * PARENT.
     */
    private fun applyVerticalAlign(
        layout: FieldLayout,
        viewId: Int,
        set: ConstraintSet,
    ) {
        layout.alignYParent?.let { align ->
            val settings = layout.height
            if (settings == null || settings.type != DimensionType.PARENT) {
                when (align) {
                    VerticalAlign.TOP -> {
                        set.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                        set.clear(viewId, ConstraintSet.BOTTOM)
                    }

                    VerticalAlign.CENTER -> {
                        set.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                        set.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    }

                    VerticalAlign.BOTTOM -> {
                        set.clear(viewId, ConstraintSet.TOP)
                        set.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Connects horizontal edges to the parent or to sibling fields by name. Only left-to-left and
     * right-to-right accept "parent"; the cross-edge anchors take sibling names only. A name that
     * matches no field adds no connection, and a matched field with a null view makes the !!
     * throw. For a right-to-right sibling anchor the width is reset even when the name matches
     * nothing.
     */
    private fun applyLeftRightAnchors(
        layout: FieldLayout,
        viewId: Int,
        set: ConstraintSet,
        fieldByName: (String?) -> FormField?,
    ) {
        layout.anchorLeftToLeft?.let { left ->
            if (left == "parent") {
                resetChainBias(set, viewId)
                set.connect(viewId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            } else {
                fieldByName(left)?.let { anchor ->
                    resetChainBias(set, viewId)
                    set.connect(viewId, ConstraintSet.LEFT, anchor.view!!.id, ConstraintSet.LEFT)
                }
            }
        }
        layout.anchorLeftToRight?.let { left ->
            fieldByName(left)?.let { anchor ->
                resetChainBias(set, viewId)
                set.connect(viewId, ConstraintSet.LEFT, anchor.view!!.id, ConstraintSet.RIGHT)
            }
        }

        layout.anchorRightToRight?.let { right ->
            if (right == "parent") {
                resetChainBias(set, viewId)
                set.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            } else {
                resetChainBias(set, viewId)
                fieldByName(right)?.let { anchor ->
                    set.connect(viewId, ConstraintSet.RIGHT, anchor.view!!.id, ConstraintSet.RIGHT)
                }
            }
        }
        layout.anchorRightToLeft?.let { right ->
            fieldByName(right)?.let { anchor ->
                resetChainBias(set, viewId)
                set.connect(viewId, ConstraintSet.RIGHT, anchor.view!!.id, ConstraintSet.LEFT)
            }
        }
    }

    /**
     * Sets the width to MATCH_CONSTRAINT, so a view connected on both horizontal sides stretches
     * between its anchors.
     */
    private fun resetChainBias(
        set: ConstraintSet,
        viewId: Int,
    ) {
        set.constrainDefaultWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
        set.constrainWidth(viewId, ConstraintSet.MATCH_CONSTRAINT)
    }

    /**
     * Vertical edge anchors, with "parent" allowed for top-to-top and bottom-to-bottom. Those two
     * set the height even when a sibling name matches nothing, while the cross-edge anchors set it
     * only on a match.
     */
    private fun applyTopBottomAnchors(
        layout: FieldLayout,
        view: View,
        set: ConstraintSet,
        fieldByName: (String?) -> FormField?,
    ) {
        val viewId = view.id
        layout.anchorTopToTop?.let { top ->
            if (top == "parent") {
                applyMatchConstraint(set, viewId, view)
                set.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            } else {
                applyMatchConstraint(set, viewId, view)
                fieldByName(top)?.let { anchor ->
                    set.connect(viewId, ConstraintSet.TOP, anchor.view!!.id, ConstraintSet.TOP)
                }
            }
        }
        layout.anchorTopToBottom?.let { top ->
            fieldByName(top)?.let { anchor ->
                applyMatchConstraint(set, viewId, view)
                set.connect(viewId, ConstraintSet.TOP, anchor.view!!.id, ConstraintSet.BOTTOM)
            }
        }

        layout.anchorBottomToBottom?.let { bottom ->
            if (bottom == "parent") {
                applyMatchConstraint(set, viewId, view)
                set.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            } else {
                applyMatchConstraint(set, viewId, view)
                fieldByName(bottom)?.let { anchor ->
                    set.connect(viewId, ConstraintSet.BOTTOM, anchor.view!!.id, ConstraintSet.BOTTOM)
                }
            }
        }
        layout.anchorBottomToTop?.let { bottom ->
            fieldByName(bottom)?.let { anchor ->
                applyMatchConstraint(set, viewId, view)
                set.connect(viewId, ConstraintSet.BOTTOM, anchor.view!!.id, ConstraintSet.TOP)
            }
        }
    }

    /**
     * ClickableFieldView, the view built for the containerSpacer type, stretches between its
     * vertical anchors; every other view wraps its content.
     */
    private fun applyMatchConstraint(
        set: ConstraintSet,
        viewId: Int,
        view: View,
    ) {
        set.constrainDefaultHeight(viewId, ConstraintSet.UNSET)
        set.constrainHeight(viewId, if (view is ClickableFieldView) ConstraintSet.MATCH_CONSTRAINT else ConstraintSet.WRAP_CONTENT)
    }

    /**
     * Places the view relative to the field named anchorXTo, and is skipped for a PARENT width or
     * an unknown anchor. Both horizontal sides are cleared first, so any parent alignment applied
     * earlier is dropped. RIGHTWARD puts the view's left at the anchor's right, and LEFTWARD puts
     * its right at the anchor's left. LEFT, RIGHT and CENTER align the matching edges.
     */
    private fun applyXAlignment(
        layout: FieldLayout,
        viewId: Int,
        set: ConstraintSet,
        fieldByName: (String?) -> FormField?,
    ) {
        layout.anchorXAlign?.let { align ->
            val width = layout.width
            if (width != null && width.type == DimensionType.PARENT) {
                return
            }

            val anchor = fieldByName(layout.anchorXTo) ?: return
            val anchorId = anchor.view!!.id
            set.clear(viewId, ConstraintSet.LEFT)
            set.clear(viewId, ConstraintSet.RIGHT)

            when (align) {
                XAlign.RIGHTWARD -> set.connect(viewId, ConstraintSet.LEFT, anchorId, ConstraintSet.RIGHT)
                XAlign.RIGHT -> set.connect(viewId, ConstraintSet.RIGHT, anchorId, ConstraintSet.RIGHT)
                XAlign.CENTER -> {
                    set.connect(viewId, ConstraintSet.LEFT, anchorId, ConstraintSet.LEFT)
                    set.connect(viewId, ConstraintSet.RIGHT, anchorId, ConstraintSet.RIGHT)
                }

                XAlign.LEFT -> set.connect(viewId, ConstraintSet.LEFT, anchorId, ConstraintSet.LEFT)
                XAlign.LEFTWARD -> set.connect(viewId, ConstraintSet.RIGHT, anchorId, ConstraintSet.LEFT)
                else -> {}
            }
        }
    }

    /**
     * Follows the same scheme vertically using anchorYTo. ABOVE and BELOW stack the view against
     * the anchor's top or bottom. TOP, BOTTOM and CENTER align edges. BASELINE aligns text
     * baselines and leaves top and bottom unconnected.
     */
    private fun applyYAlignment(
        layout: FieldLayout,
        viewId: Int,
        set: ConstraintSet,
        fieldByName: (String?) -> FormField?,
    ) {
        layout.anchorYAlign?.let { align ->
            val height = layout.height
            if (height != null && height.type == DimensionType.PARENT) {
                return
            }

            val anchor = fieldByName(layout.anchorYTo) ?: return
            val anchorId = anchor.view!!.id
            set.clear(viewId, ConstraintSet.TOP)
            set.clear(viewId, ConstraintSet.BOTTOM)

            when (align) {
                YAlign.ABOVE -> set.connect(viewId, ConstraintSet.BOTTOM, anchorId, ConstraintSet.TOP)
                YAlign.TOP -> set.connect(viewId, ConstraintSet.TOP, anchorId, ConstraintSet.TOP)
                YAlign.CENTER -> {
                    set.connect(viewId, ConstraintSet.TOP, anchorId, ConstraintSet.TOP)
                    set.connect(viewId, ConstraintSet.BOTTOM, anchorId, ConstraintSet.BOTTOM)
                }

                YAlign.BASELINE -> {
                    set.connect(viewId, ConstraintSet.BASELINE, anchorId, ConstraintSet.BASELINE)
                }

                YAlign.BOTTOM -> set.connect(viewId, ConstraintSet.BOTTOM, anchorId, ConstraintSet.BOTTOM)
                YAlign.BELOW -> set.connect(viewId, ConstraintSet.TOP, anchorId, ConstraintSet.BOTTOM)
                else -> {}
            }
        }
    }

    /**
     * Puts the view below the lowest of several named fields. Names that match nothing are dropped
     * from the barrier, and a matched field without a view makes the !! throw. Every call creates
     * a new barrier id.
     */
    private fun applyBelowAnchors(
        layout: FieldLayout,
        viewId: Int,
        set: ConstraintSet,
        fieldByName: (String?) -> FormField?,
    ) {
        val fields = layout.belowMultiple ?: return
        val ids = fields.mapNotNull { name -> fieldByName(name)?.let { anchor -> anchor.view!!.id } }

        val guideline = View.generateViewId()
        // Bottom barrier (direction 3, no margin) below all referenced views
        set.createBarrier(guideline, 3, 0, *ids.toIntArray())
        set.connect(viewId, ConstraintSet.TOP, guideline, ConstraintSet.BOTTOM)
    }
}
