/*
 * Runs a modal form whose values go to a delegate. onSetScreen prepares switch fields, hooks the
 * footer addButton to submitForm and, in edit mode, fills the views from formValues. submitForm
 * validates, collects field values into a name-to-value map, hands that map to a
 * ScreenRequestHandle delegate, turns loading on and clears formValues.
 */
package app.screens;

import android.view.View;

import app.attachment.FormFieldView;
import app.screen.BaseScreen;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.SwitchFieldView;

import java.util.HashMap;

public final class ModalFormScreen extends BaseScreen {
    public HashMap<String, String> formValues;
    public HashMap<String, Object> extraValues;
    private FormField addButton;

    /**
     * Stops without submitting when addButton fails validation; when there is no addButton,
     * validation is skipped.
     */
    public void submitForm() {
        if (addButton != null && !validateField(addButton))
            return;

        // create map of field name -> value, submit to target screen
        HashMap<String, String> valueMap = new HashMap<String, String>();
        for (FormField formField : screen.fields) {
            // Only app.attachment.FormFieldView views are read, and null values are left out, so
            // unset fields are absent from the map rather than empty.
            if (formField.view instanceof FormFieldView) {
                FormFieldView formView = (FormFieldView) formField.view;
                if (formView.getFieldValue() != null)
                    valueMap.put(formField.name, (String) formView.getFieldValue());
            }
        }

        // check if delegate exists, and callback
        Object delegate = screen.modalDelegate;
        if (delegate != null && delegate instanceof ScreenRequestHandle)
            ((ScreenRequestHandle) delegate).onFormSubmitted(valueMap);

        activity.screenController.setLoading(true);

        // With formValues cleared, a later onSetScreen finds no values, so it neither fills the
        // views nor changes the button title.
        if (formValues != null) formValues.clear();
    }

    @Override
    public void onSetScreen(Screen screen) {
        for (FormField field : screen.fields) {
            // Each cellWithSwitch field gets text "Y" and one extra "Y" option, and this happens
            // before the base class receives the screen.
            if (field.type.equals("cellWithSwitch")) {
                field.text = "Y";
                FieldOption option = new FieldOption();
                option.field = field;
                option.name = "Y";
                option.value = "Y";
                option.text = "Y";
                field.options.add(option);
            }
        }
        super.onSetScreen(screen);

        // set click action for addButton
        addButton = FormField.getFieldByName(screen.footerFields, "addButton");
        if (addButton != null) {
            addButton.setOnActionListener(new ClickActionListener() {
                @Override
                public void onClick(FormField formField) {
                    submitForm();
                }
            });
        }

        // set initial form values for edit scenario
        if (formValues != null && formValues.size() > 0) {
            for (FormField formField : screen.fields) {
                if (formValues.containsKey(formField.name)) {
                    if (formField.view instanceof com.gardafen.members.sdk.views.FormFieldView)
                        ((com.gardafen.members.sdk.views.FormFieldView) formField.view).setTextValue(formValues.get(formField.name));
                    else if (formField.view instanceof SwitchFieldView) {
                        // A switch is checked only for "YES" or "Y"; any other stored value
                        // unchecks it.
                        if (formValues.get(formField.name).equals("YES") || formValues.get(formField.name).equals("Y"))
                            ((SwitchFieldView) formField.view).setChecked(true);
                        else
                            ((SwitchFieldView) formField.view).setChecked(false);
                    }
                }
            }
            // Edit mode, meaning formValues is non-empty, also relabels the add button.
            if (addButton != null)
                addButton.title = GardafenSdk.Localizer.localize("Save Treatment");
        }
    }
}
