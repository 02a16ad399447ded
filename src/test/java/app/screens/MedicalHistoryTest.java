package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.StartTest;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.list.ListItem;
import app.screen.BaseScreen;
import res.IdRes;
import screens2.LoginScreen;
import stubserver.StubServer;

/** Medical history, doctors and past visits, from the start, signed in as jane.doe. */
@RunWith(RobolectricTestRunner.class)
public class MedicalHistoryTest {

    /** One port for all tests: the program's ApiClient outlives a test. */
    private static int port;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        port = StubServer.start(port);
        System.setProperty("gardafen.baseUrlOverride", StubServer.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StartTest.idleUntil(() -> top() instanceof LoginScreen);
        ((app.attachment.FormFieldView) top().fieldViews.get("username")).setFieldValue("jane.doe");
        ((app.attachment.FormFieldView) top().fieldViews.get("password")).setFieldValue("Garden-Path-42");
        top().fieldViews.get("nextButton").performClick();
        StartTest.idleUntil(() -> top() instanceof ConsultHeaderScreen);
    }

    @After
    public void stop() {
        controller.close();
        StubServer.stop();
        System.clearProperty("gardafen.baseUrlOverride");
    }

    private BaseScreen top() {
        return StartTest.top(activity);
    }

    /** Presses a button of the home screen's sections and waits for the screen it opens. */
    private BaseScreen openFromHome(String button, Class<?> screen) throws InterruptedException {
        for (Screen section : top().screenData.childScreens) {
            FormField field = FormField.getFieldByName(section.fields, button);
            if (field != null) field.view.performClick();
        }
        StartTest.idleUntil(() -> screen.isInstance(top()));
        return top();
    }

    private BaseScreen press(String name, Class<?> next) throws InterruptedException {
        top().fieldViews.get(name).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        StartTest.idleUntil(() -> next.isInstance(top()));
        return top();
    }

    private static void collect(View view, Class<?> type, List<View> into) {
        if (type.isInstance(view)) into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, into);
    }

    private List<View> views(Class<?> type, View root) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /** The titles of a list screen's rows; the first row is then clicked when open is true. */
    private List<String> rows(BaseScreen list, boolean open) {
        List<String> titles = new ArrayList<>();
        for (View row : views(TableRow.class, list.rootLayout)) {
            if (row.getTag(IdRes.TAG_ROW_ITEM) instanceof ListItem)
                titles.add(((ListItem) row.getTag(IdRes.TAG_ROW_ITEM)).nameLabel);
        }
        if (open) views(TableRow.class, list.rootLayout).stream()
                .filter(r -> r.getTag(IdRes.TAG_ROW_ITEM) != null).findFirst().get().performClick();
        return titles;
    }

    private void searchDrug(String term) throws InterruptedException {
        press("addMedicineLink", ModalScreen.class);
        ((FormFieldView) top().fieldViews.get("term")).setTextValue(term);
        StartTest.idleUntil(() -> !((ModalScreen) top()).options.isEmpty());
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
        assertEquals(List.of("Amoxicillin 500 mg capsule", "Amlodipine 5 mg tablet"), names);
    }

    @Test
    public void medicationIsAddedAndShowsInList() throws Exception {
        openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        searchDrug("metf");
        android.widget.ListView results = (android.widget.ListView) views(android.widget.ListView.class, top().rootLayout).get(0);
        results.performItemClick(null, 0, 0);
        StartTest.idleUntil(() -> top() instanceof MedicationFormScreen);
        ((FormFieldView) top().fieldViews.get("medication_dosage")).setTextValue("1 tablet");
        ((FormFieldView) top().fieldViews.get("medication_frequency")).setTextValue("Twice a day");
        press("addButton", MedicationAllergyScreen.class);
        StartTest.idleUntil(() -> titles(top(), "medication.").contains("Metformin 500 mg tablet"));
        press("saveButton", ConsultHeaderScreen.class);

        BaseScreen history = openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        assertEquals(List.of("Lisinopril 10 mg tablet", "Metformin 500 mg tablet"), titles(history, "medication."));
    }

    @Test
    public void medicationIsRemoved() throws Exception {
        openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        top().fieldViews.get("medication.0.0.actively_taking_flg").performClick();
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(IdRes.cbx_group);
        ((RadioButton) choices.getChildAt(0)).performClick();
        press("saveButton", ConsultHeaderScreen.class);

        BaseScreen history = openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        FormField row = history.screenData.fieldForFieldName("medication.0.0.actively_taking_flg");
        assertTrue(row.params.contains("TDFieldOptionIsInactive"));
        assertEquals("N", ((app.attachment.FormFieldView) row.view).getFieldValue());
    }

    @Test
    public void allergyWithEmptyNameIsRefused() throws Exception {
        openFromHome("medicalHistoryButton", MedicationAllergyScreen.class);
        top().fieldViews.get("addAllergyLink").performClick();
        RadioGroup kinds = ShadowDialog.getLatestDialog().findViewById(IdRes.allergyRadio);
        ((RadioButton) kinds.getChildAt(1)).performClick();
        StartTest.idleUntil(() -> top() instanceof AllergyFormScreen);
        ((FormFieldView) top().fieldViews.get("allergy_reaction")).setTextValue("Rash");
        top().fieldViews.get("addButton").performClick();
        StartTest.idleUntil(() -> true);
        assertTrue(top() instanceof AllergyFormScreen);
        assertTrue(((FormFieldView) top().fieldViews.get("allergy_reactantName")).isErrorStatus());
    }

    @Test
    public void doctorsListAndOneOpens() throws Exception {
        BaseScreen list = openFromHome("doctorsButton", DoctorsListScreen.class);
        assertEquals(List.of("Alma Reyes", "Owen Park"), rows(list, true));
        StartTest.idleUntil(() -> top() instanceof DoctorInfoScreen);
        assertEquals("Alma Reyes", top().screenData.fieldForFieldName("doctor_name").text);
        assertEquals("(555) 201-3345", top().screenData.fieldForFieldName("doctor_fax_label").title);
    }

    @Test
    public void pastVisitsListAndOneOpens() throws Exception {
        BaseScreen list = openFromHome("pastVisitsButton", ConsultationListScreen.class);
        assertEquals(List.of("General Medical", "Dermatology"), rows(list, true));
        StartTest.idleUntil(() -> top() instanceof ConsultationDetailScreen);
        assertEquals("Diagnosis: Acute sinusitis", top().screenData.fieldForFieldName("diagnosisText").text);
        assertFalse(top().screenData.fieldForFieldName("prescriptionsText").text.contains("{{"));
    }
}
