package com.quamenix.application.firmwareimage;

import com.quamenix.application.Esptool;
import com.quamenix.application.ImageSegment;
import com.quamenix.application.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common part of every image format: an 8-byte header (magic, segment count, flash mode, flash
 * size/frequency byte, entry point), segments each with an 8-byte header (load address, length),
 * and a checksum byte that ends a 16-byte block. The checksum is the XOR of all segment data bytes
 * seeded with 0xEF.
 */
public abstract class BaseFirmwareImage {
    public static final int SEG_HEADER_LEN = 8;
    public static final int ESP_IMAGE_MAGIC = 0xE9;
    public static final int ESP_CHECKSUM_MAGIC = 0xEF;

    public ImageSegment[] segments = new ImageSegment[0];
    public int entrypoint = 0;
    public byte flash_mode;
    public byte flash_size_freq;
    public int version;
    public int checksum;
    public String secure_pad = null;
    public int min_rev = 0;
    public byte[] elf_sha256 = null;
    public int elf_sha256_offset = 0;

    public abstract Class<?> ROM_LOADER();

    public abstract void save(String filename);

    public abstract String default_output_name(String input_file);

    public static ImageSegment[] append(ImageSegment[] list, ImageSegment segment) {
        ImageSegment[] result = new ImageSegment[list.length + 1];
        System.arraycopy(list, 0, result, 0, list.length);
        result[list.length] = segment;
        return result;
    }

    public static int checksum(byte[] data, int state) {
        for (byte b : data)
            state ^= b & 0xff;
        return state;
    }

    /**
     * Reads the common header at the current position and returns the segment count byte. Only
     * the low 8 bits of expected_magic count, so 0xE9 and (byte) 0xE9 (-23) both match.
     */
    public byte load_common_header(RandomAccessFile load_file, int expected_magic) throws IOException {
        byte[] header = new byte[8];
        load_file.readFully(header);
        if ((header[0] & 0xff) != (expected_magic & 0xff))
            throw new RuntimeException(String.format("Invalid firmware image magic=0x%x", header[0] & 0xff));
        flash_mode = header[2];
        flash_size_freq = header[3];
        entrypoint = Utils._bytearray_to_int(header[4], header[5], header[6], header[7]);
        return header[1];
    }

    public void write_common_header(RandomAccessFile save_file, ImageSegment[] segments) throws IOException {
        save_file.write(Utils._appendArray(new byte[]{(byte) ESP_IMAGE_MAGIC, (byte) segments.length, flash_mode, flash_size_freq},
                Utils._int_to_bytearray(entrypoint)));
    }

    public ImageSegment load_segment(RandomAccessFile f) throws IOException {
        return load_segment(f, false);
    }

    /**
     * Reads one segment at the current position and appends it to segments.
     */
    public ImageSegment load_segment(RandomAccessFile f, boolean is_irom_segment) throws IOException {
        long file_offs = f.getFilePointer();
        byte[] header = new byte[SEG_HEADER_LEN];
        f.readFully(header);
        int offset = Utils._bytearray_to_int(header[0], header[1], header[2], header[3]);
        int size = Utils._bytearray_to_int(header[4], header[5], header[6], header[7]);
        warn_if_unusual_segment(offset, size, is_irom_segment);
        long left = f.length() - f.getFilePointer();
        if (size < 0 || size > left)
            throw new RuntimeException(String.format("End of file reading segment 0x%x, length %d (actual length %d)", offset, size, left));
        byte[] data = new byte[size];
        f.readFully(data);
        ImageSegment segment = new ImageSegment(offset, data, file_offs);
        segments = append(segments, segment);
        return segment;
    }

    public void warn_if_unusual_segment(int offset, int size, boolean is_irom_segment) {
        if (!is_irom_segment && (offset > 0x40200000 || offset < 0x3ffe0000 || size > 65536))
            Utils.print("WARNING: Suspicious segment 0x%x, length %d", offset, size);
    }

    public int save_segment(RandomAccessFile f, ImageSegment segment) throws IOException {
        return save_segment(f, segment, ESP_CHECKSUM_MAGIC);
    }

    /**
     * Writes the segment header and data and returns the checksum updated with the data. When
     * elf_sha256 is set and its file offset falls inside this segment's data, the digest is
     * written there.
     */
    public int save_segment(RandomAccessFile f, ImageSegment segment, int checksum) throws IOException {
        byte[] data = segment.data;
        long data_offs = f.getFilePointer() + SEG_HEADER_LEN;
        if (elf_sha256 != null && elf_sha256_offset >= data_offs && elf_sha256_offset + elf_sha256.length <= data_offs + data.length) {
            data = Arrays.copyOf(data, data.length);
            System.arraycopy(elf_sha256, 0, data, (int) (elf_sha256_offset - data_offs), elf_sha256.length);
        }
        f.write(Utils._appendArray(Utils._int_to_bytearray(segment.addr), Utils._int_to_bytearray(data.length)));
        f.write(data);
        return checksum(data, checksum);
    }

    /**
     * Skips to the last byte of the current 16-byte block and reads the checksum there.
     */
    public int read_checksum(RandomAccessFile f) throws IOException {
        Esptool.align_file_position(f, 16);
        return f.readUnsignedByte();
    }

    /**
     * Pads with zeros so the checksum byte is the last one of a 16-byte block.
     */
    public void append_checksum(RandomAccessFile f, int checksum) throws IOException {
        f.write(new byte[(int) (15 - f.getFilePointer() % 16)]);
        f.write(checksum & 0xff);
    }

    public int calculate_checksum() {
        int result = ESP_CHECKSUM_MAGIC;
        for (ImageSegment seg : segments)
            if (seg.include_in_checksum)
                result = checksum(seg.data, result);
        return result;
    }

    public void verify() {
        if (segments.length > 16)
            throw new RuntimeException(String.format("Invalid segment count %d (max 16). Usually this indicates a linker script problem.", segments.length));
    }

    private static boolean is_irom_addr(int addr) {
        return 0x40200000 <= addr && addr < 0x40300000;
    }

    /**
     * The one segment mapped from the ESP8266's flash (IROM), or null.
     */
    public ImageSegment get_irom_segment() {
        List<ImageSegment> irom = new ArrayList<>();
        for (ImageSegment s : segments)
            if (is_irom_addr(s.addr))
                irom.add(s);
        if (irom.size() > 1)
            throw new RuntimeException(String.format("Found %d segments that could be irom0. Bad ELF file?", irom.size()));
        return irom.isEmpty() ? null : irom.get(0);
    }

    public ImageSegment[] get_non_irom_segments() {
        ImageSegment irom = get_irom_segment();
        List<ImageSegment> result = new ArrayList<>();
        for (ImageSegment s : segments)
            if (s != irom)
                result.add(s);
        return result.toArray(new ImageSegment[0]);
    }

    /**
     * Joins each segment that starts where the one before it ends into that one; the first keeps
     * its name.
     */
    public void merge_adjacent_segments() {
        List<ImageSegment> result = new ArrayList<>();
        for (ImageSegment s : segments) {
            ImageSegment last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && last.addr + last.data.length == s.addr) {
                ImageSegment merged = new ImageSegment(last.addr, Utils._appendArray(last.data, s.data), last.file_offs);
                merged.name = last.name;
                result.set(result.size() - 1, merged);
            } else {
                result.add(s);
            }
        }
        segments = result.toArray(new ImageSegment[0]);
    }

    /**
     * Only the default 64 KB MMU page is supported.
     */
    public void set_mmu_page_size(int size) {
        if (size != 0x10000)
            throw new RuntimeException(String.format("Changing MMU page size is not supported on %s!", getClass().getSimpleName()));
    }
}
