/*
 * Two integer constants for the version-2 image format.
 */
package com.quamenix.application;

public class ESPBOOTLOADER {
    public static final int IMAGE_V2_SEGMENT = 4;
    public static final int IMAGE_V2_MAGIC = 0xea;
}
