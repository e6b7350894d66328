/*
 * Checks incoming game links against one host and a per-environment path prefix, and builds the
 * outgoing game and sign-in start URLs. Only "production" and "helllords" are accepted; the second
 * adds a path segment, a query marker and a package suffix. parse turns a raw link into an
 * Incoming of mode start, return or error and rejects anything else with one generic exception.
 * externalStartUrl and pendingMatches check the id and code again before use.
 */
package ru.norvotor.android.a0;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Validates incoming Android game links and builds the game URLs. */
public final class LaunchPolicy {
    /**
     * Result of parse: start carries id and code from the query, return carries id and code from
     * the fragment, error carries only error; unused fields are null.
     */
    public static final class Incoming {
        public final String mode;
        public final String id;
        public final String code;
        public final String error;

        Incoming(String mode, String id, String code, String error) {
            this.mode = mode; this.id = id; this.code = code; this.error = error;
        }
    }

    private static final String HOST = "norvotor.ru";

    private LaunchPolicy() {}

    /**
     * Also acts as the environment check for marker, packageName and launchUrl; any other value
     * throws. For example "helllords" gives "/android/helllords".
     */
    public static String prefix(String environment) {
        if (!"production".equals(environment) && !"helllords".equals(environment)) {
            throw new IllegalArgumentException("environment");
        }
        return "helllords".equals(environment) ? "/android/helllords" : "/android";
    }

    public static String marker(String environment) {
        prefix(environment);
        return "helllords".equals(environment) ? "helllords=1&" : "";
    }

    public static String packageName(String environment) {
        prefix(environment);
        return "ru.norvotor.android" + ("helllords".equals(environment) ? ".helllords" : "");
    }

    public static String launchUrl(String environment) {
        return launchUrl(environment, "0.1.0");
    }

    /**
     * The version must be three dot-separated numbers, so "0.1.6" passes while "0.1" or
     * "0.1.6-beta" throw.
     */
    public static String launchUrl(String environment, String versionName) {
        if (!versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
            throw new IllegalArgumentException("version");
        }
        return "https://" + HOST + prefix(environment) + "/game?"
                + marker(environment)
                + "android_app=1&android_channel=direct&android_protocol=1&android_version="
                + versionName;
    }

    /**
     * Splits a raw query or fragment into decoded key/value pairs in input order; null or empty
     * input gives an empty map.
     */
    private static Map<String, String> fields(String query) throws Exception {
        var values = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) return values;
        // The -1 limit keeps empty pieces, so "a=1&" yields an empty key that is rejected below.
        for (var pair : query.split("&", -1)) {
            // Limit 2 leaves any later '=' inside the value; a piece without '=' gets an empty
            // value.
            var parts = pair.split("=", 2);
            var key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8.name());
            var value = parts.length == 2
                    ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name()) : "";
            // Repeated or empty keys reject the whole link, so "id=a&id=b" cannot be resolved to
            // either value.
            if (key.isEmpty() || values.containsKey(key)) throw new IllegalArgumentException("duplicate");
            values.put(key, value);
        }
        return values;
    }

    private static boolean token(String value) {
        // Exactly 43 characters from letters, digits, '_' and '-'; null fails.
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    public static Incoming parse(String raw, String environment) {
        try {
            if (raw == null || raw.length() > 2_048) throw new IllegalArgumentException("length");
            var uri = new URI(raw);
            // The raw authority must equal the host exactly, so a port or user info also fails.
            if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getRawAuthority())) {
                throw new IllegalArgumentException("origin");
            }
            var query = fields(uri.getRawQuery());
            // For helllords the marker must be present with value "" or "1" and is then removed,
            // so the size checks below count only the other keys.
            if ("helllords".equals(environment)) {
                if (!query.containsKey("helllords")
                        || (!query.get("helllords").isEmpty() && !"1".equals(query.get("helllords")))) {
                    throw new IllegalArgumentException("channel");
                }
                query.remove("helllords");
            }
            var base = prefix(environment);
            if ((base + "/native/start").equals(uri.getRawPath())) {
                // A start link has no fragment and exactly id and start_code, each a token.
                if (uri.getRawFragment() != null || query.size() != 2 || !token(query.get("id"))
                        || !token(query.get("start_code"))) {
                    throw new IllegalArgumentException("start");
                }
                return new Incoming("start", query.get("id"), query.get("start_code"), null);
            }
            // Otherwise only the return path with no query remains; its data travels in the
            // fragment.
            if (!(base + "/auth/return").equals(uri.getRawPath()) || !query.isEmpty()) {
                throw new IllegalArgumentException("path");
            }
            var fragment = fields(uri.getRawFragment());
            // A single error field holding one of three known values becomes an error result.
            if (fragment.size() == 1 && fragment.containsKey("error")
                    && Arrays.asList("cancelled", "exchange", "invalid").contains(fragment.get("error"))) {
                return new Incoming("error", null, null, fragment.get("error"));
            }
            // Otherwise the fragment must hold exactly id and return_code, both tokens.
            if (fragment.size() != 2 || !token(fragment.get("id")) || !token(fragment.get("return_code"))) {
                throw new IllegalArgumentException("proof");
            }
            return new Incoming("return", fragment.get("id"), fragment.get("return_code"), null);
        } catch (Exception exception) {
            throw new IllegalArgumentException("Invalid Android game link");
        }
    }

    public static String externalStartUrl(Incoming start, String environment) {
        // Tokens are checked again so only letters, digits, '_' and '-' are concatenated into the
        // URL without encoding.
        if (!"start".equals(start.mode) || !token(start.id) || !token(start.code)) {
            throw new IllegalArgumentException("start");
        }
        return "https://" + HOST + "/api/auth/android/vk/start?"
                + marker(environment) + "id=" + start.id + "&start_code=" + start.code;
    }

    /**
     * True only for a valid token equal to the stored id, a positive creation time not in the
     * future, and an age under 300000 ms: created 1000 and now 250000 gives 249000 and passes, now
     * 301000 gives exactly 300000 and fails.
     */
    public static boolean pendingMatches(String attemptId, long createdAt, long now, String id) {
        return token(id) && id.equals(attemptId) && createdAt > 0
                && now >= createdAt && now - createdAt < 300_000;
    }
}
