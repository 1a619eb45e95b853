/*
 * Serializable holder that pairs a file's raw bytes with its name, so both travel together as one
 * value through the remote calls.
 */
package br.com.evvedex.rmi.util;

import java.io.Serializable;

@SuppressWarnings("serial")
public class RemoteFile implements Serializable {

    private byte[] content;
    private String name;

    public RemoteFile(byte[] content, String name) {
        this.content = content;
        this.name = name;
    }

    public byte[] getContent() {
        return content;
    }

    public String getName() {
        return name;
    }
}
