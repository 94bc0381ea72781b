/*
 * Parses a 32-bit ELF file from disk in the constructor. The 52-byte header is decoded and
 * checked, then the section header table and the program header table are each read in one block
 * and decoded entry by entry. Only sections whose type is in PROG_SEC_TYPES and segments of the
 * load type, each with a nonzero load address and a positive size, have their bytes read; they are
 * kept as ELFSection objects in sections and segments. Section names come from the name string
 * table found through shstrndx, so that table is read before any section is named. All parsing
 * goes through one RandomAccessFile that the constructor opens and closes, while sha256 reopens
 * the file by name.
 */
package com.quamenix.application;

import com.quamenix.application.help.SectionHeader;
import com.quamenix.application.help.SegmentHeader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class ELFFile {
    /**
     * Byte size of one section header entry; the header's e_shentsize must equal it, and entry
     * offsets step by it.
     */
    public final int LEN_SEC_HEADER = 40;
    /**
     * Byte size of one program header entry; the program header table is walked in steps of it.
     */
    public final int LEN_SEG_HEADER = 32;
    public static final int SEC_TYPE_PROGBITS = 0x01;
    public static final int SEC_TYPE_STRTAB = 0x03;
    public static final int SEC_TYPE_INITARRAY = 0x0e;
    public static final int SEC_TYPE_FINIARRAY = 0x0f;

    public static final int SEG_TYPE_LOAD = 0x00000001;

    /**
     * Section types whose contents are loaded; a header matches when its type equals any entry.
     */
    public static final int[] PROG_SEC_TYPES = new int[]{
            SEC_TYPE_PROGBITS,
            SEC_TYPE_INITARRAY,
            SEC_TYPE_FINIARRAY
    };

    public String name = "";
    public int entrypoint;
    /**
     * Holds only the kept program sections, in header-table order, not every section header in the
     * file; get_section searches this array.
     */
    public ELFSection[] sections;
    /**
     * LOAD segments with a nonzero address and size, in program-header order, all named PHDR.
     */
    public ELFSection[] segments;

    /**
     * Validation failures propagate as RuntimeException, and an IOException is rethrown wrapped in
     * one. The file is closed in every case.
     */
    public ELFFile(String name) {
        this.name = name;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(this.name, "r");
            _read_elf_file(f);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (f != null)
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Linear search by name: with duplicate names the first in header order wins. A name missing
     * from sections throws rather than returning null, and that includes sections present in the
     * file but filtered out.
     */
    public ELFSection get_section(String section_name) {
        for (ELFSection s : sections)
            if (s.name.equals(section_name))
                return s;
        throw new RuntimeException(String.format("No section %s in ELF file", section_name));
    }

    private void _read_elf_file(RandomAccessFile f) throws IOException {
        short shnum;
        byte[] elfident;
        short e_phnum;
        int e_shoff;
        int e_phoff;
        short e_shentsize;
        short shstrndx;
        short machine;

        try {
            byte[] header = new byte[52];
            f.read(header);
            elfident = Utils.sliceBytes(header, 0, 16);
            Utils._bytearray_to_short(header[16], header[17]); // e_type, unused
            machine = Utils._bytearray_to_short(header[18], header[19]);
            Utils._bytearray_to_int(header[20], header[21], header[22], header[23]); // e_version, unused
            entrypoint = Utils._bytearray_to_int(header[24], header[25], header[26], header[27]);
            e_phoff = Utils._bytearray_to_int(header[28], header[29], header[30], header[31]);
            e_shoff = Utils._bytearray_to_int(header[32], header[33], header[34], header[35]);
            Utils._bytearray_to_int(header[36], header[37], header[38], header[39]); // e_flags, unused
            Utils._bytearray_to_short(header[40], header[41]); // e_ehsize, unused
            Utils._bytearray_to_short(header[42], header[43]); // e_phentsize, unused
            e_phnum = Utils._bytearray_to_short(header[44], header[45]);
            e_shentsize = Utils._bytearray_to_short(header[46], header[47]);
            shnum = Utils._bytearray_to_short(header[48], header[49]);
            shstrndx = Utils._bytearray_to_short(header[50], header[51]);
        } catch (IOException e) {
            throw new RuntimeException(String.format("Failed to read a valid ELF header from %s: %s", name, e.getMessage()));
        }
        // Only the first four identification bytes are checked against the ELF magic; the class
        // and byte-order bytes of e_ident are not checked.
        if (elfident[0] != 0x7f || elfident[1] != 0x45 || elfident[2] != 0x4c || elfident[3] != 0x46)
            throw new RuntimeException(String.format("%s has invalid ELF magic header", this.name));
        // Only two e_machine values pass, and they match the two architectures named in the error
        // message.
        if (machine != 0x5e && machine != 0xf3)
            throw new RuntimeException(String.format("%s does not appear to be an Xtensa or an RISCV ELF file. e_machine=%04x", this.name, machine));
        // The size must match because entries are sliced at fixed 40-byte strides.
        if (e_shentsize != this.LEN_SEC_HEADER)
            throw new RuntimeException(String.format("%s has unexpected section header entry size 0x%x (not 0x%x)", this.name, e_shentsize, this.LEN_SEC_HEADER));
        // Rejected here, before _read_sections would allocate an empty header buffer.
        if (shnum == 0)
            throw new RuntimeException(String.format("%s has 0 section headers", this.name));
        // Each call seeks to its own table offset, so neither depends on where the other left the
        // file pointer.
        this._read_sections(f, e_shoff, shnum, shstrndx);
        this._read_segments(f, e_phoff, e_phnum, shstrndx);
    }

    public void _read_sections(RandomAccessFile f, int section_header_offs, short section_header_count, short shstrndx) throws IOException {
        f.seek(section_header_offs);
        // For example, with 10 headers this reads 400 bytes at e_shoff in one call.
        int len = section_header_count * this.LEN_SEC_HEADER;
        byte[] section_header = new byte[len];
        int read_len = f.read(section_header);
        // read returns -1 at end of file, and that fails the length check below. A zero return
        // happens only when the buffer is empty.
        if (read_len == 0)
            throw new RuntimeException(String.format("No section header found at offset %04x in ELF file.", section_header_offs));
        if (read_len != len)
            throw new RuntimeException(String.format("Only read 0x%x bytes from section header (expected 0x%x.) Truncated ELF file?", read_len, len));

        List<Integer> secNdxs = new ArrayList<>();
        // Start offset of each entry, 0, 40, 80 and so on; this list is also used to check
        // shstrndx below.
        for (int i = 0; i < len; i += this.LEN_SEC_HEADER)
            secNdxs.add(i);
        int[] secNdxArray = new int[secNdxs.size()];
        for (int i = 0; i < secNdxs.size(); i++)
            secNdxArray[i] = secNdxs.get(i);

        List<SectionHeader> sections = new ArrayList<>();
        List<SectionHeader> prog_sections = new ArrayList<>();

        for (int offs : secNdxArray) {
            SectionHeader hdr = this.read_section_header(offs, section_header);
            sections.add(hdr);
            // A header joins prog_sections if its type equals any program type; break stops
            // further comparisons.
            for (int progSecType : PROG_SEC_TYPES) {
                if (hdr.getSec_type() == progSecType) {
                    prog_sections.add(hdr);
                    break;
                }
            }
        }


        // Turns the string-table index into a byte offset. It is in the list only when 0 <=
        // shstrndx < shnum: with 10 headers, index 9 (offset 360) passes and index 10 (offset 400)
        // throws.
        int strndx = shstrndx * LEN_SEC_HEADER;
        if (!secNdxs.contains(strndx)) {
            throw new RuntimeException(String.format("ELF file has no STRTAB section at shstrndx %d", shstrndx));
        }

        SectionHeader shstrtab_sec = this.read_section_header(strndx, section_header);
        int sec_type = shstrtab_sec.getSec_type();
        int shstrtab_len = shstrtab_sec.getSize();
        int shstrtab_offs = shstrtab_sec.getSec_offs();
        // A wrong type only warns; the section is still used as the name table.
        if (sec_type != SEC_TYPE_STRTAB)
            Utils.print("WARNING: ELF file has incorrect STRTAB section type 0x%02x", sec_type);
        // The whole name table is read into memory so lookup_string can slice names out of it by
        // offset.
        f.seek(shstrtab_offs);
        byte[] shstrtab = new byte[shstrtab_len];
        f.read(shstrtab);

        List<ELFSection> elfSections = new ArrayList<>();
        for (SectionHeader s : prog_sections) {
            // Program sections with load address 0 or size 0 are dropped without their data being
            // read.
            if (s.getLma() != 0 && s.getSize() > 0) {
                elfSections.add(new ELFSection(lookup_string(s.getName_offs(), shstrtab), s.getLma(), read_data(s.getSec_offs(), s.getSize(), f)));
            }

        }
        this.sections = new ELFSection[elfSections.size()];
        elfSections.toArray(this.sections);
    }

    /**
     * Works like _read_sections for the program header table, but keeps only LOAD entries and
     * gives each one the fixed name PHDR instead of a looked-up name.
     */
    public void _read_segments(RandomAccessFile f, int segment_header_offs, int segment_header_count, int shstrndx) throws IOException {
        f.seek(segment_header_offs);
        // If e_phnum is 0 this buffer is empty, so read returns 0 and the first check below
        // throws; a file without program headers is rejected.
        int len = segment_header_count * this.LEN_SEG_HEADER;
        byte[] segment_header = new byte[len];
        int read_len = f.read(segment_header);
        if (read_len == 0) {
            throw new RuntimeException(String.format("No segment header found at offset %04x in ELF file.", segment_header_offs));
        }
        if (read_len != len) {
            throw new RuntimeException(String.format("Only read 0x%x bytes from segment header (expected 0x%x.) Truncated ELF file?", read_len, len));
        }
        List<Integer> phdrNdxs = new ArrayList<>();
        for (int i = 0; i < len; i += LEN_SEG_HEADER) {
            phdrNdxs.add(i);
        }

        int[] phdrNdxsArray = new int[phdrNdxs.size()];
        for (int i = 0; i < phdrNdxs.size(); i++) {
            phdrNdxsArray[i] = phdrNdxs.get(i);
        }
        List<SegmentHeader> all_segments = new ArrayList<>();
        List<SegmentHeader> prog_segments = new ArrayList<>();
        for (int i : phdrNdxsArray) {
            SegmentHeader segmentHeader = this.read_segment_header(i, segment_header);
            all_segments.add(segmentHeader);
            if (segmentHeader.getSeg_type() == SEG_TYPE_LOAD) {
                prog_segments.add(segmentHeader);
            }
        }

        // "PHDR"
        byte[] phdr_name = new byte[]{0x50, 0x48, 0x44, 0x52};

        List<ELFSection> segments = new ArrayList<>();
        for (SegmentHeader s : prog_segments) {
            if (s.getLma() != 0 && s.getSize() > 0) {
                segments.add(new ELFSection(phdr_name, s.getLma(), read_data(s.getSeg_offs(), s.getSize(), f)));
            }

        }
        this.segments = new ELFSection[segments.size()];
        segments.toArray(this.segments);
    }

    /**
     * Hashes the whole file as it is on disk now, not the parsed pieces, and holds it in one array
     * sized by an int cast of its length. If the file cannot be opened, the stack trace is printed
     * and an empty array is returned; other read errors propagate.
     */
    public byte[] sha256() throws IOException {
        byte[] sha256 = new byte[0];
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(name, "r");
            byte[] byteArray = new byte[(int) file.length()];
            file.readFully(byteArray);
            sha256 = Utils.sha256Digest(byteArray);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (file != null)
                file.close();
        }
        return sha256;
    }

    /**
     * Decodes one 32-byte program header at offs: the type comes from the first word, the file
     * offset from the second, the load address from the fourth and the size from the fifth.
     */
    private SegmentHeader read_segment_header(int offs, byte[] segment_header) {
        byte[] slice = Utils.sliceBytes(segment_header, offs);
        int seg_type = Utils._bytearray_to_int(slice[0], slice[1], slice[2], slice[3]);
        int seg_offs = Utils._bytearray_to_int(slice[4], slice[5], slice[6], slice[7]);
        Utils._bytearray_to_int(slice[8], slice[9], slice[10], slice[11]); // vaddr, unused
        int lma = Utils._bytearray_to_int(slice[12], slice[13], slice[14], slice[15]);
        int size = Utils._bytearray_to_int(slice[16], slice[17], slice[18], slice[19]);
        Utils._bytearray_to_int(slice[20], slice[21], slice[22], slice[23]); // flags, unused
        Utils._bytearray_to_int(slice[24], slice[25], slice[26], slice[27]); // align, unused
        Utils._bytearray_to_int(slice[28], slice[29], slice[30], slice[31]); // unused
        return new SegmentHeader(seg_type, lma, size, seg_offs);
    }

    /**
     * Decodes the first six words of a 40-byte section header at offs. The address word becomes
     * the load address, and the last four words are never read.
     */
    private SectionHeader read_section_header(int offs, byte[] section_header) {
        byte[] slice = Utils.sliceBytes(section_header, offs);
        int name_offs = Utils._bytearray_to_int(slice[0], slice[1], slice[2], slice[3]);
        int sec_type = Utils._bytearray_to_int(slice[4], slice[5], slice[6], slice[7]);
        Utils._bytearray_to_int(slice[8], slice[9], slice[10], slice[11]); // flags, unused
        int lma = Utils._bytearray_to_int(slice[12], slice[13], slice[14], slice[15]);
        int sec_offs = Utils._bytearray_to_int(slice[16], slice[17], slice[18], slice[19]);
        int size = Utils._bytearray_to_int(slice[20], slice[21], slice[22], slice[23]);
        return new SectionHeader(name_offs, sec_type, lma, size, sec_offs);
    }

    /**
     * Returns the bytes from offset up to, but not including, the next zero byte; for example,
     * table bytes 00 61 62 00 with offset 1 give 61 62. If no zero byte follows, -1 is passed as
     * the end index.
     */
    private byte[] lookup_string(int offset, byte[] strtab) {
        byte[] strtab_out = Utils.sliceBytes(strtab, offset);
        int i = 0;
        while (i < strtab_out.length) {
            if (strtab_out[i] == 0) {
                break;
            }
            i += 1;
        }
        // no terminating zero found
        if (i == strtab_out.length)
            i = -1;

        return Utils.sliceBytes(strtab_out, 0, i);
    }

    private byte[] read_data(int offs, int size, RandomAccessFile f) throws IOException {
        f.seek(offs);
        byte[] out = new byte[size];
        // readFully throws EOFException if the file ends before size bytes, so truncated section
        // data fails instead of coming back short.
        f.readFully(out);
        return out;
    }

}
