/*
 * Walks the visit request's validation for three kinds of visit. Each test presses next until it
 * is refused with the expected message, then fixes the form and requests the visit. requestVisit
 * pays by card, requests the visit, and looks up what the server stored under the consultation id
 * from the confirmed screen. The assertions therefore read stored values, not what the screens
 * show.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import stubserver.Visits;

/** The rules of a visit request: photos for a dermatology visit, three different dates and the intake for behavioural health. */
public class VisitRulesTest extends VisitSteps {

    /** From the visit form to the requested visit; returns what the server stored. */
    private Map<String, Object> requestVisit() throws Exception {
        payByCard();
        press("requestButton", "ConsultationConfirmed");
        // The id is read as any Number from the request parameters and widened to long for the
        // lookup.
        return Visits.stored(((Number) top().request.params.get("consultation_id")).longValue());
    }

    @Test
    public void dermatologyVisitByPhoneNeedsAPhoto() throws Exception {
        chooseProvider("skinVisitButton", "ConsultSearchDermatology", "Texas", "Hale", "ConsultationSchedule", "Phone");
        fill("request_date", "As soon as possible");
        press("nextButton", "ConsultationVisitForm");
        fill("reason", "Rash on my arm");
        fill("phone_number", "(555) 201-3344");
        // The reason and phone are already filled, so the only rule left to fail is the missing
        // image.
        refused("nextButton", "At least 1 image is required for this type of visit");
        attachPhoto("attached_images");

        Map<String, Object> visit = requestVisit();
        assertEquals("Phone", visit.get("communication_method"));
        // The server stores the image count as a string.
        assertEquals("1", visit.get("attached_images"));
    }

    @Test
    public void dermatologyVideoVisitIntakeNeedsAPhoto() throws Exception {
        chooseProvider("skinVisitButton", "ConsultSearchDermatology", "Texas", "Hale", "ConsultationSchedule", null);
        fill("request_date", "As soon as possible");
        press("nextButton", "ConsultationDermIntake");
        fill("derm.affected_area", "Left forearm");
        // On the video path, the photo rule is checked on the intake screen, before the visit
        // form.
        refused("nextButton", "Please add at least 1 photo of the skin problem.");
        attachPhoto("derm_images");
        press("nextButton", "ConsultationVisitForm");
        fill("reason", "Rash");
        fill("phone_number", "(555) 201-3344");
        assertEquals("1", requestVisit().get("derm_photos"));
    }

    @Test
    public void behavioralHealthVisitNeedsThreeDifferentDates() throws Exception {
        chooseProvider("therapyVisitButton", "ConsultSearchBehavioralHealth", "Texas", "Moss", "ConsultationBhSchedule", null);
        fill("requested_dates.0", "2031-03-03");
        fill("requested_dates.1", "2031-03-04");
        // The form is refused with the third date empty, refused again when the third repeats the
        // first, and accepted only once all three differ.
        refused("nextButton", "Selected appointment times must be unique");
        fill("requested_dates.2", "2031-03-03");
        refused("nextButton", "Selected appointment times must be unique");
        fill("requested_dates.2", "2031-03-05");
        press("nextButton", "ConsultationBhIntake");
        // the intake says when the member last answered it (LastCompletedDateScreen)
        assertEquals("Last Completed Date: 01/15/2026", top().screenData.fieldForFieldName("last_completed_field").title);
        fill("intake.mood", "Low");
        fill("intake.sleep", "Poorly");
        press("nextButton", "ConsultationVisitForm");
        fill("reason", "Trouble sleeping");
        fill("phone_number", "(555) 201-3344");

        Map<String, Object> visit = requestVisit();
        assertEquals(List.of("2031-03-03", "2031-03-04", "2031-03-05"), visit.get("requested_dates"));
        // chooseProvider was given null for the method, yet the stored visit holds a scheduled
        // mode and video delivery.
        assertEquals("SCH", visit.get("mode"));
        assertEquals("Video", visit.get("method_of_delivery"));
    }
}
