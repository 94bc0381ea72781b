/*
 * Mutable holder for chip security data: two single-byte values, a byte array of key purposes, and
 * chip id and API version strings, all set through the constructor and changeable through setters.
 */
package com.quamenix.application.help;

public class ChipSecurityInfo {
    private byte flags;
    private byte flash_crypt_cnt;
    private byte[] key_purposes;
    private String chip_id;
    private String api_version;
    /**
     * Stores the array reference as given, without copying, so later changes the caller makes to
     * that array show through getKey_purposes.
     */
    public ChipSecurityInfo( byte flags, byte flash_crypt_cnt, byte []key_purposes, String chip_id, String api_version) {
        this.flags = flags;
        this.flash_crypt_cnt = flash_crypt_cnt;
        this.key_purposes = key_purposes;
        this.chip_id = chip_id;
        this.api_version = api_version;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public byte getFlash_crypt_cnt() {
        return flash_crypt_cnt;
    }

    public void setFlash_crypt_cnt(byte flash_crypt_cnt) {
        this.flash_crypt_cnt = flash_crypt_cnt;
    }

    /**
     * Returns the stored array itself, so writes into it change this object's state.
     */
    public byte[] getKey_purposes() {
        return key_purposes;
    }

    public void setKey_purposes(byte[] key_purposes) {
        this.key_purposes = key_purposes;
    }

    public String getChip_id() {
        return chip_id;
    }

    public void setChip_id(String chip_id) {
        this.chip_id = chip_id;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }
}
