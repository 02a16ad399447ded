/*
 * A billing form screen that binds its card and address field views, fills them from values
 * already in the request data, and may add a button that photographs a card. buildViews looks up
 * each field view under a primary key and a fallback key, then calls addScanCardButton.
 * reloadScreen writes request-data values into the Screen model and then rebuilds the views, while
 * onShown copies values into the live views once per instance. The scan flow goes from a click,
 * through a camera permission request if needed, to launchCardScanner; its result returns through
 * an activity result listener installed when the button is added.
 */
package app.screen;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormFieldView;

import app.attachment.ActivityResultListener;
import app.attachment.AppUtils;
import app.attachment.PermissionResultListener;

import display.DensityUtils;

import widgets.ActionButton;

public class CreditCardScreen extends BaseScreen {
    /**
     * Each of these views is null when neither of its two keys exists on the current screen, and
     * the code that reads them checks for null first.
     */
    protected FormFieldView firstNameField;
    protected FormFieldView lastNameField;
    protected FormFieldView cardNumberField;
    protected FormFieldView expMonthField;
    protected FormFieldView expYearField;
    protected FormFieldView address1Field;
    protected FormFieldView address2Field;
    protected FormFieldView cityField;
    protected FormFieldView stateField;
    protected FormFieldView zipField;
    /**
     * Set after the first onShown pass, so showing the screen again leaves the fields' current
     * text in place.
     */
    boolean prefilled;

    public CreditCardScreen() {
    }

    @Override
    public void onShown() {
        super.onShown();
        if (!this.prefilled) {
            // Each prefill needs three things: the view, no value yet under the screen's own key
            // (here first_nm), and a String under the source key. A missing or non-String source
            // leaves the field untouched.
            if (this.firstNameField != null && !this.requestData.values.containsKey("first_nm") && this.requestData.values.containsKey("first_name") && this.requestData.values.get("first_name") instanceof String) {
                this.firstNameField.setTextValue((String)this.requestData.values.get("first_name"));
            }

            if (this.lastNameField != null && !this.requestData.values.containsKey("last_nm") && this.requestData.values.containsKey("last_name") && this.requestData.values.get("last_name") instanceof String) {
                this.lastNameField.setTextValue((String)this.requestData.values.get("last_name"));
            }

            if (this.address1Field != null && !this.requestData.values.containsKey("address1") && this.requestData.values.containsKey("addresses.0.address_line_1") && this.requestData.values.get("addresses.0.address_line_1") instanceof String) {
                this.address1Field.setTextValue((String)this.requestData.values.get("addresses.0.address_line_1"));
            }

            if (this.address2Field != null && !this.requestData.values.containsKey("address2") && this.requestData.values.containsKey("addresses.0.address_line_2") && this.requestData.values.get("addresses.0.address_line_2") instanceof String) {
                this.address2Field.setTextValue((String)this.requestData.values.get("addresses.0.address_line_2"));
            }

            if (this.cityField != null && !this.requestData.values.containsKey("city") && this.requestData.values.containsKey("addresses.0.city") && this.requestData.values.get("addresses.0.city") instanceof String) {
                this.cityField.setTextValue((String)this.requestData.values.get("addresses.0.city"));
            }

            if (this.stateField != null && !this.requestData.values.containsKey("state") && this.requestData.values.containsKey("addresses.0.state") && this.requestData.values.get("addresses.0.state") instanceof String) {
                this.stateField.setTextValue((String)this.requestData.values.get("addresses.0.state"));
            }

            if (this.zipField != null && !this.requestData.values.containsKey("zip") && this.requestData.values.containsKey("addresses.0.postal") && this.requestData.values.get("addresses.0.postal") instanceof String) {
                String zip = (String)this.requestData.values.get("addresses.0.postal");
                // A nine-character postal code gets a dash after the fifth character, so
                // "123456789" becomes "12345-6789"; any other length is copied as is.
                if (zip.length() == 9) {
                    zip = zip.substring(0, 5) + "-" + zip.substring(5, 9);
                }

                this.zipField.setTextValue(zip);
            }

            this.prefilled = true;
        }
    }

    protected void addScanCardButton() {
        // The button is added only when a camera exists and an analytics session is active;
        // otherwise neither the button nor the result listener is installed.
        if (AppUtils.isCameraAvailable() && GardafenSdk.analytics.isSessionActive()) {
            // A FormField built in code carries the label, icon and click handler, so ActionButton
            // can render it the same way as a field defined by the screen.
            FormField field = new FormField();
            field.params.add("TDFieldOptionBold");
            field.params.add("TDFieldOptionIconLeft");
            field.name = "scanCardButton";
            field.title = GardafenSdk.analytics.getLocalizedString("Scan card");
            field.image = "icn-camera";
            field.clickActionListener = new ClickActionListener() {
                public void onClick(FormField field) {
                    if (GardafenSdk.analytics != null) {
                        GardafenSdk.analytics.trackEvent("Scan Credit Card", CreditCardScreen.this.currentScreen.name, "");
                    }

                    // A result of 0 means the camera permission is already granted, so the scanner
                    // opens at once without a prompt.
                    boolean permission = CreditCardScreen.this.activity.checkSelfPermission("android.permission.CAMERA") == 0;
                    if (permission) {
                        CreditCardScreen.this.launchCardScanner();
                    } else {
                        // The permission answer arrives later through this listener. It first
                        // clears pendingExternalAction, and only a grant for request code 23456
                        // sets the flag again, marks cardScanStarted and opens the scanner.
                        CreditCardScreen.this.activity.setPermissionResultListener(new PermissionResultListener() {
                            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                CreditCardScreen.this.activity.pendingExternalAction = false;
                                if (requestCode == 23456 && grantResults.length > 0 && grantResults[0] == 0) {
                                    CreditCardScreen.this.activity.pendingExternalAction = true;
                                    CreditCardScreen.this.activity.cardScanStarted = true;
                                    CreditCardScreen.this.launchCardScanner();
                                }

                            }
                        });
                        // The flag is raised before the request, so it is already set while the
                        // system permission prompt is on screen.
                        CreditCardScreen.this.activity.pendingExternalAction = true;
                        CreditCardScreen.this.activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 23456);
                    }

                }
            };
            ActionButton button = new ActionButton(this.activity, field);
            // Styling applies only when the button has an image view. The label's parent is hidden
            // from accessibility together with all its descendants.
            if (button.getImage() != null) {
                // The same color value tints both the icon and the label.
                button.getImage().setColorFilter(-16752388);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = DensityUtils.dpToPx(8);
                button.getImage().setBaselineAlignBottom(true);
                button.getImage().setLayoutParams(params);
                button.label.setTextColor(-16752388);
                button.label.setTypeface(GardafenSdk.effraMedium);
                ((View)button.label.getParent()).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }

            // Without a card number view, the button is built but never placed on screen.
            if (this.cardNumberField != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = DensityUtils.dpToPx(16);
                button.setLayoutParams(params);
                this.cardNumberField.addView(button);
            }

            // Every activity result first goes to AppUtils.onActivityReturned. Only the scanner's
            // request code 67890 is handed to parseIntent, and only while analytics and the card
            // number view both exist.
            this.activity.setActivityResultListener(new ActivityResultListener() {
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    AppUtils.onActivityReturned(CreditCardScreen.this.activity);
                    if (requestCode == 67890 && GardafenSdk.analytics != null && CreditCardScreen.this.cardNumberField != null) {
                        GardafenSdk.analytics.parseIntent(data);
                    }

                }
            });
        }

    }

    /**
     * Opens the camera on the card; its answer comes back under request code 67890, where the
     * listener set in addScanCardButton hands it to the host's parseIntent.
     */
    protected void launchCardScanner() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        this.activity.startActivityForResult(intent, 67890);
    }

    @Override
    public void buildViews(Screen screen) {
        super.buildViews(screen);
        // Each lookup tries the billing or addresses.2 key first and falls back to the cc_info or
        // bare key, so the screen binds under either naming.
        this.firstNameField = (FormFieldView)this.fieldViews.get("billing.first_name");
        if (this.firstNameField == null) {
            this.firstNameField = (FormFieldView)this.fieldViews.get("cc_info.first_nm");
        }

        this.lastNameField = (FormFieldView)this.fieldViews.get("billing.last_name");
        if (this.lastNameField == null) {
            this.lastNameField = (FormFieldView)this.fieldViews.get("cc_info.last_nm");
        }

        this.cardNumberField = (FormFieldView)this.fieldViews.get("billing.card_number");
        if (this.cardNumberField == null) {
            this.cardNumberField = (FormFieldView)this.fieldViews.get("cc_info.masked_card_number");
        }

        this.expMonthField = (FormFieldView)this.fieldViews.get("billing.exp_month");
        if (this.expMonthField == null) {
            this.expMonthField = (FormFieldView)this.fieldViews.get("exp_month");
        }

        this.expYearField = (FormFieldView)this.fieldViews.get("billing.exp_year");
        if (this.expYearField == null) {
            this.expYearField = (FormFieldView)this.fieldViews.get("exp_year");
        }

        this.address1Field = (FormFieldView)this.fieldViews.get("addresses.2.address_line_1");
        if (this.address1Field == null) {
            this.address1Field = (FormFieldView)this.fieldViews.get("cc_info.address1");
        }

        this.address2Field = (FormFieldView)this.fieldViews.get("addresses.2.address_line_2");
        if (this.address2Field == null) {
            this.address2Field = (FormFieldView)this.fieldViews.get("cc_info.address2");
        }

        this.cityField = (FormFieldView)this.fieldViews.get("addresses.2.city");
        if (this.cityField == null) {
            this.cityField = (FormFieldView)this.fieldViews.get("cc_info.city");
        }

        this.stateField = (FormFieldView)this.fieldViews.get("addresses.2.state");
        if (this.stateField == null) {
            this.stateField = (FormFieldView)this.fieldViews.get("cc_info.state");
        }

        this.zipField = (FormFieldView)this.fieldViews.get("addresses.2.postal");
        if (this.zipField == null) {
            this.zipField = (FormFieldView)this.fieldViews.get("cc_info.zip");
        }

        // This runs after the lookups because the button is attached to cardNumberField.
        // reloadScreen calls buildViews again, so each reload runs this step again.
        this.addScanCardButton();
    }

    @Override
    public void reloadScreen(Screen screen) {
        // Values are written into the Screen model rather than the views, so they survive the
        // rebuild below. Text fields are filled only while their text is empty.
        for (FormField field : screen.fields) {
            Object val;
            if ((field.name.equals("billing.first_name") || field.name.equals("cc_info.first_nm")) && field.text.isEmpty()) {
                val = this.requestData.values.get("first_name");
                if (val != null) {
                    field.text = val.toString();
                }
            }

            if ((field.name.equals("billing.last_name") || field.name.equals("cc_info.last_nm")) && field.text.isEmpty()) {
                val = this.requestData.values.get("last_nm");
                if (val != null) {
                    field.text = val.toString();
                }
            }

            if ((field.name.equals("addresses.2.address_line_1") || field.name.equals("cc_info.address1")) && field.text.isEmpty()) {
                val = this.requestData.values.get("addresses.0.address_line_1");
                if (val != null) {
                    field.text = val.toString();
                }
            }

            if ((field.name.equals("addresses.2.address_line_2") || field.name.equals("cc_info.address2")) && field.text.isEmpty()) {
                val = this.requestData.values.get("addresses.0.address_line_2");
                if (val != null) {
                    field.text = val.toString();
                }
            }

            if ((field.name.equals("addresses.2.city") || field.name.equals("cc_info.city")) && field.text.isEmpty()) {
                val = this.requestData.values.get("addresses.0.city");
                if (val != null) {
                    field.text = val.toString();
                }
            }

            // The state field is not checked for emptiness. Each option whose value equals the
            // source text is marked selected, and no option is ever cleared.
            if (field.name.equals("addresses.2.state") || field.name.equals("cc_info.state")) {
                val = this.requestData.values.get("addresses.0.state");
                if (val != null) {
                    for (FieldOption option : field.options) {
                        if (option.value.equals(val.toString())) {
                            option.selected = true;
                        }
                    }
                }
            }

            if ((field.name.equals("addresses.2.postal") || field.name.equals("cc_info.zip")) && field.text.isEmpty()) {
                val = this.requestData.values.get("addresses.0.postal");
                if (val != null) {
                    field.text = val.toString();
                }
            }
        }

        // The model is updated first so that super.reloadScreen and buildViews see the filled
        // values. buildViews then points the field references at the new views.
        super.reloadScreen(screen);
        this.buildViews(screen);
    }
}
