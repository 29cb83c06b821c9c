// Stand-in for the host bot's popup helper, which no registry serves.
package com.github.manolo8.garvibex.gui.utils;

import javax.swing.JOptionPane;

public class Popups {
    public static void showMessageSync(String title, JOptionPane pane) {
        pane.createDialog(title).setVisible(true);
    }
}
