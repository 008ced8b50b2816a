package com.siemens.mp.lcdui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Stand-in for the Siemens phone API: a Form whose key presses reach a KeyDispatcher first.
 * MicroEmulator hands every key to the DisplayAccess of the MIDlet, so the first dispatcher set
 * puts a wrapper there that offers the key to the current Siemens form's dispatcher; the form
 * still handles the key when the dispatcher returns false.
 */
public class Form extends javax.microedition.lcdui.Form {
    private KeyDispatcher dispatcher;

    public Form(String title) {
        super(title);
    }

    public void setKeyDispatcher(KeyDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        final DisplayAccess display = access.getDisplayAccess();
        if (Proxy.isProxyClass(display.getClass())) {
            return;
        }
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                new Class[] { DisplayAccess.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("keyPressed")) {
                            Displayable current = display.getCurrent();
                            if (current instanceof Form && ((Form) current).dispatcher != null
                                    && ((Form) current).dispatcher.keyEvent(((Integer) args[0]).intValue())) {
                                return null;
                            }
                        }
                        try {
                            return method.invoke(display, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }
}
