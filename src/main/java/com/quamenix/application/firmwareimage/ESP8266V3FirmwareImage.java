/*
 * Writes and parses an ESP8266 image that reuses ESP32FirmwareImage's loading, changing how
 * segments are ordered and saved and how the 16-byte extended header is decoded. save sorts the
 * segments by address, writes the ones is_flash_addr accepts through save_flash_segment before the
 * rest, appends the checksum, patches the real segment count into the header and can append a
 * SHA-256 digest of the whole image. load_extended_header fills the flash pin and drive fields and
 * the append_digest flag that save consults.
 */
package com.quamenix.application.firmwareimage;

import com.quamenix.application.ImageSegment;
import com.quamenix.application.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ESP8266V3FirmwareImage extends ESP32FirmwareImage {

    public ESP8266V3FirmwareImage(RandomAccessFile rf) throws IOException, NoSuchFieldException, IllegalAccessException {
        super(rf);
    }

    @Override
    public void save(String filename) {
        RandomAccessFile of = null;
        try {
            of = new RandomAccessFile(filename, "rw");
            of.setLength(0);

            // Written with this.segments' count only as a placeholder; offset 1 is patched once
            // every segment has been written.
            this.write_common_header(of, this.segments);

            this.checksum = ESP_CHECKSUM_MAGIC;
            int total_segments = 0;

            // Arrays.asList is a view over this.segments, so the sort below reorders the image's
            // own array in place.
            List<ImageSegment> lsegments = Arrays.asList(this.segments);
            Comparator<ImageSegment> sortByAddr = new Comparator<ImageSegment>() {
                @Override
                public int compare(ImageSegment s1, ImageSegment s2) {
                    // Ordering by address lets the mapping check compare only neighbours; equal
                    // addresses compare as 0 and keep their relative order because
                    // Collections.sort is stable.
                    if(s1.addr == s2.addr)
                        return 0;
                    else if(s1.addr > s2.addr)
                        return 1;
                    else
                        return -1;
                }
            };
            Collections.sort(lsegments, sortByAddr);

            List<ImageSegment> irom_segments = new ArrayList<>();
            List<ImageSegment> drom_segments = new ArrayList<>();

            for (ImageSegment segment : lsegments)
            {
                // Segments with empty data are dropped from both lists; the rest are deep-copied
                // so trimming .flash.rodata below never alters this.segments.
                if (this.is_flash_addr(segment.addr) && segment.data.length > 0) {
                    irom_segments.add( ImageSegment.deepCopy(segment));
                } else if (!this.is_flash_addr(segment.addr) && segment.data.length > 0) {
                    drom_segments.add( ImageSegment.deepCopy(segment));
                }
            }

            ImageSegment[] _irom_segments = new ImageSegment[irom_segments.size()];
            irom_segments.toArray(_irom_segments);
            ImageSegment[] _drom_segments = new ImageSegment[drom_segments.size()];
            drom_segments.toArray(_drom_segments);

            if(_irom_segments.length > 0)
            {
                // check irom segments do not share the same 64kB flash mapping
                int last_addr = _irom_segments[0].addr;
                for(int i=1; i<_irom_segments.length; i++) {
                    ImageSegment segment = _irom_segments[i];
                    // Because the list is sorted, two neighbours share a mapping exactly when
                    // their addresses divided by IROM_ALIGN are equal; with a 0x10000 alignment,
                    // 0x40210000 and 0x4021F000 both give 0x4021 and abort the save.
                    if(Math.floorDiv(segment.addr, IROM_ALIGN) == Math.floorDiv(last_addr, IROM_ALIGN))
                        throw new RuntimeException(String.format("Segment loaded at 0x%08x lands in same 64KB flash mapping as segment loaded at 0x%08x. Can't generate binary. Suggest changing linker script or ELF to merge sections.", segment.addr, last_addr));
                    last_addr = segment.addr;
                }
            }

            // Each pass writes the first remaining segment and then drops it with copyOfRange, so
            // flash segments go out in address order.
            while (_irom_segments.length > 0)
            {
                ImageSegment segment = _irom_segments[0];

                // drop the first 8 bytes of the .flash.rodata section
                if(segment.name.equals(".flash.rodata")) {
                    segment.data = Utils.sliceBytes(segment.data, 8);
                }

                // The checksum is threaded through every save call, and total_segments counts each
                // write, giving the value patched into the header afterwards.
                this.checksum = this.save_flash_segment(of, segment, this.checksum);
                _irom_segments = Arrays.copyOfRange(_irom_segments, 1, _irom_segments.length);
                total_segments += 1;
            }

            for(int i=0; i<_drom_segments.length; i++)
            {
                this.checksum = this.save_segment(of, _drom_segments[i], this.checksum);
                total_segments += 1;
            }

            // done writing segments
            this.append_checksum(of, this.checksum);
            // Taken before the seek so the digest covers exactly the image up to and including the
            // checksum.
            long image_length = of.getFilePointer();

            // kinda hacky: go back to the initial header and write the new segment count
            // that includes padding segments. This header is not checksummed
            of.seek(1);
            of.write(new byte[]{(byte) (total_segments & 0xff)});

            if(this.append_digest) {
                // calculated hash includes the header, so we read it back from the file
                of.seek(0);
                // After reading image_length bytes the file pointer sits at the image end, so the
                // digest is appended there, and the hashed bytes already include the patched
                // segment count.
                byte[] data = new byte[(int) image_length];
                of.read(data);
                of.write(Utils.sha256Digest(data));
            }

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

    @Override
    public void load_extended_header(RandomAccessFile rf) throws IOException, NoSuchFieldException, IllegalAccessException
    {
        // Layout: byte 0 is wp_pin, bytes 1 to 3 each pack two drive values as low nibble then
        // high nibble, bytes 4 to 14 are reserved, byte 15 is the append_digest flag. Example:
        // header[1] of 0x32 gives clk_drv 2 and q_drv 3.
        byte[] header = new byte[16];
        rf.read(header);

        this.wp_pin = header[0];
        this.clk_drv = this.split_byte(header[1])[0];
        this.q_drv = this.split_byte(header[1])[1];
        this.d_drv = this.split_byte(header[2])[0];
        this.cs_drv = this.split_byte(header[2])[1];
        this.hd_drv = this.split_byte(header[3])[0];
        this.wp_drv = this.split_byte(header[3])[1];

        // Any value besides 0 or 1 aborts loading with an exception rather than being read as
        // true.
        if(header[15] == 0x00 || header[15] == 0x01)
            this.append_digest = (header[15] == 0x01);
        else
            throw new RuntimeException(String.format("Invalid value for append_digest field (0x%02x). Should be 0 or 1.", header[15]));

        // reserved fields that are checked for 0x00 by esptool
        for(int i=4; i<15; i++) {
            // The warning prints once for each non-zero reserved byte, and loading continues.
            if(header[i] != 0x00)
                System.out.println("Warning: some reserved header fields have non-zero values. This image may be from a newer esptool.py?");
        }
    }

    /**
     * Reverses split_byte: low 0x5 and high 0xA give 0xA5.
     */
    private byte join_byte(byte low, byte high) {
        return (byte)(((high & 0x0F) << 4) + (low & 0x0F));
    }

    private byte[] split_byte(byte b) {
        // The shift is masked so a negative byte still yields values 0 to 15: 0xA5 gives {0x5,
        // 0xA}.
        return new byte[] {(byte)(b & 0x0F), (byte)((b>>4) & 0x0F)};
    }

    @Override
    public boolean is_flash_addr(int addr) {
        // The comparison is strict, so an address of exactly 0x40200000 counts as non-flash and is
        // saved among the other segments.
        return addr > 0x40200000;
    }

}
