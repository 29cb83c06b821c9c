// Stand-in for the host bot's main window, which no registry serves: only its icon, a blank placeholder.
package com.github.manolo8.garvibex.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class MainGui {
    public static final Image ICON = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
}
