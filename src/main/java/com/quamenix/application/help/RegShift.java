/*
 * Mutable pair of two integers, reg and shift, created directly or through the static build
 * factory.
 */
package com.quamenix.application.help;

public class RegShift {
    private int reg;
    private int shift;

    public RegShift(int reg, int shift) {
        this.reg = reg;
        this.shift = shift;
    }

    /**
     * Same as calling the constructor; each call returns a new instance.
     */
    public static RegShift build(int reg, int shift) {
        return new RegShift(reg, shift);
    }

    public int getReg() {
        return reg;
    }

    public void setReg(int reg) {
        this.reg = reg;
    }

    public int getShift() {
        return shift;
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

}
