package app.screens;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.PreferencesStore;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.ColorUtils;
import res.BoolRes;
import res.IdRes;
import app.screen.BaseScreen;

/**
 * Settings screen that may append a demo mode toggle, shows the app version with build info and
 * wires the rate button to a feedback dialog.
 */
public final class DemoModeScreen extends BaseScreen {

  /**
   * Demo mode variables.
   */
  private CallToActionButton demoButton;
  /**
   * Loaded from PreferencesStore only when the button is added in onLoadFields; otherwise it stays
   * false.
   */
  private boolean demoEnabled = false;

  /**
   * Adds a demo mode button as the last field
   * of the screen.
   */
  private void addDemoModeButton() {

    // if the last field has the "TDFieldOptionIsLast"
    // parameter, we need to remove it.
    if (screen.fields.size() > 0) {
      // Only one field may carry the last-field marker, so it moves from the current tail to the
      // new button.
      FormField field = screen.fields.get(screen.fields.size() - 1);
      if (field != null && field.params.contains("TDFieldOptionIsLast")) {
        field.params.remove("TDFieldOptionIsLast");
      }
    }

    // create the button field
    FormField demoButtonField = new FormField();
    // The appended button becomes the new tail, so it takes the marker removed above.
    demoButtonField.params.add("TDFieldOptionIsLast");
    // onLoadFields looks this name up in both screen.fields and views; all three uses must match.
    demoButtonField.name = "demoModeButton";
    demoButtonField.title = GardafenSdk.analytics.getLocalizedString("Demo Mode");
    demoButtonField.type = "settingsButton";
    demoButtonField.screen = screen;

    // add the field to the screen
    screen.fields.add(demoButtonField);
  }

  /**
   * Shows demo mode params on a popup dialog.
   */
  private void showDemoParams() {

    // create a dialog to show the demo mode params
    Dialog dialog = activity.createAlertDialog();
    // The dialog is shown before its views are looked up and filled.
    dialog.show();

    // demo mode params text view
    TextView paramsMessage = dialog.findViewById(IdRes.alertMessage);

    // demo mode params
    String title = GardafenSdk.analytics.getLocalizedString("Share the below params with someone using the Video Demo App.");
    // The share link built below uses the same ApiClient.baseUrl, so the text and the link name
    // the same server.
    String server = GardafenSdk.analytics.getLocalizedString("Server: %s", ApiClient.baseUrl);
    String username =
      GardafenSdk.tracker.getCurrentUser() != null ? GardafenSdk.tracker.getCurrentUser().getUsername() : "";

    // set the demo mode params in the popup dialog
    paramsMessage.setText(
      title + "\n\n" + server + "\n" +
        GardafenSdk.analytics.getLocalizedString("Username: %s", username));
    paramsMessage.setGravity(Gravity.CENTER_HORIZONTAL);

    // get demo mode button state on/off
    String onOff = !demoEnabled ?
      GardafenSdk.analytics.getLocalizedString("Turn ON") :
      GardafenSdk.analytics.getLocalizedString("Turn OFF");

    // set on click listener for close button
    dialog.findViewById(IdRes.alertCloseIcon).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.dismissAlertDialog();
      }
    });

    // buttons container of the popup
    RadioGroup buttonsGroup = dialog.findViewById(IdRes.alertPopupButtons);

    // radio button for on/off toggle
    RadioButton onButton = AppUtils.createRadioButton(activity);
    // The label names the action, not the state: "Turn ON" while demo mode is off.
    onButton.setText(onOff);
    onButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.dismissAlertDialog();
        // The flag flips only after the dialog is dismissed, then is saved so the next
        // onLoadFields reads the new value.
        demoEnabled = !demoEnabled;
        // store the value of the demoEnabled locally
        PreferencesStore.Companion.getInstance().setDemoModeEnabled(demoEnabled);
        // Updates the button's ON/OFF value in place without reloading the screen's fields.
        refreshDemoButton();
      }
    });
    buttonsGroup.addView(onButton);

    // radio button for send button
    RadioButton sendButton = AppUtils.createRadioButton(activity);
    sendButton.setText(GardafenSdk.analytics.getLocalizedString("Send Demo Credentials"));
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.dismissAlertDialog();

        // create the share link to be sent to the video demo app
        final String link = "videodemo://demo/?server=" + ApiClient.baseUrl + "&username=" + username;

        // build an intent to allow sharing through email or any other app supporting the text/plain mime type
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);

        // A chooser lets the user pick any app that accepts text/plain.
        activity.startActivity(Intent.createChooser(sendIntent, "Send Demo Credentials"));
      }
    });
    buttonsGroup.addView(sendButton);
  }

  /**
   * Shows a dialog to rate the app in app store.
   */
  private void showRateDialog() {

    // Create a dialog to show the app rating options
    Dialog dialog = activity.createAlertDialog();
    dialog.show();

    // Message text view
    TextView ratingMessage = dialog.findViewById(IdRes.alertMessage);

    // Set the rating question displayed on the dialog
    ratingMessage.setText(GardafenSdk.analytics.getLocalizedString("Are you loving %s", GardafenSdk.analytics.getUserToken()));
    FontUtils.setFont(ratingMessage, AppFonts.mediumFont().withMediumBodySize(activity));

    dialog.findViewById(IdRes.alertCloseIcon).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.dismissAlertDialog();
      }
    });

    // Container for the rating options
    RadioGroup buttonsGroup = dialog.findViewById(IdRes.alertPopupButtons);

    // Radio button for love it (rate it on app store)
    RadioButton loveItButton = AppUtils.createRadioButton(activity);
    loveItButton.setText(GardafenSdk.analytics.getLocalizedString("Love it!"));
    loveItButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.dismissAlertDialog();

        FieldAction loveItAction = new FieldAction();
        loveItAction.type = "gardafenAppStore";
        loveItAction.value = "";

        // performAction takes no field here, so the action stands alone.
        performAction(loveItAction, null);
      }
    });
    buttonsGroup.addView(loveItButton);

    // Radio button for I have questions
    RadioButton questionsButton = AppUtils.createRadioButton(activity);
    questionsButton.setText(GardafenSdk.analytics.getLocalizedString("I have questions"));
    questionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.dismissAlertDialog();

        FieldAction questionsAction = new FieldAction();
        questionsAction.type = "screen";
        questionsAction.value = "SettingsRateQuestions";

        // Navigates to another screen by name; that name has to exist among the loaded screens.
        performAction(questionsAction, null);
      }
    });
    buttonsGroup.addView(questionsButton);

    // Radio button for not really
    RadioButton notReallyButton = AppUtils.createRadioButton(activity);
    notReallyButton.setText(GardafenSdk.analytics.getLocalizedString("Not really"));
    notReallyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.dismissAlertDialog();

        FieldAction notReallyAction = new FieldAction();
        notReallyAction.type = "screen";
        notReallyAction.value = "SettingsRateNotReally";

        performAction(notReallyAction, null);
      }
    });
    buttonsGroup.addView(notReallyButton);
  }

  /**
   * Refresh the state of the demo mode button.
   */
  private void refreshDemoButton() {

    // ensure the button has been created
    if (demoButton == null)
      return;

    // add the click listener
    demoButton.getField().clickActionListener = new ClickActionListener() {
      @Override
      public void onClick(FormField field) {
        showDemoParams();
      }
    };

    // color for the button value
    int color = ColorUtils.getColor(activity, "lightGray");

    // set the display value to "ON" or "OFF"
    if (demoEnabled) {
      // The value is shown as plain "ON"/"OFF" without localization, while the dialog labels are
      // localized.
      demoButton.setValue("ON", color, true);
    } else {
      demoButton.setValue("OFF", color, true);
    }
  }

  /**
   * Overrides
   */

  @Override
  public void onLoadFields(Screen screen) {
    // A field already named "demoModeButton" (for example after a reload) stops a second one being
    // appended.
    final FormField demoModeButtonField =
      FormField.getFieldByName(screen.fields, "demoModeButton");

    // add the demo mode button to the settings screen
    if (demoModeButtonField == null && !activity.getResources().getBoolean(BoolRes.isTablet) &&
      !AppUtils.isDemoModeHidden(activity)) {

      // read demo mode setting from local storage
      demoEnabled = PreferencesStore.Companion.getInstance().isDemoModeEnabled();
      // The field must be added before super.onLoadFields so that a view gets built for it.
      addDemoModeButton();
    }

    // views is filled by the superclass, so the lookups below depend on running after this call.
    super.onLoadFields(screen);

    // get the demo mode button from the views
    if (this.views.containsKey("demoModeButton") && this.views.get("demoModeButton") instanceof CallToActionButton)
      demoButton = (CallToActionButton) this.views.get("demoModeButton");

    // Does nothing when the button was not added, such as on tablets or when demo mode is hidden.
    refreshDemoButton();

    // update the version label to show the app's version
    final View versionPlaceholderField = this.views.get("versionLabel");
    if (versionPlaceholderField != null && versionPlaceholderField instanceof FormTextLabelTextView) {

      // add buildId and base url info
      String accountInfo = "";
      // Tablets and builds with hidden build info show only the version name.
      if (!activity.getResources().getBoolean(BoolRes.isTablet) && !AppUtils.isBuildInfoHidden()) {
        accountInfo = " (" + context.getBuildId() + ") - " + ApiClient.baseUrl;
      }

      // update the field's text
      ((FormTextLabelTextView) versionPlaceholderField).setText(
        GardafenSdk.analytics.getLocalizedString("Version %s", context.getVersionName(activity) + accountInfo));
    }

    final FormField rateButtonField =
      FormField.getFieldByName(screen.fields, "rateButton");

    // The listener is attached only once the button view exists, which is after
    // super.onLoadFields.
    if (rateButtonField != null && rateButtonField.view != null &&
      rateButtonField.view instanceof CallToActionButton) {

      rateButtonField.setOnActionListener(new ClickActionListener() {
        @Override
        public void onClick(FormField field) {
          showRateDialog();
        }
      });
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // The screen is finished whenever it is destroyed.
    finishScreen(screen);
  }

}
