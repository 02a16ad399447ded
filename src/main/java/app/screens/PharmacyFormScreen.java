/*
 * Adds two checks after the base validation of a manual pharmacy form. The entered state must
 * match the request's "state" param, or an error is shown and validation fails. The six text
 * values are then formatted into one "pharmacy_view" request param.
 */
package app.screens;

import android.text.TextUtils;
import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.FormFieldView;

import app.attachment.AddressFormatter;
import app.screen.BaseScreen;

public final class PharmacyFormScreen extends BaseScreen {

  /**
   * Overrides
   */

  @Override
  public boolean validateField(FormField formField) {
    // If base validation fails, it returns false at once and leaves the request params unchanged.
    if (super.validateField(formField)) {
      // get selected pharmacy state
      View stateView = views.get("manual_pharmacy.address.state_province");
      if (stateView instanceof FormFieldView) {
        String stateValue = ((FormFieldView) stateView).getFieldValue();

        // get the state from the params
        Object state = request.params.get("state");

        // check if the state matches the visit state
        if (state != null && !TextUtils.equals(stateValue, state.toString())) {
          // get the error message
          String message = GardafenSdk.analytics.getLocalizedString("The pharmacy you select must be in the same state as your visit.");

          // add 1 of 1 prefix
          if (GardafenSdk.isVoiceAssistantEnabled()) {
            // With the voice assistant on, the message becomes "1 of 1: " followed by the text.
            message = GardafenSdk.analytics.getLocalizedString("1 of 1: %s", message);
          }

          // show the error
          context.showError(message);
          // On a mismatch "pharmacy_view" is not written.
          return false;
        }
      }

      // Each value stays "" when its view is missing or is not a FormFieldView. The state is read
      // again with getText here, while the match check above used getFieldValue.
      String pharNm = "";
      String pharPhm = "";
      String addr1 = "";
      String city = "";
      String state1 = "";
      String zip = "";

      View v = views.get("manual_pharmacy.pharmacy_nm");
      if (v instanceof FormFieldView) {
        pharNm = ((FormFieldView) v).getText();
      }

      v = views.get("manual_pharmacy.phone.phone_number");
      if (v instanceof FormFieldView) {
        pharPhm = ((FormFieldView) v).getText();
      }

      v = views.get("manual_pharmacy.address.address_line1");
      if (v instanceof FormFieldView) {
        addr1 = ((FormFieldView) v).getText();
      }

      v = views.get("manual_pharmacy.address.city");
      if (v instanceof FormFieldView) {
        city = ((FormFieldView) v).getText();
      }

      v = views.get("manual_pharmacy.address.state_province");
      if (v instanceof FormFieldView) {
        state1 = ((FormFieldView) v).getText();
      }

      v = views.get("manual_pharmacy.address.postal");
      if (v instanceof FormFieldView) {
        zip = ((FormFieldView) v).getText();
      }

      // null is passed in the place of a second address line.
      String pharmacyView = AddressFormatter.format(pharNm, addr1, null, city, state1, zip, pharPhm);

      // Each passing validation overwrites any earlier "pharmacy_view" value.
      request.params.put("pharmacy_view", pharmacyView);
      return true;
    }

    return false;
  }
}
