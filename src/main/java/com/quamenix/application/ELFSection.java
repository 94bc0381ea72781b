/*
 * Image segment carrying a name decoded from ELF bytes as UTF-8, printed before the base
 * description.
 */
package com.quamenix.application;

import java.nio.charset.StandardCharsets;

public class ELFSection extends ImageSegment {
    public ELFSection(byte[] name, int addr, byte[] data) {
        super(addr, data, null);
        this.name = new String(name, StandardCharsets.UTF_8);
    }

    @Override
    public String __repr__() {
        return String.format("%s %s", this.name, super.__repr__());
    }

}
