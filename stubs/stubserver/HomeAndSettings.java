// Stand-in for the program's server: the settings of the signed-in member (the notification
// preferences it stores per member), the push registrations and the usage tracking (Piwik's
// piwik/piwik.php) it records. The settings screens are screens/signed_in/SettingsLanding.json,
// AccountContactPreferences.json, HelpCenterSettings.json, CustomerServiceCategory.json and
// SwitchServer.json.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public final class HomeAndSettings {

    /** The notification preferences a member sets on AccountContactPreferences ("Y" or "N"). */
    static final String[] PREFERENCES = {"email_notifications", "text_notifications", "push_notifications"};

    private static final List<Map<String, Object>> pushRegistrations = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, Object>> tracking = Collections.synchronizedList(new ArrayList<>());

    private final Map<Long, Map<String, String>> preferences = new HashMap<>();

    HomeAndSettings() {
        pushRegistrations.clear();
        tracking.clear();
    }

    /** The push registrations recorded since the server started: member_id and token. */
    public static List<Map<String, Object>> pushRegistrations() {
        return new ArrayList<>(pushRegistrations);
    }

    /** The tracking requests recorded since the server started, with their parameters. */
    public static List<Map<String, Object>> tracking() {
        return new ArrayList<>(tracking);
    }

    /** The member's preferences ({{email_notifications}} ... in the screens); e-mail only at first. */
    synchronized Map<String, String> values(MemberStore.Member member) {
        return new HashMap<>(preferences.computeIfAbsent(member.memberId, id -> {
            Map<String, String> initial = new HashMap<>();
            for (String key : PREFERENCES) {
                initial.put(key, key.startsWith("email") ? "Y" : "N");
            }
            return initial;
        }));
    }

    /** Stores the preferences sent ("Y"/"N") and answers with the screen showing them and saying so. */
    @SuppressWarnings("unchecked")
    Map<String, Object> savePreferences(MemberStore.Member member, Map<String, Object> params,
            BiFunction<MemberStore.Member, Boolean, List<Map<String, Object>>> screens) {
        synchronized (this) {
            Map<String, String> stored = preferences.get(member.memberId);
            for (String key : PREFERENCES) {
                Object value = params.get(key);
                if (value != null) {
                    stored.put(key, "Y".equalsIgnoreCase(value.toString()) ? "Y" : "N");
                }
            }
        }
        Map<String, Object> body = openPreferences(member, screens);
        body.remove("actions");
        body.put("preferences", values(member));
        // the message is the updated screen's dialog, shown on the screen's update (not when it is opened)
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "text");
        message.put("name", "savedMessage");
        message.put("title", "Your notification settings are saved.");
        Map<String, Object> dialog = new LinkedHashMap<>();
        dialog.put("name", "screenDefault");
        dialog.put("fields", List.of(message));
        dialog.put("data", Map.of("default_dialog_options",
                Map.of("show_on_screen_update", true, "show_on_push_transition", false)));
        ((List<Map<String, Object>>) body.get("screens")).get(0).put("dialogs", List.of(dialog));
        return body;
    }

    /** The preferences screen filled from what is stored, and the step to it (a deep link's target). */
    Map<String, Object> openPreferences(MemberStore.Member member,
            BiFunction<MemberStore.Member, Boolean, List<Map<String, Object>>> screens) {
        values(member);
        Map<String, Object> body = new LinkedHashMap<>();
        for (Map<String, Object> screen : screens.apply(member, false)) {
            if ("AccountContactPreferences".equals(screen.get("name"))) {
                body.put("screens", List.of(screen));
            }
        }
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", "screen");
        action.put("value", "AccountContactPreferences");
        body.put("actions", List.of(action));
        return body;
    }

    /** Records the device's push token for the member; a request without one is refused. */
    Map<String, Object> registerPush(MemberStore.Member member, String token) {
        Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("member_id", member.memberId);
        registration.put("token", token);
        if (!token.isEmpty()) {
            pushRegistrations.add(registration);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("registered", !token.isEmpty());
        return body;
    }

    /** Records one tracking request (Piwik's parameters: idsite, e_c, e_a, action_name ...). */
    Map<String, Object> track(Map<String, Object> params) {
        tracking.add(new LinkedHashMap<>(params));
        return new LinkedHashMap<>();
    }
}
