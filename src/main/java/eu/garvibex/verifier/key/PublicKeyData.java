package eu.garvibex.verifier.key;

import java.util.Base64;

public final class PublicKeyData {
    // Placeholder RSA-2048 public key (X.509, Base64). The maker's key is not in this project; the private
    // half of this one was thrown away the moment it was made, so no token or jar signed for it exists.
    private static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApR/ItlcNeD+MzD1pYMiy+51QCqrR+3HThyw8H7z3bONAgZ30ndERtrdv" +
            "EZiU9eaN90dOFp2NCrwv5+L8NgSObuLQWKgvVoMXjHQWWPWB6g5quFDEvpe30L4m+UBKVsquwrkU4lpsiyZEbg71P3hCvbHySKme" +
            "B1zBCXzI0pgYRQKgEoCZ6k5l6SdPrVI03RB6OvuS7HjS/ihHFsWYSt0eiTJ9ZNkqm7iY0B6ZIpyExpdWGIuXdtokpqbiFysY9XeE" +
            "Gdtcf8ZgWj8Z8LgNSEvyHL5Wwa00qYrs7kNdFNejBIuB5jC9MHpEPlfRgqVHfsj2UGP+pgDwj7xY0zSG1q8HqQIDAQAB";

    public static byte[] getKeyBytes() {
        return Base64.getDecoder().decode(KEY);
    }
}
