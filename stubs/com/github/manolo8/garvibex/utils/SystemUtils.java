// Stand-in for the host bot's system helpers, which no registry serves.
package com.github.manolo8.garvibex.utils;

import java.awt.Desktop;
import java.net.URI;

public class SystemUtils {
    public static void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Open in your browser: " + url);
    }
}
