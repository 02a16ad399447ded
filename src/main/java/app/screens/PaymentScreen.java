/*
 * Prepares a payment review form by copying stored request values into field texts before the base
 * load. A masked_card_number field shows "Paypal" when a PayPal token exists, or "XXXX" plus the
 * last four digits of a card number, and loses its title when the hidden cost is not positive. A
 * container's credit_card_value shows the card's tail after a fixed star mask. The built request
 * drops request_date for on-demand mode and a "Next Available" provider.
 */
package app.screens;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;

import app.attachment.FieldLabels;

import org.json.JSONObject;

import app.screen.BaseScreen;

public final class PaymentScreen extends BaseScreen {
    @Override
    public void onScreenLoad(Screen screen) {
        // Zero by default; a missing, empty or unparsable cost leaves it at 0, which blanks the
        // card field's title below.
        float maxCost = 0;
        FormField costField = FormField.getFieldByName(screen.hiddenFields, "cost");
        if (costField != null && !costField.text.isEmpty()) {
            try {
                maxCost = Float.parseFloat(costField.text);
            } catch (Exception ex) {
                // an unparsable cost counts as 0
            }
        }

        for (FormField field : screen.fields) {
            // A field renamed to tmp_card_number on an earlier load gets its real key back so the
            // request lookup below finds its value.
            if (field.name.equals("tmp_card_number"))
                field.name = "cc_info.masked_card_number";

            Object currentValue = this.request.params.get(field.name);

            if (field.name.equals("consultation_details_container")) {
                String cardNumber = (String)this.request.params.get("cc_info.masked_card_number");
                if ((cardNumber != null) && (field.fieldLayouts.size() > 0)) {
                    // A 16-character number keeps its last two characters after the "**" prefix,
                    // e.g. "4111111111111111" shows "**** **** **** **11"; shorter numbers keep
                    // everything from index 6.
                    String newValue = cardNumber.length() >= 16 ? cardNumber.substring(14) : cardNumber.substring(6);
                    for (FormField containerField : field.fieldLayouts.get(0).containerFields) {
                        if (containerField.name.equals("credit_card_value")) {
                            containerField.text = "**** **** **** **" + newValue;
                        }
                    }
                }
            }

            if (field.name.contains("masked_card_number")) {
                // A non-empty paypal_token shows "Paypal" instead of any card value.
                if (this.request.params.containsKey("paypal_token") && !this.request.params.get("paypal_token").toString().isEmpty()) {
                    currentValue = "Paypal";
                } else {
                    // An unmasked value longer than 4, e.g. "4111111111111111", becomes "XXXX1111"
                    // and the field is renamed tmp_card_number; values already containing "XX" are
                    // kept.
                    if ((currentValue != null) &&
                            !currentValue.toString().contains("XX") &&
                            currentValue.toString().length() > 4) {
                        int length = currentValue.toString().length();
                        String lastFour = currentValue.toString().substring(length - 4, length);
                        currentValue = "XXXX" + lastFour;

                        field.name = "tmp_card_number";
                    }
                }
                if (maxCost <= 0)
                    field.title = "";
            }

            JSONObject mapData = FieldLabels.getFieldData(field);

            // don't override fields that handle themselves..
            if ((mapData != null) && mapData.optBoolean("use_text_field"))
                continue;

            // The cast requires these two values to be Strings.
            if ((currentValue != null) &&
                    (field.name.equals("health_category") || field.name.equals("communication_method")))
                currentValue = GardafenSdk.analytics.localize((String)currentValue);

            // Non-String values leave the field text unchanged.
            if (currentValue instanceof String) {
                field.text = (String)currentValue;
            }
        }
        // The base load runs last so it builds views from the texts set above.
        super.onScreenLoad(screen);
    }

    @Override
    public ApiRequest buildParams() {
        ApiRequest result = super.buildParams();

        if (result.params.containsKey("request_date")) {
            // On-demand requests send no request_date.
            if (this.isOnDemand())
                result.params.remove("request_date");
        }

        if (result.params.containsKey("provider_id")) {
            String providerID = result.params.get("provider_id").toString();
            // "Next Available" means no provider was chosen, so provider_id is left out.
            if (providerID.equals("Next Available"))
                result.params.remove("provider_id");
        }

        return result;
    }

    public Boolean isOnDemand() {
        // True only when mode is present and equals "OND".
        return this.request.params.containsKey("mode") &&
                this.request.params.get("mode").equals("OND");
    }
}
