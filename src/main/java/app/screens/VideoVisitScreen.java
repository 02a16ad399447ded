/*
 * Shows whether a scheduled video visit can be joined yet. onSetScreen finds the start_video
 * call-to-action and puts it in the disabled pending state. It then reads consult_id from the
 * hidden fields; for a found consult, updateVisitStatus compares the scheduled time with now to
 * switch to the join state, and the consult's auth details are loaded from screen data. Both
 * caption methods write the startVideoCaption field, naming the patient only when
 * getPatientFirstName returns a name.
 */
package app.screens;

import android.view.View;

import app.attachment.AppUtils;
import app.attachment.TdLog;
import app.screen.BaseScreen;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.UserSession;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONObject;

public class VideoVisitScreen extends BaseScreen {
    public JSONObject videoAuthDetails;
    public long consultId;
    /**
     * Null when the screen has no start_video view of type CtaFieldView; in that case every button
     * update is skipped.
     */
    private CtaFieldView startButton;

    private void showEarlyJoinCaption() {
        if (startButton != null) {
            startButton.setEnabled(false);
            // The pending label is skipped when the screen params include TDScreenOptionHideTitle,
            // but the button is still disabled.
            if (!screen.params.contains("TDScreenOptionHideTitle"))
                startButton.setText(GardafenSdk.Localizer.localize("Pending video visit"));
        }

        FormField captionField = FormField.getFieldByName(screen.fields, "startVideoCaption");
        if (captionField != null && captionField.view != null) {
            String caption;
            String firstName = getPatientFirstName();
            if (firstName != null)
                caption = GardafenSdk.Localizer.localize("You will be able to enter %s's video visit 10 minutes before it's scheduled to start.", firstName);
            else
                caption = GardafenSdk.Localizer.localize("You will be able to enter your video visit 10 minutes before it's scheduled to start.");
            if (captionField.view instanceof FormFieldView2)
                ((FormFieldView2) captionField.view).setText(caption);
            else if (captionField.view instanceof FormTextLabelTextView)
                ((FormTextLabelTextView) captionField.view).setText(caption);
        }
    }

    private void showJoinCaption() {
        if (startButton != null) {
            startButton.setEnabled(true);
            startButton.setText(GardafenSdk.Localizer.localize("Join Waiting Room"));
        }

        FormField captionField = FormField.getFieldByName(screen.fields, "startVideoCaption");
        if (captionField != null && captionField.view != null) {
            String caption;
            String firstName = getPatientFirstName();
            if (firstName != null)
                caption = GardafenSdk.Localizer.localize("%s's consult is scheduled to begin in 10 minutes.", firstName.toLowerCase(Locale.ENGLISH));
            else
                caption = GardafenSdk.Localizer.localize("Your consult is scheduled to begin in 10 minutes.");
            if (captionField.view instanceof FormFieldView2)
                ((FormFieldView2) captionField.view).setText(caption);
            else if (captionField.view instanceof FormTextLabelTextView)
                ((FormTextLabelTextView) captionField.view).setText(caption);
        }
    }

    /**
     * Returns the hidden first_name only when a hidden member_id field exists and either no user
     * is signed in or that id differs from the signed-in member's; otherwise it returns null, so
     * captions use the "your" wording.
     */
    private String getPatientFirstName() {
        String firstName = null;
        FormField firstNameField = FormField.getFieldByName(screen.hiddenFields, "first_name");
        if (firstNameField != null)
            firstName = firstNameField.text;
        FormField memberField = FormField.getFieldByName(screen.hiddenFields, "member_id");
        if (memberField != null) {
            UserSession currentUser = GardafenSdk.currentUser;
            if (currentUser == null || !currentUser.getMemberID().equals(memberField.text) || firstName == null)
                return firstName;
        }
        return null;
    }

    private void updateVisitStatus() {
        DateTime consultTime = null;
        FormField whenField = FormField.getFieldByName(screen.fields, "when");

        if (whenField == null) return;

        try {
            // The "when" text is parsed first; if that gives null, the hidden amos_date_time and
            // the timezone field are tried together. Any exception leaves the button and caption
            // as they are.
            consultTime = AppUtils.parseWhen(whenField.text);
            if (consultTime == null) {
                FormField dateField = FormField.getFieldByName(screen.hiddenFields, "amos_date_time");
                FormField timeZoneField = FormField.getFieldByName(screen.fields, "timezone");
                if (dateField != null && timeZoneField != null)
                    consultTime = AppUtils.parseWhenWithTimezone(dateField.text, timeZoneField.text);
            }
        } catch (Exception e) {
            return;
        }

        // A consult id of -1 means none was found and nothing changes; a known consult without a
        // parsed time goes straight to the join caption.
        if (consultTime != null && consultId != -1L) {
            DateTime now = new DateTime(System.currentTimeMillis());
            // Positive minutes mean the consult is still ahead; consults already started give zero
            // or less.
            int diffMinutes = Minutes.minutesBetween(now, consultTime).getMinutes();

            // get visit delay, or use default (10 mins)
            int delay = 10;
            FormField delayField = FormField.getFieldByName(screen.hiddenFields, "enable_delay_minutes");
            if (delayField != null) {
                // A negative parsed value keeps the default of 10 minutes.
                int delayVal = AppUtils.parseInt(delayField.text);
                if (delayVal >= 0) delay = delayVal;
            }

            // Joining opens delay minutes before the start. With delay 10, a consult 25 minutes
            // away gives 15 and stays pending, while one 8 minutes away or already begun shows the
            // join caption.
            if (diffMinutes - delay > 0) {
                showEarlyJoinCaption();
            } else if (diffMinutes > 0)
                showJoinCaption();
            else
                showJoinCaption();
        } else if (consultTime == null && consultId != -1L)
            showJoinCaption();
    }

    protected int getConsultId() {
        int consultId = -1;
        // Returns -1 when no hidden consult_id field exists; when several exist, the last one
        // wins.
        for (FormField hiddenField : screen.hiddenFields) {
            if (hiddenField.name.equals("consult_id"))
                consultId = AppUtils.parseInt(hiddenField.text);
        }
        return consultId;
    }

    protected JSONObject loadVideoAuthDetails(long consultId) {
        // Resetting first makes a failed lookup return null rather than an earlier consult's
        // details. The key is the id as text: consult 42 reads video_auth_details["42"].
        videoAuthDetails = null;
        Object data = screen.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            JSONObject jobj = ((JSONObject) data).optJSONObject("video_auth_details");
            if (jobj != null)
                videoAuthDetails = jobj.optJSONObject(consultId + "");
        }
        return videoAuthDetails;
    }

    @Override
    public void onSetScreen(Screen screen) {
        super.onSetScreen(screen);
        View startVideoButton = views.get("start_video");
        if (startVideoButton instanceof CtaFieldView)
            startButton = (CtaFieldView) startVideoButton;
        // When a start button exists, setup begins in the pending state, and updateVisitStatus may
        // then switch it to the join state.
        if (startButton != null)
            showEarlyJoinCaption();

        consultId = getConsultId();
        TdLog.info(this, "consult_id: " + consultId);
        if (consultId != -1) {
            updateVisitStatus();
            videoAuthDetails = loadVideoAuthDetails(consultId);
        }
    }
}
