/*
 * Mutable record of five integer values for a section, named name_offs, sec_type, lma, size and
 * sec_offs, all set through the constructor and replaceable through setters; it performs no
 * validation.
 */
package com.quamenix.application.help;

public class SectionHeader {
    private int name_offs;
    private int sec_type;
    private int lma;
    private int size;
    private int sec_offs;

    /**
     * Parameters follow the field order, and all are ints, so swapping two arguments compiles
     * without error and yields a different header.
     */
    public SectionHeader(int name_offs, int sec_type, int lma, int size, int sec_offs) {
        this.name_offs = name_offs;
        this.sec_type = sec_type;
        this.lma = lma;
        this.size = size;
        this.sec_offs = sec_offs;
    }

    public int getName_offs() {
        return name_offs;
    }

    public void setName_offs(int name_offs) {
        this.name_offs = name_offs;
    }

    public int getSec_type() {
        return sec_type;
    }

    public void setSec_type(int sec_type) {
        this.sec_type = sec_type;
    }

    public int getLma() {
        return lma;
    }

    public void setLma(int lma) {
        this.lma = lma;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSec_offs() {
        return sec_offs;
    }

    public void setSec_offs(int sec_offs) {
        this.sec_offs = sec_offs;
    }
}
