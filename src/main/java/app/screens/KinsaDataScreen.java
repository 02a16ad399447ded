/*
 * Shows temperature readings stored as JSON in the shared static kinsaJson, opens an external app
 * through an intent, and lets the user clear the readings. bindViews looks up four views by key,
 * wires the two buttons and calls refreshView. refreshView picks the data state (readings list,
 * delete button, update label) or the help state, based on whether kinsaJson is null. A get-data
 * click checks the installed version of the external app and shows an update alert when it is too
 * old. Otherwise it sends an intent that names a DATA_RECEIVED action built from this app's
 * package. The JSON is cleared by a confirmed delete, a failed parse or a session reset, and is
 * attached to outgoing API requests while present.
 */
package app.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.sdk.MainActivity2;
import static com.gardafen.members.sdk.MainActivity.controller;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.HtmlTextFieldView;

import app.attachment.AppUtils;
import app.attachment.FormFieldView;
import app.attachment.TdLog;

import app.screen.BaseScreen;

import res.AppStrings;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public final class KinsaDataScreen extends BaseScreen {

    private View deleteButton;
    private View getDataButton;
    private View dataView;
    private View helpView;
    /**
     * Title of the get-data button's field, read on each click so showHelpState can put it back
     * after refreshView has replaced the button text with the update label; it stays null until
     * the first click, and then the help state leaves the text alone.
     */
    private String buttonLabel;
    /**
     * Static, so every instance and the request and session hooks see one value; null means no
     * data and selects the help state. This class only reads it or sets it to null, and it parses
     * it as an object whose "entries" array holds objects with degreesCelsius and timestamp.
     */
    public static String kinsaJson;

    @Override
    public void bindViews(Screen s) {
        super.bindViews(s);
        // Any of these lookups may give null when the screen has no field with that key, which is
        // why later uses check for null first.
        deleteButton = viewsByKey.get("delete_kinsa_data_button");
        getDataButton = viewsByKey.get("get_kinsa_data_button");
        dataView = viewsByKey.get("kinsa_data_text");
        helpView = viewsByKey.get("kinsa_help_text");

        // Runs before the listeners exist, so buttonLabel is still null here and the help state
        // keeps the button's own text.
        refreshView();

        if(getDataButton != null) {
            getDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if(getDataButton instanceof FormFieldView) {
                        FormField field = ((FormFieldView) getDataButton).getField();
                        if(field != null) {
                            buttonLabel = field.title;
                        }
                    }

                    // The spinner is hidden after a fixed 500 ms regardless of what the version
                    // check or launch below does.
                    if(getDataButton instanceof CtaFieldView) {
                        ((CtaFieldView)getDataButton).showLoading();
                        getDataButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((CtaFieldView)getDataButton).hideLoading();
                            }
                        }, 500);
                    }
                    checkKinsaAppAndOpen();
                }
            });
        }
        if(deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    showDeleteConfirm();
                }
            });
        }
    }

    private void showKinsaData() {
        try {
            // Any failure below lands in the catch block: a missing key, a bad timestamp, an empty
            // array, or dataView not being an HtmlTextFieldView.
            JSONObject root = new JSONObject(kinsaJson);
            JSONArray entries = root.getJSONArray("entries");
            ArrayList<KinsaEntry> kinsaEntries = new ArrayList<>();

            // An empty array is thrown as an error so it takes the same path as a parse failure,
            // dropping the stored JSON and showing help.
            if (entries.length() == 0) {
                throw new Exception("no kinsa entries");
            }

            parseEntries(entries,kinsaEntries);

            String str = "" + "<b>Kinsa Data:</b><ul>";
            // This loop adds at most nine rows and stops early for shorter lists; with five
            // entries it breaks at i = 5.
            for(int i = 0; i < 9; i++) {
                if(i == kinsaEntries.size()) {
                    break;
                }

                KinsaEntry e = kinsaEntries.get(i);
                str = str + "<li>"+ e.degrees + "&deg;&nbsp;-&nbsp;" + e.timeLabel + "</li>";
            }
            // Exactly ten entries shows the tenth as a normal row. With more than ten, a summary
            // replaces the rest: with 12 entries, nine rows appear, then "3 more entries since"
            // the date of index 11. Index 11 is the oldest entry, because parseEntries sorted the
            // list newest first.
            if(kinsaEntries.size() == 10) {
                KinsaEntry last = kinsaEntries.get(9);
                str = str + "<li>"+ last.degrees + "&deg;&nbsp;-&nbsp;" + last.timeLabel + "</li>";
            } else if(kinsaEntries.size() > 10) {
                int remaining = kinsaEntries.size() - 9;
                str = str + "<li>"+ remaining + " more entries since "
                        + kinsaEntries.get(kinsaEntries.size()-1).timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY")) + "</li>";
            }

            str = str + "</ul>";

            ((HtmlTextFieldView)dataView).setHtmlData(str);
            // Visibility is changed through post, so it runs later on the view's UI queue rather
            // than inside this call.
            dataView.post(new Runnable() {
                @Override
                public void run() {
                    dataView.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            TdLog.error(this, "Unable to load Kinsa data: " + e.getMessage());
            activity.showError(GardafenSdk.analytics.getLocalizedString("Error") + " : "
                    + GardafenSdk.analytics.getLocalizedString("Unable to load Kinsa data"));
            // Clearing the static JSON makes later refreshes show the help state and stops
            // addKinsaDataToRequest from sending it.
            kinsaJson = null;
            dataView.post(new Runnable() {
                @Override
                public void run() {
                    showHelpState();
                }
            });
        }
    }

    private String getDeleteAlertButtonText() {
        // optString gives an empty string for a missing key, so a missing screen_data object and a
        // missing or empty key both fall back to the localized default. The five getters below
        // follow the same pattern, each with its own key.
        Object objScreenData = screen.data.get("screen_data");
        if (objScreenData instanceof JSONObject) {
            String str = ((JSONObject) objScreenData).optString("delete_kinsa_data_alert_button");
            if (!str.isEmpty()) {
                return str;
            }
        }
        return GardafenSdk.analytics.getLocalizedString("Delete Kinsa Data");
    }

    private String getDeleteAlertTitle() {
        Object objScreenData = screen.data.get("screen_data");
        if (objScreenData instanceof JSONObject) {
            String str = ((JSONObject) objScreenData).optString("delete_kinsa_data_alert_title");
            if (!str.isEmpty()) {
                return str;
            }
        }
        return GardafenSdk.analytics.getLocalizedString("Are you sure?");
    }

    private String getUpdateDataText() {
        Object objScreenData = screen.data.get("screen_data");
        if (objScreenData instanceof JSONObject) {
            String str = ((JSONObject) objScreenData).optString("update_kinsa_data_text");
            if (!str.isEmpty()) {
                return str;
            }
        }
        return GardafenSdk.analytics.getLocalizedString("Retrieve Kinsa data again");
    }

    private String getUpdateAppButtonText() {
        Object objScreenData = screen.data.get("screen_data");
        if (objScreenData instanceof JSONObject) {
            String str = ((JSONObject) objScreenData).optString("update_kinsa_app_alert_button");
            if (!str.isEmpty()) {
                return str;
            }
        }
        return GardafenSdk.analytics.getLocalizedString("Update Kinsa App");
    }

    private String getUpdateAppCancelText() {
        Object objScreenData = screen.data.get("screen_data");
        if (objScreenData instanceof JSONObject) {
            String str = ((JSONObject) objScreenData).optString("update_kinsa_app_alert_cancel_button");
            if (!str.isEmpty()) {
                return str;
            }
        }
        return GardafenSdk.analytics.getLocalizedString("Not Now");
    }

    private String getUpdateAppMessage() {
        Object objScreenData = screen.data.get("screen_data");
        if (objScreenData instanceof JSONObject) {
            String str = ((JSONObject) objScreenData).optString("update_kinsa_app_alert_message");
            if (!str.isEmpty()) {
                return str;
            }
        }
        return GardafenSdk.analytics.getLocalizedString(
                "Please update the Kinsa app so it's compatible with the %s app"
                , GardafenSdk.analytics.getUserToken()
        );
    }

    private String getUpdateAppTitle() {
        Object objScreenData = screen.data.get("screen_data");
        if (objScreenData instanceof JSONObject) {
            String str = ((JSONObject) objScreenData).optString("update_kinsa_app_alert_title");
            if (!str.isEmpty()) {
                return str;
            }
        }
        return GardafenSdk.analytics.getLocalizedString("Kinsa needs to be updated");
    }

    /**
     * Runs on every get-data click. Any exception while reading the installed version, such as the
     * package not being installed, leaves isOutdated false. The code then sends the intent anyway
     * and relies on the ActivityNotFoundException handler.
     */
    private void checkKinsaAppAndOpen() {
        boolean isOutdated = false;
        String versionName = null;


        try {
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getResources().getString(AppStrings.KINSA_PACKAGE_NAME);
            PackageInfo pInfo = packageManager.getPackageInfo(packageName, 1);
            // keep only the digits and dots of the installed version
            versionName = "";
            for (int i = 0; i < pInfo.versionName.length(); i++) {
                char character = pInfo.versionName.charAt(i);
                // Keeps each character that is a digit or a dot, so "5.4.1-beta" becomes "5.4.1".
                if (Character.toString(character).matches("^[0-9]|[.]")) {
                    versionName = versionName + character;
                }
            }

            // Only a positive result from comparing the fixed minimum "5.4.0" with the filtered
            // version marks the app outdated; zero or a negative result lets the launch go ahead.
            isOutdated = AppUtils.compareVersions("5.4.0", versionName) > 0;

            TdLog.info(this, "kinsa app version: " + versionName + ", is outdated: " + isOutdated);
        } catch(Exception e) {
            TdLog.error(this, "error checking kinsa app version " + e.getMessage());
        }

        // if app is outdated, prompt to update it
        if(isOutdated) {
            showUpdateAppAlert();
            return;
        }

        // Every "com." in this app's package name is removed, so com.example.app gives
        // example.app.intent.action.DATA_RECEIVED. It is sent as the "action" extra next to a
        // fixed "version" of "1.0".
        String action = activity.getPackageName().replace("com.", "") + ".intent.action.DATA_RECEIVED";

        Intent intent = new Intent(activity.getResources().getString(AppStrings.KINSA_ACTION));
        intent.putExtra("version", "1.0");
        intent.putExtra("action", action);

        // lockOnLeave on the shared controller is cleared only after startActivity returns
        // normally; when no activity handles the intent it keeps its value and an error is shown
        // instead.
        try {
            activity.startActivity(intent);
            controller.lockOnLeave = false;
        } catch (ActivityNotFoundException e) {
            activity.showError(GardafenSdk.analytics.getLocalizedString("Error") + ": "
                    + GardafenSdk.analytics.getLocalizedString("Unable to open Kinsa app"));
        }
    }

    /**
     * Adds one KinsaEntry per array element to the caller's list, then sorts it. getJSONObject,
     * getDouble and getString throw on missing or wrongly typed values, and that exception reaches
     * showKinsaData's catch.
     */
    private void parseEntries(JSONArray json, ArrayList<KinsaEntry> entries)
        throws Exception {

        for(int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            // Converts Celsius to Fahrenheit with one decimal: 37.0 gives 37.0 * 1.8 + 32 = 98.6,
            // shown as "98.6".
            String degrees = String.format("%.1f", entry.getDouble("degreesCelsius") * 1.8 + 32);
            // Joda's DateTime constructor parses the string as ISO 8601; any other form throws.
            DateTime timestamp = new DateTime(entry.getString("timestamp"));
            String timeLabel = timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY h:mm aa"));
            entries.add(new KinsaEntry(degrees,timestamp,timeLabel));
        }

        Collections.sort(entries);
    }

    // sorts newest first
    private class KinsaEntry implements Comparable {
        String degrees;
        DateTime timestamp;
        String timeLabel;

        KinsaEntry(String d, DateTime t, String l) {
            degrees = d;
            timestamp = t;
            timeLabel = l;
        }

        @Override
        public int compareTo(Object another) {
            // The arguments are reversed from natural order: when this entry is older than
            // another, another's later timestamp compares positive, so this entry sorts after it.
            return ((KinsaEntry)another).timestamp.compareTo(timestamp);
        }
    }

    /**
     * Called on bind, on resume and after a confirmed delete. A null kinsaJson selects the help
     * state and any other value the data state. An empty string still takes the data branch and
     * then fails in showKinsaData, which falls back to help.
     */
    private void refreshView() {
        if(KinsaDataScreen.kinsaJson == null) {
            showHelpState();
        } else {
            if(deleteButton != null) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            if(dataView != null) {
                showKinsaData();
            }
            if(helpView != null) {
                helpView.setVisibility(View.GONE);
            }
            // In the data state the button shows getUpdateDataText, replacing its earlier label
            // until showHelpState restores buttonLabel.
            if(getDataButton != null && getDataButton instanceof CtaFieldView) {
                ((CtaFieldView)getDataButton).setText(getUpdateDataText());
            }
        }
    }

    private void showHelpState() {
        if(deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
        if(dataView != null) {
            dataView.setVisibility(View.GONE);
        }
        if(helpView != null) {
            helpView.setVisibility(View.VISIBLE);
        }
        // The label is restored only if a click has captured one.
        if(getDataButton != null && getDataButton instanceof CtaFieldView && buttonLabel != null) {
            ((CtaFieldView)getDataButton).setText(buttonLabel);
        }
    }

    private void showDeleteConfirm() {
        ArrayList<FormField> fields = new ArrayList<>();
        FormField field = new FormField();
        field.title = getDeleteAlertButtonText();
        String color = null;
        // use the get-data button's color if it has one
        if(getDataButton != null && getDataButton instanceof FormFieldView) {
            FormField buttonField = ((FormFieldView) getDataButton).getField();
            if(buttonField != null) {
                color = buttonField.color;
            }
        }
        if(color != null) {
            field.color = color;
        } else {
            // With no field color on the get-data button, the top screen's bar color is used.
            field.color = navigationController.getTopScreen().screen.barColor;
        }
        // Tapping the alert button does not delete anything directly. It opens a second
        // confirmation through controller.confirm, and only onConfirmed clears kinsaJson and
        // refreshes the view.
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField formField) {
                controller.confirm(true, new MainActivity2.ConfirmCallback() {
                    public void onConfirmed() {
                        KinsaDataScreen.kinsaJson = null;
                        refreshView();
                    }
                });
            }
        };
        fields.add(field);
        activity.showAlert(getDeleteAlertTitle(), null, null
			, activity.getResources().getString(android.R.string.cancel), fields, false, null);
    }

    /**
     * Built like showDeleteConfirm, with the same color fallback and second confirmation. The
     * confirmed action opens the store page for the package named by
     * AppStrings.KINSA_PACKAGE_NAME.
     */
    private void showUpdateAppAlert() {
        ArrayList<FormField> fields = new ArrayList<>();
        FormField field = new FormField();
        field.title = getUpdateAppButtonText();
        String color = null;
            // get color from button that was pressed
        if(getDataButton != null && getDataButton instanceof FormFieldView) {
            FormField buttonField = ((FormFieldView) getDataButton).getField();
            if(buttonField != null) {
                color = buttonField.color;
            }
        }
        if(color != null) {
            field.color = color;
        } else {
            field.color = navigationController.getTopScreen().screen.barColor;
        }
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField formField) {
                 controller.confirm(true, new MainActivity2.ConfirmCallback() {
                     @Override
                     public void onConfirmed() {
                         AppUtils.openStorePage(
                             activity, activity.getResources().getString(AppStrings.KINSA_PACKAGE_NAME)
                        );
                     }
                 });
            }
        };
        fields.add(field);
        activity.showAlert(getUpdateAppTitle(), null, getUpdateAppMessage()
                , getUpdateAppCancelText(), fields, false, null);
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        // Refreshes on every resume, so a change to kinsaJson made while this screen was hidden
        // appears when it returns.
        refreshView();
    }

    @Override
    public void addKinsaDataToRequest(ApiRequest r) {
        super.addKinsaDataToRequest(r);
        // Only a non-null, non-empty value is sent as the kinsa_data parameter, in addition to
        // whatever the base class adds.
        if(kinsaJson != null && !kinsaJson.isEmpty()) {
            r.params.put("kinsa_data", kinsaJson);
        }
    }

    @Override
    public void onSessionReset() {
        // Only clears the shared data without touching the views. They change on the next
        // refreshView, such as the one in onResumeScreen.
        kinsaJson = null;
    }
}
