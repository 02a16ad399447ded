// Stand-in for the program's server: the stand-in server's member store. It starts from
// data/members.json and data/employers.json; sign-ups, activations, password changes and identity
// checks are kept in memory while the server runs.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class MemberStore {

    static final class Member {
        long memberId;
        String personId;
        String username;
        String email;
        String password;
        /** The member's password at the partner's sign-in, or null: the member has no partner account. */
        String partnerPassword;
        String firstName;
        String lastName;
        String dateOfBirth;
        String employerId;
        String securityQuestion;
        String securityAnswer;
        final String applicantId = "applicant-" + UUID.randomUUID();
        final List<Map<String, Object>> identityChecks = new ArrayList<>();
        boolean identityVerified;
        boolean biometricsOffered;
    }

    static final class Activation {
        String code;
        String firstName;
        String lastName;
        String dateOfBirth;
        String employerId;
        boolean used;
    }

    private final List<Member> members = new ArrayList<>();
    private final Map<String, Activation> activations = new LinkedHashMap<>();
    private final List<Map<String, Object>> employers = new ArrayList<>();
    private long nextMemberId;
    private long nextPersonId;

    @SuppressWarnings("unchecked")
    MemberStore(Path dataDir) throws IOException {
        Map<String, Object> data = Json.parseObject(read(dataDir.resolve("members.json")));
        for (Object item : (List<Object>) data.get("members")) {
            Map<String, Object> m = (Map<String, Object>) item;
            Member member = new Member();
            member.memberId = ((Number) m.get("member_id")).longValue();
            member.personId = (String) m.get("person_id");
            member.username = (String) m.get("username");
            member.email = (String) m.get("email");
            member.password = (String) m.get("password");
            member.partnerPassword = (String) m.get("partner_password");
            member.firstName = (String) m.get("first_name");
            member.lastName = (String) m.get("last_name");
            member.dateOfBirth = (String) m.get("date_of_birth");
            member.employerId = (String) m.get("employer_id");
            member.securityQuestion = (String) m.get("security_question");
            member.securityAnswer = (String) m.get("security_answer");
            member.biometricsOffered = Boolean.TRUE.equals(m.get("biometrics_offered"));
            members.add(member);
            nextMemberId = Math.max(nextMemberId, member.memberId + 1);
            nextPersonId = Math.max(nextPersonId, Long.parseLong(member.personId) + 1);
        }
        for (Object item : (List<Object>) data.get("activations")) {
            Map<String, Object> a = (Map<String, Object>) item;
            Activation activation = new Activation();
            activation.code = (String) a.get("activation_code");
            activation.firstName = (String) a.get("first_name");
            activation.lastName = (String) a.get("last_name");
            activation.dateOfBirth = (String) a.get("date_of_birth");
            activation.employerId = (String) a.get("employer_id");
            activations.put(normalizeCode(activation.code), activation);
        }
        for (Object item : (List<Object>) Json.parse(read(dataDir.resolve("employers.json")))) {
            employers.add((Map<String, Object>) item);
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String normalizeCode(String code) {
        return code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    /** A member by username or by email, both without regard to case. */
    synchronized Member findByLogin(String login) {
        String wanted = login.trim();
        for (Member member : members) {
            if (member.username.equalsIgnoreCase(wanted)
                    || (member.email != null && member.email.equalsIgnoreCase(wanted))) {
                return member;
            }
        }
        return null;
    }

    synchronized Member findByPersonId(String personId) {
        for (Member member : members) {
            if (member.personId.equals(personId)) {
                return member;
            }
        }
        return null;
    }

    synchronized Member findByMemberId(long memberId) {
        for (Member member : members) {
            if (member.memberId == memberId) {
                return member;
            }
        }
        return null;
    }

    /** A username is free when no member uses it as username or email. */
    synchronized boolean isUsernameFree(String username) {
        return findByLogin(username) == null;
    }

    synchronized Activation findActivation(String code) {
        return activations.get(normalizeCode(code));
    }

    synchronized Map<String, Object> findEmployer(String id) {
        for (Map<String, Object> employer : employers) {
            if (employer.get("id").equals(id)) {
                return employer;
            }
        }
        return null;
    }

    synchronized Map<String, Object> findEmployerByName(String name) {
        for (Map<String, Object> employer : employers) {
            if (((String) employer.get("name")).equalsIgnoreCase(name.trim())) {
                return employer;
            }
        }
        return null;
    }

    /** Employers whose name contains every word of the term, in name order. */
    synchronized List<Map<String, Object>> searchEmployers(String term) {
        String[] words = term.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> employer : employers) {
            String name = ((String) employer.get("name")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                if (!name.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                found.add(employer);
            }
        }
        found.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));
        return found;
    }

    /** Adds a member; the caller has checked that the username is free. */
    synchronized Member addMember(String username, String password, String firstName, String lastName,
                                  String dateOfBirth, String employerId) {
        Member member = new Member();
        member.memberId = nextMemberId++;
        member.personId = String.valueOf(nextPersonId++);
        member.username = username.trim();
        member.email = username.contains("@") ? username.trim() : null;
        member.password = password;
        member.firstName = firstName.trim();
        member.lastName = lastName.trim();
        member.dateOfBirth = dateOfBirth;
        member.employerId = employerId;
        members.add(member);
        return member;
    }

    synchronized void setPassword(Member member, String password) {
        member.password = password;
    }

    synchronized void markActivationUsed(Activation activation) {
        activation.used = true;
    }

    synchronized Map<String, Object> addIdentityCheck(Member member) {
        Map<String, Object> check = new LinkedHashMap<>();
        check.put("check_id", "check-" + UUID.randomUUID());
        check.put("applicant_id", member.applicantId);
        check.put("status", "complete");
        check.put("created_at", java.time.Instant.now().toString());
        member.identityChecks.add(check);
        member.identityVerified = true;
        return check;
    }

    /** Parses a date as YYYY-MM-DD or MM/DD/YYYY; null when it is neither. */
    static LocalDate parseDate(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        try {
            if (t.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return LocalDate.parse(t);
            }
            if (t.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
                String[] p = t.split("/");
                return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    static int ageOn(LocalDate birth, LocalDate day) {
        return Period.between(birth, day).getYears();
    }

    /** A password needs eight characters with at least one letter and one digit. */
    static String passwordProblem(String password) {
        if (password.length() < 8) {
            return "The password must have at least 8 characters.";
        }
        if (!password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            return "The password must contain a letter and a digit.";
        }
        return null;
    }
}
