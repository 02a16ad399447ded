// Stand-in for the program's server: a small working replacement for the members server that
// ApiClient talks to, on the JDK's own HTTP server at 127.0.0.1 on a port chosen at start. The
// program reaches it only through SdkEnvironment's base-URL override (baseUrl()).
//
// Start it in-process: StubServer.start(0) (or a fixed port), then StubServer.baseUrl() gives
// "http://127.0.0.1:<port>"; StubServer.stop() ends it. Its data (screens/, data/) is read from
// the folder in the system property "stubserver.dir", else from stubs/stubserver under the
// working directory or one of its parents.
//
// Wire format. Requests as ApiClient sends them: POST with a JSON body (plus "user_data"), GET with
// the query string; the signed-in member comes from "Authorization: Bearer <jwt_token>" (or Basic
// person_id:authentication_token). Answers are JSON objects; on success (HTTP 200) they may hold
//   "screens": [screen definitions to store, replacing stored screens of the same name],
//   "actions": [field actions to perform next, e.g. {"type":"screen","value":"MyGardafen"}],
// beside the endpoint's own keys. A failure is HTTP 4xx with {"error": text shown to the member,
// "error_code": n, "response_code": n, "message": text} as ApiClient.mapErrorCode reads it.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static StubServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final MemberStore store;
    private final Sessions sessions;
    private final ScreenCatalog screens;
    private final Pharmacies pharmacies;
    private final MedicalHistory medicalHistory;
    private final Visits visits;
    private final Map<String, Object> settings;
    private final Account account;
    private final Messages messages;
    private final Map<String, Long> passwordResets = new HashMap<>();
    private final HomeAndSettings home = new HomeAndSettings();
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port, Path dataDir) throws IOException {
        store = new MemberStore(dataDir.resolve("data"));
        sessions = new Sessions(store);
        screens = new ScreenCatalog(dataDir.resolve("screens"));
        pharmacies = new Pharmacies(dataDir.resolve("data"), screens);
        medicalHistory = new MedicalHistory(dataDir.resolve("data"), screens);
        visits = new Visits(dataDir.resolve("data"), screens, medicalHistory);
        messages = new Messages(dataDir.resolve("data"), member -> memberScreens(member, false));
        settings = Json.parseObject(new String(
                Files.readAllBytes(dataDir.resolve("data").resolve("settings.json")), StandardCharsets.UTF_8));
        account = new Account(dataDir.resolve("data"), member -> memberScreens(member, false));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server (port 0: a free port is chosen) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        return start(port, dataDir());
    }

    /** Starts the server with its screens/ and data/ read from dataDir; returns its port. */
    public static synchronized int start(int port, Path dataDir) throws IOException {
        if (running != null) {
            throw new IllegalStateException("the stand-in server is already running on port " + port());
        }
        running = new StubServer(port, dataDir);
        return port();
    }

    /** The port the running server listens on. */
    public static synchronized int port() {
        if (running == null) {
            throw new IllegalStateException("the stand-in server is not running");
        }
        return running.http.getAddress().getPort();
    }

    /**
     * The base URL to give SdkEnvironment's base-URL override: "http://127.0.0.1:<port>", without a
     * closing "/", since the program adds "/consult_status" and "//get_image" to it directly and
     * the JDK server cannot route a path that starts with "//" followed by a single word.
     */
    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    private static Path dataDir() {
        String configured = System.getProperty("stubserver.dir");
        if (configured != null) {
            return Paths.get(configured);
        }
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs").resolve("stubserver");
            if (Files.isDirectory(candidate.resolve("screens"))) {
                return candidate;
            }
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/stubserver not found; set -Dstubserver.dir");
    }

    // ---------------------------------------------------------------------------------------
    // Requests and answers

    static final class Request {
        String method;
        /** The body of a multipart request, unparsed. */
        byte[] raw;
        String path;
        Headers headers;
        final Map<String, Object> params = new LinkedHashMap<>();

        /** A parameter as text: top level first, then inside url_request_data or selectedData. */
        @SuppressWarnings("unchecked")
        String text(String key) {
            Object value = params.get(key);
            for (String holder : new String[]{"url_request_data", "selectedData"}) {
                if (value == null && params.get(holder) instanceof Map) {
                    value = ((Map<String, Object>) params.get(holder)).get(key);
                }
            }
            if (value == null) {
                return "";
            }
            if (value instanceof Map || value instanceof List) {
                return Json.write(value);
            }
            return value.toString();
        }

        /** A ticked checkbox: "Y", "YES", "1", "true", or a checkbox map holding one of them. */
        boolean ticked(String key) {
            Object value = params.get(key);
            if (value instanceof Map) {
                for (Object option : ((Map<?, ?>) value).values()) {
                    if (isYes(option)) {
                        return true;
                    }
                }
                return false;
            }
            return isYes(value);
        }

        private static boolean isYes(Object value) {
            if (value == null) {
                return false;
            }
            String s = value.toString().trim().toLowerCase(Locale.ROOT);
            return s.equals("y") || s.equals("yes") || s.equals("1") || s.equals("true");
        }
    }

    /** An answer that is not a success. */
    static final class Failure extends Exception {
        final int status;
        final Map<String, Object> body;

        Failure(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            body = new LinkedHashMap<>();
            body.put("error", message);
            body.put("error_code", errorCode);
            body.put("response_code", errorCode);
            body.put("message", message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> body;
        try {
            Request request = read(exchange);
            body = route(request);
        } catch (Failure failure) {
            status = failure.status;
            body = failure.body;
        } catch (Sessions.AuthException e) {
            status = 401;
            body = new Failure(401, e.errorCode, e.getMessage()).body;
        } catch (RuntimeException e) {
            status = 500;
            body = new Failure(500, 500, "Uncaught Exception - internal error.").body;
        }
        boolean raw = body.get(Account.RAW) instanceof byte[];
        byte[] bytes = raw ? (byte[]) body.get(Account.RAW) : Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", raw ? (String) body.get(Account.RAW_TYPE) : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException, Failure {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.headers = exchange.getRequestHeaders();
        // "a//b/" and "/a/b" are the same path "a/b"; a request line "//a/b" parses with "a" as
        // the authority, so that is put back in front
        java.net.URI uri = exchange.getRequestURI();
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (uri.getScheme() == null && uri.getAuthority() != null) {
            path = uri.getAuthority() + "/" + path;
        }
        request.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                request.params.put(key, value);
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buffer);
        }
        String text = buffer.toString(StandardCharsets.UTF_8).trim();
        String contentType = request.headers.getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/")) {
            request.raw = buffer.toByteArray();
        } else if (!text.isEmpty()) {
            try {
                request.params.putAll(Json.parseObject(text));
            } catch (IllegalArgumentException e) {
                throw new Failure(400, 2, "Some required fields were not passed.");
            }
        }
        return request;
    }

    private Map<String, Object> route(Request request) throws Failure, Sessions.AuthException, IOException {
        if (request.path.startsWith("v2/subscribe/")) return messages.pubNub.subscribe(request);
        if (request.path.matches("api/v2/images/\\w+_icon\\.png")) return Account.typeIcon(request.path);
        switch (request.path) {
            case "settings":
                return settings();
            case "screens/background_download":
                return backgroundDownload(request);
            case "screens/logged_in_background_download":
                return loggedInBackgroundDownload(request);
            case "authentication/login":
                return login(request);
            case "authentication/token_refresh":
                return tokenRefresh(request);
            case "authentication/logout":
                return logout(request);
            case "partner/oauth/authorize":
                return partnerSignIn(request);
            case "registrations/activate":
                return activate(request);
            case "registrations/username_check":
                return usernameCheck(request);
            case "registrations/sign_up":
                return signUp(request);
            case "registrations_search":
                return registrationsSearch(request);
            case "account/password_change":
                return passwordChange(request);
            case "screens/authentication/forgot_password_token":
                return forgotPasswordToken(request);
            case "screens/advancemedical/ixsafen_create_check":
                return ixsafenCreateCheck(request);
            case "pharmacies/search":
                return pharmacies.search(request);
            case "pharmacies/search_list":
                return pharmacies.searchList(request);
            case "pharmacies/sections":
                return pharmacies.sections();
            case "pharmacies/section":
                return pharmacies.section(request);
            case "pharmacies/new":
                return pharmacies.add(request, signedInMember(request));
            case "pharmacies/locations":
                return pharmacies.locations(signedInMember(request));
            case "pharmacies/details":
                return pharmacies.details(request, signedInMember(request));
            case "pharmacies/choose":
                return pharmacies.choose(request, signedInMember(request));
            case "pharmacies/manual":
                return pharmacies.manual(request, signedInMember(request));
            case "pharmacies/remove":
                return pharmacies.remove(request, signedInMember(request));
            case "pharmacies/saved":
                return pharmacies.list(signedInMember(request), false);
            case "account/contact_preferences":
                return home.savePreferences(signedInMember(request), request.params, this::memberScreens);
            case "screens/account/contact_preferences":
                return home.openPreferences(signedInMember(request), this::memberScreens);
            case "push/register":
                return home.registerPush(signedInMember(request), request.text("FirebaseToken"));
            case "piwik/piwik.php":
                return home.track(request.params);
            case "ehr/drug_search":
                return medicalHistory.drugSearch(request.text("term"));
            case "ehr/allergy_search_v2":
                return medicalHistory.allergySearch(request.text("term"));
            case "screens/ehr/medical_history":
                return medicalHistory.medicalHistory(signedInMember(request));
            case "screens/ehr/update":
                return medicalHistory.update(signedInMember(request), request.params);
            case "screens/doctors/list":
                return medicalHistory.doctors(signedInMember(request));
            case "screens/doctors/detail":
                return medicalHistory.doctor(signedInMember(request), request.text("member_provider_relation_id"));
            case "screens/ehr/doctors/edit_form":
                return medicalHistory.ehrDoctorForm(signedInMember(request), request.text("member_provider_relation_id"));
            case "screens/ehr/doctors/new":
                return medicalHistory.ehrDoctorNew(signedInMember(request), request);
            case "screens/ehr/doctors/edit":
                return medicalHistory.ehrDoctorEdit(signedInMember(request), request);
            case "screens/ehr/doctors/remove":
                return medicalHistory.ehrDoctorRemove(signedInMember(request), request);
            case "screens/care_team":
                return medicalHistory.careTeam(signedInMember(request));
            case "screens/care_team/profile":
                return medicalHistory.careTeamProfile(signedInMember(request), request.text("care_team_member_id"));
            case "kinsa/readings":
                return medicalHistory.kinsaReadings(signedInMember(request), request.text("kinsa_data"));
            case "screens/consultations/list":
                return medicalHistory.consultations(signedInMember(request));
            case "screens/consultations/detail":
                return medicalHistory.consultation(signedInMember(request), request.text("consultation_id"));
            case "screens/consultations/case_details":
                return medicalHistory.caseDetails(signedInMember(request), request.text("consultation_id"));
            case "consultations/bh_providers":
                return visits.bhProviders();
            case "consultations/derm_intake":
                return visits.dermIntake(request, signedInMember(request));
            case "consultations/bh_intake":
                return visits.bhIntake(request, signedInMember(request));
            case "consultations/payment":
                return visits.payment(request, signedInMember(request));
            case "consultations/waiting_room":
                return visits.waitingRoom(request, signedInMember(request));
            case "consultations/providers":
                return visits.providers(request, signedInMember(request));
            case "consultations/provider":
                return visits.provider(request, signedInMember(request));
            case "consultations/schedule":
                return visits.schedule(request, signedInMember(request));
            case "consultations/bh_schedule":
                return visits.bhSchedule(request, signedInMember(request));
            case "consultations/visit_form":
                return visits.visitForm(request, signedInMember(request));
            case "consultations/request":
                return visits.requestVisit(request, signedInMember(request));
            case "consultations/notify":
                return visits.notify(request, signedInMember(request));
            case "consult_status":
                return visits.consultStatus(request, signedInMember(request));
            case "consultations/leave":
                return visits.leave(request, signedInMember(request));
            case "consultations/join":
                return visits.join(request, signedInMember(request));
            case "video/handshake":
                return visits.handshake(request);
            case "video/ping":
                return visits.ping(request);
            case "api/v2/conference_stats":
            case "video/log":
                return visits.record(request, signedInMember(request));
            case "account/profile":
                return account.profile(request, signedInMember(request));
            case "account/emergency_contact":
                return account.emergencyContact(request, signedInMember(request));
            case "account/billing":
                return account.card(request, signedInMember(request));
            case "account/authorized_consenters":
                return account.addConsenter(request, signedInMember(request));
            case "account/authorized_consenters/remove":
                return account.removeConsenter(request, signedInMember(request));
            case "account/agreements/accept":
                return account.acceptAgreement(request, signedInMember(request));
            case "agreements/1": case "agreements/2":
                return account.agreementText(request.path);
            case "photo_uploads":
                return account.upload(request, signedInMember(request));
            case "account/images":
                return account.images(signedInMember(request));
            case "account/images/open":
                return account.openImage(request, signedInMember(request));
            case "account/files":
                return account.files(signedInMember(request));
            case "get_image/large": case "get_image/small":
                return account.image(request);
            case "screens/message_center":
            case "screens/message_center/refresh":
                return messages.center(signedInMember(request), request.path.equals("screens/message_center"));
            case "screens/message_center/thread_details":
                return messages.threadDetails(signedInMember(request), request.text("message_id"));
            case "screens/message_center/rooms":
                return messages.olderRooms(signedInMember(request), request.text("last_message_room_id"));
            case "screens/message_center/reply":
                return messages.reply(signedInMember(request), request.text("message_id"), request.text("body"));
            case "screens/care_chat":
                return messages.careChat(signedInMember(request), request.text("message_room_id"));
            case "screens/message_rooms/show":
                return messages.showRoom(signedInMember(request), request.text("message_room_id"));
            case "screens/message_rooms/create_message":
                return messages.send(signedInMember(request), request.text("message_room_id"), request.text("body"),
                        ChatAttachments.attachment(account, signedInMember(request), request.text("attachment_id")));
            case "screens/message_rooms/decrypt":
                return messages.decrypt(signedInMember(request), request.text("encrypt_message"));
            case "screens/message_rooms/messages":
                return messages.olderMessages(signedInMember(request), request.text("message_room_id"),
                        request.text("last_message_id"));
            case "screens/health_assistant":
                return messages.assistant(signedInMember(request));
            case "screens/health_assistant/message":
                return messages.assistantMessage(signedInMember(request), request.text("body"),
                        request.ticked("from_health_assistant"));
            case "screens/health_assistant/close":
                return messages.closeAssistant(signedInMember(request), request.text("message_room_id"));
            case "screens/voice_chat":
                return messages.voiceChat(signedInMember(request));
            case "screens/voice_chat/message":
                return messages.voiceMessage(signedInMember(request), request.text("message"), request.text("response_field_id"));
            case "screens/voice_chat/exit":
                return messages.voiceExit(signedInMember(request), request.params.get("live_chat_context"));
            case "screens/voice_chat/poll":
                return messages.voicePoll(signedInMember(request));
            default:
                throw new Failure(404, 5, "Record not found.");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Start-up

    @SuppressWarnings("unchecked")
    private Map<String, Object> settings() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.putAll((Map<String, Object>) Json.copy(settings));
        body.put("server_time", java.time.Instant.now().toString());
        return body;
    }

    /** The signed-out screens; the biometric button only for a device with biometrics. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> backgroundDownload(Request request) {
        Object biometrics = request.params.get("supported_biometrics");
        boolean hasBiometrics = biometrics instanceof List ? !((List<?>) biometrics).isEmpty()
                : biometrics != null && !biometrics.toString().trim().isEmpty()
                && !biometrics.toString().trim().equals("[]") && !biometrics.toString().equalsIgnoreCase("none");
        List<Map<String, Object>> list = screens.signedOut();
        if (!hasBiometrics) {
            for (Map<String, Object> screen : list) {
                List<Object> fields = (List<Object>) screen.get("fields");
                fields.removeIf(field -> {
                    Object action = ((Map<String, Object>) field).get("action");
                    return action instanceof Map
                            && "showBiometricPrompt".equals(((Map<String, Object>) action).get("type"));
                });
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("screens", list);
        return body;
    }

    private Map<String, Object> loggedInBackgroundDownload(Request request)
            throws Failure, Sessions.AuthException {
        MemberStore.Member member = signedInMember(request);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("screens", memberScreens(member, request.text("demo_mode_enabled").equals("1")));
        return body;
    }

    /** The member of the Authorization header; logged_in_member_id, when sent, must be that member. */
    private MemberStore.Member signedInMember(Request request) throws Failure, Sessions.AuthException {
        MemberStore.Member member = sessions.member(request.headers.getFirst("Authorization"));
        String claimed = request.text("logged_in_member_id");
        if (!claimed.isEmpty() && !claimed.equals(String.valueOf(member.memberId))) {
            throw new Failure(403, 20, "Access Denied.");
        }
        return member;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> memberScreens(MemberStore.Member member, boolean demoMode) {
        Map<String, String> values = new HashMap<>();
        values.put("member_id", String.valueOf(member.memberId));
        values.put("person_id", member.personId);
        values.put("username", member.username);
        values.put("first_name", member.firstName);
        values.put("last_name", member.lastName);
        Map<String, Object> employer = member.employerId == null ? null : store.findEmployer(member.employerId);
        values.put("employer_name", employer == null ? "none" : (String) employer.get("name"));
        values.put("identity_status", member.identityVerified ? "verified" : "not verified");
        values.put("applicant_id", member.applicantId);
        values.put("sdk_token", randomToken());
        values.put("security_question", member.securityQuestion == null ? "" : member.securityQuestion);
        values.putAll(home.values(member));
        account.values(member, values);
        List<Map<String, Object>> list = account.lists(member, screens.signedIn(values));
        if (demoMode) {
            for (Map<String, Object> screen : list) {
                ((Map<String, Object>) screen.computeIfAbsent("data", k -> new LinkedHashMap<>()))
                        .put("demo_mode_enabled", true);
            }
        }
        return list;
    }

    private String randomToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in and session

    private Map<String, Object> login(Request request) throws Failure {
        String login = request.text("username").trim();
        if (login.isEmpty()) {
            login = request.text("email").trim();
        }
        String password = request.text("password");
        String bearer = request.headers.getFirst("Authorization");
        if (password.isEmpty() && bearer != null && bearer.startsWith("Bearer ")) {
            try { // a biometric sign-in: the device confirmed the member, whose stored session stands
                return signedIn(sessions.member(bearer), false, "");
            } catch (Sessions.AuthException expiredOrUnknown) {
                // signed out or expired: the password is asked for below
            }
        }
        if (login.isEmpty() || password.isEmpty()) {
            throw new Failure(422, 2, login.isEmpty() && password.isEmpty()
                    ? "Please enter your username and password."
                    : login.isEmpty() ? "Please enter your username or email." : "Please enter your password.");
        }
        MemberStore.Member member = store.findByLogin(login);
        if (member == null || !member.password.equals(password)) {
            throw new Failure(401, 3, "Invalid username and/or password.");
        }
        return BiometricsOptIn.offer(signedIn(member, request.ticked("remember_user"), request.text("two_factor_token")),
                member, request.params.get("supported_biometrics"));
    }

    /**
     * The partner's sign-in (an outside service): its page's form sends the username and the
     * member's partner password; the page then redirects ("location") with this server's token pair
     * in the fragment, as OAuthWebView reads it. A wrong one is the page's error.
     */
    private Map<String, Object> partnerSignIn(Request request) throws Failure {
        MemberStore.Member member = store.findByLogin(request.text("username"));
        if (member == null || !request.text("password").equals(member.partnerPassword)) {
            throw new Failure(401, 3, "Invalid username or password.");
        }
        Map<String, Object> keys = sessions.signIn(member, false, null);
        return Map.of("location", "https://partner.invalid/done#access_token=" + keys.get("jwt_token")
                + "&refresh_token=" + keys.get("refresh_token"));
    }

    /** The login keys, the member's screens and the step to the home screen. */
    private Map<String, Object> signedIn(MemberStore.Member member, boolean remember, String twoFactorToken) {
        Map<String, Object> body = sessions.signIn(member, remember,
                twoFactorToken.isEmpty() ? null : twoFactorToken);
        body.put("screens", memberScreens(member, false));
        body.put("actions", List.of(action("screen", "MyGardafen")));
        return body;
    }

    /** A phone number of ten digits as the screens show it: "(555) 201-3344". */
    static String phone(String digits) {
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    static Map<String, Object> action(String type, Object value) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", type);
        action.put("value", value);
        return action;
    }

    /** The answer that stores the screen and, with open, shows it. */
    static Map<String, Object> answer(Map<String, Object> screen, boolean open) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("screens", List.of(screen));
        if (open) {
            body.put("actions", List.of(action("screen", screen.get("name"))));
        }
        return body;
    }

    private Map<String, Object> tokenRefresh(Request request) throws Sessions.AuthException {
        String refresh = request.headers.getFirst("oauth-refresh-token");
        if (refresh == null || refresh.isEmpty()) {
            refresh = request.text("refresh_token");
        }
        return sessions.refresh(refresh);
    }

    private Map<String, Object> logout(Request request) throws Failure, Sessions.AuthException {
        MemberStore.Member member = signedInMember(request);
        sessions.signOut(member.memberId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("signed_out", true);
        body.put("actions", List.of(action("screen", "AuthorizationLogin")));
        return body;
    }

    // ---------------------------------------------------------------------------------------
    // Activation and sign-up

    @SuppressWarnings("unchecked")
    private Map<String, Object> activate(Request request) throws Failure {
        String code = request.text("activation_code").trim();
        String birth = request.text("date_of_birth").trim();
        if (code.isEmpty() || birth.isEmpty()) {
            throw new Failure(422, 2, "Please enter your activation code and date of birth.");
        }
        MemberStore.Activation activation = store.findActivation(code);
        if (activation == null || activation.used) {
            throw new Failure(404, 5, "Record not found.");
        }
        LocalDate given = MemberStore.parseDate(birth);
        if (given == null || !given.equals(LocalDate.parse(activation.dateOfBirth))) {
            Failure failure = new Failure(422, 0, "Member Not Valid");
            failure.body.put("valid", false);
            throw failure;
        }
        if (MemberStore.ageOn(given, LocalDate.now()) < 18) {
            throw new Failure(422, 4, "Can't Register Minor.");
        }
        // the sign-up screen, filled from the activation record, under its own name
        Map<String, Object> screen = screens.signedOutScreen("ActivationAccount");
        screen.put("name", "ActivationAccountCode");
        List<Object> fields = (List<Object>) screen.get("fields");
        fields.removeIf(f -> List.of("employer_name", "findEmployerButton").contains(((Map<String, Object>) f).get("name")));
        for (Object f : fields) {
            Map<String, Object> field = (Map<String, Object>) f;
            if ("first_name".equals(field.get("name"))) {
                field.put("text", activation.firstName);
            } else if ("last_name".equals(field.get("name"))) {
                field.put("text", activation.lastName);
            } else if ("date_of_birth".equals(field.get("name"))) {
                field.put("text", birth);
            }
        }
        Map<String, Object> hidden = new LinkedHashMap<>();
        hidden.put("type", "hidden");
        hidden.put("name", "activation_code");
        hidden.put("text", activation.code);
        ((List<Object>) screen.get("hiddenFields")).add(hidden);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("activation_code", activation.code);
        body.put("first_name", activation.firstName);
        body.put("last_name", activation.lastName);
        body.put("screens", List.of(screen));
        body.put("actions", List.of(action("screen", "ActivationAccountCode")));
        return body;
    }

    private Map<String, Object> usernameCheck(Request request) throws Failure {
        String username = request.text("username").trim();
        if (username.isEmpty()) {
            username = request.text("value").trim();
        }
        if (username.isEmpty()) {
            throw new Failure(422, 2, "Please enter a username.");
        }
        if (!store.isUsernameFree(username)) {
            throw new Failure(409, 22, username + " is already taken.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("available", true);
        return body;
    }

    private Map<String, Object> signUp(Request request) throws Failure {
        List<String> missing = new ArrayList<>();
        for (String key : new String[]{"first_name", "last_name", "date_of_birth", "username", "password"}) {
            if (request.text(key).trim().isEmpty()) {
                missing.add(key.replace('_', ' '));
            }
        }
        if (!missing.isEmpty()) {
            throw new Failure(422, 2, "Please fill in: " + String.join(", ", missing) + ".");
        }
        LocalDate birth = MemberStore.parseDate(request.text("date_of_birth"));
        if (birth == null) {
            throw new Failure(422, 2, "Enter the date of birth as MM/DD/YYYY.");
        }
        if (MemberStore.ageOn(birth, LocalDate.now()) < 18) {
            throw new Failure(422, 4, "Can't Register Minor.");
        }
        String username = request.text("username").trim();
        if (!store.isUsernameFree(username)) {
            throw new Failure(409, 22, username + " is already taken.");
        }
        String password = request.text("password");
        String problem = MemberStore.passwordProblem(password);
        if (problem != null) {
            throw new Failure(422, 2, problem);
        }

        String employerId;
        MemberStore.Activation activation = null;
        String code = request.text("activation_code").trim();
        if (!code.isEmpty()) {
            activation = store.findActivation(code);
            if (activation == null || activation.used) {
                throw new Failure(404, 5, "Record not found.");
            }
            if (!birth.equals(LocalDate.parse(activation.dateOfBirth))) {
                Failure failure = new Failure(422, 0, "Member Not Valid");
                failure.body.put("valid", false);
                throw failure;
            }
            employerId = activation.employerId;
        } else {
            Map<String, Object> employer = null;
            if (!request.text("employer_id").isEmpty()) {
                employer = store.findEmployer(request.text("employer_id"));
            } else if (!request.text("employer_name").trim().isEmpty()) {
                employer = store.findEmployerByName(request.text("employer_name"));
            }
            if (employer == null) {
                throw new Failure(422, 22, "Please choose your employer from the list.");
            }
            if (!Boolean.TRUE.equals(employer.get("eligible"))) {
                throw new Failure(422, 22, employer.get("name") + " does not offer this service.");
            }
            employerId = (String) employer.get("id");
        }
        MemberStore.Member member = store.addMember(username, password, request.text("first_name"),
                request.text("last_name"), birth.toString(), employerId);
        if (activation != null) {
            store.markActivationUsed(activation);
        }
        Map<String, Object> body = signedIn(member, false, "");
        body.put("actions", List.of(action("screen", "AllSet"))); // a new account: the all-set screen first
        return body;
    }

    private Map<String, Object> registrationsSearch(Request request) {
        String term = request.text("term");
        List<Map<String, Object>> found = term.trim().length() < 2 ? List.of() : store.searchEmployers(term);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("term", term);
        body.put("employers", found);
        return body;
    }

    // ---------------------------------------------------------------------------------------
    // Password and identity

    /**
     * With old_password, password and password_confirmation: changes the password. With only
     * verification_response (and user_nm): checks the security answer and makes a reset link.
     */
    private Map<String, Object> passwordChange(Request request) throws Failure, Sessions.AuthException {
        MemberStore.Member member = signedInMember(request);
        Map<String, Object> body = new LinkedHashMap<>();
        if (request.params.containsKey("old_password") || request.params.containsKey("password")) {
            String old = request.text("old_password");
            String password = request.text("password");
            if (old.isEmpty() || password.isEmpty() || request.text("password_confirmation").isEmpty()) {
                throw new Failure(422, 2, "Please fill in the current and the new password twice.");
            }
            if (!member.password.equals(old)) {
                throw new Failure(422, 2, "The current password is not correct.");
            }
            checkNewPassword(request, password);
            store.setPassword(member, password);
            body.put("password_changed", true);
            body.put("message", "Your password has been changed.");
            return body;
        }
        String answer = request.text("verification_response").trim();
        if (answer.isEmpty()) {
            throw new Failure(422, 2, "Some required fields were not passed.");
        }
        String userName = request.text("user_nm");
        if (!userName.isEmpty() && !userName.equalsIgnoreCase(member.username)) {
            throw new Failure(403, 20, "Access Denied.");
        }
        if (member.securityAnswer == null || !member.securityAnswer.trim().equalsIgnoreCase(answer)) {
            throw new Failure(422, 2, "The answer is not correct.");
        }
        String token = randomToken();
        synchronized (passwordResets) {
            passwordResets.put(token, member.memberId);
        }
        String to = member.email == null ? member.username : member.email;
        body.put("message", "A link to reset your password was sent to " + to + ".");
        body.put("reset_link", "screens/authentication/forgot_password_token?token=" + token);
        return body;
    }

    /** A new password must be given twice alike and meet the password rules. */
    private static void checkNewPassword(Request request, String password) throws Failure {
        if (!password.equals(request.text("password_confirmation"))) {
            throw new Failure(422, 2, "The new passwords do not match.");
        }
        String problem = MemberStore.passwordProblem(password);
        if (problem != null) {
            throw new Failure(422, 2, problem);
        }
    }

    /** Sets a new password with a reset token; the token works once. */
    private Map<String, Object> forgotPasswordToken(Request request) throws Failure {
        String token = request.text("token");
        String password = request.text("password");
        if (token.isEmpty() || password.isEmpty()) {
            throw new Failure(422, 2, "Some required fields were not passed.");
        }
        checkNewPassword(request, password);
        Long memberId;
        synchronized (passwordResets) {
            memberId = passwordResets.remove(token);
        }
        MemberStore.Member member = memberId == null ? null : store.findByMemberId(memberId);
        if (member == null) {
            throw new Failure(404, 5, "Record not found.");
        }
        store.setPassword(member, password);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("password_changed", true);
        body.put("message", "Your password has been changed.");
        body.put("actions", List.of(action("screen", "AuthorizationLogin")));
        return body;
    }

    private Map<String, Object> ixsafenCreateCheck(Request request) throws Failure, Sessions.AuthException {
        MemberStore.Member member = signedInMember(request);
        String applicant = request.text("applicant_id");
        if (applicant.isEmpty()) {
            throw new Failure(422, 2, "Some required fields were not passed.");
        }
        if (!applicant.equals(member.applicantId)) {
            throw new Failure(404, 5, "Record not found.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("check", store.addIdentityCheck(member));
        body.put("screens", memberScreens(member, false));
        return body;
    }
}
