/*
 * Mutable record of four integers for a segment, seg_type, lma, size and seg_offs, set through the
 * constructor with a setter for each; unlike SectionHeader it has no name offset.
 */
package com.quamenix.application.help;

public class SegmentHeader {
    private int seg_type;
    private int lma;
    private int size;
    private int seg_offs;

    /**
     * All four parameters are ints in field order, so argument mix-ups are not caught at compile
     * time.
     */
    public SegmentHeader(int seg_type, int lma, int size, int seg_offs) {
        this.seg_type = seg_type;
        this.lma = lma;
        this.size = size;
        this.seg_offs = seg_offs;
    }

    public int getSeg_type() {
        return seg_type;
    }

    public void setSeg_type(int seg_type) {
        this.seg_type = seg_type;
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

    public int getSeg_offs() {
        return seg_offs;
    }

    public void setSeg_offs(int seg_offs) {
        this.seg_offs = seg_offs;
    }
}
