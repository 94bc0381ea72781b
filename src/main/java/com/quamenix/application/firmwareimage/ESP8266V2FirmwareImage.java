/*
 * Reads and writes the two-header ESP8266 image layout: a first header with its own magic and a
 * fixed segment count, one irom segment stored with a zero load address, then a second header with
 * the regular image magic, the remaining segments and a checksum. The constructor fills the
 * inherited header fields and segment list through the base class loaders, reading the file
 * strictly in order. save writes the same layout back, then reopens the file to append a CRC
 * computed by esp8266_crc32.
 */
package com.quamenix.application.firmwareimage;

import com.quamenix.application.ESPBOOTLOADER;
import com.quamenix.application.ImageSegment;
import com.quamenix.application.Utils;
import com.quamenix.application.rom.ESP8266ROM;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

import org.apache.commons.io.FilenameUtils;

public class ESP8266V2FirmwareImage extends BaseFirmwareImage {
    Class<?> ROM_LOADER = ESP8266ROM.class;

    /**
     * A null file returns right after setting the version, leaving every header field and segment
     * at its default; otherwise each read below consumes the file in order.
     */
    public ESP8266V2FirmwareImage(RandomAccessFile rf) throws IOException {
        this.version = 2;
        if(rf == null)
            return;

        // first header: V2 magic 0xEA
        byte segments = load_common_header(rf, ESPBOOTLOADER.IMAGE_V2_MAGIC);

        // The byte is masked to read it unsigned, so a count byte of 0xFF compares as 255 rather
        // than -1; a mismatch only warns.
        if((0xff & segments) != ESPBOOTLOADER.IMAGE_V2_SEGMENT)
            Utils.print("Warning: V2 header has unexpected \"segment\" count %d (usually 4)", segments);

        // irom segment comes before the second header
        //
        // the file is saved in the image with a zero load address
        // in the header, so we need to calculate a load address
        ImageSegment irom_segment = load_segment(rf,true);
        // The address is forced to 0 and the segment is flagged out of the checksum, matching
        // save, which writes the irom segment before the second header and never feeds it to the
        // running checksum.
        irom_segment.addr = 0;
        irom_segment.include_in_checksum = false;

        // The first header's values are kept because the second load_common_header call overwrites
        // these same fields; the checks below can then only warn, and the second header's values
        // stay in effect.
        byte save_flash_mode = this.flash_mode;
        byte save_flash_size_freq = this.flash_size_freq;
        int save_entrypoint = this.entrypoint;

        // second header: image magic 0xE9, returns the segment count
        segments = load_common_header(rf, ESP_IMAGE_MAGIC);

        if(save_flash_mode != this.flash_mode)
            Utils.print("WARNING: Flash mode value in first header (0x%02x) disagrees with second (0x%02x). Using second value.", save_flash_mode, this.flash_mode);
        if(save_flash_size_freq != this.flash_size_freq)
            Utils.print("WARNING: Flash size/freq value in first header (0x%02x) disagrees with second (0x%02x). Using second value.", save_flash_size_freq, this.flash_size_freq);
        if(save_entrypoint != this.entrypoint)
            Utils.print("WARNING: Entrypoint address in first header (0x%08x) disagrees with second header (0x%08x). Using second value.", save_entrypoint, this.entrypoint);

        // segments now holds the second header's count, so this loop reads only the segments that
        // follow it.
        for (int i = 0; i < segments; i++) {
            load_segment(rf);
        }

        // The checksum sits right after the last segment, so it is read here before verify runs.
        this.checksum = read_checksum(rf);

        this.verify();
    }

    @Override
    public Class<?> ROM_LOADER() {
        return ROM_LOADER;
    }

    /*
     * default name of binary on outgoing file system
     */
    @Override
    public String default_output_name(String input_file) {
        ImageSegment irom_segment = this.get_irom_segment();
        // Example: an irom address of 0x40210A00 gives 0x10A00, masked with ~0xfff down to
        // 0x10000, so "app.elf" becomes "app-0x10000.bin"; with no irom segment the offset is 0.
        int irom_offs = (irom_segment != null) ? irom_segment.addr - 0x40200000 : 0;

        return String.format("%s-0x%05x.bin", FilenameUtils.removeExtension(input_file), irom_offs & ~0xfff);
    }

    @Override
    public void save(String filename) {
        RandomAccessFile of = null;
        try {
            of = new RandomAccessFile(filename, "rw");
            of.setLength(0);

            // First header, 8 bytes: V2 magic, the fixed segment count, flash mode, flash
            // size/frequency, then the 4-byte entrypoint.
            of.write(Utils._appendArray(new byte[]{(byte) ESPBOOTLOADER.IMAGE_V2_MAGIC,
                                                       (byte) ESPBOOTLOADER.IMAGE_V2_SEGMENT,
                                                       this.flash_mode,
                                                       this.flash_size_freq
                                                    }, Utils._int_to_bytearray(entrypoint)));

            ImageSegment irom_segment = this.get_irom_segment();
            if(irom_segment != null) {
                // Written with address 0, which the constructor expects, padded to a 16-byte
                // boundary, and through the save_segment overload that takes no checksum.
                ImageSegment _irom_segment = irom_segment.copy_with_new_addr(0);
                _irom_segment.pad_to_alignment(16);
                this.save_segment(of, _irom_segment);
            }

            ImageSegment[] normal_segments = this.get_non_irom_segments();

            this.write_common_header(of, normal_segments);

            // The running checksum starts at ESP_CHECKSUM_MAGIC and each save_segment call returns
            // it updated with that segment's bytes.
            int checksum = ESP_CHECKSUM_MAGIC;

            for (ImageSegment normal_segment : normal_segments) {
                checksum = this.save_segment(of, normal_segment, checksum);
            }

            this.append_checksum(of, checksum);

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (of != null)
                    of.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The file is reopened only after the first block has closed it, so the CRC covers
        // everything written, the checksum included, and lands as 4 more bytes at the very end.
        of = null;
        try {
            of = new RandomAccessFile(filename, "rw");
            byte[] data = new byte[(int) of.length()];
            of.readFully(data);

            long calc_crc = esp8266_crc32(data); // used esp8266_crc32 rather than crc32
            of.seek(of.length());
            of.write(Utils._int_to_bytearray((int)calc_crc));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (of != null)
                    of.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Esp8266 ROM expects a modified crc32 value rather than the plain Java one
    public long esp8266_crc32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);

        // Example: a CRC of 0x80000001 has its top bit set, so ~crc is returned, whose low 32 bits
        // 0x7FFFFFFE are what save keeps after its int cast; a CRC of 0x00000010 returns
        // 0x00000011.
        long crc = crc32.getValue() & 0xFFFFFFFFL;

        if((crc & 0x80000000L) > 0)
            return (~crc);
        else
            return (crc + 1);
    }

}
