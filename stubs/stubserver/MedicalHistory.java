// Stand-in for the program's server: the member's medical history (medications, allergies and
// treatments, kept and changed through screens/ehr/update), the drug and allergy searches
// (ehr/drug_search, ehr/allergy_search_v2: the terms of data/medical.json whose name holds the typed
// term), the member's doctors (also those of the record, added, changed and removed), the record's
// summary, the care team, past visits (with a visit completed in the program first, and each visit's
// status markers), the Kinsa thermometer readings sent (kinsa/readings), and the screens that show
// them (filled from what it stores). It starts from data/medical.json; changes live in the running
// server only.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MedicalHistory {

    /** A history entry as the medical-history screen sends it: medication.0.<index>.<key>. */
    private static final Pattern ENTRY = Pattern.compile("^(medication|allergy)\\.[^.]*\\.(\\d+)\\.(\\w+)$");

    private final Map<String, Object> data;
    private final ScreenCatalog screens;

    MedicalHistory(Path dataDir, ScreenCatalog screens) throws IOException {
        data = Json.parseObject(new String(Files.readAllBytes(dataDir.resolve("medical.json")),
                StandardCharsets.UTF_8));
        this.screens = screens;
    }

    /** The member's record (medications, allergies, doctors, consultations); empty lists if none. */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> record(MemberStore.Member member) {
        Map<String, Object> members = (Map<String, Object>) data.get("members");
        return (Map<String, Object>) members.computeIfAbsent(String.valueOf(member.memberId), k -> {
            Map<String, Object> empty = new LinkedHashMap<>();
            for (String key : new String[]{"medications", "allergies", "doctors", "consultations"}) {
                empty.put(key, new ArrayList<>());
            }
            return empty;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> record, String key) {
        return (List<Map<String, Object>>) (List<?>) record.get(key);
    }

    // ---------------------------------------------------------------------------------------
    // Searches

    Map<String, Object> drugSearch(String term) {
        return search("drugs", term);
    }

    Map<String, Object> allergySearch(String term) {
        return search("allergens", term);
    }

    /** {"term", key: the entries whose name holds the term, case aside}; nothing for an empty term. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> search(String key, String term) {
        String wanted = term.trim().toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (Object item : (List<Object>) data.get(key)) {
            String name = String.valueOf(((Map<String, Object>) item).get("name")).toLowerCase(Locale.ROOT);
            if (!wanted.isEmpty() && name.contains(wanted)) {
                found.add(Json.copy(item));
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("term", term);
        body.put(key, found);
        return body;
    }

    // ---------------------------------------------------------------------------------------
    // Medications and allergies

    /** The medical-history screen with the member's entries, and the step to it. */
    Map<String, Object> medicalHistory(MemberStore.Member member) {
        Map<String, Object> body = StubServer.answer(medicalHistoryScreen(member), true);
        body.put("screens", historyScreens(member));
        return body;
    }

    /**
     * The medical history with the screens it opens (a "screen" action each: an answer to the
     * history's own request closes it): the record's doctors and the record's summary.
     */
    private List<Object> historyScreens(MemberStore.Member member) {
        return List.of(medicalHistoryScreen(member), withScreenData(template("DoctorsListEHR"), "doctors",
                list(record(member), "doctors")), ccr(member));
    }

    /**
     * Saves the screen's entries: an entry with a name (drug_nm, reactant) is new and is added;
     * one without is the stored entry of that index and gets its flag. An allergy without a name
     * is refused, and then nothing is saved.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> update(MemberStore.Member member, Map<String, Object> params) throws StubServer.Failure {
        Map<String, Map<Integer, Map<String, Object>>> sent = new LinkedHashMap<>();
        sent.put("medication", new TreeMap<>());
        sent.put("allergy", new TreeMap<>());
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Matcher m = ENTRY.matcher(param.getKey());
            if (m.matches()) {
                sent.get(m.group(1)).computeIfAbsent(Integer.parseInt(m.group(2)), k -> new LinkedHashMap<>())
                        .put(m.group(3), param.getValue() == null ? "" : param.getValue().toString());
            }
        }
        synchronized (this) {
            Map<String, Object> record = record(member);
            List<Map<String, Object>> medications = list(record, "medications");
            List<Map<String, Object>> allergies = list(record, "allergies");
            for (Map<String, Object> allergy : sent.get("allergy").values()) {
                if (allergy.containsKey("reactant") && allergy.get("reactant").toString().trim().isEmpty()) {
                    throw new StubServer.Failure(422, 2, "Please enter the name of the allergy.");
                }
            }
            apply(sent.get("medication"), medications, "drug_nm", "actively_taking_flg");
            apply(sent.get("allergy"), allergies, "reactant", "current_allergy_flg");
            // treatment rows (treatment.0.<index>) are sent whole, the form's values each: they replace the stored ones
            Map<Integer, Object> treatments = new TreeMap<>();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getKey().matches("^treatment\\.[^.]*\\.\\d+$") && param.getValue() instanceof Map) {
                    treatments.put(Integer.parseInt(param.getKey().substring(param.getKey().lastIndexOf('.') + 1)), param.getValue());
                }
            }
            if (!treatments.isEmpty()) {
                record.put("treatments", new ArrayList<>(treatments.values()));
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("screens", historyScreens(member));
        return body;
    }

    private static void apply(Map<Integer, Map<String, Object>> sent, List<Map<String, Object>> stored,
                              String nameKey, String flagKey) {
        int known = stored.size();
        for (Map.Entry<Integer, Map<String, Object>> entry : sent.entrySet()) {
            Map<String, Object> values = entry.getValue();
            if (values.containsKey(nameKey)) {
                values.putIfAbsent(flagKey, "Y");
                stored.add(values);
            } else if (entry.getKey() < known && values.containsKey(flagKey)) {
                stored.get(entry.getKey()).put(flagKey, "N".equals(values.get(flagKey)) ? "N" : "Y");
            }
        }
    }

    /** The screen template with a row per stored entry before its add link (a "None" row if none). */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> medicalHistoryScreen(MemberStore.Member member) {
        Map<String, Object> record = record(member);
        Map<String, Object> screen = template("MyMedicalHistory");
        List<Object> fields = (List<Object>) screen.get("fields");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> medication : list(record, "medications")) {
            rows.add(row("medication.0." + rows.size() + ".actively_taking_flg", "TDFieldOptionIsMedicine",
                    (String) medication.get("drug_nm"),
                    medication.get("drug_quantity") + ", " + medication.get("drug_frequency"),
                    "Currently taking", "Not currently taking", (String) medication.get("actively_taking_flg")));
        }
        if (rows.isEmpty()) {
            rows.add(row("medication.0", "TDFieldOptionIsMedicine", "", "No medications", "", "", "Y"));
        }
        fields.addAll(indexOf(fields, "addMedicineLink"), rows);
        rows.clear();
        for (Map<String, Object> allergy : list(record, "allergies")) {
            rows.add(row("allergy.0." + rows.size() + ".current_allergy_flg", "TDFieldOptionIsAllergy",
                    (String) allergy.get("reactant"), (String) allergy.get("reaction"),
                    "Still allergic", "No longer allergic", (String) allergy.get("current_allergy_flg")));
        }
        if (rows.isEmpty()) {
            rows.add(row("allergy.0", "TDFieldOptionIsAllergy", "", "No allergies", "", "", "Y"));
        }
        fields.addAll(indexOf(fields, "addAllergyLink"), rows);
        rows.clear();
        for (Object treatment : (List<Object>) record.getOrDefault("treatments", List.of())) {
            Map<String, Object> values = (Map<String, Object>) treatment;
            Map<String, Object> row = row("treatment.0." + rows.size(), "TDFieldOptionIsTreatment",
                    String.valueOf(values.get("treatment_nm")), String.valueOf(values.getOrDefault("treatment_dosage", "")), "", "", "Y");
            row.remove("options");
            row.put("action", Map.of("data", values));
            rows.add(row);
        }
        fields.addAll(indexOf(fields, "addTreatmentLink"), rows);
        return screen;
    }

    private static Map<String, Object> row(String name, String kind, String title, String text,
                                           String yes, String no, String flag) {
        List<String> params = new ArrayList<>(List.of(kind));
        if ("N".equals(flag)) {
            params.add("TDFieldOptionIsInactive");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("type", "cellWithSubtitle");
        row.put("name", name);
        row.put("title", title);
        row.put("text", text);
        row.put("params", params);
        row.put("options", List.of(option("Y", yes, !"N".equals(flag)), option("N", no, "N".equals(flag))));
        return row;
    }

    private static Map<String, Object> option(String value, String text, boolean selected) {
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("name", value);
        option.put("value", value);
        option.put("text", text);
        option.put("selected", selected);
        return option;
    }

    @SuppressWarnings("unchecked")
    private static int indexOf(List<Object> fields, String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (name.equals(((Map<String, Object>) fields.get(i)).get("name"))) {
                return i;
            }
        }
        return fields.size();
    }

    // ---------------------------------------------------------------------------------------
    // Doctors and past visits

    /** The doctors list with the member's doctors (screen_data.doctors). */
    Map<String, Object> doctors(MemberStore.Member member) {
        return StubServer.answer(withScreenData(template("DoctorsList"), "doctors", list(record(member), "doctors")), true);
    }

    /** One doctor's details (screen_data.selectedData), by member_provider_relation_id. */
    Map<String, Object> doctor(MemberStore.Member member, String relationId) throws StubServer.Failure {
        Map<String, Object> doctor = find(list(record(member), "doctors"), "member_provider_relation_id", relationId);
        return StubServer.answer(withScreenData(template("DoctorDetail"), "selectedData", doctor), true);
    }

    /** The past visits list with the member's visits (screen_data.consultations). */
    Map<String, Object> consultations(MemberStore.Member member) {
        return StubServer.answer(withScreenData(template("ConsultationList"), "consultations", list(record(member), "consultations")), true);
    }

    /** One visit's details as text fields, by consultation_id. */
    @SuppressWarnings("unchecked")
    Map<String, Object> consultation(MemberStore.Member member, String consultationId) throws StubServer.Failure {
        Map<String, Object> visit = find(list(record(member), "consultations"), "consultation_id", consultationId);
        Map<String, Object> screen = template("ConsultationDetail");
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : visit.entrySet()) {
            values.put(e.getKey(), e.getValue() instanceof List
                    ? String.join(", ", (List<String>) e.getValue()) : String.valueOf(e.getValue()));
        }
        return StubServer.answer((Map<String, Object>) ScreenCatalog.fill(screen, values), true);
    }

    /** A visit completed in the program: first among the member's past visits, its notes still to come. */
    synchronized void visitCompleted(MemberStore.Member member, Map<String, Object> visit) {
        Map<String, Object> past = new LinkedHashMap<>();
        past.put("consultation_id", visit.get("consultation_id"));
        past.put("specialty_name", visit.get("specialty_name"));
        past.put("diagnosis_name", "");
        past.put("excuse_note_present", false);
        past.put("provider_first_name", visit.get("provider_first_name"));
        past.put("provider_last_name", visit.get("provider_last_name"));
        past.put("request_date", visit.get("requested_at"));
        past.put("time_zone", ZoneId.systemDefault().getId());
        past.put("status", "completed");
        past.put("prescriptions", new ArrayList<>());
        list(record(member), "consultations").add(0, past);
    }

    /** A past visit's status markers: requested (with its date), provider assigned, held, and notes once there is a diagnosis. */
    @SuppressWarnings("unchecked")
    Map<String, Object> caseDetails(MemberStore.Member member, String consultationId) throws StubServer.Failure {
        Map<String, Object> visit = find(list(record(member), "consultations"), "consultation_id", consultationId);
        Map<String, Object> screen = template("ConsultationCaseDetails");
        String date = Instant.parse((String) visit.get("request_date")).atZone(ZoneId.of((String) visit.get("time_zone")))
                .format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        String[] steps = {"Visit requested", "Provider assigned", "Visit held", "Visit notes ready"};
        for (int i = 0; i < steps.length; i++) {
            boolean done = i < 3 || !String.valueOf(visit.get("diagnosis_name")).isEmpty();
            Map<String, Object> marker = new LinkedHashMap<>();
            marker.put("type", "formBullet");
            marker.put("name", "status" + i);
            marker.put("title", String.valueOf(i + 1));
            marker.put("text", steps[i]);
            marker.put("color", done ? "#2E7D32" : "#B0BEC5");
            marker.put("data", Map.of("field_data", Map.of("formattedStatusChangeDate", i == 0 ? date : done ? "Done" : "Pending")));
            ((List<Object>) screen.get("fields")).add(marker);
        }
        return StubServer.answer(screen, true);
    }

    /** The record's summary (continuity of care record): a text each for the medications, allergies, treatments and doctors. */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> ccr(MemberStore.Member member) {
        Map<String, Object> record = record(member);
        Map<String, Object> screen = template("HealthRecord");
        List<Object> fields = (List<Object>) screen.get("fields");
        String[][] parts = {{"medications", "drug_nm", "Medications"}, {"allergies", "reactant", "Allergies"},
                {"treatments", "treatment_nm", "Treatments"}, {"doctors", "", "Doctors"}};
        fields.add(0, new LinkedHashMap<>(Map.of("type", "text", "name", "recordTitle",
                "text", "Continuity of care record of " + member.firstName + " " + member.lastName)));
        for (String[] part : parts) {
            List<String> names = new ArrayList<>();
            for (Map<String, Object> entry : (List<Map<String, Object>>) record.getOrDefault(part[0], List.of())) {
                Map<String, Object> provider = (Map<String, Object>) entry.get("provider");
                names.add(part[1].isEmpty() ? provider.get("first_nm") + " " + provider.get("last_nm") : String.valueOf(entry.get(part[1])));
            }
            fields.add(new LinkedHashMap<>(Map.of("type", "text", "name", part[0] + "Text",
                    "text", part[2] + ": " + (names.isEmpty() ? "none" : String.join(", ", names)))));
        }
        return screen;
    }

    // ---------------------------------------------------------------------------------------
    // Doctors of the medical record and the care team

    /** Specialty code (provider_taxonomy_cd) -> {provider_specialty_id, specialty_name}. */
    private static final Map<String, Object[]> SPECIALTIES = Map.of("207Q00000X", new Object[]{1, "Family Medicine"},
            "207N00000X", new Object[]{4, "Dermatology"}, "207RC0000X", new Object[]{6, "Cardiology"});

    /** One doctor of the record in its edit form (screen_data.selectedData). */
    Map<String, Object> ehrDoctorForm(MemberStore.Member member, String relationId) throws StubServer.Failure {
        Map<String, Object> doctor = find(list(record(member), "doctors"), "member_provider_relation_id", relationId);
        return StubServer.answer(withScreenData(template("DoctorEdit"), "selectedData", doctor), true);
    }

    /** Adds a doctor (names, specialty code, phone of 10 digits); answers with the doctors (list screen and payload). */
    @SuppressWarnings("unchecked")
    Map<String, Object> ehrDoctorNew(MemberStore.Member member, StubServer.Request request) throws StubServer.Failure {
        Map<String, Object> provider = new LinkedHashMap<>();
        List<Map<String, Object>> doctors = list(record(member), "doctors");
        Map<String, Object> doctor = new LinkedHashMap<>();
        synchronized (this) {
            int id = 71;
            for (Map<String, Object> known : doctors) {
                id = Math.max(id, ((Number) known.get("member_provider_relation_id")).intValue() + 1);
            }
            doctor.put("member_provider_relation_id", id);
            doctor.put("pcp_flg", "N");
            provider.put("provider_id", 300 + id);
            provider.put("party_phone_faxes", new ArrayList<>());
            doctor.put("provider", provider);
            change(provider, request);
            doctors.add(doctor);
        }
        return doctorsAnd(member, Map.of("doctors", Json.copy(doctors))); // the payload for a list that opened the form as its delegate
    }

    /** Changes a doctor of the record; answers with the doctors (list screen) and the doctor (payload). */
    @SuppressWarnings("unchecked")
    Map<String, Object> ehrDoctorEdit(MemberStore.Member member, StubServer.Request request) throws StubServer.Failure {
        Map<String, Object> doctor = find(list(record(member), "doctors"), "member_provider_relation_id", request.text("member_provider_relation_id"));
        synchronized (this) {
            change((Map<String, Object>) doctor.get("provider"), request);
        }
        return doctorsAnd(member, Json.copy(doctor));
    }

    /** Takes a doctor off the record; answers with the doctors left (list screen) and its id (payload). */
    Map<String, Object> ehrDoctorRemove(MemberStore.Member member, StubServer.Request request) throws StubServer.Failure {
        Map<String, Object> doctor = find(list(record(member), "doctors"), "member_provider_relation_id", request.text("member_provider_relation_id"));
        synchronized (this) {
            list(record(member), "doctors").remove(doctor);
        }
        return doctorsAnd(member, Map.of("member_provider_relation_id", doctor.get("member_provider_relation_id")));
    }

    /** The record's doctors as the DoctorsListEHR screen (which the program stores), with the payload. */
    private Map<String, Object> doctorsAnd(MemberStore.Member member, Object payload) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("screens", List.of(withScreenData(template("DoctorsListEHR"), "doctors", list(record(member), "doctors"))));
        body.put("payload", payload);
        return body;
    }

    /** Sets the provider's names, specialty and work phone (and fax, when sent) from the form. */
    private static void change(Map<String, Object> provider, StubServer.Request request) throws StubServer.Failure {
        String first = request.text("first_nm").trim();
        String last = request.text("last_nm").trim();
        Object[] specialty = SPECIALTIES.get(request.text("provider_specialties.0.provider_taxonomy_cd"));
        String phone = request.text("phone_faxes.0.phone_number").replaceAll("\\D", "");
        String fax = request.text("phone_faxes.1.phone_number").replaceAll("\\D", "");
        if (first.isEmpty() || last.isEmpty() || specialty == null || phone.length() != 10 || !(fax.isEmpty() || fax.length() == 10)) {
            throw new StubServer.Failure(422, 2, "Please enter the doctor's name, specialty and a phone number of 10 digits.");
        }
        provider.put("first_nm", first);
        provider.put("last_nm", last);
        provider.put("provider_specialties", List.of(Map.of("provider_specialty_id", specialty[0], "specialty_name", specialty[1])));
        List<Object> numbers = new ArrayList<>();
        numbers.add(Map.of("party_phone_fax_id", 1, "phone_fax_type_cd", "PHONEFAXTYPE_WORK", "extension", "",
                "formatted_phone_number", StubServer.phone(phone)));
        if (!fax.isEmpty()) {
            numbers.add(Map.of("party_phone_fax_id", 2, "phone_fax_type_cd", "PHONEFAXTYPE_WORKFAX", "extension", "",
                    "formatted_phone_number", StubServer.phone(fax)));
        }
        provider.put("party_phone_faxes", numbers);
    }

    /** The member's care team: a row each (cell_data: name, role, availability). */
    @SuppressWarnings("unchecked")
    Map<String, Object> careTeam(MemberStore.Member member) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> person : (List<Map<String, Object>>) record(member).getOrDefault("care_team", List.of())) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("care_team_member_id", person.get("care_team_member_id"));
            row.put("cell_data", Map.of("title", person.get("name"), "subtitle", person.get("role"), "gray_subtitle", person.get("availability")));
            rows.add(row);
        }
        return StubServer.answer(withScreenData(template("CareTeamMembersList"), "list_data", rows), true);
    }

    /** One care team member's profile: name, role, availability and note as text fields. */
    @SuppressWarnings("unchecked")
    Map<String, Object> careTeamProfile(MemberStore.Member member, String id) throws StubServer.Failure {
        Map<String, Object> person = find((List<Map<String, Object>>) record(member).getOrDefault("care_team", List.of()), "care_team_member_id", id);
        Map<String, Object> screen = template("CareTeamProfileDetailScreen");
        List<Object> fields = (List<Object>) screen.get("fields");
        String[] keys = {"name", "role", "availability", "about"};
        for (int i = 0; i < keys.length; i++) {
            fields.add(i, new LinkedHashMap<>(Map.of("type", "text", "name", keys[i] + "Text", "text", String.valueOf(person.get(keys[i])))));
        }
        return StubServer.answer(screen, false); // the program opens the profile itself (the list's row); this fills it
    }

    // ---------------------------------------------------------------------------------------
    // Kinsa thermometer readings

    /**
     * Keeps the readings sent (kinsa_data: the Kinsa app's JSON, {"entries": [{degreesCelsius,
     * timestamp}]}), once per timestamp, and answers with the Kinsa screen saying how many it keeps.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> kinsaReadings(MemberStore.Member member, String json) throws StubServer.Failure {
        Object entries = json.isEmpty() ? null : ((Map<String, Object>) Json.parse(json)).get("entries");
        if (!(entries instanceof List) || ((List<Object>) entries).isEmpty()) {
            throw new StubServer.Failure(422, 2, "There are no Kinsa readings to send.");
        }
        int kept;
        synchronized (this) {
            List<Map<String, Object>> readings = (List<Map<String, Object>>) (List<?>)
                    record(member).computeIfAbsent("kinsa_readings", k -> new ArrayList<>());
            for (Object entry : (List<Object>) entries) {
                Map<String, Object> reading = (Map<String, Object>) entry;
                readings.removeIf(r -> r.get("timestamp").equals(reading.get("timestamp")));
                readings.add(reading);
            }
            kept = readings.size();
        }
        Map<String, Object> screen = template("KinsaData");
        for (Object field : (List<Object>) screen.get("fields")) {
            if ("kinsa_sent_text".equals(((Map<String, Object>) field).get("name"))) {
                ((Map<String, Object>) field).put("title", "Your care team has " + kept + " of your readings.");
            }
        }
        return StubServer.answer(screen, false);
    }

    /** The member's entry with that id; "Record not found." if none. */
    private synchronized Map<String, Object> find(List<Map<String, Object>> items, String key, String id)
            throws StubServer.Failure {
        for (Map<String, Object> item : items) {
            if (String.valueOf(item.get(key)).equals(id)) {
                return item;
            }
        }
        throw new StubServer.Failure(404, 5, "Record not found.");
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> withScreenData(Map<String, Object> screen, String key, Object value) {
        Map<String, Object> screenData = new LinkedHashMap<>();
        screenData.put(key, Json.copy(value));
        ((Map<String, Object>) screen.computeIfAbsent("data", k -> new LinkedHashMap<>())).put("screen_data", screenData);
        return screen;
    }

    /** A fresh copy of the signed-in screen of that name. */
    private Map<String, Object> template(String name) {
        for (Map<String, Object> screen : screens.signedIn(Map.of())) {
            if (name.equals(screen.get("name"))) {
                return screen;
            }
        }
        throw new IllegalStateException("no screen " + name);
    }

}
