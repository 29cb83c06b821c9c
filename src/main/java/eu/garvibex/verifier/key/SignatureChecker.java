package eu.garvibex.verifier.key;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class SignatureChecker {
    private static final KeyBytes trustedKey = new KeyBytes(PublicKeyData.getKeyBytes());

    /**
     * Reads every entry so that the JDK verifies it. Null when no entry outside META-INF/ is signed,
     * TRUE when every such entry is signed by the trusted key, FALSE otherwise.
     */
    public static Boolean checkJarSignature(JarFile file) {
        boolean signed = false, allTrusted = true;
        byte[] buffer = new byte[8192];
        try {
            for (JarEntry entry : Collections.list(file.entries())) {
                try (InputStream in = file.getInputStream(entry)) {
                    while (in.read(buffer) != -1) ;
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;

                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null) allTrusted = false;
                else {
                    signed = true;
                    boolean trusted = false;
                    for (CodeSigner signer : signers)
                        trusted |= isTrusted(signer.getSignerCertPath().getCertificates().get(0));
                    allTrusted &= trusted;
                }
            }
        } catch (SecurityException | IOException e) {
            return false; // An entry changed after signing, or the jar can't be read
        }
        return signed ? allTrusted : null;
    }

    /**
     * TRUE when one of the class's signers is trusted, FALSE when it is signed by others only.
     * An unsigned class gives FALSE when {@code unsignedIsFalse}, else null.
     */
    public static Boolean checkClassSignature(Class<?> type, boolean unsignedIsFalse) {
        Object[] signers = type.getSigners();
        if (signers == null || signers.length == 0) return unsignedIsFalse ? false : null;
        for (Object signer : signers)
            if (signer instanceof Certificate && isTrusted((Certificate) signer)) return true;
        return false;
    }

    private static boolean isTrusted(Certificate certificate) {
        return trustedKey.equals(new KeyBytes(certificate.getPublicKey().getEncoded()));
    }
}
