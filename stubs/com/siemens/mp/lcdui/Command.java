package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone API: a Command that may carry an icon, shown through
 * MicroEmulator's Command.setImage.
 */
public class Command extends javax.microedition.lcdui.Command {
    public Command(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }

    public Command(String label, String longLabel, int commandType, int priority, Image icon) {
        super(label, longLabel, commandType, priority);
        setImage(icon);
    }
}
