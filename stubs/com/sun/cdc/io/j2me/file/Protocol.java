package com.sun.cdc.io.j2me.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

import com.siemens.mp.io.file.FileConnection;
import com.sun.cdc.io.ConnectionBaseInterface;

/**
 * Stand-in for the phone's file system: the file: scheme for MicroEmulator, which loads this
 * class for Connector.open("file:///..."). The phone's drives are folders on this machine under
 * the folder that the system property phone.root names: file:///0:/x/y is phone.root/0/x/y.
 */
public class Protocol implements ConnectionBaseInterface, FileConnection {
    private java.io.File file;

    /**
     * The file on this machine for a phone path such as ///0:/x/y or 0:\x\y.
     */
    public static java.io.File toLocalFile(String path) {
        String name = path.replace('\\', '/');
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return new java.io.File(System.getProperty("phone.root", "phone"), name.replace(":", ""));
    }

    public Connection openPrim(String name, int mode, boolean timeouts) {
        file = toLocalFile(name);
        return this;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public void mkdir() throws IOException {
        // The drive's own folder is made with the first folder on it.
        if (!file.mkdirs()) {
            throw new IOException("cannot make " + file);
        }
    }

    public void create() throws IOException {
        if (!file.createNewFile()) {
            throw new IOException("exists: " + file);
        }
    }

    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    public long fileSize() {
        return file.length();
    }

    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        String[] names = file.list();
        if (names == null) {
            throw new IOException("not a folder: " + file);
        }
        Arrays.sort(names);
        Vector result = new Vector();
        for (int i = 0; i < names.length; i++) {
            java.io.File entry = new java.io.File(file, names[i]);
            if (names[i].matches(filter.replace(".", "\\.").replace("*", ".*")) && (includeHidden || !entry.isHidden())) {
                result.addElement(entry.isDirectory() ? names[i] + "/" : names[i]);
            }
        }
        return result.elements();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(new FileInputStream(file));
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(new FileOutputStream(file));
    }

    public void close() {
    }
}
