/*
 * Tests of the record screens reached from the medical history. A treatment is searched, added,
 * saved and then found in the record summary. A doctor is added, renamed and removed in the
 * record's doctor list, and the server's list comes back when it is reopened. Removing every
 * doctor brings up the empty list's title, and a care-team member's profile opens from the home
 * screen. `press` waits for the given screen class, and `type` sets a text field on the top
 * screen.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.views.FormFieldView;

import org.junit.Test;

import java.util.List;

/** The medical record's treatments, doctors and summary, and the care team, signed in as jane.doe. */
public class MedicalRecordTest extends AppSteps {

    private void openHistory() throws InterruptedException {
        press("medicalHistoryButton", MedicationAllergyScreen.class);
    }

    private void type(String field, String text) {
        ((FormFieldView) top().fieldViews.get(field)).setTextValue(text);
    }

    @Test
    public void treatmentIsAddedSavedAndInTheRecordSummary() throws Exception {
        openHistory();
        press("addTreatmentLink", TreatmentEditScreen.class);
        type("term", "Ibuprofen 200 mg tablet");
        // The term typed in the search becomes the prefilled name on the form that opens next.
        press("nextButton", ModalFormScreen.class);
        assertEquals("Ibuprofen 200 mg tablet", ((app.attachment.FormFieldView) top().fieldViews.get("treatment_nm")).getFieldValue());
        type("treatment_dosage", "1 tablet when needed");
        press("addButton", MedicationAllergyScreen.class);
        // Before saving, the first treatment row's text is the dosage; after reopening, its title
        // is the name.
        assertEquals("1 tablet when needed", top().screenData.fieldForFieldName("treatment.0.0").text);
        press("saveButton", ConsultHeaderScreen.class);

        openHistory();
        assertEquals("Ibuprofen 200 mg tablet", top().screenData.fieldForFieldName("treatment.0.0").title);
        // The summary link is found by its visible text.
        tap(top().getScreenView(), "Your health record (CCR)");
        idleUntil(() -> top() instanceof DetailScreen);
        assertTrue(texts(top().contentLayout).contains("Treatments: Ibuprofen 200 mg tablet"));
    }

    @Test
    public void recordDoctorIsAddedChangedAndRemoved() throws Exception {
        openHistory();
        press("doctorsLink", DoctorListScreen.class);
        tap(top().getScreenView(), "Add a Doctor");
        // Waits for the form's fields as well as the screen class, since the screen can be on top
        // before its fields are built.
        idleUntil(() -> top() instanceof SubmitDelegateScreen && top().fieldViews.containsKey("first_nm"));
        type("first_nm", "Nina");
        type("last_nm", "Patel");
        // Ten bare digits are typed; the row later shows them grouped with parentheses and a dash.
        type("phone_faxes.0.phone_number", "6175550142");
        press("saveButton", DoctorListScreen.class);
        idleUntil(() -> row("Nina Patel") != null);

        row("Nina Patel").performClick();
        idleUntil(() -> top() instanceof ProviderDetailScreen);
        type("last_nm", "Shah");
        press("saveButton", DoctorListScreen.class);
        idleUntil(() -> row("Nina Shah") != null);
        // The row joins the specialty and the formatted phone with a space and a line break.
        assertTrue(texts(row("Nina Shah")).contains("Family Medicine \n(617) 555-0142"));

        row("Nina Shah").performClick();
        idleUntil(() -> top() instanceof ProviderDetailScreen);
        press("removeButton", DoctorListScreen.class);
        idleUntil(() -> row("Nina Shah") == null);
        assertNull(row("Nina Shah"));
        assertTrue(row("Alma Reyes").isShown());

        // The local add, rename and remove do not survive reopening; only the server's doctors
        // come back.
        activity.onBackPressed(); // opened again, the list shows the server's doctors
        idleUntil(() -> top() instanceof MedicationAllergyScreen);
        press("doctorsLink", DoctorListScreen.class);
        idleUntil(() -> row("Alma Reyes") != null);
        assertNull(row("Nina Patel"));
        assertNull(row("Nina Shah"));
    }

    @Test
    public void removingTheLastDoctorShowsTheEmptyListsTitle() throws Exception {
        openHistory();
        press("doctorsLink", DoctorListScreen.class);
        for (String doctor : List.of("Alma Reyes", "Owen Park")) {
            // Each removal returns to a reloaded list, so the next row must show again before it
            // is pressed.
            idleUntil(() -> row(doctor) != null);
            row(doctor).performClick();
            idleUntil(() -> top() instanceof ProviderDetailScreen);
            press("removeButton", DoctorListScreen.class);
        }
        ListScreen doctors = (ListScreen) top();
        // With no rows left, the list shows its empty view, whose text is the list's title.
        idleUntil(() -> doctors.emptyView.isShown());
        assertEquals("Doctors in your record", doctors.emptyView.getText().toString());
        assertTrue(doctors.emptyView.isShown());
    }

    @Test
    public void careTeamMemberProfileOpens() throws Exception {
        find(activity.getWindow().getDecorView(), "careTeamButton").performClick();
        idleUntil(() -> top() instanceof CareTeamMembersListController && row("Sam Ortiz, RN") != null);
        assertTrue(texts(row("Sam Ortiz, RN")).contains("Care coordinator"));
        row("Sam Ortiz, RN").performClick();
        idleUntil(() -> top() instanceof PushAlertScreen);
        idleUntil(() -> texts(top().contentLayout).contains("Sam Ortiz, RN"));
        assertTrue(texts(top().contentLayout).containsAll(List.of("Sam Ortiz, RN", "Care coordinator")));
        // The profile is pushed onto the stack, not shown as a modal, giving three screens.
        assertEquals(3, activity.navigationController.screenStack.size()); // home, the list, one profile
    }
}
