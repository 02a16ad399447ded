// Stand-in for the program's server: visits. A member finds providers licensed in a state, picks
// one, a time (on demand or scheduled) and fills in the visit form; the request is stored, its
// payment answered unpaid as a billing stand-in does (no card is charged), and a confirmation
// email address kept. A behavioural-health visit asks for three different requested dates
// instead of one time; a dermatology visit's photos are counted. consult_status moves a requested
// visit from waiting to ready when its provider arrives (on the second poll); the video join
// handshake hands out a waiting token and a heartbeat token, pings answer "session_is_ready" once
// the visit is ready, and conference_stats and video/log are recorded on the visit. A dermatology
// video visit and a behavioural-health visit have an intake (the date of the last one is kept per
// member); a scheduled visit opens from its upcoming screen ten minutes before its time, an
// on-demand one from its success screen; a completed visit goes to the member's past visits.
// Everything lives in memory while the server runs.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Visits {

    private static Visits current;

    private final List<Map<String, Object>> providers = new ArrayList<>();
    private final Map<Long, Map<String, Object>> visits = new LinkedHashMap<>();
    private final ScreenCatalog screens;
    private final MedicalHistory history;
    private final Map<String, Object> intakes;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 7001;

    @SuppressWarnings("unchecked")
    Visits(Path dataDir, ScreenCatalog screens, MedicalHistory history) throws IOException {
        this.screens = screens;
        this.history = history;
        Map<String, Object> data = Json.parseObject(new String(
                Files.readAllBytes(dataDir.resolve("providers.json")), StandardCharsets.UTF_8));
        for (Object p : (List<Object>) data.get("providers")) {
            providers.add((Map<String, Object>) p);
        }
        intakes = (Map<String, Object>) data.get("bh_intakes");
        current = this;
    }

    /** A copy of a stored visit of the running server, or null (what the server stored). */
    public static synchronized Map<String, Object> stored(long consultId) {
        Map<String, Object> visit = current == null ? null : current.visits.get(consultId);
        return visit == null ? null : new LinkedHashMap<>(visit);
    }

    private static StubServer.Failure failure(int status, int code, String message) {
        return new StubServer.Failure(status, code, message);
    }

    private Map<String, Object> provider(long id) {
        for (Map<String, Object> p : providers) {
            if (((Number) p.get("provider_id")).longValue() == id) {
                return p;
            }
        }
        return null;
    }

    private static long number(String text) {
        try {
            return (long) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A signed-in screen by name, with {{key}} filled from values. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> screen(String name, Map<String, String> values) {
        for (Map<String, Object> screen : screens.signedIn(values)) {
            if (name.equals(screen.get("name"))) {
                return screen;
            }
        }
        throw new IllegalStateException("no screen " + name);
    }

    private static Map<String, Object> goTo(Map<String, Object> body, String screenName) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", "screen");
        action.put("value", screenName);
        body.put("actions", List.of(action));
        return body;
    }

    /** The visit of the member named by consultation_id (or consult_id). */
    private Map<String, Object> visitOf(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        String id = request.text("consultation_id");
        Map<String, Object> visit = visits.get(number(id.isEmpty() ? request.text("consult_id") : id));
        if (visit == null || !visit.get("member_id").equals(member.memberId)) {
            throw failure(404, 5, "Record not found.");
        }
        return visit;
    }

    // ---------------------------------------------------------------------------------------
    // Requesting a visit

    /** The providers of the specialty licensed in the chosen state, as the provider list's rows. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> providers(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        String state = request.text("state").trim();
        if (state.isEmpty()) {
            throw failure(422, 2, "Please choose the state you are in.");
        }
        String specialty = request.text("specialty_name").isEmpty() ? "General Medicine" : request.text("specialty_name");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> p : providers) {
            if (((List<Object>) p.get("states")).contains(state) && specialty.equals(p.get("specialty_name"))) {
                rows.add(row(p));
            }
        }
        Map<String, Object> screen = screen("ConsultationProviders", Map.of());
        ((Map<String, Object>) ((Map<String, Object>) screen.get("data")).get("screen_data")).put("list_data", rows);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("state", state);
        body.put("specialty_name", specialty);
        body.put("communication_method", request.text("communication_method"));
        body.put("screens", List.of(screen));
        return goTo(body, "ConsultationProviders");
    }

    /** A provider list's row: the cell (languages in grey, what the filters match) and the profile's lines. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(Map<String, Object> p) {
        String name = "Dr. " + p.get("first_nm") + " " + p.get("last_nm");
        String languages = String.join(", ", (List<String>) p.get("languages"));
        Map<String, Object> filterable = new LinkedHashMap<>();
        filterable.put("languages", p.get("languages"));
        filterable.put("accepts_video", p.get("accepts_video"));
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("title", name);
        cell.put("subtitle", p.get("specialty_name"));
        cell.put("gray_subtitle", languages);
        cell.put("location_subtitle", "Licensed in " + String.join(", ", (List<String>) p.get("states")));
        cell.put("searchable_term", name);
        cell.put("accepts_video", p.get("accepts_video"));
        cell.put("filterable_hash", filterable);
        List<Object> profile = new ArrayList<>();
        for (String[] line : new String[][]{{"Name", name}, {"Specialty", (String) p.get("specialty_name")},
                {"Languages", languages}, {"Video visits", Boolean.TRUE.equals(p.get("accepts_video")) ? "Yes" : "No"}}) {
            profile.add(Map.of("label", line[0], "value", line[1]));
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("provider_id", p.get("provider_id"));
        row.put("cell_data", cell);
        row.put("templated_list_data", Map.of("ConsultationBhProviderProfile", profile));
        return row;
    }

    /** All behavioural-health providers, for the list the home screen opens. */
    synchronized Map<String, Object> bhProviders() {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> p : providers) {
            if ("Behavioral Health".equals(p.get("specialty_name"))) {
                rows.add(row(p));
            }
        }
        Map<String, Object> screen = screen("ConsultationBhProviders", Map.of());
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) screen.get("data");
        data.put("screen_data", Map.of("list_data", rows));
        return StubServer.answer(screen, true);
    }

    /** The provider picked from the list (selectedData), if it sees members of that state. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> provider(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        Map<String, Object> p = provider(number(request.text("provider_id")));
        if (p == null || !((List<Object>) p.get("states")).contains(request.text("state"))) {
            throw failure(422, 2, "Please choose a provider from the list.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("provider_id", p.get("provider_id"));
        body.put("provider_name", "Dr. " + p.get("first_nm") + " " + p.get("last_nm"));
        body.put("cost", p.get("cost"));
        return goTo(body, "Behavioral Health".equals(p.get("specialty_name")) ? "ConsultationBhSchedule" : "ConsultationSchedule");
    }

    /** On demand (OND) or at a requested time (SCH, which needs request_dt). */
    synchronized Map<String, Object> schedule(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        String mode = request.text("mode");
        if (!mode.equals("OND") && !(mode.equals("SCH") && !request.text("request_dt").trim().isEmpty())) {
            throw failure(422, 2, "Please choose when you want your visit.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("mode", mode);
        body.put("request_dt", mode.equals("OND") ? "" : visitTime(request.text("request_dt")));
        boolean dermVideo = "Dermatology".equals(request.text("specialty_name"))
                && !"phone".equalsIgnoreCase(request.text("communication_method"));
        return goTo(body, dermVideo ? "ConsultationDermIntake" : "ConsultationVisitForm");
    }

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);

    /** The picker's "Today, 8:15 PM" or "Tomorrow, 8:15 PM" as a date and time; other text as sent. */
    private static String visitTime(String picked) {
        String[] parts = picked.split(",\\s*", 2);
        if (parts.length < 2 || !(parts[0].equals("Today") || parts[0].equals("Tomorrow"))) {
            return picked;
        }
        LocalTime time = LocalTime.parse(parts[1].trim().toUpperCase(Locale.US), DateTimeFormatter.ofPattern("h:mm a", Locale.US));
        return LocalDate.now().plusDays(parts[0].equals("Today") ? 0 : 1).atTime(time).format(WHEN);
    }

    /** A dermatology video visit's intake: where the skin problem is and at least one photo of it. */
    synchronized Map<String, Object> dermIntake(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        int photos = count(request.params.get("derm_images"));
        if (request.text("derm.affected_area").trim().isEmpty() || photos < 1) {
            throw failure(422, 2, "Please say where the skin problem is and add a photo of it.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("derm_affected_area", request.text("derm.affected_area"));
        body.put("derm_photos", photos);
        return goTo(body, "ConsultationVisitForm");
    }

    /** A behavioural-health visit's intake: both answers; the member's last completed date becomes today. */
    synchronized Map<String, Object> bhIntake(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        if (request.text("intake.mood").trim().isEmpty() || request.text("intake.sleep").trim().isEmpty()) {
            throw failure(422, 2, "Please answer both questions.");
        }
        intakes.put(String.valueOf(member.memberId), LocalDate.now().toString());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("intake_completed_at", intakes.get(String.valueOf(member.memberId)));
        return goTo(body, "ConsultationVisitForm");
    }

    /** A behavioural-health visit: three different requested dates (requested_dates.0 to .2). */
    synchronized Map<String, Object> bhSchedule(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String date = request.text("requested_dates." + i).trim();
            if (date.isEmpty() || dates.contains(date)) {
                throw failure(422, 2, "Please choose three different dates.");
            }
            dates.add(date);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("mode", "SCH");
        body.put("request_dt", dates.get(0));
        body.put("requested_dates", dates);
        body.put("method_of_delivery", request.text("method_of_delivery"));
        Object last = intakes.get(String.valueOf(member.memberId));
        body.put("screens", List.of(screen("ConsultationBhIntake", Map.of("completed_at_date", last == null ? "" : (String) last))));
        return goTo(body, "ConsultationBhIntake");
    }

    /** The visit form: the reason for the visit and a call-back phone are required. */
    synchronized Map<String, Object> visitForm(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        List<String> missing = new ArrayList<>();
        for (String key : new String[]{"reason", "phone_number"}) {
            if (request.text(key).trim().isEmpty()) {
                missing.add(key.replace('_', ' '));
            }
        }
        if (!missing.isEmpty()) {
            throw failure(422, 2, "Please fill in: " + String.join(", ", missing) + ".");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("reason", request.text("reason"));
        body.put("phone_number", request.text("phone_number"));
        body.put("send_ccr_to_pcp_flg", request.text("send_ccr_to_pcp_flg"));
        body.put("attached_images", count(request.params.get("attached_images")));
        Map<String, Object> p = provider(number(request.text("provider_id")));
        Map<String, String> cost = Map.of("cost", p == null ? "0.00" : (String) p.get("cost"));
        body.put("screens", List.of(screen("ConsultationPayment", cost), screen("ConsultationConfirmation", cost)));
        return goTo(body, "ConsultationPayment");
    }

    /** The photos a picker sent (its list, or the list under its own name). */
    private static int count(Object images) {
        if (images instanceof Map) {
            images = ((Map<?, ?>) images).values().stream().findFirst().orElse(null);
        }
        return images instanceof List ? ((List<?>) images).size() : 0;
    }

    /** Paying by card: a card number of 13 to 19 digits goes on to the confirmation (nothing is charged here). */
    synchronized Map<String, Object> payment(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        String card = request.text("cc_info.masked_card_number").replaceAll("[\\s-]", "");
        if (!card.matches("\\d{13,19}")) {
            throw failure(422, 2, "Please enter the card number.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("cc_info.masked_card_number", card);
        return goTo(body, "ConsultationConfirmation");
    }

    /** Stores the requested visit; the payment is answered unpaid (no card is charged here). */
    synchronized Map<String, Object> requestVisit(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        Map<String, Object> p = provider(number(request.text("provider_id")));
        if (p == null || request.text("reason").isEmpty() || request.text("mode").isEmpty()) {
            throw failure(422, 2, "Some required fields were not passed.");
        }
        long id = nextId++;
        Map<String, Object> visit = new LinkedHashMap<>();
        visit.put("consultation_id", id);
        visit.put("member_id", member.memberId);
        visit.put("provider_id", p.get("provider_id"));
        visit.put("provider_name", "Dr. " + p.get("first_nm") + " " + p.get("last_nm"));
        visit.put("provider_first_name", p.get("first_nm"));
        visit.put("provider_last_name", p.get("last_nm"));
        visit.put("requested_at", Instant.now().toString());
        visit.put("state", request.text("state"));
        visit.put("mode", request.text("mode"));
        visit.put("request_dt", request.text("request_dt"));
        visit.put("reason", request.text("reason"));
        visit.put("phone_number", request.text("phone_number"));
        visit.put("send_ccr_to_pcp_flg", request.text("send_ccr_to_pcp_flg"));
        visit.put("communication_method", request.text("communication_method"));
        visit.put("attached_images", request.text("attached_images"));
        visit.put("derm_photos", request.text("derm_photos"));
        visit.put("specialty_name", p.get("specialty_name"));
        visit.put("requested_dates", request.params.get("requested_dates"));
        visit.put("method_of_delivery", request.text("method_of_delivery"));
        visit.put("cost", p.get("cost"));
        visit.put("payment_status", "unpaid");
        visit.put("consult_status", "Requested");
        visit.put("polls", 0);
        visit.put("log", new ArrayList<Object>());
        visits.put(id, visit);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("consultation_id", id);
        body.put("payment_status", "unpaid");
        body.put("screens", List.of(screen("ConsultationConfirmed",
                Map.of("consultation_id", String.valueOf(id), "provider_name", (String) visit.get("provider_name")))));
        return goTo(body, "ConsultationConfirmed");
    }

    /** Keeps the address the confirmation is emailed to, then opens the waiting room. */
    synchronized Map<String, Object> notify(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        Map<String, Object> visit = visitOf(request, member);
        String email = request.text("email").trim();
        if (!email.contains("@")) {
            throw failure(422, 2, "Please enter the email address for your confirmation.");
        }
        visit.put("email", email);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("email", email);
        String next = "OND".equals(visit.get("mode")) ? "ConsultationSuccess" : "UpcomingConsult";
        body.put("screens", List.of(screen(next, Map.of("consultation_id", String.valueOf(visit.get("consultation_id")),
                "provider_name", (String) visit.get("provider_name"), "request_dt", (String) visit.get("request_dt")))));
        return goTo(body, next);
    }

    /** The waiting room of the visit; a scheduled visit's opens ten minutes before its time. */
    synchronized Map<String, Object> waitingRoom(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        Map<String, Object> visit = visitOf(request, member);
        String when = (String) visit.get("request_dt");
        if ("SCH".equals(visit.get("mode")) && when.matches("\\d\\d/.*")
                && LocalDateTime.now().plusMinutes(10).isBefore(LocalDateTime.parse(when, WHEN))) {
            throw failure(422, 2, "Your visit starts " + when + ". You can join 10 minutes before.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("screens", List.of(screen("WaitingRoom",
                Map.of("consultation_id", String.valueOf(visit.get("consultation_id"))))));
        return goTo(body, "WaitingRoom");
    }

    // ---------------------------------------------------------------------------------------
    // Waiting room and video

    /** The visit's status; a requested visit's provider arrives on its second poll. */
    synchronized Map<String, Object> consultStatus(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        Map<String, Object> visit = visitOf(request, member);
        int polls = (Integer) visit.get("polls") + 1;
        visit.put("polls", polls);
        if ("Requested".equals(visit.get("consult_status")) && polls >= 2) {
            visit.put("consult_status", "Ready");
        }
        String status = (String) visit.get("consult_status");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("consult_status", status);
        body.put("status_text", status.equals("Ready") ? visit.get("provider_name") + " is ready to see you."
                : status.equals("Requested") ? "Waiting for " + visit.get("provider_name") + "..." : "Your visit is " + status.toLowerCase() + ".");
        body.put("message_text", "");
        body.put("provider_title", visit.get("provider_name"));
        body.put("consultation_id", visit.get("consultation_id"));
        body.put("member_id", member.memberId);
        return body;
    }

    /** The video room of a ready visit, with the join token for the handshake. */
    synchronized Map<String, Object> join(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        Map<String, Object> visit = visitOf(request, member);
        if (!"Ready".equals(visit.get("consult_status"))) {
            throw failure(409, 2, "Your provider is not ready yet.");
        }
        String id = String.valueOf(visit.get("consultation_id"));
        String token = token();
        visit.put("join_token", token);
        Map<String, Object> screen = screen("VideoRoom", Map.of("consultation_id", id));
        @SuppressWarnings("unchecked")
        Map<String, Object> screenData = (Map<String, Object>) ((Map<String, Object>) screen.get("data")).get("screen_data");
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("token", token);
        auth.put("handshake_url", StubServer.baseUrl() + "/video/handshake");
        screenData.put("video_auth_details", Map.of(id, auth));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("screens", List.of(screen));
        return goTo(body, "VideoRoom");
    }

    /** The member left the video room: the visit is completed, and the member is back home. */
    synchronized Map<String, Object> leave(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        Map<String, Object> visit = visitOf(request, member);
        visit.put("consult_status", "Completed");
        history.visitCompleted(member, visit);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("consult_status", "Completed");
        return goTo(body, "MyGardafen");
    }

    private Map<String, Object> byToken(String key, String token) throws StubServer.Failure {
        for (Map<String, Object> visit : visits.values()) {
            if (!token.isEmpty() && token.equals(visit.get(key))) {
                return visit;
            }
        }
        throw failure(401, 21, "Login Expired");
    }

    /** The join handshake: a waiting token and a heartbeat token for the ping URL. */
    synchronized Map<String, Object> handshake(StubServer.Request request) throws StubServer.Failure {
        Map<String, Object> visit = byToken("join_token", request.text("token"));
        visit.put("waiting_token", token());
        visit.put("heartbeat_token", token());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("waiting_token", visit.get("waiting_token"));
        body.put("heartbeat_token", visit.get("heartbeat_token"));
        body.put("url", StubServer.baseUrl() + "/video/ping");
        body.put("ping_interval", 200);
        return body;
    }

    /** A ping: with the waiting token, whether the session is ready; with the heartbeat token, counted. */
    synchronized Map<String, Object> ping(StubServer.Request request) throws StubServer.Failure {
        String token = request.text("token");
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Object> visit;
        try {
            visit = byToken("heartbeat_token", token);
            visit.put("heartbeats", (Integer) visit.getOrDefault("heartbeats", 0) + 1);
            body.put("state", "Completed".equals(visit.get("consult_status")) ? "session_ended" : "in_session");
        } catch (StubServer.Failure notHeartbeat) {
            visit = byToken("waiting_token", token);
            visit.put("waiting_pings", (Integer) visit.getOrDefault("waiting_pings", 0) + 1);
            body.put("state", "Ready".equals(visit.get("consult_status")) ? "session_is_ready" : "waiting_for_provider");
        }
        return body;
    }

    /** conference_stats and video/log: kept on the visit they name (consult_id), else refused. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> record(StubServer.Request request, MemberStore.Member member)
            throws StubServer.Failure {
        Map<String, Object> visit = visitOf(request, member);
        Map<String, Object> entry = new LinkedHashMap<>(request.params);
        entry.remove("user_data");
        ((List<Object>) visit.get("log")).add(entry);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("recorded", ((List<Object>) visit.get("log")).size());
        return body;
    }

    private String token() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
