/*
 * Represents a block of bytes placed at a load address, optionally tied to its offset in a source
 * file. Construction pads the data when the address is nonzero, split_image cuts a segment into
 * two consecutive pieces, and get_memory_type looks the address up in the memory map of an image's
 * ROM loader.
 */
package com.quamenix.application;

import com.quamenix.application.firmwareimage.BaseFirmwareImage;
import com.quamenix.application.help.MemoryMap;

import java.util.ArrayList;
import java.util.List;

public class ImageSegment {
    public byte[] data;
    public String name = "";
    public int addr;
    /**
     * Either null, when no offset is known, or a number that __repr__ prints with %x; split_image
     * clears it to null.
     */
    public Object file_offs;
    public boolean include_in_checksum;

    public ImageSegment(int addr, byte[] data, Object file_offs) {
        this.addr = addr;
        this.data = data;
        this.file_offs = file_offs;
        this.include_in_checksum = true;
        // A segment at address 0 keeps its data unpadded.
        if (this.addr != 0)
            this.pad_to_alignment(4);  // pad all segments to 4 byte multiples
    }

    public static ImageSegment deepCopy(ImageSegment original) {
        return new ImageSegment(original);
    }

    public ImageSegment(ImageSegment original) {
        // Goes through the main constructor, so a nonzero address pads the data again and
        // include_in_checksum is reset to true.
        this(original.addr, original.data, original.file_offs);
    }

    public ImageSegment copy_with_new_addr(int new_addr) {
        // file_offs becomes 0 rather than null, so the copy's description still prints a file
        // offset.
        return new ImageSegment(new_addr, this.data, 0);
    }

    /**
     * Example: 10 bytes at 0x1000 split at 4 return a 4-byte segment at 0x1000 and leave this
     * segment with 6 bytes at 0x1004. The returned data is assigned after construction, so it is
     * not padded.
     */
    public ImageSegment split_image(int split_len) {
        ImageSegment result = new ImageSegment(this.addr, this.data, this.file_offs);
        result.data = Utils.sliceBytes(this.data, 0, split_len);
        this.data = Utils.sliceBytes(this.data, split_len);
        this.addr += split_len;
        this.file_offs = null;
        result.file_offs = null;
        return result;
    }

    public String repr() {
        return this.__repr__();
    }

    public String __repr__() {
        String r = String.format("len 0x%05x load 0x%08x", Utils.len(this.data), this.addr);
        if (this.file_offs != null)
            r += String.format(" file_offs 0x%08x", this.file_offs);
        return r;
    }

    public String[] get_memory_type(BaseFirmwareImage image) throws NoSuchFieldException, IllegalAccessException {
        List<String> memories = new ArrayList<>();
        // Reads the static MEMORY_MAP field by reflection. A region matches when start <= addr <
        // end, so the result may hold several names or none.
        for (MemoryMap memoryMap : (MemoryMap[]) image.ROM_LOADER().getField("MEMORY_MAP").get(null))
            if (memoryMap.getStartAddress() <= this.addr && this.addr < memoryMap.getEndAddress())
                memories.add(memoryMap.getNameMemory());
        String[] memoryArray = new String[memories.size()];
        memories.toArray(memoryArray);
        return memoryArray;
    }


    public void pad_to_alignment(int alignment) {
        this.data = Utils.pad_to(this.data, alignment, (byte) 0);
    }
}
