/*
 * Modal where a treatment name is typed before the next ModalFormScreen step. A non-empty
 * treatmentValues map puts it in edit mode: the title changes and the input is prefilled from the
 * map under the next screen's first field name. submitTreatment, wired to nextButton, copies the
 * input into that first field, carries formData as extra values and pushes the next step with the
 * same modal delegate.
 */
package app.screens;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.attachment.AppUtils;
import app.attachment.JsonUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TreatmentEditScreen extends ModalScreen {
    /**
     * Keyed by field names of the next screen; submitTreatment writes into it and passes the same
     * map object on as the next step's formValues.
     */
    public HashMap<String, String> treatmentValues;

    /**
     * An option with no "name" gives "" after the stack trace is printed.
     */
    @Override
    public String getItemName(int position) {
        try
        {
            return this.options.get(position).getString("name");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    public void reload(String apiRequestType)
    {
        // Cancels a running or pending load and hides its spinner before the new reload begins.
        if(loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING))
        {
            loadTask.cancel(true);
            inputField.hideLoading();
        }
        super.reload(apiRequestType);
    }


	@Override
	public void onScreenLoaded(Screen screen) {
        // Set before the base load runs, so the base sees the chosen title.
        if (this.treatmentValues != null && this.treatmentValues.size() > 0) {
            screen.title = GardafenSdk.analytics.localize("Edit treatment");
        } else {
            screen.title = GardafenSdk.analytics.localize("Add new treatment");
        }

		super.onScreenLoaded(screen);

		FormField field = FormField.getFieldByName(screen.footerFields, "nextButton");
		if (field != null) {
			field.setOnActionListener(new ClickActionListener() {
				@Override
				public void onClick(FormField field) {
					submitTreatment();
				}
			});
		}

        if (inputField != null && inputField.getEditText() != null) {
            inputField.getEditText().setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter on key release only hides the keyboard when the screen has an action,
                    // and consumes the event; every other key returns false for default handling.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        if (TreatmentEditScreen.this.screen.action != null) {
                            AppUtils.hideKeyboard(context);
                            return true;
                        }
                    }

                    return false;
                }
            });
        }

        // When editing, prefill the input from the stored values of the next screen's first field
        if (this.treatmentValues != null && this.treatmentValues.size() > 0) {
            ModalFormScreen prescribeScreen;
            try {
                // If the wrapped values are not a JSONObject, the load is retried with no extra
                // data.
                JSONObject extraData = (JSONObject)JsonUtil.wrapJson(treatmentValues);
                prescribeScreen = (ModalFormScreen) Screen.loadScreenByIdentifier(this.host, this.screen.action.value, buildRequestData(), this.extras, extraData);
            } catch (ClassCastException e) {
                e.printStackTrace();
                prescribeScreen = (ModalFormScreen) Screen.loadScreenByIdentifier(this.host, this.screen.action.value, buildRequestData(), this.extras, null);
            }
            
            if (prescribeScreen != null) {
                // The first field's name is the key used to prefill the input.
                FormField modalfield = prescribeScreen.screen.fields.get(0);
                inputField.setTextValue(this.treatmentValues.get(modalfield.name));
            }
        }
	}

    public void submitTreatment() {
        FormField nextButton = FormField.getFieldByName(screen.footerFields, "nextButton");
        // Stops when the photo check fails.
        if (this.validatePhotos(nextButton) == false) {
            return;
        }

        // Holds formData as it is; it is turned into a map just before the push.
        JSONObject extras = this.formData;

        Screen nextScreen = GardafenSdk.tracker.findScreen(screen.action.value);
        // Nothing is pushed when the target screen cannot be found.
        if (nextScreen == null) {
            return;
        }

        FormField field = nextScreen.fields.get(0);
        if (field != null) {
            field.text = inputField.getFieldValue();
        }
        ModalFormScreen nextStep = new ModalFormScreen();

        // Only in edit mode is the map updated and given to the next step; in add mode formValues
        // stays unset.
        if (this.treatmentValues != null && this.treatmentValues.size() > 0) {
            if (field != null) {
                this.treatmentValues.put(field.name, field.text);
            }

            nextStep.formValues = this.treatmentValues;
        }

        nextStep.screen = nextScreen;
        try {
            // If the conversion fails, extraValues stays unset and the push still goes ahead.
            nextStep.extraValues = JsonUtil.toMap(extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passes the delegate on, so the next step reports to the same receiver as this modal.
        nextStep.screen.modalDelegate = screen.modalDelegate;

        navigationController.pushScreenSimple(nextStep, true);
    }
}
