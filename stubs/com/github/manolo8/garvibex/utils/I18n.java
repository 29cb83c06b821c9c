// Stand-in for the host bot's translations, which no registry serves: there are none here, so the fallback is used.
package com.github.manolo8.garvibex.utils;

public class I18n {
    public static String getOrDefault(String key, String fallback, Object... args) {
        for (int i = 0; i < args.length; i++)
            fallback = fallback.replace("{" + i + "}", String.valueOf(args[i]));
        return fallback;
    }
}
