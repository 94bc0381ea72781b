package com.quamenix.application.firmwareimage;

import com.quamenix.application.ImageSegment;
import com.quamenix.application.Utils;
import com.quamenix.application.rom.ESP32ROM;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Image format with a 16-byte extended header after the common header and an optional SHA-256
 * digest after the checksum.
 */
public class ESP32FirmwareImage extends BaseFirmwareImage {

    Class<?> ROM_LOADER = ESP32ROM.class;

    int WP_PIN_DISABLED = 0xEE;
    int IROM_ALIGN = 65536;

    @Override
    public Class<?> ROM_LOADER() {
        return ROM_LOADER;
    }

    byte wp_pin = (byte) WP_PIN_DISABLED;

    // SPI pin drive levels
    byte clk_drv = 0;
    byte q_drv = 0;
    byte d_drv = 0;
    byte cs_drv = 0;
    byte hd_drv = 0;
    byte wp_drv = 0;

    public boolean append_digest = true;   // whether to append a SHA256 digest to the binary

    // Hashes for information/validation (set while an image is loaded)
    public byte[] stored_digest;
    public byte[] calc_digest;

    /**
     * With a null load_file, the fields keep these defaults and nothing is read.
     */
    public ESP32FirmwareImage(RandomAccessFile load_file) throws IOException, NoSuchFieldException, IllegalAccessException {

        secure_pad = null;
        flash_mode = 0;
        flash_size_freq = 0;
        version = 1;
        wp_pin = (byte) WP_PIN_DISABLED;
        clk_drv = 0;
        q_drv = 0;
        d_drv = 0;
        cs_drv = 0;
        hd_drv = 0;
        wp_drv = 0;
        min_rev = 0;
        append_digest = true;

        if (load_file != null) {
            // The stored digest is compared with a hash of the bytes from this position to the end
            // of the checksum, so the position is taken before any header is read.
            long start = load_file.getFilePointer();

            byte segments = load_common_header(load_file, ESP_IMAGE_MAGIC);
            // Must directly follow the common header. It sets append_digest, which decides below
            // whether 32 digest bytes follow the checksum.
            load_extended_header(load_file);

            for (int i = 0; i < segments; i++) {
                load_segment(load_file);
            }

            checksum = read_checksum(load_file);

            if (append_digest) {
                long end = load_file.getFilePointer();

                byte[] dataSha = new byte[0x20];

                load_file.read(dataSha);
                stored_digest = dataSha;

                // Rewinds to hash exactly start..end; the 32 stored digest bytes lie after end and
                // are excluded.
                load_file.seek(start);
                dataSha = new byte[(int) (end - start)];
                load_file.read(dataSha);
                calc_digest = Utils.sha256Digest(dataSha);
            }

            verify();
        }
    }

    /**
     * True when addr is in the ROM's IROM or DROM mapped range, each start inclusive and end
     * exclusive. Ranges come from ROM_LOADER(), so subclasses change them by overriding it.
     */
    public boolean is_flash_addr(int addr) throws NoSuchFieldException, IllegalAccessException {
        return (
                (Integer)ROM_LOADER().getField("IROM_MAP_START").get(null) <= addr && addr < (Integer)ROM_LOADER().getField("IROM_MAP_END").get(null))
                ||
                ((Integer)ROM_LOADER().getField("DROM_MAP_START").get(null) <= addr && addr < (Integer)ROM_LOADER().getField("DROM_MAP_END").get(null)
        );
    }

    @Override
    public String default_output_name(String input_file) {
        return String.format("%s.bin", FilenameUtils.removeExtension(input_file));
    }

    /**
     * IO and reflection failures are rethrown wrapped in a RuntimeException; the RuntimeExceptions
     * for shared flash windows or secure_pad without a digest propagate as they are.
     */
    @Override
    public void save(String filename) {
        RandomAccessFile output = null;
        try {
            output = new RandomAccessFile(filename,"rw");
            output.setLength(0);

            // Save common header
            write_common_header(output, segments);

            // Save extended header
            save_extended_header(output);

            // Initial checksum value; each save_segment call returns the updated value, threaded
            // through every segment in write order.
            checksum = ESP_CHECKSUM_MAGIC;

            // split segments into flash-mapped vs ram-loaded, and take copies so we can mutate them
            List<ImageSegment> segment_list = Arrays.asList(segments);
            // Collections.sort on the Arrays.asList view reorders this.segments itself, not a
            // copy; the deep copies are taken only afterwards.
            Collections.sort(segment_list, new Comparator<ImageSegment>() {
                @Override
                public int compare(ImageSegment o1, ImageSegment o2) {
                    if (o1.addr == o2.addr) {
                        return 0;
                    }
                    return o1.addr > o2.addr ? 1 : -1;
                }
            });
            List<ImageSegment> flash_segments = new ArrayList<>();
            List<ImageSegment> ram_segments = new ArrayList<>();
            for (ImageSegment imageSegment : segment_list) {
                if (is_flash_addr(imageSegment.addr)) {
                    flash_segments.add(ImageSegment.deepCopy(imageSegment));
                } else {
                    ram_segments.add(ImageSegment.deepCopy(imageSegment));
                }
            }
            // Arrays.asList lists are fixed-size, so heads are removed below by copying into
            // shorter arrays rather than calling remove.
            ImageSegment[] flash_segHold = new ImageSegment[flash_segments.size()];
            flash_segments.toArray(flash_segHold);
            flash_segments = Arrays.asList(flash_segHold);
            ImageSegment[] ram_segHold = new ImageSegment[ram_segments.size()];
            ram_segments.toArray(ram_segHold);
            ram_segments= Arrays.asList(ram_segHold);

            // check for multiple ELF sections that are mapped in the same flash mapping region.
            // this is usually a sign of a broken linker script
            if(flash_segments.size()>0) {
                // Segments are sorted by address, so neighbours are compared. Example: 0x3F400000
                // and 0x3F408000 both give 0x3F40 from floorDiv by 65536 and are rejected.
                int last_addr = flash_segments.get(0).addr;
                for (ImageSegment imageSegment : flash_segments.subList(1, flash_segments.size())) {
                    if (Math.floorDiv(imageSegment.addr, IROM_ALIGN) == Math.floorDiv(last_addr, IROM_ALIGN)) {
                        throw new RuntimeException(String.format(
                                "Segment loaded at 0x%08x lands in same 64KB flash mapping as segment loaded at 0x%08x. Can't generate binary. Suggest changing linker script or ELF to merge sections.",
                                imageSegment.addr, last_addr));
                    }
                    last_addr = imageSegment.addr;
                }
            }

            int total_segments = 0;
            ImageSegment segment;
            // Each pass writes either one padding segment, keeping the head flash segment, or the
            // head flash segment itself, which is then dropped. Padding is recomputed from the new
            // file position every time.
            while(flash_segments.size()>0) {
                segment = flash_segments.get(0);
                int pad_len = get_alignment_data_needed(segment, output);
                if (pad_len > 0) {  // need to pad
                    ImageSegment alignment;
                    // Part of the first RAM segment fills the gap only when the gap is larger than
                    // SEG_HEADER_LEN; otherwise a zero-filled segment at address 0 is written.
                    if (ram_segments.size() > 0 && pad_len > SEG_HEADER_LEN) {
                        alignment = ram_segments.get(0).split_image(pad_len);
                        // An emptied first RAM segment is dropped so it is not saved later as a
                        // zero-length segment.
                        if(ram_segments.get(0).data.length==0) {
                            ram_segHold= new ImageSegment[ram_segments.size()];
                            ram_segments.toArray(ram_segHold);
                            ram_segments = Arrays.asList(Arrays.copyOfRange(ram_segHold, 1, ram_segments.size()));
                        }
                    } else {
                        byte[] alignData = new byte[pad_len];
                        Arrays.fill( alignData, (byte) 0);
                        alignment = new ImageSegment(0, alignData, output.getFilePointer());
                    }
                    checksum = save_segment(output, alignment, checksum);
                    total_segments += 1;
                } else {
                    checksum = save_flash_segment(output, segment, checksum);
                    total_segments += 1;
                    ImageSegment[] newFlash = new ImageSegment[flash_segments.size()];
                    flash_segments.toArray(newFlash);
                    newFlash = Arrays.copyOfRange(newFlash,1,newFlash.length);
                    flash_segments= Arrays.asList(newFlash);
                }
            }

            // save the remaining RAM segments
            for (ImageSegment imageSegment : ram_segments) {
                checksum = save_segment(output, imageSegment, checksum);
                total_segments += 1;
            }


            if (secure_pad != null) {
                if (!append_digest) {
                    throw new RuntimeException("secure_pad only applies if a SHA-256 digest is also appended to the image");
                }
                // secure boot images have a different images layout. The 16 byte
                // aligned room for the sha-256 at the end of the padding comes
                // before the alignment of the image.
                long size_pointer = output.getFilePointer() + SEG_HEADER_LEN;
                size_pointer = size_pointer % IROM_ALIGN;

                int secure_offset = 0;
                // Only "1" and "2" reserve extra room; any other non-null value gives offset 0.
                if(secure_pad.equals("1")){
                    secure_offset = 0x70;
                }else if(secure_pad.equals("2")){
                    secure_offset = 0x20;
                }

                // Example: size_pointer 0x1000 with secure_pad "2" gives 65536-4096-16-32 = 61392
                // zero bytes, ending the padding 48 bytes before the next 64 KiB boundary.
                byte[] padData = new byte[Math.floorMod(IROM_ALIGN - size_pointer - 16 - secure_offset, IROM_ALIGN)];
                Arrays.fill(padData,(byte)0);

                ImageSegment alignment = new ImageSegment(0, padData,output.getFilePointer());
                checksum = save_segment(output, alignment, checksum);
                total_segments += 1;
            }


            // Written before the count is patched, so the count byte is outside the checksum but
            // inside the digest.
            append_checksum(output, checksum);
            long output_length = output.getFilePointer();

            // kinda hacky: go back to the initial header and write the new segment count
            // that includes padding segments. This header is not checksummed
            // The segment count sits at byte 1 and only its low 8 bits are kept, so more than 255
            // segments wrap.
            output.seek(1);
            output.write(new byte[]{(byte) (total_segments & 0xFF)});

            if (append_digest) {
                // calculate the SHA256 of the whole file and append it
                output.seek(0);
                // The hash covers everything up to output_length, including the patched count. The
                // read leaves the pointer at output_length, so the digest lands right after the
                // checksum.
                byte[] read_output = new byte[(int)output_length];
                output.read(read_output);
                output.write(Utils.sha256Digest(read_output));

            }

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e){
            throw new RuntimeException(e);
        }finally {

            try {
                if (output!=null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public int save_flash_segment(RandomAccessFile output, ImageSegment segment, int checksum) throws IOException {
        // pad the segment so that at least 0x24 bytes lie between its end
        // (including the next segment header) and the next IROM_ALIGN boundary

        long padding = (output.getFilePointer() + segment.data.length + SEG_HEADER_LEN) % IROM_ALIGN;
        // Example: if the sum mod 65536 is 0x10, 0x14 zero bytes are appended. This changes
        // segment.data, which in save() is a deep copy.
        if (padding < 0x24) {
            byte[] padData = new byte[(int)(0x24-padding)];
            Arrays.fill(padData,(byte)0);
            segment.data = Utils._appendArray(segment.data, padData );
        }
        return save_segment(output, segment, checksum);
    }

    /**
     * Reads 16 bytes: wp_pin, three bytes of two drive nibbles each, chip id at byte 4, min_rev at
     * byte 6 and the append_digest flag at byte 15.
     */
    public void load_extended_header(RandomAccessFile load_file) throws IOException, NoSuchFieldException, IllegalAccessException {
        byte[] buff = new byte[16];
        load_file.read(buff);

        wp_pin = buff[0];
        clk_drv = split_byte(buff[1])[0];
        q_drv = split_byte(buff[1])[1];
        d_drv = split_byte(buff[2])[0];
        cs_drv = split_byte(buff[2])[1];
        hd_drv = split_byte(buff[3])[0];
        wp_drv = split_byte(buff[3])[1];

        byte chip_id = buff[4];
        if ((chip_id&0xFF) != (Integer)ROM_LOADER().getField("IMAGE_CHIP_ID").get(null)) {
            // A mismatched chip id only prints a warning; loading continues.
            Utils.print("Unexpected chip id in image. Expected %d but value was %d. Is this image for a different chip model?", (Integer)ROM_LOADER().getField("IMAGE_CHIP_ID").get(null), chip_id);
        }

        // byte 5 is the chip id's high byte, byte 6 is min_rev; bytes 7..14 are reserved
        min_rev = buff[6] & 0xFF;
        for (int i = 7; i < 15; i++) {
            // Prints once for each non-zero reserved byte.
            if (buff[i] != 0) {
                System.out.println("Warning: some reserved header fields have non-zero values. This image may be from a newer esptool.py?");
            }
        }

        byte append_digest = buff[15];
        // Any flag value other than 0 or 1 aborts the load.
        if ((append_digest!=0) && (append_digest!=1)) {
            throw new RuntimeException(String.format("Invalid value for append_digest field (0x%02x). Should be 0 or 1.", append_digest));
        }
        this.append_digest = (append_digest == 1);
    }

    /**
     * Writes 16 bytes: wp_pin, three packed drive bytes, a two-byte chip id, min_rev, eight zero
     * bytes and the append_digest flag.
     */
    public void save_extended_header(RandomAccessFile save_file) throws NoSuchFieldException, IllegalAccessException, IOException {


        int append_digest = this.append_digest ? 1 : 0;

        byte[] buff = new byte[] {wp_pin,
                join_byte(clk_drv, q_drv),
                join_byte(d_drv, cs_drv),
                join_byte(hd_drv, wp_drv)
        };

        buff = Utils._appendArray(buff,Utils._short_to_bytearray((short) ROM_LOADER().getField("IMAGE_CHIP_ID").getInt(null)));

        buff = Utils._appendArray(buff, new byte[]{(byte)min_rev});

        byte[] reservedBuff = new byte[8];
        Arrays.fill(reservedBuff,(byte)0);

        buff = Utils._appendArray(buff,reservedBuff);
        buff = Utils._appendArray(buff,new byte[]{(byte)append_digest});

        save_file.write(buff);
    }

    // ESP32 images produce no segment warnings
    @Override
    public void warn_if_unusual_segment(int offset, int size, boolean is_irom_segment){
    }

    /**
     * Returns the data length of a padding segment that, with its own header, moves the file so
     * the next segment's header ends at an offset equal to segment.addr mod 65536. Returns 0 when
     * writing the header now already achieves that.
     */
    private int get_alignment_data_needed(ImageSegment segment, RandomAccessFile output) throws IOException {

        // Actual alignment required depends on the segment load address,
        // to account for the case where "segment load address" isn't aligned
        // with "bin file offset"
        long align_past = segment.addr % IROM_ALIGN - SEG_HEADER_LEN;
        long pad_len = (IROM_ALIGN - (output.getFilePointer() % IROM_ALIGN)) + align_past;
        if (pad_len == 0 || pad_len == IROM_ALIGN) {
            return 0;  // already aligned
        }
        // subtract SEG_HEADER_LEN to account for the header that every section has
        pad_len -= SEG_HEADER_LEN;
        if (pad_len < 0) {  // wrap negative padding into the next IROM_ALIGN block
            pad_len += IROM_ALIGN;
        }
        return (int)pad_len;
    }

    // Pack the low nibbles of two values into a single byte
    private byte join_byte(byte a, byte b) {
        // Example: join_byte(0x3, 0x5) gives 0x53; higher bits of either input are dropped.
        return (byte)((a & 0x0F) + ((b & 0x0F) << 4));
    }

    /**
     * Inverse of join_byte, low nibble first: 0x53 gives {0x3, 0x5}.
     */
    private byte[] split_byte(byte n) {
        return new byte[]{(byte) (n & 0x0F), (byte) ((n >> 4) & 0x0F)};
    }
}
