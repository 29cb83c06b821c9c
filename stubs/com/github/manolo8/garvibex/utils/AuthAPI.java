// Stand-in for the host bot's auth interface, which no registry serves: the members the verifier implements.
package com.github.manolo8.garvibex.utils;

import java.util.jar.JarFile;

public interface AuthAPI {
    boolean isAuthenticated();

    boolean isDonor();

    boolean requireDonor();

    String getAuthId();

    Boolean checkPluginJarSignature(JarFile file);
}
