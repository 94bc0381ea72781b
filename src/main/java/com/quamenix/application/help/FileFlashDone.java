/*
 * Mutable record that pairs a name and integer offset with an encrypt flag and an open
 * RandomAccessFile; it holds the file reference but never opens or closes it.
 */
package com.quamenix.application.help;

import java.io.RandomAccessFile;

public class FileFlashDone {
    private String name;
    private int offs;
    private boolean encrypt;
    private RandomAccessFile argfile;

    /**
     * The offset comes first in the parameter list, before the name, unlike the field order.
     */
    public FileFlashDone(int offs, String name, boolean encrypt, RandomAccessFile argfile){
        this.name = name;
        this.offs = offs;
        this.encrypt = encrypt;
        this.argfile = argfile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOffs() {
        return offs;
    }

    public void setOffs(int offs) {
        this.offs = offs;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public RandomAccessFile getArgfile() {
        return argfile;
    }

    public void setArgfile(RandomAccessFile argfile) {
        this.argfile = argfile;
    }
}
