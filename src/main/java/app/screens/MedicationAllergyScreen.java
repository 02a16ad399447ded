/*
 * Edits a member's medications, allergies and treatments. Picking a medication or allergy in a
 * search modal calls one of the two listener fields, which write the backend values into
 * request.params under "<prefix>.<index>.<key>" names and leave a display row in pendingField with
 * the add link it belongs under; onResultReceived then inserts that row above the link. Treatments
 * come back through onFormSubmitted and use the same pending row. onScreenLoaded seeds the indexes
 * and prefixes from the existing rows, wires the add links and snapshots the field values, which
 * canNavigateAway later compares to ask before discarding edits.
 */
package app.screens;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.accessibility.LabelClickBinding;
import app.attachment.AppUtils;
import app.attachment.FieldLabels;
import app.attachment.FormFieldView;
import app.event.AppEvent;
import app.event.EventSource;
import app.screen.BaseScreen;

import res.DimenRes;
import res.IdRes;

import widgets.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MedicationAllergyScreen extends BaseScreen implements ScreenRequestHandle
{
    /**
     * Next index for a new medication or allergy row; onScreenLoaded seeds each with the count of
     * existing rows of its kind, and each selection increments it after building its names.
     */
    private int medicationIndex,      allergyIndex;
    /**
     * A built row waiting to be shown, and the add link it goes above; set by the listeners or
     * onFormSubmitted and used by onResultReceived.
     */
    private FormField pendingField,   pendingLink;
    private FormField addMedicineLink, addAllergyLink;
    /** The add-treatment link and the index of the next treatment row ("treatment.0.<index>"). */
    private FormField addTreatmentLink;
    private int treatmentIndex;
    /**
     * Prefixes are the first two dot parts of an existing row's name, such as "medication.0"; they
     * stay empty when onScreenLoaded finds no such row.
     */
    private String medicationPrefix = "", allergyPrefix = "";
    /**
     * Field-name-to-value snapshot taken at the end of onScreenLoaded, compared by
     * hasUnsavedChanges.
     */
    private HashMap<String, Object> initialValues = new HashMap<String, Object>();

    private MedicationSelectListener medicationListener = new MedicationSelectListener()
    {
        @Override
        public void onMedicationSelected(String drugName, String drugCode, String drugTypeCode,
                                         String quantity, String frequency,  String drugType, boolean active)
        {
            // Flags kept in the row's params; TDFieldOptionIsMedicine is what onScreenLoaded looks
            // for when counting medication rows.
            ArrayList<String> params = new ArrayList<String>();
            if (!active)
                params.add("TDFieldOptionIsInactive");

            // the user selected a medication,
            //   remove the previously entered medicine if it exists
            //   then add a new set of fields to reflect medicine selection and display to the user

            if (!medicationPrefix.isEmpty() && fieldViews.containsKey(medicationPrefix))
            {
                // When a view is keyed by the prefix itself, every field whose name starts with
                // the prefix is removed and the new row is flagged as last.
                removeFieldsWithPrefix(medicationPrefix);
                params.add("TDFieldOptionIsLast");
            }
            params.add("TDFieldOptionIsMedicine");

            // construct fields
            String name = medicationPrefix + ".";
            // E.g. prefix "medication.0" and index 2 give "medication.0.2.actively_taking_flg";
            // the drug values below use the same "medication.0.2." stem.
            name += medicationIndex + ".actively_taking_flg";
            FormField field = new FormField();
            field.params = params;
            field.name = name;
            field.title = drugName;
            // The subtitle joins quantity and type, e.g. "10 mg, Tablet".
            field.text = quantity + ", " + drugType;
            field.type = "cellWithSubtitle";

            FieldOption item = new FieldOption();
            item.text = GardafenSdk.analytics.getLocalizedString("Currently taking");
            item.name = "Y";
            item.value = "Y";
            // Exactly one of the two options is selected, following the active flag.
            item.selected = active;
            field.options.add(item);

            item = new FieldOption();
            item.text = GardafenSdk.analytics.getLocalizedString("Not currently taking");
            item.name = "N";
            item.value = "N";
            item.selected = !active;
            field.options.add(item);

            name = medicationPrefix + ".";
            name += medicationIndex + ".drug_nm";
            String quantityField = medicationPrefix + ".";
            quantityField += medicationIndex + ".drug_quantity";
            String frequencyField = medicationPrefix + ".";
            frequencyField += medicationIndex + ".drug_frequency";
            String typeField = medicationPrefix + ".";
            typeField += medicationIndex + ".drug_type";
            String codeField = medicationPrefix + ".";
            codeField += medicationIndex + ".drug_cd";
            String typeCodeField = medicationPrefix + ".";
            typeCodeField += medicationIndex + ".drug_type_cd";
            // The values go straight into request.params, although the row shows only name,
            // quantity and type; drug_type is always the literal "medication", not the drugType
            // argument.
            request.params.put(name, drugName);
            request.params.put(codeField, drugCode);
            request.params.put(typeCodeField, drugTypeCode);
            request.params.put(quantityField, quantity);
            request.params.put(frequencyField, frequency);
            request.params.put(typeField, "medication");
            // The index advances only after all names are built, so one selection uses a single
            // index throughout.
            medicationIndex++;
            // The row is not shown yet; onResultReceived adds it above addMedicineLink.
            pendingField = field;
            pendingLink = addMedicineLink;
        }
    };

    private AllergySelectListener allergyListener = new AllergySelectListener()
    {
        @Override
        public void onAllergySelected(String reactantCode, String reactant, String allergyCode,
                                      String reaction, boolean drug, boolean currentAllergy)
        {
            ArrayList<String> params = new ArrayList<String>();
            if (!currentAllergy)
                params.add("TDFieldOptionIsInactive");
            // Same replace rule as for medications: a view keyed by the prefix clears all fields
            // under that prefix.
            if (!allergyPrefix.isEmpty())
            {
                if (fieldViews.containsKey(allergyPrefix))
                {
                    removeFieldsWithPrefix(allergyPrefix);
                    params.add("TDFieldOptionIsLast");
                }
            }
            params.add("TDFieldOptionIsAllergy");

            // construct field
            String name = allergyPrefix + ".";
            name += allergyIndex + ".current_allergy_flg";

            FormField field = new FormField();
            field.params = params;
            field.name = name;
            field.title = reactant;
            field.text = reaction;
            field.type = "cellWithSubtitle";

            FieldOption item = new FieldOption();
            item.text = GardafenSdk.analytics.getLocalizedString("Still allergic");
            item.name = "Y";
            item.value = "Y";
            item.selected = currentAllergy;
            field.options.add(item);

            item = new FieldOption();
            item.text = GardafenSdk.analytics.getLocalizedString("No longer allergic");
            item.name = "N";
            item.value = "N";
            item.selected = !currentAllergy;
            field.options.add(item);

            // construct backend parameters
            if (drug)
            {
                // Only drug allergies get a type code and an allergy code; other entries send just
                // reactant, reaction and type.
                name = allergyPrefix + ".";
                name += allergyIndex + ".allergy_type_cd";
                String allergyCodeFld = allergyPrefix + ".";
                allergyCodeFld += allergyIndex + ".allergy_cd";
                request.params.put(name, "ALLERGY_REMEDY");
                request.params.put(allergyCodeFld, allergyCode);
            }

            String reactantField = allergyPrefix + ".";
            reactantField += allergyIndex + ".reactant";
            String reactionField = allergyPrefix + ".";
            reactionField += allergyIndex + ".reaction";
            String typeField = allergyPrefix + ".";
            typeField += allergyIndex + ".allergy_type";

            request.params.put(reactantField, reactantCode);
            request.params.put(reactionField, reaction);
            // Any non-drug entry, including the food/other form's, is sent as "Food".
            request.params.put(typeField, drug ? "Drug" : "Food");
            allergyIndex++;

            pendingField = field;
            pendingLink = addAllergyLink;
        }
    };

    /** The view tapped to open a search modal; it gets the accessibility focus back afterwards. */
    private View clickedView;

    private void rememberClickedView(View view)
    {
        clickedView = view;
    }

    @Override
    public void onReturnFromModal()
    {
        super.onReturnFromModal();
        // Only openMedicationSearch records a view and it is never cleared, so after any modal the
        // focus event goes to the medication link tapped last, if any.
        if (clickedView != null)
            clickedView.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /** Removes the fields whose names start with the prefix, with their views. */
    private void removeFieldsWithPrefix(String prefix)
    {
        // Walks backwards so removing by index does not skip the element that shifts into the
        // freed place.
        for (int i = screen.fields.size() - 1; i >= 0; i--)
        {
            FormField field = screen.fields.get(i);
            if (field.name == null || !field.name.startsWith(prefix))
                continue;
            screen.fields.remove(i);
            // Falls back to the field's own view when fieldViews has no entry, then detaches
            // whichever view was found from its parent.
            View view = fieldViews.remove(field.name);
            if (view == null)
                view = field.view;
            if (view != null && view.getParent() instanceof android.view.ViewGroup)
                ((android.view.ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Adds the new row just above its add link: into the screen's fields before the link, and its
     * view into the link's parent at the link's place.
     */
    private void linkFieldValues(FormField field, FormField link)
    {
        // A link missing from screen.fields gives -1 and the row is appended at the end; without a
        // parented link view, the view is added to contentLayout with no index.
        int fieldIndex = link != null ? screen.fields.indexOf(link) : -1;
        screen.fields.add(fieldIndex < 0 ? screen.fields.size() : fieldIndex, field);
        if (link != null && link.view != null && link.view.getParent() instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup parent = (android.view.ViewGroup) link.view.getParent();
            addField(parent, parent.indexOfChild(link.view), field);
        }
        else if (contentLayout != null)
        {
            addField(contentLayout, null, field);
        }
    }

    @Override
    public void onResultReceived(AppEvent event, HashMap<EventSource, Object> context)
    {
        super.onResultReceived(event, context);
        // pendingField is cleared but pendingLink is kept, so a later result with no new selection
        // adds nothing.
        if (pendingField != null && pendingLink != null)
        {
            linkFieldValues(pendingField, pendingLink);
            pendingField = null;
        }
    }

    /**
     * OK marks changes as discarded and goes back; onScreenExit resets that flag, and the cancel
     * button only closes the alert.
     */
    public void confirmDiscardChanges()
    {
        ArrayList<FormField> actions = new ArrayList<FormField>();
        FormField action = new FormField();
        action.title = context.getString(android.R.string.ok);
        action.color = "green";
        action.clickActionListener = new ClickActionListener()
        {
            @Override
            public void onClick(FormField field)
            {
                activity.setDiscardChanges(true);
                navigationController.goBack(true, false, null);
            }
        };
        actions.add(action);
        activity.showAlert(
            GardafenSdk.analytics.getLocalizedString("Are you sure you want to leave?"), null,
            GardafenSdk.analytics.getLocalizedString("All your changes will be discarded if you don't save"),
            activity.getResources().getString(android.R.string.cancel),
            actions, false, null);
    }

    private void showAddAllergyDialog()
    {
        // The dialog is shown before its title, close button and radio group are looked up and
        // filled in.
        Dialog dialog = activity.createDialog();
        dialog.show();

        TextView tv = dialog.findViewById(IdRes.title);
        tv.setText(GardafenSdk.analytics.getLocalizedString("Add new allergy"));
        // Marks the title as a heading for screen readers.
        ViewCompat.setAccessibilityDelegate(tv, new AccessibilityDelegateCompat()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });

        TextView button = dialog.findViewById(IdRes.closeButton);
        button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activity.dismissDialog();
                }
            });

        // add radio buttons that lead to allergy screen
        final RadioGroup radioGroup = dialog.findViewById(IdRes.allergyRadio);
        // Buttons are created in code, drug first; onAddTypeConfirmed checks only drugButton, so
        // any other state opens the food/other form.
        final RadioButton drugButton = AppUtils.createRadioButton(activity);
        drugButton.setText(GardafenSdk.analytics.getLocalizedString("Drug"));
        radioGroup.addView(drugButton);

        RadioButton otherButton = AppUtils.createRadioButton(activity);
        otherButton.setText(GardafenSdk.analytics.getLocalizedString("Food/Other"));
        radioGroup.addView(otherButton);

        // with a screen reader, the next button is shown once an option is checked and opens the
        // matching screen; otherwise tapping an option opens its screen directly

        if (GardafenSdk.isVoiceAssistantEnabled())
        {
            final TextView nextButton = dialog.findViewById(IdRes.nextButton);

            // A checkedId of -1 means no option is checked, which hides the next button again.
            radioGroup.setOnCheckedChangeListener((group, checkedId)-> toggleTextVisibility(nextButton, group, checkedId));

            nextButton.setOnClickListener(view -> onAddTypeConfirmed(drugButton, view));
        }
        else
        {
            drugButton.setOnClickListener(view -> onDrugOptionClick(view));
            otherButton.setOnClickListener(view -> onOtherOptionClick(view));
        }
    }

    /**
     * Supplier handed to LabelClickBinding for the downloadCCR label; it returns true every time.
     */
    private static Boolean alwaysTrue() { return(true); }

    private static void toggleTextVisibility(TextView nextButton, RadioGroup group, int checkId)
    {
        if (checkId != -1)
            nextButton.setVisibility(View.VISIBLE);
        else
            nextButton.setVisibility(View.GONE);
    }

    private void onAddTypeConfirmed(RadioButton drugButton, View button)
    {
        if (drugButton.isChecked())
            openAllergySearch();
        else
            openOtherAllergyForm();

        // The dialog is dismissed here even when the chosen screen could not be loaded.
        context.dismissDialog();
    }

    private void onDrugOptionClick(View view)
    {
        openAllergySearch();
    }

    private void onOtherOptionClick(View view)
    {
        openOtherAllergyForm();
    }

    private void openMedicationSearch(View view)
    {
        // Returns without recording the view when SearchMedicationModal cannot be loaded;
        // otherwise the modal reports picks to medicationListener.
        BaseScreen screen = (ModalScreen) Screen.loadScreenByName(context, "SearchMedicationModal");
        if (screen == null)
            return;

        rememberClickedView(view);
        screen.screen.delegate = medicationListener;
        navigationController.showScreen(screen, true);
    }

    /** Opens the treatment search (SearchTreatment); the treatment form at its end reports here. */
    private void openTreatmentSearch()
    {
        // Sets modalDelegate rather than delegate, so the result reaches this screen through
        // onFormSubmitted instead of a listener field.
        BaseScreen screen = Screen.loadScreenByName(context, "SearchTreatment");
        if (screen == null)
            return;

        screen.screen.modalDelegate = this;
        navigationController.showScreen(screen, true);
    }

    /**
     * The treatment form (ModalFormScreen) was filled: its treatment becomes a row above the add
     * link, whose value (the form's values) goes with the save; then back to this screen.
     */
    @Override
    public void onFormSubmitted(HashMap<String, String> values)
    {
        FormField field = new FormField();
        field.type = "cellWithSubtitle";
        // Post-increment: with two existing treatment rows the first new one is named
        // "treatment.0.2".
        field.name = "treatment.0." + treatmentIndex++;
        field.params.add("TDFieldOptionIsTreatment");
        // Missing keys give an empty title or subtitle.
        field.title = values.containsKey("treatment_nm") ? values.get("treatment_nm") : "";
        field.text = values.containsKey("treatment_dosage") ? values.get("treatment_dosage") : "";
        field.action = new FieldAction();
        // The whole form map is kept as the row's action data.
        field.action.data = new org.json.JSONObject(values);
        pendingField = field;
        pendingLink = addTreatmentLink;
        // The pop back to the screen named MyMedicalHistory is posted to the UI handler with a 100
        // ms delay instead of running inside this callback.
        activity.getUiHandler().postDelayed(() -> navigationController.popToScreen(true, false, "MyMedicalHistory"), 100);
    }

    private void openAllergySearch()
    {
        BaseScreen screen = Screen.loadScreenByName(context, "SearchAllergyModal");
        if (screen == null)
            return;

        // Both allergy screens report to the same allergyListener.
        screen.screen.delegate = allergyListener;
        navigationController.showScreen(screen, true);
        activity.dismissDialog();
    }

    private void openOtherAllergyForm()
    {
        BaseScreen screen = Screen.loadScreenByName(context, "AddAllergyOther");
        if (screen == null)
            return;

        screen.screen.delegate = allergyListener;
        navigationController.showScreen(screen, true);
        activity.dismissDialog();
    }

    private void collectFieldValues(HashMap<String, Object> fieldData)
    {
        // Only FormFieldView entries with a non-null value are recorded, keyed as in fieldViews.
        Set<String> keys = fieldViews.keySet();
        for (String key : keys)
        {
            View view = fieldViews.get(key);
            if (view instanceof FormFieldView)
            {
                FormFieldView field = (FormFieldView) view;

                Object value = field.getFieldValue();
                if (value != null)
                    fieldData.put(key, value);
            }
        }
    }

    private boolean hasUnsavedChanges()
    {
        HashMap<String, Object> fieldData = new HashMap<String, Object>();
        collectFieldValues(fieldData);

        // A different count, such as after a row was added or removed, counts as a change without
        // comparing values.
        if (fieldData.size() != initialValues.size())
            return(true);

        // verify no changes made to any fields
        Set<Map.Entry<String, Object>> newSet = fieldData.entrySet();
        Set<Map.Entry<String, Object>> oldSet = initialValues.entrySet();
        // Entry sets compare keys and values with equals, so any changed value counts.
        if (!newSet.equals(oldSet))
            return(true);

        return(false);
    }

    @Override
    public void onScreenLoaded(Screen screen)
    {
        // The scan below reads fieldViews after super.onScreenLoaded has run.
        super.onScreenLoaded(screen);

        // remember existing medication entries
        for (Object obj : fieldViews.entrySet())
        {
            Map.Entry<String, View> entry = (Map.Entry)obj;
            if (!(entry.getValue() instanceof FormFieldView))
                continue;

            FormFieldView fieldView = (FormFieldView) entry.getValue();
            FormField field = fieldView.getField();

            // Each existing row adds one to its kind's index, so three medication rows make the
            // next index 3 and new names continue after them.
            if (field.params.contains("TDFieldOptionIsMedicine"))
            {
                medicationIndex++;

                // E.g. "medication.0.1.actively_taking_flg" yields "medication.0"; a name without
                // a dot falls back to the plain kind name.
                String [] parts = field.name.split("\\.");
                if (parts.length >= 2)
                    medicationPrefix = parts[0] + "." + parts[1];
                else
                    medicationPrefix = "medication";
            }
            else if (field.params.contains("TDFieldOptionIsTreatment"))
                treatmentIndex++;
            else if (field.params.contains("TDFieldOptionIsAllergy"))
            {
                allergyIndex++;

                String [] parts = field.name.split("\\.");
                if (parts.length >= 2)
                    allergyPrefix = parts[0] + "." + parts[1];
                else
                    allergyPrefix = "allergy";
            }
        }

        // initialize
        for (final FormField field : screen.fields)
        {
            // Finds the three add links and the download label by name and attaches their click or
            // accessibility behaviour.
            if (field.name.equals("addMedicineLink"))
            {
                addMedicineLink = field;
                if (field.view != null && field.view instanceof FormFieldView)
                {
                    field.accessibilityLabel = GardafenSdk.analytics.getLocalizedString("Add new medication");
                    fixIconMargins(field);
                    ((FormFieldView) field.view).getField().clickActionListener = new ClickActionListener()
                    {
                        @Override
                        public void onClick(FormField fld)
                        {
                            if (GardafenSdk.analytics != null)
                                GardafenSdk.analytics.trackEvent("Add Medicine", MedicationAllergyScreen.this.screen.name, "");
                            // Passes the link's view so focus is sent back to it when the modal
                            // returns.
                            openMedicationSearch(field.view);
                        }
                    };
                }
            }
            else if (field.name.equals("addAllergyLink"))
            {
                addAllergyLink = field;
                if (field.view != null)
                {
                    field.accessibilityLabel = GardafenSdk.analytics.getLocalizedString("Add new allergy");
                    fixIconMargins(field);
                    ((FormFieldView) field.view).getField().clickActionListener = new ClickActionListener()
                    {
                        @Override
                        public void onClick(FormField fld)
                        {
                            if (GardafenSdk.analytics != null)
                                GardafenSdk.analytics.trackEvent("Add Allergy", MedicationAllergyScreen.this.screen.name, "");
                            // The allergy link first opens a chooser dialog between drug and
                            // food/other.
                            showAddAllergyDialog();
                        }
                    };
                }
            }
            else if (field.name.equals("addTreatmentLink") && field.view instanceof FormFieldView)
            {
                // The treatment link is stored only when its view is a FormFieldView; otherwise
                // pendingLink is null for treatments and onResultReceived inserts no row.
                addTreatmentLink = field;
                ((FormFieldView) field.view).getField().clickActionListener = fld -> openTreatmentSearch();
            }
            // download CCR button label fields
            else if (field.name.equals("downloadCCR") && FieldLabels.isLabelField(field))
            {
                if (field.view instanceof FormTextLabelTextView)
                {
                    LabelClickBinding binding = new LabelClickBinding((FormTextLabelTextView) field.view, field, ()->alwaysTrue());
                    ViewCompat.setAccessibilityDelegate(field.view, binding);
                }
            }
        }

        // remember field values
        collectFieldValues(initialValues);
    }

    // adjust the left and top margins of the link's icon
    private void fixIconMargins(final FormField field)
    {
        // Only ActionButton links with an image are adjusted, with margins read from dimension
        // resources.
        if (field.view instanceof ActionButton)
        {
            ActionButton button = (ActionButton) field.view;
            if (button.getImage() != null)
            {
                LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) button.getImage().getLayoutParams();
                imageParams.leftMargin = activity.getResources().getDimensionPixelSize(DimenRes.action_button_left_margin);
                imageParams.topMargin = activity.getResources().getDimensionPixelSize(DimenRes.action_button_image_top);
                button.getImage().setLayoutParams(imageParams);
            }
        }
    }

    @Override
    public void onApiResponse(ApiResponse response)
    {
        // Registers this screen before the parent handles the response.
        GardafenSdk.tracker.register(screen);
        super.onApiResponse(response);

        // With history, the navigator's top screen gets this screen's eventData and, for the two
        // named screens, the response too, before the top screen is popped; without history only
        // an ehr update response goes back.
        if (activity.navigator.hasHistory())
        {
            BaseScreen prevScreen = activity.navigator.getTopScreen();
            if (prevScreen != null)
            {
                prevScreen.eventData = eventData;

                if (prevScreen.screen.name.equals("ConsultationMembers") ||
                    prevScreen.screen.name.equals("MyGardafen"))
                      prevScreen.onApiResponse(response);
            }

            activity.navigator.popTopScreen();
        }
        else if (response.url != null && response.url.endsWith("screens/ehr/update"))
            activity.navigator.goBack(true, false, null);
    }

    // this overrides parent implementation
    @Override
    public boolean canNavigateAway()
    {
        // Returning false stops the navigation while the alert asks; leaving then goes through the
        // alert's OK.
        if (hasUnsavedChanges())
        {
            confirmDiscardChanges();
            return(false);
        }

        return(true);
    }

    @Override
    public void onScreenExit()
    {
        // Resets the discard flag that confirmDiscardChanges sets.
        activity.setDiscardChanges(false);
    }

    /**
     * Implemented by medicationListener, which the medication search modal receives as its
     * delegate.
     */
    public interface MedicationSelectListener
    {
        void onMedicationSelected(String drugName, String drugCode, String drugTypeCode,
                                  String quantity, String frequency, String drugType, boolean active);
    }

    /**
     * Implemented by allergyListener, shared by the drug search and the food/other form.
     */
    public interface AllergySelectListener
    {
        void onAllergySelected(String reactantCode, String reactant, String allergyCode,
                               String reaction, boolean drug, boolean currentAllergy);
    }
}
