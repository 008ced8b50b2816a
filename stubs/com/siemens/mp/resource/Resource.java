package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone API: the phone's built-in centre-key icons are device art, so
 * every id gets a blank placeholder of a small fixed size.
 */
public class Resource {
    public static Image getCenterKeyIcon(int id) {
        return Image.createImage(12, 12);
    }
}
