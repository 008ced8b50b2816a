package com.siemens.mp.lcdui;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Stand-in for the Siemens phone API: a Form whose key presses reach a KeyDispatcher first, and
 * whose focused item offers its commands, as on the phone. MicroEmulator hands every key to the
 * DisplayAccess of the MIDlet, so the first form puts a wrapper there that offers the key to the
 * current Siemens form; the form still handles the key when the dispatcher returns false.
 * MicroEmulator neither focuses custom items nor shows any item's commands, so the up and down
 * keys of the device in stubs (-1, -2) move the focus here among the items that have commands,
 * and the focused item's commands are shown among the form's own.
 */
public class Form extends javax.microedition.lcdui.Form {
    private KeyDispatcher dispatcher;
    private int focused = -1;

    public Form(String title) {
        super(title);
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        final DisplayAccess display = access.getDisplayAccess();
        if (display == null || Proxy.isProxyClass(display.getClass())) {
            return;
        }
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                new Class[] { DisplayAccess.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Displayable current = display.getCurrent();
                        if (method.getName().equals("keyPressed") && current instanceof Form
                                && ((Form) current).keyPressed(((Integer) args[0]).intValue())) {
                            return null;
                        }
                        try {
                            return method.invoke(display, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    public void setKeyDispatcher(KeyDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public int append(Item item) {
        int index = super.append(item);
        if (focused == -1 && !commands(item).isEmpty()) {
            focus(index);
        }
        return index;
    }

    /** Returns true when the key is used up. */
    private boolean keyPressed(int keyCode) {
        if (dispatcher != null && dispatcher.keyEvent(keyCode)) {
            return true;
        }
        int step = keyCode == -1 ? -1 : keyCode == -2 ? 1 : 0;
        for (int i = focused + step; step != 0 && focused != -1 && i >= 0 && i < size(); i += step) {
            if (!commands(get(i)).isEmpty()) {
                focus(i);
                break;
            }
        }
        return false;
    }

    private void focus(int index) {
        if (focused != -1 && focused < size()) {
            highlight(get(focused), "traverseOut", new Class[0], new Object[0]);
            Vector old = commands(get(focused));
            for (int i = 0; i < old.size(); i++) {
                removeCommand((javax.microedition.lcdui.Command) old.elementAt(i));
            }
        }
        focused = index;
        highlight(get(index), "traverse", new Class[] { int.class, int.class, int.class, int[].class },
                new Object[] { Integer.valueOf(0), Integer.valueOf(getWidth()), Integer.valueOf(getHeight()), new int[4] });
        Vector offered = commands(get(index));
        for (int i = 0; i < offered.size(); i++) {
            addCommand((javax.microedition.lcdui.Command) offered.elementAt(i));
        }
    }

    private static Vector commands(Item item) {
        try {
            Field commands = Item.class.getDeclaredField("commands");
            commands.setAccessible(true);
            return (Vector) commands.get(item);
        } catch (Exception e) {
            return new Vector();
        }
    }

    /** Shows a custom item focused or not, through its own traversal methods. */
    private static void highlight(Item item, String name, Class[] types, Object[] args) {
        if (item instanceof CustomItem) {
            try {
                Method method = CustomItem.class.getDeclaredMethod(name, types);
                method.setAccessible(true);
                method.invoke(item, args);
            } catch (Exception e) {
            }
        }
    }
}
