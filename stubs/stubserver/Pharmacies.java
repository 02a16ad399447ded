// Stand-in for the program's server: the pharmacy search, a pharmacy's details, and each member's
// saved pharmacies (chosen from the search or entered by hand). The pharmacies come from
// data/pharmacies.json; saved pharmacies are kept in memory while the server runs.
//
//   pharmacies/search  {latitude, longitude, term}: the pharmacies within RADIUS_MILES of the
//                      location, nearest first, or those whose name holds the term (both when both
//                      are sent), as the PharmacyMap screen's pharmacies_list_data
//   pharmacies/details {pharmacy_id}: the PharmacyDetail screen of one pharmacy (its remove button
//                      sends the id)
//   pharmacies/choose  {selectedData: a pharmacy of the search}: saves it for the member
//   pharmacies/manual  {manual_pharmacy.*}: saves a pharmacy entered by hand; every part is needed
// The last two answer with the member's PharmacyList screen (screen_data.pharmacies).
//   pharmacies/remove  {pharmacy_id}: takes it off the member's pharmacies; the PharmacyList screen
//                      with the rest, and the removed pharmacy's id as the payload
//   pharmacies/saved   the PharmacyList screen again (the list's reload)
//   pharmacies/search_list  the search as the PharmacyChooser templated list (pharmacy_list_data)
//   pharmacies/sections, pharmacies/section {section}: the pharmacies by kind, one kind on the map
//   pharmacies/new     {pharmacy_nm, address.*, phone_faxes.0.*}: saves it; payload: the member's pharmacies
//   pharmacies/locations  the member's pharmacies' addresses, for the PharmacyLocations map
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Pharmacies {

    static final double RADIUS_MILES = 10;

    private final List<Map<String, Object>> pharmacies = new ArrayList<>();
    private final Map<Long, List<Map<String, Object>>> saved = new HashMap<>();
    private final ScreenCatalog screens;
    private int nextManualId = 1;

    /** The id of a pharmacy the member enters: "M" and a number. */
    private synchronized String manualId() {
        return "M" + nextManualId++;
    }

    @SuppressWarnings("unchecked")
    Pharmacies(Path dataDir, ScreenCatalog screens) throws IOException {
        this.screens = screens;
        for (Object item : (List<Object>) Json.parse(new String(
                Files.readAllBytes(dataDir.resolve("pharmacies.json")), StandardCharsets.UTF_8))) {
            pharmacies.add((Map<String, Object>) item);
        }
    }

    Map<String, Object> search(StubServer.Request request) throws StubServer.Failure {
        return search(request, "PharmacyMap", "pharmacies_list_data");
    }

    /** The search's pharmacies as a templated list (the PharmacyChooser screen's pharmacy_list_data). */
    Map<String, Object> searchList(StubServer.Request request) throws StubServer.Failure {
        return search(request, "PharmacyChooser", "pharmacy_list_data");
    }

    private Map<String, Object> search(StubServer.Request request, String screenName, String listKey) throws StubServer.Failure {
        String term = request.text("term").trim().toLowerCase(Locale.ROOT);
        boolean located = !request.text("latitude").isEmpty() && !request.text("longitude").isEmpty();
        if (!located && term.isEmpty()) {
            throw new StubServer.Failure(422, 2, "Share your location or enter a pharmacy name.");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> pharmacy : pharmacies) {
            Map<String, Object> copy = new LinkedHashMap<>(pharmacy);
            copy.put("pharmacy_id", pharmacy.get("id"));
            if (located) {
                double miles = miles(Double.parseDouble(request.text("latitude")),
                        Double.parseDouble(request.text("longitude")),
                        Double.parseDouble((String) pharmacy.get("Address|Latitude")),
                        Double.parseDouble((String) pharmacy.get("Address|Longitude")));
                if (miles > RADIUS_MILES) {
                    continue;
                }
                copy.put("distance", String.format(Locale.US, "%.1f", miles));
            }
            if (((String) pharmacy.get("StoreName")).toLowerCase(Locale.ROOT).contains(term)) {
                found.add(copy);
            }
        }
        if (located) {
            found.sort(Comparator.comparingDouble(p -> Double.parseDouble((String) p.get("distance"))));
        }
        Map<String, Object> screen = screen(screenName);
        data(screen).put(listKey, found);
        data(screen).put("screen_data", Map.of("term", term, "count", found.size()));
        return StubServer.answer(screen, true);
    }

    /** The kinds of pharmacy (open 24 hours, mail order, all), each with its count. */
    Map<String, Object> sections() {
        List<Map<String, Object>> sections = new ArrayList<>();
        String[][] kinds = {{"twenty_four_hour_flg", "Open 24 hours"}, {"mail_order_flg", "Mail order"}, {"", "All pharmacies"}};
        for (String[] kind : kinds) {
            Map<String, Object> section = new LinkedHashMap<>();
            section.put("section", kind[0]);
            section.put("section_title", kind[1]);
            int count = ofKind(kind[0]).size();
            section.put("section_subtitle", count + (count == 1 ? " pharmacy" : " pharmacies"));
            sections.add(section);
        }
        Map<String, Object> screen = screen("PharmacySections");
        data(screen).put("screen_data", Map.of("list_data", sections));
        return StubServer.answer(screen, true);
    }

    /** The pharmacies of one kind (section: the flag they have, or "" for all) on the map. */
    Map<String, Object> section(StubServer.Request request) {
        Map<String, Object> screen = screen("PharmacyMap");
        data(screen).put("pharmacies_list_data", ofKind(request.text("section")));
        return StubServer.answer(screen, true);
    }

    private List<Map<String, Object>> ofKind(String flag) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> pharmacy : pharmacies) {
            if (flag.isEmpty() || "Y".equals(pharmacy.get(flag))) {
                Map<String, Object> copy = new LinkedHashMap<>(pharmacy);
                copy.put("pharmacy_id", pharmacy.get("id"));
                found.add(copy);
            }
        }
        return found;
    }

    /** The member's saved pharmacies on a map: each "<address> (<area code>) <number>". */
    @SuppressWarnings("unchecked")
    Map<String, Object> locations(MemberStore.Member member) {
        List<String> addresses = new ArrayList<>();
        synchronized (saved) {
            for (Map<String, Object> pharmacy : saved.getOrDefault(member.memberId, List.of())) {
                Map<String, Object> address = (Map<String, Object>) pharmacy.get("address");
                Map<String, Object> phone = (Map<String, Object>) pharmacy.get("work_phone");
                addresses.add(address.get("address_line1") + ", " + address.get("city") + ", " + address.get("state_province")
                        + " " + address.get("postal") + " " + StubServer.phone(phone.get("area_code") + "" + phone.get("phone_number")));
            }
        }
        Map<String, Object> screen = screen("PharmacyLocations");
        data(screen).put("screen_data", Map.of("addresses", addresses));
        return StubServer.answer(screen, true);
    }

    /**
     * A pharmacy added from the saved pharmacies' footer (pharmacy_nm, address.*, the phone split
     * into phone_faxes.0.area_code and phone_number); every part is needed. The answer's payload is
     * the member's pharmacies.
     */
    Map<String, Object> add(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String[] keys = {"pharmacy_nm", "address.address_line1", "address.city", "address.state_province",
                "address.postal", "phone_faxes.0.area_code", "phone_faxes.0.phone_number"};
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = request.text(keys[i]).trim();
        }
        if (List.of(values).contains("") || values[5].length() != 3 || values[6].length() != 7) {
            throw new StubServer.Failure(422, 2, "Please fill in every part, with a phone number of 10 digits.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("payload", Map.of("pharmacies", store(member, saved(manualId(), values[0], values[1], values[2], values[3], values[4], values[5], values[6]))));
        return body;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> details(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        Map<String, Object> pharmacy = find(request.text("pharmacy_id"), member);
        Map<String, Object> screen = screen("PharmacyDetail");
        Map<String, Object> address = (Map<String, Object>) pharmacy.get("address");
        Map<String, Object> phone = (Map<String, Object>) pharmacy.get("work_phone");
        String[] lines = {(String) pharmacy.get("pharmacy_nm"), address.get("address_line1") + ", "
                + address.get("city") + ", " + address.get("state_province") + " " + address.get("postal"),
                StubServer.phone(phone.get("area_code") + "" + phone.get("phone_number"))};
        List<Object> fields = (List<Object>) screen.get("fields");
        // the remove button (the first field) sends the pharmacy's id
        ((Map<String, Object>) ((Map<String, Object>) fields.get(0)).get("action")).put("data", Map.of("pharmacy_id", pharmacy.get("pharmacy_id")));
        for (int i = 0; i < lines.length; i++) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("type", "text");
            field.put("name", new String[]{"nameText", "addressText", "phoneText"}[i]);
            field.put("text", lines[i]);
            fields.add(i, field);
        }
        return StubServer.answer(screen, true);
    }

    Map<String, Object> choose(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String id = request.text("pharmacy_id");
        Map<String, Object> chosen = null;
        for (Map<String, Object> pharmacy : pharmacies) {
            if (pharmacy.get("id").equals(id.isEmpty() ? request.text("id") : id)) {
                chosen = pharmacy;
            }
        }
        if (chosen == null) {
            throw new StubServer.Failure(404, 5, "Record not found.");
        }
        String phone = (String) chosen.get("PrimaryPhone");
        return save(member, saved((String) chosen.get("id"), (String) chosen.get("StoreName"),
                (String) chosen.get("Address|AddressLine1"), (String) chosen.get("Address|City"),
                (String) chosen.get("Address|State"), (String) chosen.get("Address|ZipCode"),
                phone.substring(0, 3), phone.substring(3)));
    }

    Map<String, Object> manual(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String[] keys = {"pharmacy_nm", "address.address_line1", "address.city", "address.state_province",
                "address.postal", "phone.phone_number"};
        String[] values = new String[keys.length];
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            values[i] = request.text("manual_pharmacy." + keys[i]).trim();
            if (values[i].isEmpty()) {
                missing.add(keys[i].substring(keys[i].indexOf('.') + 1).replace('_', ' '));
            }
        }
        String digits = values[5].replaceAll("\\D", "");
        if (missing.isEmpty() && digits.length() != 10) {
            missing.add("a phone number of 10 digits");
        }
        if (!missing.isEmpty()) {
            throw new StubServer.Failure(422, 2, "Please fill in: " + String.join(", ", missing) + ".");
        }
        return save(member, saved(manualId(), values[0], values[1], values[2], values[3], values[4],
                digits.substring(0, 3), digits.substring(3)));
    }

    /** Takes a saved pharmacy off the member's list; answers with the rest (list screen) and its id (payload). */
    Map<String, Object> remove(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        Map<String, Object> pharmacy = find(request.text("pharmacy_id"), member);
        synchronized (saved) {
            saved.get(member.memberId).remove(pharmacy);
        }
        Map<String, Object> body = list(member, false);
        body.put("payload", Map.of("pharmacy_id", pharmacy.get("pharmacy_id")));
        return body;
    }

    /** The member's PharmacyList screen (screen_data.pharmacies); with open, shown. */
    Map<String, Object> list(MemberStore.Member member, boolean open) {
        Map<String, Object> screen = screen("PharmacyList");
        synchronized (saved) {
            data(screen).put("screen_data", Map.of("pharmacies", new ArrayList<>(saved.getOrDefault(member.memberId, List.of()))));
        }
        return StubServer.answer(screen, open);
    }

    private static Map<String, Object> saved(String id, String name, String line1, String city, String state,
                                             String postal, String areaCode, String number) {
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("address_line1", line1);
        address.put("city", city);
        address.put("state_province", state);
        address.put("postal", postal);
        Map<String, Object> phone = new LinkedHashMap<>();
        phone.put("area_code", areaCode);
        phone.put("phone_number", number);
        Map<String, Object> pharmacy = new LinkedHashMap<>();
        pharmacy.put("pharmacy_id", id);
        pharmacy.put("pharmacy_nm", name);
        pharmacy.put("address", address);
        pharmacy.put("work_phone", phone);
        pharmacy.put("runAction", StubServer.action("url", "pharmacies/details")); // its row opens its details
        return pharmacy;
    }

    /** Saves the pharmacy for the member (once) and shows the member's saved pharmacies. */
    private Map<String, Object> save(MemberStore.Member member, Map<String, Object> pharmacy) {
        store(member, pharmacy);
        return list(member, true);
    }

    /** Keeps the pharmacy for the member (once); the member's pharmacies after it. */
    private List<Map<String, Object>> store(MemberStore.Member member, Map<String, Object> pharmacy) {
        synchronized (saved) {
            List<Map<String, Object>> list = saved.computeIfAbsent(member.memberId, k -> new ArrayList<>());
            list.removeIf(p -> p.get("pharmacy_id").equals(pharmacy.get("pharmacy_id")));
            list.add(pharmacy);
            return new ArrayList<>(list);
        }
    }

    private Map<String, Object> find(String id, MemberStore.Member member) throws StubServer.Failure {
        synchronized (saved) {
            for (Map<String, Object> pharmacy : saved.getOrDefault(member.memberId, List.of())) {
                if (pharmacy.get("pharmacy_id").equals(id)) {
                    return pharmacy;
                }
            }
        }
        throw new StubServer.Failure(404, 5, "Record not found.");
    }

    private Map<String, Object> screen(String name) {
        for (Map<String, Object> screen : screens.signedIn(Map.of())) {
            if (name.equals(screen.get("name"))) {
                return screen;
            }
        }
        throw new IllegalStateException("no screen " + name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> screen) {
        return (Map<String, Object>) screen.computeIfAbsent("data", k -> new LinkedHashMap<>());
    }


    /** The great-circle distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
