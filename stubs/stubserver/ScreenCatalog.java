// Stand-in for the program's server: the screen definitions the stand-in server sends. They are
// plain JSON files under screens/signed_out (sent by screens/background_download, the sign-in
// screen first) and screens/signed_in (sent by screens/logged_in_background_download and after
// sign-in); {{name}} in a signed-in screen is filled from the member. Each file is named after its
// screen; a file's "also" lists other names the same screen is sent under as well (the program
// looks one screen up under several names). Only the signed-out order counts: the program shows
// the first of them at start-up.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ScreenCatalog {

    private final List<Map<String, Object>> signedOut;
    private final List<Map<String, Object>> signedIn;

    ScreenCatalog(Path screensDir) throws IOException {
        signedOut = load(screensDir.resolve("signed_out"));
        signedIn = load(screensDir.resolve("signed_in"));
    }

    /** The screens of one folder in file-name order, each followed by its copies under its "also" names. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> load(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        List<Map<String, Object>> screens = new ArrayList<>();
        for (Path file : files) {
            Map<String, Object> screen = Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            Object also = screen.remove("also");
            screens.add(screen);
            for (Object name : also == null ? List.of() : (List<Object>) also) {
                Map<String, Object> copy = (Map<String, Object>) Json.copy(screen);
                copy.put("name", name);
                screens.add(copy);
            }
        }
        return screens;
    }

    /** Fresh copies of the signed-out screens. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> signedOut() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> screen : signedOut) {
            out.add((Map<String, Object>) Json.copy(screen));
        }
        return out;
    }

    /** A fresh copy of one signed-out screen, or null. */
    Map<String, Object> signedOutScreen(String name) {
        for (Map<String, Object> screen : signedOut()) {
            if (name.equals(screen.get("name"))) {
                return screen;
            }
        }
        return null;
    }

    /** Copies of the signed-in screens with every {{key}} replaced by values.get(key). */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> signedIn(Map<String, String> values) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> screen : signedIn) {
            out.add((Map<String, Object>) fill(screen, values));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object fill(Object value, Map<String, String> values) {
        if (value instanceof String) {
            String text = (String) value;
            for (Map.Entry<String, String> e : values.entrySet()) {
                text = text.replace("{{" + e.getKey() + "}}", e.getValue() == null ? "" : e.getValue());
            }
            return text;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), fill(e.getValue(), values));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(fill(item, values));
            }
            return out;
        }
        return value;
    }
}
