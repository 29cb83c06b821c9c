/*
 * Checks that Gson turns a Base64 JSON string into KeyBytes equal to its decoded bytes, and that
 * invalid Base64 throws IllegalArgumentException.
 */
package eu.garvibex.verifier.key;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class KeyBytesTest {
    @Test
    void readsFromJsonAndRejectsInvalidBase64() {
        assertEquals(new KeyBytes(new byte[]{1, 2, 3, 4}), new Gson().fromJson("\"AQIDBA==\"", KeyBytes.class));
        assertThrows(IllegalArgumentException.class, () -> new KeyBytes("not base64!"));
    }
}
