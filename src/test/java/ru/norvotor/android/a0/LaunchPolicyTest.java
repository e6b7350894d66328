/*
 * Calls LaunchPolicy's static methods directly to pin the exact URLs they build and the links they
 * accept. parse takes a link and an environment name, and either returns an Incoming with mode,
 * id, code and error or throws IllegalArgumentException. The accepted forms are narrow: one https
 * origin with no port or user info, fixed paths, exact parameter sets, fixed token shapes and
 * three error values. For the helllords environment, a flag parameter is also required.
 * pendingMatches is the timing and id check that the return step rests on.
 */
package ru.norvotor.android.a0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LaunchPolicy's public calls and the rules that the sign-in links rest on. */
public class LaunchPolicyTest {
    /**
     * These are valid token shapes. The tests below derive invalid ones by trimming or altering
     * CODE.
     */
    private static final String ID = "id_" + "x".repeat(40);
    private static final String CODE = "code-" + "y".repeat(38);
    private static final String SITE = "https://norvotor.ru/android";
    /**
     * The return proof as it appears in the fragment.
     */
    private static final String PROOF = "id=" + ID + "&return_code=" + CODE;

    /**
     * The link is also the assertion message, so a failing case names itself. The environment
     * selects which path layout and flag rule apply.
     */
    private static void rejected(String link, String environment) {
        assertThrows(link, IllegalArgumentException.class, () -> LaunchPolicy.parse(link, environment));
    }

    @Test
    public void helllordsLinksCarryTheirFlagIntoEveryUrl() {
        assertEquals("ru.norvotor.android", LaunchPolicy.packageName("production"));
        assertEquals("ru.norvotor.android.helllords", LaunchPolicy.packageName("helllords"));
        // The flag appears both as a path segment and as the first query parameter, ahead of the
        // android_ parameters.
        assertEquals(SITE + "/helllords/game?helllords=1&android_app=1&android_channel=direct"
                + "&android_protocol=1&android_version=0.1.6",
                LaunchPolicy.launchUrl("helllords", "0.1.6"));
        var start = LaunchPolicy.parse(SITE + "/helllords/native/start?helllords=1&id=" + ID
                + "&start_code=" + CODE, "helllords");
        // externalStartUrl carries the flag into the API start URL, again in first place.
        assertEquals("https://norvotor.ru/api/auth/android/vk/start?helllords=1&id=" + ID
                + "&start_code=" + CODE, LaunchPolicy.externalStartUrl(start, "helllords"));
    }

    @Test
    public void helllordsFlagMustBeEmptyOrOne() {
        var path = SITE + "/helllords/auth/return?";
        // The flag may be bare or have an empty value, but a value of 2 is refused.
        assertEquals(ID, LaunchPolicy.parse(path + "helllords#" + PROOF, "helllords").id);
        assertEquals(ID, LaunchPolicy.parse(path + "helllords=#" + PROOF, "helllords").id);
        rejected(path + "helllords=2#" + PROOF, "helllords");
        // Under the helllords path, a link without the flag is refused, and production refuses
        // links that carry the flag.
        rejected(SITE + "/helllords/auth/return#" + PROOF, "helllords");
        rejected(SITE + "/auth/return?helllords=1#" + PROOF, "production");
    }

    @Test
    public void environmentAndVersionAreChecked() {
        // The one-argument launchUrl uses version 0.1.0.
        assertEquals(SITE + "/game?android_app=1&android_channel=direct&android_protocol=1"
                + "&android_version=0.1.0", LaunchPolicy.launchUrl("production"));
        // Each of these is refused: two parts only, a suffix, a leading letter and a trailing
        // newline.
        for (var version : new String[] {"0.1", "0.1.6-beta", "v0.1.6", "0.1.6\n"}) {
            assertThrows(version, IllegalArgumentException.class,
                    () -> LaunchPolicy.launchUrl("production", version));
        }
        // Every entry point tested here throws for an environment other than production and
        // helllords.
        assertThrows(IllegalArgumentException.class, () -> LaunchPolicy.launchUrl("staging", "0.1.6"));
        assertThrows(IllegalArgumentException.class, () -> LaunchPolicy.marker("staging"));
        assertThrows(IllegalArgumentException.class, () -> LaunchPolicy.packageName("staging"));
        rejected(SITE + "/auth/return#" + PROOF, "staging");
    }

    @Test
    public void parseReadsStartReturnAndErrorLinks() {
        var start = LaunchPolicy.parse(SITE + "/native/start?id=" + ID + "&start_code=" + CODE,
                "production");
        assertEquals("start", start.mode);
        assertEquals(ID, start.id);
        assertEquals(CODE, start.code);
        var back = LaunchPolicy.parse(SITE + "/auth/return#" + PROOF, "production");
        assertEquals("return", back.mode);
        assertEquals(ID, back.id);
        assertEquals(CODE, back.code);
        // Exactly these three error values are accepted, and an error outcome carries no id.
        for (var error : new String[] {"cancelled", "exchange", "invalid"}) {
            var outcome = LaunchPolicy.parse(SITE + "/auth/return#error=" + error, "production");
            assertEquals("error", outcome.mode);
            assertEquals(error, outcome.error);
            assertNull(outcome.id);
        }
    }

    @Test
    public void parseRejectsOtherOriginsAndMalformedLinks() {
        // A null link throws rather than producing a null result.
        rejected(null, "production");
        rejected("http://norvotor.ru/android/auth/return#" + PROOF, "production");
        // An explicit port, user info and a subdomain each count as another origin.
        rejected("https://norvotor.ru:443/android/auth/return#" + PROOF, "production");
        rejected("https://user@norvotor.ru/android/auth/return#" + PROOF, "production");
        rejected("https://evil.norvotor.ru/android/auth/return#" + PROOF, "production");
        // The id followed by an unencoded space, with no return code, is malformed.
        rejected("https://norvotor.ru/android/auth/return#id=" + ID + " x", "production");
    }

    @Test
    public void parseRejectsOtherPathsQueriesAndFragments() {
        var start = SITE + "/native/start?id=" + ID + "&start_code=" + CODE;
        // A start link takes no fragment, no extra parameter and no repeated id.
        rejected(start + "#x=1", "production");
        rejected(start + "&extra=1", "production");
        rejected(start + "&id=" + ID, "production");
        // The code must have its full length, and dots in place of its letters are refused.
        rejected(SITE + "/native/start?id=" + ID + "&start_code=" + CODE.substring(1), "production");
        rejected(SITE + "/native/start?id=" + ID + "&start_code=" + CODE.replace('y', '.'),
                "production");
        // A trailing slash makes it another path.
        rejected(SITE + "/native/start/?id=" + ID + "&start_code=" + CODE, "production");
        // A return link takes no query. Its fragment must hold exactly id and return_code, or a
        // single error from the accepted three.
        rejected(SITE + "/auth/return?x=1#" + PROOF, "production");
        rejected(SITE + "/auth/return#" + PROOF + "&extra=1", "production");
        rejected(SITE + "/auth/return#id=" + ID, "production");
        rejected(SITE + "/auth/return#error=denied", "production");
        rejected(SITE + "/auth/return#error=cancelled&id=" + ID, "production");
    }

    @Test
    public void externalStartUrlChecksItsTokensAgain() {
        // externalStartUrl checks a hand-built Incoming as well. An id with appended parameters, a
        // missing code or the return mode each throw.
        assertThrows(IllegalArgumentException.class, () -> LaunchPolicy.externalStartUrl(
                new LaunchPolicy.Incoming("start", ID + "&x=1", CODE, null), "production"));
        assertThrows(IllegalArgumentException.class, () -> LaunchPolicy.externalStartUrl(
                new LaunchPolicy.Incoming("start", ID, null, null), "production"));
        assertThrows(IllegalArgumentException.class, () -> LaunchPolicy.externalStartUrl(
                new LaunchPolicy.Incoming("return", ID, CODE, null), "production"));
    }

    @Test
    public void pendingMatchesOnlyTheStoredIdWithinFiveMinutes() {
        // With a creation time of 1000, a time of 300999 (299999 ms later) still matches but
        // 301000 does not, so the window stays under five minutes. A time before creation, a zero
        // creation time, a different id and an empty id all fail.
        assertTrue(LaunchPolicy.pendingMatches(ID, 1_000, 300_999, ID));
        assertFalse(LaunchPolicy.pendingMatches(ID, 1_000, 301_000, ID));
        assertFalse(LaunchPolicy.pendingMatches(ID, 1_000, 999, ID));
        assertFalse(LaunchPolicy.pendingMatches(ID, 0, 1_000, ID));
        assertFalse(LaunchPolicy.pendingMatches(ID, 1_000, 1_000, "id_" + "z".repeat(40)));
        assertFalse(LaunchPolicy.pendingMatches("", 1_000, 1_000, ""));
    }
}
