// Stand-in for the program's server: the member's account. The profile (name, email, phone and fax),
// the emergency contact, the card on file with its billing address (the number is checked with the
// Luhn sum, the expiry against today), the authorized consenters, the agreements with their
// accepted state, and the images and files uploaded with the multipart upload (listed after, on
// the images list and the files list, served by get_image with their own type; a document's
// get_image/small is the document icon, data/document_icon.png; a file type's icon,
// api/v2/images/<extension>_icon.png, is drawn on request: the type's word on a blue sheet). Kept
// in memory while the server runs; the agreements and the sample members' invoices come from
// data/account.json.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Per-member state lives in a Record in the records map, made on first use by record(), which
 * seeds its invoices with a copy of that member's entry from the JSON; image() reads the map
 * directly instead, so a member with no Record yet gets 404. The profile, contact, card and
 * add-consenter handlers validate before locking, throwing a 422 Failure from invalid(), so a
 * rejected request changes nothing. Replies come from answer(), which rebuilds the screens through
 * the constructor's function. One counter, nextId, numbers both consenters and uploads, so they
 * never share an id.
 */
final class Account {

    /** What the server keeps for one member beside MemberStore.Member. */
    private static final class Record {
        final Map<String, Object> profile = new LinkedHashMap<>();
        Map<String, Object> card;
        final List<Map<String, Object>> invoices = new ArrayList<>();
        final List<Map<String, Object>> consenters = new ArrayList<>();
        final Map<String, String> acceptedAgreements = new LinkedHashMap<>();
        final List<Map<String, Object>> images = new ArrayList<>();
        final Map<Long, byte[]> files = new HashMap<>();
    }

    /** The bytes of an answer that is not JSON (an image, an agreement's text) and their type. */
    static final String RAW = "raw_bytes";
    static final String RAW_TYPE = "raw_content_type";

    private final Function<MemberStore.Member, List<Map<String, Object>>> memberScreens;
    private final List<Map<String, Object>> agreements = new ArrayList<>();
    private final Map<Long, Record> records = new HashMap<>();
    private long nextId = 1;

    private final Map<String, Object> invoices;
    private final byte[] documentIcon;

    @SuppressWarnings("unchecked")
    Account(Path dataDir, Function<MemberStore.Member, List<Map<String, Object>>> memberScreens) throws IOException {
        this.memberScreens = memberScreens;
        Map<String, Object> data = Json.parseObject(new String(
                Files.readAllBytes(dataDir.resolve("account.json")), StandardCharsets.UTF_8));
        for (Object item : (List<Object>) data.get("agreements")) {
            agreements.add((Map<String, Object>) item);
        }
        invoices = (Map<String, Object>) data.get("invoices");
        documentIcon = Files.readAllBytes(dataDir.resolve("document_icon.png"));
    }

    @SuppressWarnings("unchecked")
    private synchronized Record record(MemberStore.Member member) {
        return records.computeIfAbsent(member.memberId, id -> {
            Record r = new Record();
            Object own = invoices.get(String.valueOf(id));
            if (own != null) {
                r.invoices.addAll((List<Map<String, Object>>) Json.copy(own));
            }
            return r;
        });
    }

    private static StubServer.Failure invalid(String message) {
        return new StubServer.Failure(422, 2, message);
    }

    /**
     * The member's screens as they are now, and the screen to show next (none: the program goes
     * back, and the screens on its stack show the new state).
     */
    private Map<String, Object> answer(MemberStore.Member member, String nextScreen) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("screens", memberScreens.apply(member));
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", "screen");
        action.put("value", nextScreen);
        if (nextScreen != null) {
            body.put("actions", List.of(action));
        }
        return body;
    }

    // ---------------------------------------------------------------------------------------
    // What the member's screens show: {{key}} values, and the lists in their screen_data

    synchronized void values(MemberStore.Member member, Map<String, String> values) {
        Record r = record(member);
        values.put("email", member.email == null ? "" : member.email);
        for (String key : new String[]{"phone", "fax", "emergency_name", "emergency_phone"}) {
            values.put(key, (String) r.profile.getOrDefault(key, ""));
        }
        values.put("card_on_file", r.card == null ? "none"
                : r.card.get("card_type") + " ending in " + r.card.get("last4")
                + ", expires " + r.card.get("exp_month") + "/" + r.card.get("exp_year"));
    }

    @SuppressWarnings("unchecked")
    synchronized List<Map<String, Object>> lists(MemberStore.Member member, List<Map<String, Object>> screens) {
        Record r = record(member);
        Map<String, Object> byName = new HashMap<>();
        byName.put("AccountInvoicesList", Map.of("invoices", r.invoices));
        byName.put("AccountAuthorizedConsentersList", Map.of("authorized_consenters", r.consenters));
        byName.put("ImagesList", Map.of("images", r.images));
        byName.put("FilesList", Map.of("files", files(r)));
        for (Map<String, Object> screen : screens) {
            if ("Agreements".equals(screen.get("name"))) {
                screen.put("fields", agreementFields(r));
            }
            Object lists = byName.get(screen.get("name"));
            if (lists != null) {
                Map<String, Object> data = (Map<String, Object>) screen.computeIfAbsent("data", k -> new LinkedHashMap<>());
                Map<String, Object> screenData = (Map<String, Object>) data.computeIfAbsent("screen_data", k -> new LinkedHashMap<>());
                screenData.putAll((Map<String, Object>) Json.copy(lists));
            }
        }
        return screens;
    }

    /** The member's uploads as the files list shows them: each row's cell_data and the ids that open it. */
    private static List<Object> files(Record r) {
        List<Object> files = new ArrayList<>();
        for (Map<String, Object> image : r.images) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("member_id", image.get("member_id"));
            file.put("member_attachment_id", image.get("member_attachment_id"));
            file.put("cell_data", Map.of("title", image.get("description"), "subtitle", image.get("file_name")));
            files.add(file);
        }
        return files;
    }

    /** Per agreement: its state, and a button that opens it (the "agreement" action accepts it). */
    private List<Object> agreementFields(Record r) {
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> agreement : agreements) {
            String id = String.valueOf(agreement.get("agreement_id"));
            String accepted = r.acceptedAgreements.get(id);
            Map<String, Object> data = new LinkedHashMap<>(agreement);
            data.remove("text");
            data.put("accepted", accepted != null);
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("type", "agreement");
            action.put("value", "account/agreements/accept");
            action.put("data", data);
            fields.add(Map.of("type", "text", "name", "agreement" + id + "Text", "title",
                    agreement.get("agreement_name") + ": " + (accepted != null ? "accepted on " + accepted : "not accepted yet")));
            fields.add(Map.of("type", "callToActionButton", "name", "agreement" + id + "Button",
                    "title", "Read " + agreement.get("agreement_name"), "color", "#FFFFFF", "textColor", "#2E7D32",
                    "action", action));
        }
        return fields;
    }

    // ---------------------------------------------------------------------------------------
    // Profile and emergency contact

    /** first_name, last_name, email, phone_faxes.0.* (phone) and phone_faxes.1.* (fax). */
    Map<String, Object> profile(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String first = request.text("first_name").trim();
        String last = request.text("last_name").trim();
        String email = request.text("email").trim();
        if (first.isEmpty() || last.isEmpty()) {
            throw invalid("Please enter your first and last name.");
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw invalid("Please enter a valid email address.");
        }
        String phone = phone(request, "phone_faxes.0.");
        String fax = phone(request, "phone_faxes.1.");
        if (phone.length() != 10 || !(fax.isEmpty() || fax.length() == 10)) {
            throw invalid("Please enter phone and fax numbers with ten digits.");
        }
        synchronized (this) {
            member.firstName = first;
            member.lastName = last;
            member.email = email.isEmpty() ? null : email;
            record(member).profile.put("phone", phone);
            record(member).profile.put("fax", fax);
        }
        return answer(member, "MyGardafen");
    }

    /** The area code and the number under a prefix, as digits. */
    private static String phone(StubServer.Request request, String prefix) {
        return (request.text(prefix + "area_code") + request.text(prefix + "phone_number")).replaceAll("\\D", "");
    }

    /** emergency_contact_name and the emergency contact's phone (area_code and phone_number). */
    Map<String, Object> emergencyContact(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String name = request.text("emergency_contact_name").trim();
        String phone = phone(request, "");
        if (name.isEmpty() || phone.length() != 10) {
            throw invalid("Please enter the contact's name and a phone number with ten digits.");
        }
        synchronized (this) {
            record(member).profile.put("emergency_name", name);
            record(member).profile.put("emergency_phone", phone);
        }
        return answer(member, "MyGardafen");
    }

    // ---------------------------------------------------------------------------------------
    // Card on file

    /**
     * The card on file (billing.* or cc_info.*, with the billing address under addresses.2.*): the
     * number must pass the Luhn check, the card must not have expired.
     */
    Map<String, Object> card(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String number = first(request, "billing.card_number", "cc_info.masked_card_number").replaceAll("[\\s-]", "");
        if (!number.matches("\\d{13,19}") || !luhn(number)) {
            throw invalid("The card number is not valid.");
        }
        int month = toInt(first(request, "billing.exp_month", "exp_month"));
        int year = toInt(first(request, "billing.exp_year", "exp_year"));
        LocalDate today = LocalDate.now();
        if (month < 1 || month > 12 || year < today.getYear()
                || (year == today.getYear() && month < today.getMonthValue())) {
            throw invalid("Your credit card is expired.");
        }
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("card_type", cardType(number));
        card.put("last4", number.substring(number.length() - 4));
        card.put("exp_month", String.format("%02d", month));
        card.put("exp_year", String.valueOf(year));
        card.put("first_name", first(request, "billing.first_name", "cc_info.first_nm"));
        card.put("last_name", first(request, "billing.last_name", "cc_info.last_nm"));
        for (String key : new String[]{"address_line_1", "address_line_2", "city", "state", "postal"}) {
            card.put(key, request.text("addresses.2." + key));
        }
        synchronized (this) {
            record(member).card = card;
        }
        return answer(member, "MyGardafen");
    }

    private static String first(StubServer.Request request, String... keys) {
        for (String key : keys) {
            if (!request.text(key).trim().isEmpty()) {
                return request.text(key).trim();
            }
        }
        return "";
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The Luhn sum of a card number: every second digit from the right doubled. */
    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String cardType(String number) {
        if (number.startsWith("4")) {
            return "Visa";
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return "American Express";
        }
        if (number.matches("5[1-5].*|2[2-7].*")) {
            return "Mastercard";
        }
        return number.startsWith("6") ? "Discover" : "Card";
    }

    // ---------------------------------------------------------------------------------------
    // Authorized consenters

    /** Adds a consenter (first_nm, last_nm, area_code and phone_number). */
    Map<String, Object> addConsenter(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String first = request.text("first_nm").trim();
        String last = request.text("last_nm").trim();
        String phone = phone(request, "");
        if (first.isEmpty() || last.isEmpty() || phone.length() != 10) {
            throw invalid("Please enter the consenter's name and a phone number with ten digits.");
        }
        synchronized (this) {
            Map<String, Object> consenter = new LinkedHashMap<>();
            consenter.put("non_member_id", nextId++);
            consenter.put("first_nm", first);
            consenter.put("last_nm", last);
            consenter.put("home_phone", StubServer.phone(phone));
            record(member).consenters.add(consenter);
        }
        return answer(member, null);
    }

    /** Removes the consenter non_member_id. */
    Map<String, Object> removeConsenter(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String id = request.text("non_member_id");
        synchronized (this) {
            if (!record(member).consenters.removeIf(c -> String.valueOf(c.get("non_member_id")).equals(id))) {
                throw new StubServer.Failure(404, 5, "Record not found.");
            }
        }
        return answer(member, null);
    }

    // ---------------------------------------------------------------------------------------
    // Agreements

    /** Marks agreement_id accepted today. */
    Map<String, Object> acceptAgreement(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String id = request.text("agreement_id");
        if (agreements.stream().noneMatch(a -> String.valueOf(a.get("agreement_id")).equals(id))) {
            throw new StubServer.Failure(404, 5, "Record not found.");
        }
        synchronized (this) {
            record(member).acceptedAgreements.putIfAbsent(id, LocalDate.now().toString());
        }
        return answer(member, "Agreements");
    }

    /** The text of an agreement (agreements/<id>) as a web page. */
    Map<String, Object> agreementText(String path) throws StubServer.Failure {
        for (Map<String, Object> agreement : agreements) {
            if (path.equals("agreements/" + agreement.get("agreement_id"))) {
                return raw(("<html><body><h1>" + agreement.get("agreement_name") + "</h1><p>"
                        + agreement.get("text") + "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
            }
        }
        throw new StubServer.Failure(404, 5, "Record not found.");
    }

    private static Map<String, Object> raw(byte[] bytes, String type) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(RAW, bytes);
        body.put(RAW_TYPE, type);
        return body;
    }

    // ---------------------------------------------------------------------------------------
    // Images and files

    /**
     * The multipart upload: one part whose Content-Disposition carries the file name and the
     * parameters (name=<title>; filename="..."; attachment_type_cd=...; member_id=...). Stores the
     * file and answers the member's images.
     */
    Map<String, Object> upload(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String type = request.headers.getFirst("Content-Type");
        if (request.raw == null || type == null || !type.contains("boundary=")) {
            throw new StubServer.Failure(400, 2, "Some required fields were not passed.");
        }
        byte[] body = request.raw;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int start = text.indexOf(boundary);
        int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headersEnd + 4);
        if (end < 0) {
            throw new StubServer.Failure(400, 2, "Some required fields were not passed.");
        }
        Map<String, String> params = new HashMap<>();
        String contentType = "";
        for (String line : text.substring(start, headersEnd).split("\r\n")) {
            if (line.toLowerCase().startsWith("content-type:")) {
                contentType = line.substring(line.indexOf(':') + 1).trim();
            }
            if (line.toLowerCase().startsWith("content-disposition:")) {
                for (String pair : line.substring(line.indexOf(':') + 1).split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim().replace("\"", ""));
                    }
                }
            }
        }
        if (!params.getOrDefault("member_id", String.valueOf(member.memberId)).equals(String.valueOf(member.memberId))) {
            throw new StubServer.Failure(403, 20, "Access Denied.");
        }
        byte[] file = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
        if (file.length == 0) {
            throw invalid("The file is empty.");
        }
        String fileName = params.getOrDefault("filename", "upload");
        String title = params.getOrDefault("name", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (this) {
            long id = nextId++;
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("member_attachment_id", id);
            image.put("member_id", member.memberId);
            image.put("description", title.isEmpty() || title.equals("null") ? fileName : title);
            image.put("file_name", fileName);
            image.put("attachment_type_cd", params.getOrDefault("attachment_type_cd", ""));
            image.put("created_at", java.time.OffsetDateTime.now().withNano(0).toString());
            image.put("user_interaction_enabled", true);
            image.put("content_type", contentType);
            if (!contentType.startsWith("image/")) {
                // a document: its row shows the document icon and opens the file itself
                image.put("icon_download_path", "//get_image/small?member_id=" + member.memberId + "&member_attachment_id=" + id);
                image.put("runAction", Map.of("type", "document", "value", "get_image/large"));
            }
            record(member).images.add(0, image);
            record(member).files.put(id, file);
            answer.put("status", "ok");
            answer.put("member_attachment_id", id);
            answer.put("uuid", String.valueOf(id)); // the id a message room sends as attachment_id
            answer.put("description", image.get("description"));
            answer.put("images", Json.copy(record(member).images));
        }
        return answer;
    }

    /** The member's images, on a fresh ImagesList screen. */
    Map<String, Object> images(MemberStore.Member member) {
        return answer(member, "ImagesList");
    }

    /** The member's files, on a fresh FilesList screen. */
    Map<String, Object> files(MemberStore.Member member) {
        return answer(member, "FilesList");
    }

    /** The member's uploaded image with this member_attachment_id, or null. */
    synchronized Map<String, Object> storedImage(MemberStore.Member member, String id) {
        for (Map<String, Object> candidate : record(member).images) {
            if (String.valueOf(candidate.get("member_attachment_id")).equals(id)) {
                return candidate;
            }
        }
        return null;
    }

    /** Opens the image member_attachment_id of the selected row: the ImageView screen shows it. */
    @SuppressWarnings("unchecked")
    Map<String, Object> openImage(StubServer.Request request, MemberStore.Member member) throws StubServer.Failure {
        String id = request.text("member_attachment_id");
        Map<String, Object> image = storedImage(member, id);
        if (image == null) {
            throw new StubServer.Failure(404, 5, "Record not found.");
        }
        Map<String, Object> body = answer(member, "ImageView");
        Map<String, String> values = new HashMap<>();
        values.put("description", (String) image.get("description"));
        values.put("image_url", "//get_image/large?member_id=" + member.memberId + "&member_attachment_id=" + id);
        body.put("screens", ScreenCatalog.fill(body.get("screens"), values));
        return body;
    }

    /** A file type's icon (api/v2/images/<extension>_icon.png), a plain placeholder: its word (e.g. "PDF") on a blue sheet. */
    static Map<String, Object> typeIcon(String path) throws IOException {
        String word = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf("_icon.png")).toUpperCase(java.util.Locale.ROOT);
        java.awt.image.BufferedImage icon = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = icon.createGraphics();
        g.setColor(new java.awt.Color(0x1565C0));
        g.fillRect(20, 4, 80, 112);
        g.setColor(java.awt.Color.WHITE);
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 22));
        g.drawString(word, 60 - g.getFontMetrics().stringWidth(word) / 2, 68);
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(icon, "png", png);
        return raw(png.toByteArray(), "image/png");
    }

    /**
     * get_image/<size>?member_id&member_attachment_id: the stored file, a document with its own type
     * (its small size is the document icon).
     */
    synchronized Map<String, Object> image(StubServer.Request request) throws StubServer.Failure {
        Record r = records.get((long) toInt(request.text("member_id")));
        byte[] file = r == null ? null : r.files.get((long) toInt(request.text("member_attachment_id")));
        if (file == null) {
            throw new StubServer.Failure(404, 5, "Record not found.");
        }
        String type = "";
        for (Map<String, Object> image : r.images) {
            if (String.valueOf(image.get("member_attachment_id")).equals(request.text("member_attachment_id"))) {
                type = String.valueOf(image.get("content_type"));
            }
        }
        if (!type.startsWith("image/") && !type.isEmpty()) {
            return request.path.endsWith("small") ? raw(documentIcon, "image/png") : raw(file, type);
        }
        return raw(file, file.length > 3 && file[1] == 'P' && file[2] == 'N' ? "image/png" : "image/jpeg");
    }
}
