/*
 * Wraps a byte array as a map-key value that Gson reads from a Base64 JSON string. Equality
 * compares array contents, and the hash is taken once when the object is built.
 */
package eu.garvibex.verifier.key;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

@JsonAdapter(KeyBytes.KeyBytesAdapter.class)
public final class KeyBytes {

    /**
     * Computed once from the array contents in the constructor, so later calls to hashCode and
     * equals never rehash.
     */
    private final int hash;
    private final byte[] data;

    public KeyBytes(String base64) {
        // Uses the standard Base64 alphabet. Malformed input throws IllegalArgumentException
        // before any field is set.
        this(Base64.getDecoder().decode(base64));
    }

    public KeyBytes(byte[] data) {
        this.data = data;
        this.hash = Arrays.hashCode(data);
    }

    public final byte[] getData() {
        return data;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        KeyBytes keyBytes = (KeyBytes) obj;
        // Different hashes prove the arrays differ, so most unequal keys are rejected before the
        // full element-by-element comparison.
        return hash == keyBytes.hash && Arrays.equals(data, keyBytes.data);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    public final static class KeyBytesAdapter extends TypeAdapter<KeyBytes> {

        @Override
        public final KeyBytes read(JsonReader in) throws IOException {
            // Expects a JSON string token and decodes it as Base64.
            return new KeyBytes(in.nextString());
        }

        // Serialization is not supported: always writes null
        @Override
        public final void write(JsonWriter out, KeyBytes bytes) throws IOException {
            out.nullValue();
        }
    }
}
