/*
 * Wires a tappable form field on the built screen so that a click opens an options dialog built
 * from the "report_a_problem" object inside the screen's "screen_data". Each entry of its
 * "email_options" array becomes a radio button. Choosing one launches an email chooser prefilled
 * from that entry, falling back to the SDK support address and a localized default subject, then
 * dismisses the dialog. Missing configuration ends the click silently, before any dialog is shown.
 */
package app.screens;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.attachment.AppUtils;
import app.screen.BaseScreen;

import res.IdRes;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportProblemScreen extends BaseScreen {


    @Override
    public void onScreenBuilt(final Screen osScreen) {
        super.onScreenBuilt(osScreen);
        // Without a field named "reportAProblemButton" there is nothing to wire, and the screen
        // keeps only its base behavior.
        FormField tappableEmailField = FormField.getFieldByName(osScreen.fields, "reportAProblemButton");
        if(tappableEmailField == null){
            return;
        }
        tappableEmailField.setOnActionListener(new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                // The JSON is read at click time rather than at build time, so the dialog reflects
                // whatever screen data is present when the field is tapped.
                Object reportAProblemObject = screen.data.get("screen_data");
                // Any value that is not a JSONObject, including a missing key, aborts the click
                // without showing anything.
                if(reportAProblemObject == null || !(reportAProblemObject instanceof JSONObject)){
                    return;
                }
                JSONObject reportAProblemJSON = ((JSONObject) reportAProblemObject).optJSONObject("report_a_problem");
                if(reportAProblemJSON == null){
                    return;
                }
                // optString yields an empty string when "title" is absent, so the dialog then
                // shows an empty title rather than failing.
                String dialogTitle = reportAProblemJSON.optString("title");
                JSONArray emailOptions = reportAProblemJSON.optJSONArray("email_options");
                if(emailOptions == null){
                    return;
                }
                // Showing the dialog first lets it create its content view, so the findViewById
                // lookups below can reach the title, close and options views.
                Dialog emailSendDialog = mainActivity.createOptionsDialog();
                emailSendDialog.show();
                TextView emailDialogTitle = (TextView) emailSendDialog.findViewById(IdRes.dialog_title);
                emailDialogTitle.setText(dialogTitle);
                TextView emailDialogClose = (TextView) emailSendDialog.findViewById(IdRes.dialog_close );
                emailDialogClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.dismissOptionsDialog();
                    }
                });
                RadioGroup radioGroup = (RadioGroup) emailSendDialog.findViewById(IdRes.dialog_options);

                for(int optionCount = 0; optionCount < emailOptions.length(); optionCount++){
                    final JSONObject option = emailOptions.optJSONObject(optionCount);
                    // Entries that are not objects, such as strings or nulls, are skipped and
                    // leave no gap in the radio list.
                    if(option == null){
                        continue;
                    }
                    RadioButton radio = AppUtils.createRadioButton(context);
                    radio.setText(option.optString("title"));
                    radio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty or absent "recipient" falls back to the SDK support
                            // address. For example, {"title":"Billing"} mails the support address
                            // with the localized subject "Report a Problem".
                            String recipient = (option.optString("recipient").isEmpty()) ? GardafenSdk.analytics.getSupportEmail() : option.optString("recipient");
                            String subject = (option.optString("subject").isEmpty()) ? GardafenSdk.analytics.localize("Report a Problem"): option.optString("subject");
                            // An absent "body" becomes an empty text extra.
                            String text = option.optString("body");

                            // ACTION_SENDTO with a mailto URI limits the chooser to apps that
                            // handle mailto. Subject and body travel as intent extras, not as URI
                            // query parts.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto",recipient, null));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                            mainActivity.startActivity(Intent.createChooser(emailIntent, GardafenSdk.analytics.localize("Send email...")));
                            // The options dialog is dismissed through the activity after the
                            // chooser has been started.
                            mainActivity.dismissOptionsDialog();
                        }
                    });
                    radioGroup.addView(radio);
                }
            }
        });
    }

}
