package com.siemens.mp.io;

/**
 * Stand-in for the Siemens phone API: names the MIDlet's own folder on the phone's drive 0:.
 */
public class File {
    public static String buildPath(String name) {
        return "0:\\Security\\" + name;
    }
}
