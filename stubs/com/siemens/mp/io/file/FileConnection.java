package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Siemens phone API: a file or folder opened through Connector.open("file:///...").
 * com.sun.cdc.io.j2me.file.Protocol implements it.
 */
public interface FileConnection extends Connection {
    boolean exists();

    boolean isDirectory();

    void mkdir() throws IOException;

    void create() throws IOException;

    void delete() throws IOException;

    long fileSize() throws IOException;

    /**
     * Names of the folder's entries that match filter ("*" for any text); folders end in "/".
     */
    Enumeration list(String filter, boolean includeHidden) throws IOException;

    DataInputStream openDataInputStream() throws IOException;

    DataOutputStream openDataOutputStream() throws IOException;
}
