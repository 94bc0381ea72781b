package com.quamenix.application.help;

/**
 * One named address range of a chip's memory map: start inclusive, end exclusive.
 */
public class MemoryMap {
    private final int startAddress;
    private final int endAddress;
    private final String nameMemory;

    private MemoryMap(int startAddress, int endAddress, String nameMemory) {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.nameMemory = nameMemory;
    }

    public static MemoryMap build(int startAddress, int endAddress, String nameMemory) {
        return new MemoryMap(startAddress, endAddress, nameMemory);
    }

    public int getStartAddress() {
        return startAddress;
    }

    public int getEndAddress() {
        return endAddress;
    }

    public String getNameMemory() {
        return nameMemory;
    }
}
