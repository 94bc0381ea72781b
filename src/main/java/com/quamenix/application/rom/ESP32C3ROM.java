/*
 * Describes the ESP32-C3 to the rest of the uploader by overriding ESP32ROM's per-chip hooks. Most
 * overrides return a constant field or literal: memory windows, SPI register offsets, eFuse
 * register addresses and the hex-encoded ROM_TEXT/ROM_DATA strings. The remaining methods query
 * the chip through the inherited read_reg. Package version and revision are two bit fields of one
 * eFuse word. The MAC is assembled from two words, and key validity scans six 4-bit purpose
 * fields. None of the register reads are cached, so each call goes back to the device.
 */
package com.quamenix.application.rom;

import com.quamenix.application.exception.NotImplementedInROMError;
import com.quamenix.application.firmwareimage.ESP32C3FirmwareImage;
import com.quamenix.application.help.MemoryMap;
import com.quamenix.application.help.RegShift;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.stubloader.ESP32C3StubLoader;
import com.quamenix.application.transport.EspSerialPort;

import java.util.Map;

/**
 * Adds no mutable state; every field is final. The eFuse methods issue fresh read_reg calls on
 * each invocation, so repeated calls cost repeated register reads.
 */
public class ESP32C3ROM extends ESP32ROM {

    /**
     * Static so it can be read without an instance; the IMAGE_CHIP_ID() override returns this same
     * value.
     */
    public static final int IMAGE_CHIP_ID = 5;

    /**
     * DATA_START, ENTRY and TEXT_START are private and reachable only through their accessors;
     * ENTRY lies 0x670 bytes past TEXT_START (0x40380670 - 0x40380000).
     */
    private final int DATA_START = 0x3fc96ba8;
    private final int ENTRY = 0x40380670;

    /**
     * Held as hex-digit text rather than a byte array; nothing in this class converts it, and
     * ROM_TEXT() returns it unchanged.
     */
    private final String ROM_TEXT = "411122c426c206c6b73704601147d8cb37340460b744c83f5c40918b91e7b2402244924441018280084083a704001375f50f8297d5b70111b70700604ac803a9870026ca4ec652c406ce22ccb7040060fd59374ac83fc04c1374f43f0de0f240624423a82401b249d2444249224a05618280884083270a001375f50f82977d14e31934ffc9bf372700607c4b9d8bf5ff373700607c4b9d8bf5ff8280411106c6dd37b727006023a607023707000898c398437dffc857b2401345f5ff058941018280411106c6d93f7ddd37070040b727006098c3372700601c43fdffb24041018280411122c43744c93f9307c4099c4b06c626c2a1cf5d3731c91304c4091848bd47814463d6e7000444bd8893b414004d3f953f1c44370700011396c700637fe600b706800099e0b70600013727006050c314c3b726006098427dff414791e005471448ba971cc4998e14c8b24022449244410182801307000c9c41631be50081e785479cc121a823a00500f9573e85828005476387e7008946638dd700fd57fdb7931705011307b00dc187e311e5fe8947c9bf9307c00d6316f50098c19307000cf1b79306d00dfd57e312d5fc98c19307b00d6dbfb745c93f41119385450906c6513f63490506b747c93f9387c70083a6070803d747081375f50f4207418313061700420641822392c70836972300a70003d7470891679387070442074183631ef70237c7c83f1307c700a167ba9703a60708b706c93fb747c93f9387c7009386c604631fe60023a6c70823a0d7082392070821a0f957e306f5fcb2404101828023a6d70823a0e708ddb7411106c69700c8ffe78000e603458501b24075151335150041018280411106c6c53711c10d45b24041011703c8ff6700a3e0411106c69700c8ffe78060dec93701c5b2404101d9bfb24041018280411106c61307000c631ae5001305b00dd13f1305c00db2404101e9b71307b00de31be5fec1371305d00df5b7411122c426c206c62a84b304b50063179400b24022449244410182800345040005044d3fedb71305000c79b7011122cc3744c93f9307c40926cac44706ce4ac84ec61304c40963f39500ae84b9c003294400aa8926991359c9001c486355f0001c44635ff902853b7ddd48402686ce859700c8ffe78060df1375f50f01c59307400c5cc85c40a6975cc05c44b384974044c4f2406244d2444249b24905618280b53b65bf011106ce22cc193b3704ce3f6c00130544ff9700c8ffe78000de854715e5b24793f707203ec60d3b372700601c47b7064000130544ffd58f1cc7b2459700c8ffe780a0dbb337a000f24062443e85056182804111b747c93f054706c6238ee7089387c70913d7c50098c705677d17ccc3c8c7f98d3a95aa95b1818ccb23aa0700413719c11305500cb2404101828075714ac17d73056922c526c3ceded2dcd6da06c77d741a91930709078a97130484fa3e94aa892285ae849700c8ffe780201f93070907056a8a97b38a4741b9e00567930707077d74930584fa8a97130484f93e94930707078a97be9522859700c8ffe780601c2285c1459535014505631a91ba402a449a440a49f659665ad65a49618280268963739a0005694a86d6854e859700c8ffe78060ca1375f50f01ed4a86d68522859700c8ffe780a017ca99b384244169b71305300655bf31717d7356d35ad15ecf62cd06df22dd26db4ad94ed752d566cb6ac96ec705671a91368c1307070714083697fd77ba973ec623aa07f8aa8a2e8bb28bb13b9307000219c1b70702003e859700c8ffe780a010856763e37715856418087d7493870407ba97130484fa338987004a859700c8ffe780200f7d7a180893870407ba97930c3af9be9c93870407130d8af9ba9781493e9d8567938707071808ba9733844701832d44f963f66d0b63f1b90355a06133a6852285b13b41332686a2854a859700c8ffe780400aa69aa69963f66903b387b94163f28703b3073b41de8463f37701be842686a28556859700c8ffe78020b91375f50f4ddd8567938707071808ba9733844701232c04f881448d4da30904f866859700c8ffe78080aa7df9034534f9ea85bd3e63400502e3e29dfe8567180893870707ba97338797005297230aa7f88504e9b7f957e313f5fc1147e383e4f405671408930707077d74b697930584fa130484f93e9493070707b697be9522859700c8ffe78060ff7d39c145228549395d391139b707020019e1930700023e859700c8ffe78060fc05631a91fa506a54da544a59ba592a5a9a5a0a5bfa4b6a4cda4c4a4dba4d29618280b757414919719387f78401453ece86dea2dca6dacad8ced6d2d4d6d2dad0decee2cce6caeac8eec69700c8ffe78040a2b747c83f3777c93f93870700130787ba63eae71425399145680831310539b7c7c83f9387c70021673e972320f708b7073840374ac83f9387671b2320fa00b74ac93fad36938aca00130a0a0063000512b7270c604547b8d7854545459700c8ffe78040eeb705384001469385050045459700c8ffe78040ef373704601c4b3705020093e747001ccb9700c8ffe78040ee9700c8ffe780c0feb74700609c5f11e513f5c70161151335150081459700c8ffe78080a1c167374bc93ffd171307001085664166b705000101459309cb098d6b374cc83f9700c8ffe780009cce9b930ccc0083a7ca08f5df83a4ca08854723a60a082302f10283c7140009472313e102a302f10202d44d476385e70851476383e7082947639ee70083c7340003c72400a207d98f11476395e7009c449c433ed4313ea1454810c53c03c7340083c72400916622075d8f9387060163f8e7041305b00d71341305c00d59341305e00e4134f53441b723a0070091075db5b705384001469385650315459700c8ffe780c0de370700605c471305000293e717105cc7e5bdc9472313f10261bf83c714003546638dc72c636ef60e1946638cc7366362f6080d466382c718636cf6040946638ec72601491304f00f1375f40f3d341375f90f2534a53ce31604f083c714003d476389e744636bf73611476382e75419476380e7560d47e396e7ee83c5340083c7240013858401a205dd8dc1159934d1bd91466386d7249546e395d7fac14705456312f7109c44d8482324fa002322ea0065a2a546638ed72463ecf6029d46638ad728a146e39fd7f6930740026311f71e02d41d440145613201454532c53afd32a14548107d14c13275f401490144a9bfa946638ed724ad46e395d7f4e147631bf71edc4c984cd4489048cc4488449700c8ffe78060802a893335a0002a842db7d1466380d70e63edf604c5466386d70863eaf602bd466389d716c146e393d7f00544631ff70c9c481167636cf726c044cc48884433848702913423ac090023a48bb0f9a0c946638cd716cd46e39bd7ecc14705446316f70acc448844b13c4da89306200d6389d71263e0f6029306000d638ad7089306100de395d7eaa147630cf70805452a84ada89306300d638fd7429306400de397d7e88347cb096380071a9c44411703a449016384e7001304000c81479306f00e63cde70e03c7540083c74400014922075d8f83c76400c2075d8f83c77400e207d98fe388f6e41304100ca1b5054411ef70108145014597b0ccffe780e0fa11e5d1456810eff0df88014401491db505446dff97f0c7ffe780806d3334a000f5b703ad8400c044b3678d001397470139ff113229fd4169229d7d19fd7d33058d4019e80145a9b7318197f0c7ffe780a06a15fd6e94e5b7b3772501f5f7416933058d40636e89007d7933058d4079d8318197f0c7ffe780206811f94a94f5b7418197f0c7ffe780e066e31205f033042441f9b7a147e300f7e401491304000c51bbc147cdbfc1470544e311f7f69c4863eff60ecc488844c1388db73386f400034686018507b18eedbd8347cb09adcf83a7c900ede3230e0b0803a449013db70149054515b591470545e313f7ea8844814597f0c7ffe780e063a9b79377f700c9ff135d4700138484000149fd5de374a9dd484497f0c7ffe78080501c44584014407d8f6387b701904293c7f7fff18f5d8f98c205094104d9bf9147a9bf83254a00411791e501cf01491304600cddb183278a0063e5e706937737009dff03288a00014681473305f840b386f50063e9e700e30206d62322da002324aa00a1bb3386f400104e910790c20546e9bfa1470545e31ff7de03248a0019c01304800c23240a0023220a0033358000d5b301491304200c41b101491304800ca5b901491304900c85b949476389e71c6362f7044547e39ee7b683c7340003c7240013848401a207d98f938d07ff054983a7c90063850d0099c363442011635709181307700c23aae900e39407b49307900c59a21307200d638be70c1307400de399e7b203c4340083c7240022045d8c97f0c7ffe780804b03a9c9004114637324012289e30709b003a449004a94318083a709016356f00083a789006350f40aeff0cfc075dd03a549004a869385840197f0c7ffe780004709c59307400c23aaf90083a74900ca9723a2f90083a7c9003389274123a6290197f0c7ffe78040454dbc09651305057103a9c400804497f0c7ffe7802037b7070060d84bb7060001c116935747011207758fbd8bd98fb38727030145b3d5870297f0c7ffe78000381305803e97f0c7ffe780c0339db4d4489048cc448844eff0eff8a1bceff06fbb81bfb776c93f03a786bab7c7c83f9387c700998f3ed683a78bb0377dc93f6ed0130dcd09938486ba054863f3fd000d4842c63ac4eff0efb7224732483745c93fa2857c109306cc0010101305450b97f0c7ffe7806037825703278db08c40b38dfd401d8f3e94b2572324edb02a89be958cc09307cc009d8d01c5a167e39af5e66685eff00fd423a094019db5e31f09e6e381079c9307800c23aaf9005dba9c44e399079aeff04fc909651305057197f0c7ffe780202797f0c7ffe780a02a51bac044e3080498eff02fc71305803e97f0c7ffe78020250294adbaf6506654d6544659b659265a965a065bf64b664cd64c464db64d09618280";
    /**
     * Eight hex digits, so four bytes once the digits are paired; returned unchanged by
     * ROM_DATA().
     */
    private final String ROM_DATA = "0c40c83f";


    /**
     * Forwards all four arguments to ESP32ROM untouched; this class does no constructor-time work
     * of its own, since every field comes from an initializer.
     */
    public ESP32C3ROM(EspSerialPort _portSerial, int baud, boolean trace_enabled, EspUploaderLogger logger) {
        super(_portSerial, baud, trace_enabled, logger);
    }


    /**
     * Each window spans 0x800000 bytes and repeats the DROM and IROM bounds in MEMORY_MAP below,
     * so changing one without the other makes them disagree.
     */
    public static final int DROM_MAP_START = 0x3c000000;
    public static final int DROM_MAP_END = 0x3c800000;
    public static final int IROM_MAP_START = 0x42000000;
    public static final int IROM_MAP_END = 0x42800000;

    /**
     * Resolves to a FLASH_SIZES field inherited from the parent, as OVERRIDE_VDDSDIO_CHOICES()
     * does for its field; this class supplies no table of its own.
     */
    @Override
    public Map<String, Integer> FLASH_SIZES() {
        return FLASH_SIZES;
    }

    @Override
    public String[] OVERRIDE_VDDSDIO_CHOICES() {
        return OVERRIDE_VDDSDIO_CHOICES;
    }

    /**
     * Returns the shared static array itself, so writing into the result changes it for every
     * instance.
     */
    @Override
    public MemoryMap[] MEMORY_MAP() {
        return MEMORY_MAP;
    }

    /**
     * Regions are not disjoint: DRAM and BYTE_ACCESSIBLE overlap over 0x3fc88000-0x3fce0000, and
     * RTC_IRAM and RTC_DRAM have identical bounds, so one address can fall in more than one named
     * region.
     */
    public static final MemoryMap[] MEMORY_MAP = {
            MemoryMap.build(0x00000000, 0x00010000, "PADDING"),
            MemoryMap.build(0x3c000000, 0x3c800000, "DROM"),
            MemoryMap.build(0x3fc80000, 0x3fce0000, "DRAM"),
            MemoryMap.build(0x3fc88000, 0x3fd00000, "BYTE_ACCESSIBLE"),
            MemoryMap.build(0x3ff00000, 0x3ff20000, "DROM_MASK"),
            MemoryMap.build(0x40000000, 0x40060000, "IROM_MASK"),
            MemoryMap.build(0x42000000, 0x42800000, "IROM"),
            MemoryMap.build(0x4037C000, 0x403e0000, "IRAM"),
            MemoryMap.build(0x50000000, 0x50002000, "RTC_IRAM"),
            MemoryMap.build(0x50000000, 0x50002000, "RTC_DRAM"),
            MemoryMap.build(0x600fe000, 0x60100000, "MEM_INTERNAL2")
    };


    /**
     * CHIP_NAME() returns its own literal rather than this field, so both must be edited together
     * to change the reported name.
     */
    public final String CHIP_NAME = "ESP32-C3";
    public final boolean FPGA_SLOW_BOOT = false;

    public static final int BOOTLOADER_FLASH_OFFSET = 0x0;
    public static final int CHIP_DETECT_MAGIC_VALUE = 0x6921506f;


    /**
     * Offsets are relative to SPI_REG_BASE; for example, SPI_W0_OFFS addresses 0x60002000 + 0x58 =
     * 0x60002058. Each one is exposed through an override of the same name.
     */
    public final int SPI_REG_BASE = 0x60002000;
    public final int SPI_USR_OFFS = 0x18;
    public final int SPI_USR1_OFFS = 0x1C;
    public final int SPI_USR2_OFFS = 0x20;
    public final int SPI_MOSI_DLEN_OFFS = 0x24;
    public final int SPI_MISO_DLEN_OFFS = 0x28;
    public final int SPI_W0_OFFS = 0x58;

    public final int UART_DATE_REG_ADDR = 0x6000007C;

    public final int EFUSE_BASE = 0x60008800;

    /**
     * MAC_EFUSE_REG works out to 0x60008844; get_pkg_version and get_chip_revision also read from
     * it at word offset 3.
     */
    public final int MAC_EFUSE_REG = EFUSE_BASE + 0x044;

    /**
     * Evaluates to 0x60008830; read_efuse and the manual-encrypt flag both index from here.
     */
    public final int  EFUSE_RD_REG_BASE=EFUSE_BASE+0x030 ; // BLOCK0 read base address

    /**
     * Six 4-bit purpose fields sit in two words: keys 0 and 1 at bits 24 and 28 of 0x60008834,
     * keys 2-5 at bits 0, 4, 8 and 12 of 0x60008838. get_key_block_purpose lists them in key
     * order, so each register and shift pair must stay matched.
     */
    public final int  EFUSE_PURPOSE_KEY0_REG=EFUSE_BASE + 0x34;
    public final int  EFUSE_PURPOSE_KEY0_SHIFT=24;
    public final int  EFUSE_PURPOSE_KEY1_REG=EFUSE_BASE + 0x34;
    public final int EFUSE_PURPOSE_KEY1_SHIFT=28;
    public final int EFUSE_PURPOSE_KEY2_REG=EFUSE_BASE + 0x38;
    public final int  EFUSE_PURPOSE_KEY2_SHIFT=0;
    public final int EFUSE_PURPOSE_KEY3_REG=EFUSE_BASE + 0x38;
    public final int  EFUSE_PURPOSE_KEY3_SHIFT=4;
    public final int  EFUSE_PURPOSE_KEY4_REG=EFUSE_BASE + 0x38;
    public final int  EFUSE_PURPOSE_KEY4_SHIFT=8;
    public final int  EFUSE_PURPOSE_KEY5_REG=EFUSE_BASE + 0x38;
    public final int  EFUSE_PURPOSE_KEY5_SHIFT=12;

    /**
     * The flag is bit 20, mask 0x100000, of the first BLOCK0 read word at 0x60008830.
     */
    public final int  EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG=EFUSE_RD_REG_BASE;
    public final int  EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT=1<<20;

    /**
     * Compared against each 4-bit purpose field in is_flash_encryption_key_valid.
     */
    public final int PURPOSE_VAL_XTS_AES128_KEY=4;

    public final int GPIO_STRAP_REG = 0x3F404038;
    public final int FLASH_ENCRYPTED_WRITE_ALIGN = 16;
    private final int TEXT_START = 0x40380000;

    /**
     * Returns -1 without reading any register.
     */
    @Override
    public int get_flash_crypt_config() {
        return -1;
    }

    @Override
    public boolean get_encrypted_download_disabled() {
        // Reads the word at 0x60008830 on every call; no value is kept between calls.
        var efuse_rd_disable=read_reg(EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG);
        // Testing > 0 works because bit 20 is below the sign bit, so the masked value is either 0
        // or 0x100000.
        return (efuse_rd_disable & EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT) > 0;
    }

    @Override
    public int get_pkg_version() {
        var num_word = 3;
        var shift = 21; // EFUSE_RD_CHIP_VER_PKG
        // Word 3 of BLOCK1 (the MAC/system block) is MAC_EFUSE_REG + 12 = 0x60008850. The package
        // version is the 3 bits starting at bit 21. For example, 0x00600000 >> 21 & 0x07 = 3.
        return (read_reg(MAC_EFUSE_REG + (4 * num_word)) >> shift) & 0x07;
    }

    @Override
    public int get_chip_revision() {
        var num_word = 3;
        var shift = 18; // EFUSE_RD_CHIP_VER_REV1
        // Mask 0x1c0000 keeps bits 18-20 of the same word the package version uses (0x60008850).
        // Masking before the shift keeps the result in 0-7 despite the arithmetic shift; for
        // example, 0x000C0000 masks to 0xC0000 and shifts to 3.
        return (read_reg(MAC_EFUSE_REG + (4 * num_word)) & (0x1c0000)) >> shift;
    }

    @Override
    public int get_crystal_freq() {
        return 40; // ESP32C3 XTAL is fixed to 40MHz
    }


    @Override
    public String get_chip_description() {
        // The same eFuse word is read twice, here and again inside get_chip_revision. Only package
        // 0 gets the plain name: package 0 with revision 3 yields "ESP32-C3 (revision 3)", and any
        // other package gets the "unknown ESP32-C3" prefix.
        var pkg_version = get_pkg_version();
        String chip_name = pkg_version == 0 ? "ESP32-C3" : "unknown ESP32-C3";

        return chip_name + " (revision " + get_chip_revision() + ")";
    }

    @Override
    public String[] get_chip_features() {
        // Builds a new one-element array on each call from a fixed list; no eFuse is consulted.
        return new String[]{"Wi-Fi"};
    }

    @Override
    public int read_efuse(int index) {
        // The index is a word index from the BLOCK0 read base and is not range-checked. Index 3
        // reads 0x6000883C.
        return read_reg(EFUSE_RD_REG_BASE + 4 * index);
    }

    @Override
    public void override_vddsdio(String voltage) {
        // Every call throws, before any register access.
        throw new NotImplementedInROMError(this, "VDD_SDIO overrides are not supported for ESP32-S2");
    }

    @Override
    public String read_mac() {

        // The low 16 bits of the second word become the first two bytes, then the first word
        // contributes four bytes from high to low. For example, mac1 0x1234abcd masks to 0xabcd,
        // giving 0xab, 0xcd, and mac0 0x11223344 gives 0x11, 0x22, 0x33, 0x44. Bytes of 0x80 and
        // above become negative Java bytes before reaching _d2h.
        var mac0 = read_reg(MAC_EFUSE_REG);
        var mac1 = read_reg(MAC_EFUSE_REG + 4) & 0xffff;
        byte[] bytes = new byte[]{
                (byte) ((mac1 >> 8) & 0xff), (byte) ((mac1) & 0xff),
                (byte) ((mac0 >> 24) & 0xff), (byte) ((mac0 >> 16) & 0xff),
                (byte) ((mac0 >> 8) & 0xff), (byte) ((mac0) & 0xff)
        };
        return _d2h(bytes[0]) + ":" + _d2h(bytes[1]) + ":" + _d2h(bytes[2]) + ":" + _d2h(bytes[3]) + ":" + _d2h(bytes[4]) + ":" + _d2h(bytes[5]);
    }

    private int get_key_block_purpose(int block) {
        // Out-of-range blocks are rejected with a RuntimeException before any register is read.
        if( block < 0 || block > 5 )
            throw new RuntimeException("Valid key block numbers must be in range 0-5");

        // Rebuilt on every call; index k holds key block k's register and shift.
        var reg_shifts = new RegShift[]{
            RegShift.build(EFUSE_PURPOSE_KEY0_REG, EFUSE_PURPOSE_KEY0_SHIFT),
            RegShift.build(EFUSE_PURPOSE_KEY1_REG, EFUSE_PURPOSE_KEY1_SHIFT),
            RegShift.build(EFUSE_PURPOSE_KEY2_REG, EFUSE_PURPOSE_KEY2_SHIFT),
            RegShift.build(EFUSE_PURPOSE_KEY3_REG, EFUSE_PURPOSE_KEY3_SHIFT),
            RegShift.build(EFUSE_PURPOSE_KEY4_REG, EFUSE_PURPOSE_KEY4_SHIFT),
            RegShift.build(EFUSE_PURPOSE_KEY5_REG, EFUSE_PURPOSE_KEY5_SHIFT)
        };

        var reg = reg_shifts[block].getReg();
        var shift = reg_shifts[block].getShift();



        // The 0xF mask keeps only the 4-bit field, which also discards sign extension at shift 28.
        // For example, if 0x60008838 reads 0x00000400, block 4 gives (0x400 >> 8) & 0xF = 4.
        return (read_reg(reg) >> shift) & 0xF;
    }


    @Override
    public boolean is_flash_encryption_key_valid() {


        // Valid if any of the six key blocks has the XTS-AES-128 key purpose
        var purposes = new int[6];
        // All six purposes are read before the scan, so each call makes six register reads even
        // when block 0 already matches.
        for (var k = 0; k < 6; k++) {
            purposes[k] = get_key_block_purpose(k);
        }
        for (var p : purposes) {
            // Returns true on the first block whose purpose equals PURPOSE_VAL_XTS_AES128_KEY, and
            // false only after all six fail.
            if (p == PURPOSE_VAL_XTS_AES128_KEY)
                return true;
        }
        return false;
    }

    /**
     * CLASS_NAME, STUB_CLASS and BOOTLOADER_IMAGE return Class objects rather than instances, so
     * creating a stub loader or image is left to the caller.
     */
    @Override
    public Class<?> CLASS_NAME() {
        return ESP32C3ROM.class;
    }

    @Override
    public Class<?> STUB_CLASS() {
        return ESP32C3StubLoader.class;
    }

    @Override
    public Class<?> BOOTLOADER_IMAGE() {
        return ESP32C3FirmwareImage.class;
    }

    @Override
    public int BOOTLOADER_FLASH_OFFSET() {
        return BOOTLOADER_FLASH_OFFSET;
    }

    @Override
    public int CHIP_DETECT_MAGIC_VALUE() {
        return CHIP_DETECT_MAGIC_VALUE;
    }

    @Override
    public String CHIP_NAME() {
        // Duplicates the CHIP_NAME field's text instead of returning the field.
        return "ESP32-C3";
    }

    @Override
    public int DATA_START() {
        return DATA_START;
    }

    @Override
    public int DROM_MAP_END() {
        return DROM_MAP_END;
    }

    @Override
    public int DROM_MAP_START() {
        return DROM_MAP_START;
    }

    @Override
    public int DR_REG_SYSCON_BASE() {
        // Along with UART_CLKDIV_REG, FLASH_WRITE_SIZE, STATUS_BYTES_LENGTH and XTAL_CLK_DIVIDER,
        // this returns a literal with no backing field, so the value can only be changed in the
        // method body.
        return 0x3ff66000;
    }

    @Override
    public int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT() {
        return EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT;
    }

    @Override
    public int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG() {
        return EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG;
    }

    @Override
    public int EFUSE_RD_REG_BASE() {
        return EFUSE_RD_REG_BASE;
    }

    @Override
    public int ENTRY() {
        return ENTRY;
    }

    @Override
    public int FLASH_ENCRYPTED_WRITE_ALIGN() {
        return FLASH_ENCRYPTED_WRITE_ALIGN;
    }

    @Override
    public int FLASH_WRITE_SIZE() {
        return 1024;
    }

    @Override
    public boolean FPGA_SLOW_BOOT() {
        return FPGA_SLOW_BOOT;
    }

    @Override
    public int IMAGE_CHIP_ID() {
        return IMAGE_CHIP_ID;
    }

    @Override
    public int IROM_MAP_END() {
        return IROM_MAP_END;
    }

    @Override
    public int IROM_MAP_START() {
        return IROM_MAP_START;
    }

    @Override
    public boolean IS_STUB() {
        return false;
    }

    @Override
    public String ROM_DATA() {
        // ROM_DATA() and ROM_TEXT() hand back the hex strings exactly as declared, with no
        // conversion to bytes.
        return ROM_DATA;
    }

    @Override
    public String ROM_TEXT() {
        return ROM_TEXT;
    }

    @Override
    public int SPI_MISO_DLEN_OFFS() {
        return SPI_MISO_DLEN_OFFS;
    }

    @Override
    public int SPI_MOSI_DLEN_OFFS() {
        return SPI_MOSI_DLEN_OFFS;
    }

    @Override
    public int SPI_REG_BASE() {
        return SPI_REG_BASE;
    }

    @Override
    public int SPI_USR1_OFFS() {
        return SPI_USR1_OFFS;
    }

    @Override
    public int SPI_USR2_OFFS() {
        return SPI_USR2_OFFS;
    }

    @Override
    public int SPI_USR_OFFS() {
        // SPI_USR_OFFS, SPI_USR1_OFFS and SPI_USR2_OFFS (0x18, 0x1C, 0x20) are consecutive 4-byte
        // words from SPI_REG_BASE, as are the MOSI and MISO length offsets (0x24, 0x28).
        return SPI_USR_OFFS;
    }

    @Override
    public int SPI_W0_OFFS() {
        return SPI_W0_OFFS;
    }

    @Override
    public int STATUS_BYTES_LENGTH() {
        return 4;
    }

    @Override
    public int TEXT_START() {
        // TEXT_START has no public field, unlike most values here, so this accessor is the only
        // way to read it.
        return TEXT_START;
    }

    @Override
    public int UART_CLKDIV_REG() {
        return 0x3ff40014;
    }

    @Override
    public int UART_DATE_REG_ADDR() {
        return UART_DATE_REG_ADDR;
    }

    @Override
    public int XTAL_CLK_DIVIDER() {
        return 1;
    }
}
