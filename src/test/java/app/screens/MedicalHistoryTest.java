/*
 * Robolectric tests of the home screen's medical history, doctors and past-visits sections against
 * the stub server's data. They cover a drug search, adding a medication and setting one inactive,
 * refusing an allergy with no name, the doctors list with a detail screen and a call, and the
 * past-visits list with a detail screen. Helpers open a section and return the new top screen,
 * press fields and advance the looper, read list rows by their item tags, and collect field titles
 * by name prefix. Saving returns to `ConsultHeaderScreen`, and reopening the history then shows
 * what the server kept.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.list.ListItem;
import app.screen.BaseScreen;
import res.IdRes;

/** Medical history, doctors and past visits, from the start, signed in as jane.doe. */
public class MedicalHistoryTest extends AppSteps {

    /** Presses a button of the home screen's sections and waits for the screen it opens. */
    private BaseScreen openFromHome(String button, Class<?> screen) throws InterruptedException {
        press(button, screen);
        return top();
    }

    /** Presses a field of the top screen; its delayed steps (100 ms) run. */
    private void click(String name) {
        top().fieldViews.get(name).performClick();
        // Advances the main looper's clock 200 ms, twice the 100 ms delay, so posted steps run
        // without any real waiting.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** The rows of a list screen, each with its item. */
    private List<View> rows(BaseScreen list) {
        // A view counts as a row only if it is a `TableRow` tagged with a `ListItem`, which leaves
        // out headers and other untagged rows.
        return all(list.rootLayout, row -> row instanceof TableRow && row.getTag(IdRes.TAG_ROW_ITEM) instanceof ListItem);
    }

    private static List<String> names(List<View> rows) {
        List<String> names = new ArrayList<>();
        // The cast holds because `rows` keeps only views whose tag is a `ListItem`.
        for (View row : rows) names.add(((ListItem) row.getTag(IdRes.TAG_ROW_ITEM)).nameLabel);
        return names;
    }

    private void searchDrug(String term) throws InterruptedException {
        press("addMedicineLink", ModalScreen.class);
        ((FormFieldView) top().fieldViews.get("term")).setTextValue(term);
        // The modal fills `options` from the search answer; waiting for it to be non-empty means
        // the results have arrived.
        idleUntil(() -> !((ModalScreen) top()).options.isEmpty());
    }

    private static List<String> titles(BaseScreen screen, String prefix) {
        List<String> titles = new ArrayList<>();
        for (FormField field : screen.screenData.fields)
            if (field.name.startsWith(prefix) && !field.title.isEmpty()) titles.add(field.title);
        return titles;
    }

    @Test
    public void drugSearchByTermListsMatches() throws Exception {
        openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        searchDrug("am");
        List<String> names = new ArrayList<>();
        for (org.json.JSONObject option : ((ModalScreen) top()).options) names.add(option.getString("name"));
        // "am" matches two drugs, and they are expected in this order.
        assertEquals(List.of("Amoxicillin 500 mg capsule", "Amlodipine 5 mg tablet"), names);
    }

    @Test
    public void medicationIsAddedAndShowsInList() throws Exception {
        openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        searchDrug("metf");
        ListView results = (ListView) find(top().rootLayout, v -> v instanceof ListView);
        // Picks the first result, at position 0.
        results.performItemClick(null, 0, 0);
        idleUntil(() -> top() instanceof MedicationFormScreen);
        ((FormFieldView) top().fieldViews.get("medication_dosage")).setTextValue("1 tablet");
        ((FormFieldView) top().fieldViews.get("medication_frequency")).setTextValue("Twice a day");
        press("addButton", MedicationAllergyScreen.class);
        // The new medication shows on the history screen before it is saved.
        idleUntil(() -> titles(top(), "medication.").contains("Metformin 500 mg tablet"));
        press("saveButton", ConsultHeaderScreen.class);

        // Reopened after saving, the list comes from the server: the existing medication first,
        // the added one after it.
        BaseScreen history = openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        assertEquals(List.of("Lisinopril 10 mg tablet", "Metformin 500 mg tablet"), titles(history, "medication."));
    }

    @Test
    public void medicationIsRemoved() throws Exception {
        openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        // Pressing the first medication's flag field opens a dialog of choices.
        click("medication.0.0.actively_taking_flg");
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(IdRes.cbx_group);
        ((RadioButton) choices.getChildAt(0)).performClick();
        press("saveButton", ConsultHeaderScreen.class);

        BaseScreen history = openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        FormField row = history.screenData.fieldForFieldName("medication.0.0.actively_taking_flg");
        // A removed medication stays in the list, marked inactive, rather than disappearing.
        assertTrue(row.params.contains("TDFieldOptionIsInactive"));
        assertEquals("N", ((app.attachment.FormFieldView) row.view).getFieldValue());
    }

    @Test
    public void allergyWithEmptyNameIsRefused() throws Exception {
        openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        click("addAllergyLink");
        RadioGroup kinds = ShadowDialog.getLatestDialog().findViewById(IdRes.allergyRadio);
        ((RadioButton) kinds.getChildAt(1)).performClick();
        idleUntil(() -> top() instanceof AllergyFormScreen);
        ((FormFieldView) top().fieldViews.get("allergy_reaction")).setTextValue("Rash");
        // Only a reaction is filled in, so adding must be refused: the form stays on top and the
        // name field shows an error.
        click("addButton");
        assertTrue(top() instanceof AllergyFormScreen);
        assertTrue(((FormFieldView) top().fieldViews.get("allergy_reactantName")).isErrorStatus());
    }

    @Test
    public void doctorsListAndOneOpens() throws Exception {
        List<View> rows = rows(openFromHome("doctorsButton", DoctorsListScreen.class));
        // Names come from each row's `ListItem`, in the server's order.
        assertEquals(List.of("Alma Reyes", "Owen Park"), names(rows));
        rows.get(0).performClick();
        idleUntil(() -> top() instanceof DoctorInfoScreen);
        assertEquals("Alma Reyes", top().screenData.fieldForFieldName("doctor_name").text);
        assertEquals("(555) 201-3345", top().screenData.fieldForFieldName("doctor_fax_label").title);
        // the phone shows and calls the doctor
        assertEquals("(555) 201-3344", top().screenData.fieldForFieldName("doctor_phone_button").title);
        // The permission is granted before the press, so the press can start the call intent
        // checked next.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        click("doctor_phone_button");
        android.content.Intent call = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // The `tel:` URI carries the number exactly as displayed, including its formatting.
        assertEquals("tel:(555) 201-3344", call.getDataString());
    }

    @Test
    public void pastVisitsListAndOneOpens() throws Exception {
        List<View> rows = rows(openFromHome("pastVisitsButton", ConsultationListScreen.class));
        assertEquals(List.of("General Medical", "Dermatology"), names(rows));
        rows.get(0).performClick();
        idleUntil(() -> top() instanceof ConsultationDetailScreen);
        // Detail texts carry their label prefix in the field text itself.
        assertEquals("Diagnosis: Acute sinusitis", top().screenData.fieldForFieldName("diagnosisText").text);
        assertEquals("Prescriptions: Amoxicillin 500 mg capsule", top().screenData.fieldForFieldName("prescriptionsText").text);
    }
}
