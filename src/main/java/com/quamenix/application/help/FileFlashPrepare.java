/*
 * Pairs a File with an integer address and opens the file read-only at construction, keeping the
 * RandomAccessFile for later reads.
 */
package com.quamenix.application.help;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class FileFlashPrepare {
    private File file;
    private RandomAccessFile argfile;
    private int address;
    public FileFlashPrepare( int addr, File file ) {
        this.file = file;
        try {
            this.argfile = new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        this.address = addr;
    }
    public RandomAccessFile getArgfile() {
        return argfile;
    }
    public void setArgfile(RandomAccessFile argfile) {
        this.argfile = argfile;
    }
    public int getAddress() {
        return address;
    }
    public void setAddress(int address) {
        this.address = address;
    }
    public File getFile() {
        return file;
    }
    public void setFile(File file) {
        this.file = file;
    }
}
