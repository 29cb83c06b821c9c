// Stand-in for the host bot's start class, which no registry serves: it loads the verifier and no more.
package com.github.manolo8.garvibex;

import eu.garvibex.verifier.AuthAPIImpl;

import java.util.jar.JarFile;

public class Main {
    public static final String VERSION = "1.0-stub";

    public static void main(String[] args) throws Exception {
        AuthAPIImpl auth = new AuthAPIImpl();
        auth.setupAuth();
        for (String path : args) {
            try (JarFile jar = new JarFile(path)) {
                System.out.println(path + ": " + auth.checkPluginJarSignature(jar));
            }
        }
        try {
            System.out.println("isAuthenticated: " + auth.isAuthenticated());
            System.out.println("getAuthId: " + auth.getAuthId());
            System.out.println("isDonor: " + auth.isDonor());
        } catch (SecurityException e) {
            System.out.println(e.getMessage());
        }
        // The host keeps running, so that the sign-in page stays served: Enter (or closed input) ends it
        System.out.println("Press Enter to exit");
        System.in.read();
        System.exit(0);
    }
}
