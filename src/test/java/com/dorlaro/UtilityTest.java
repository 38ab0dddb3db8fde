/*
 * Checks, on the plain JVM without a Robolectric runner, that Utility decodes JWT claims, gives
 * today's date and parses the pad configuration JSON, with null results for malformed input.
 */
package com.dorlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorlaro.models.PadConfigData;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;

/** The JWT claims and the pad configuration JSON that the JavaScript side hands over. */
public class UtilityTest {

    /**
     * Encodes one token segment the way a JWT does: UTF-8 bytes, base64url, no padding.
     */
    private static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void decodeJwtReadsTheClaims() {
        String jwt = part("{\"alg\":\"HS256\"}") + "." + part("{\"user_name\":\"asha\",\"clinic\":\"clinic-7\",\"roles\":[\"ADMIN\",\"DOCTOR\"]}") + ".c2ln";
        UserData user = Utility.getDecodeJWT(jwt);
        assertEquals("asha", user.getUser_name());
        assertEquals("clinic-7", user.getClinic());
        assertEquals(Arrays.asList("ADMIN", "DOCTOR"), user.getRoles());
    }

    @Test
    public void malformedJwtGivesNull() {
        // A token with only two segments gives null, and so do claims that are not JSON; neither
        // one throws.
        assertNull(Utility.getDecodeJWT(part("{}") + "." + part("{\"user_name\":\"asha\"}")));
        assertNull(Utility.getDecodeJWT(part("{}") + "." + part("not json") + ".c2ln"));
    }

    @Test
    public void currentDateIsYearMonthDay() {
        // The current date comes in ISO year-month-day form, the same as LocalDate's toString.
        assertEquals(LocalDate.now().toString(), Utility.getCurrentDate());
    }

    @Test
    public void parseJsonDataReadsPadConfigAndGivesNullForBadJson() {
        PadConfigData config = Utility.parseJsonData("{\"token\":\"t-1\",\"facilityId\":\"201\",\"docId\":\"101\",\"padId\":[\"C4:7F:51:00:12:34\"]}");
        assertEquals("t-1", config.getToken());
        assertEquals("201", config.getFacilityId());
        assertEquals("101", config.getDocId());
        assertEquals(Arrays.asList("C4:7F:51:00:12:34"), config.getPadId());
        // Truncated JSON gives null rather than an exception.
        assertNull(Utility.parseJsonData("{\"token\":"));
    }
}
