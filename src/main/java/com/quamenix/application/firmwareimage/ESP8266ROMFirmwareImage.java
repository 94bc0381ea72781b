/*
 * Builds an ESP8266 image either from a file or empty. Loading reads the common header, then as
 * many segments as it reports, then the trailing checksum, and finally calls verify. Saving splits
 * the image into two files: the IROM segment written raw, and every other segment written with a
 * common header and checksum.
 */
package com.quamenix.application.firmwareimage;

import com.quamenix.application.ImageSegment;
import com.quamenix.application.rom.ESP8266ROM;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ESP8266ROMFirmwareImage extends BaseFirmwareImage{

    Class<?> ROM_LOADER = ESP8266ROM.class;

    public ESP8266ROMFirmwareImage(RandomAccessFile load_file) throws IOException {

        super();

        // These defaults stay in place when load_file is null, so an empty image starts with them.
        flash_mode = 0;
        flash_size_freq = 0;
        version = 1;

        if (load_file != null) {
            byte segments = load_common_header(load_file, ESP_IMAGE_MAGIC);

            for (int i = 0; i < segments; i++) {
                load_segment(load_file);
            }

            // The checksum follows the last segment in the file, so it can only be read after
            // every segment has been consumed.
            checksum = read_checksum(load_file);

            verify();
        }
    }

    @Override
    public Class<?> ROM_LOADER() {
        return ROM_LOADER;
    }

    @Override
    public String default_output_name(String input_file) {
        // Only appends "-"; save then adds its own suffix to whatever name it is given.
        return input_file +"-";
    }

    /**
     * Failures are rethrown wrapped in a RuntimeException. A failure writing the IROM file stops
     * the second file from being written.
     */
    @Override
    public void save(String filename) {

        String irom_filename=null;
        RandomAccessFile output = null;
        ImageSegment irom_segment = get_irom_segment();
        if (irom_segment!=null) {
            // Names the file by the segment's offset from 0x40200000, for example base "app-" with
            // addr 0x40210000 gives "app-0x10000.bin".
            irom_filename=String.format("%s0x%05x.bin",filename, irom_segment.addr - 0x40200000);
            try {
                output = new RandomAccessFile(irom_filename, "rw");
                output.setLength(0);
                // IROM data is written as-is, with no header or checksum.
                output.write(irom_segment.data);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally{
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        ImageSegment [] other_segments = get_non_irom_segments();

        output = null;
        try {
            filename=String.format("%s0x00000.bin",filename);
            output = new RandomAccessFile(filename, "rw");
            output.setLength(0);

            write_common_header(output, other_segments);
            // The checksum starts from ESP_CHECKSUM_MAGIC, and each save_segment folds its segment
            // into it before append_checksum writes the result.
            int checksum = ESP_CHECKSUM_MAGIC;
            for (ImageSegment segment : other_segments) {
                checksum = save_segment(output, segment, checksum);
            }
            append_checksum(output, checksum);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }finally{
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
