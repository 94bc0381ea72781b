/*
 * Describes the ESP32-S2 to the generic loader in two ways. Fixed addresses, the memory map, SPI
 * register offsets and the efuse layout are exposed through getter overrides. The remaining
 * methods read raw efuse words with read_reg and decode them into the package version, revision,
 * MAC, description, features and flash-encryption key state. Whether the chip boots over USB is
 * read once and cached in uses_usb, and run_stub forces that read before handing control to
 * ESP32ROM.
 */
package com.quamenix.application.rom;

import com.quamenix.application.ESPLoader;
import com.quamenix.application.exception.NotImplementedInROMError;
import com.quamenix.application.firmwareimage.ESP32S2FirmwareImage;
import com.quamenix.application.help.MemoryMap;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.stubloader.ESP32S2StubLoader;
import com.quamenix.application.transport.EspSerialPort;

/**
 * The ESP32-S2 variant of ESP32ROM, and the base of ESP32S3ROM. The efuse methods here work from
 * EFUSE_RD_REG_BASE() (BLOCK0, at EFUSE_BASE + 0x30), so a subclass moves them all by overriding
 * that getter: the key purposes are at EFUSE_BASE + 0x34 and + 0x38, the MAC and BLOCK1 at
 * EFUSE_BASE + 0x44.
 */
public class ESP32S2ROM extends ESP32ROM {

    /**
     * Static, so it can be read without an instance; IMAGE_CHIP_ID() returns the same value.
     */
    public static final int IMAGE_CHIP_ID = 2;
    /**
     * Static like IMAGE_CHIP_ID, and returned unchanged by CHIP_DETECT_MAGIC_VALUE().
     */
    public static final int CHIP_DETECT_MAGIC_VALUE = 0x000007c6;
    /**
     * 0x1000 is 4096 bytes into flash.
     */
    public static final int BOOTLOADER_FLASH_OFFSET = 0x1000;

    /**
     * The IROM window spans 0x40b80000 - 0x40080000 = 0xb00000 bytes (11 MiB).
     */
    public static final int IROM_MAP_START = 0x40080000;
    public static final int IROM_MAP_END = 0x40b80000;
    /**
     * The DROM window spans 0x3f3f0000 - 0x3f000000 = 0x3f0000 bytes, 64 KiB short of 4 MiB.
     */
    public static final int DROM_MAP_START = 0x3f000000;
    public static final int DROM_MAP_END = 0x3f3f0000;

    /**
     * The ranges overlap, so one address can lie in several named regions. For example, 0x3ffb0000
     * falls in BYTE_ACCESSIBLE, MEM_INTERNAL and DRAM, and 0x3f500000 in both DROM and
     * EXTRAM_DATA.
     */
    public static final MemoryMap[] MEMORY_MAP = {
            MemoryMap.build(0x00000000, 0x00010000, "PADDING"),
            MemoryMap.build(0x3f000000, 0x3ff80000, "DROM"),
            MemoryMap.build(0x3f500000, 0x3ff80000, "EXTRAM_DATA"),
            MemoryMap.build(0x3ff9e000, 0x3ffa0000, "RTC_DRAM"),
            MemoryMap.build(0x3ff9e000, 0x40000000, "BYTE_ACCESSIBLE"),
            MemoryMap.build(0x3ff9e000, 0x40072000, "MEM_INTERNAL"),
            MemoryMap.build(0x3ffb0000, 0x40000000, "DRAM"),
            MemoryMap.build(0x40000000, 0x4001a100, "IROM_MASK"),
            MemoryMap.build(0x40020000, 0x40070000, "IRAM"),
            MemoryMap.build(0x40070000, 0x40072000, "RTC_IRAM"),
            MemoryMap.build(0x40080000, 0x40800000, "IROM"),
            MemoryMap.build(0x50000000, 0x50002000, "RTC_DATA")
    };

    /**
     * Each offset below is added to SPI_REG_BASE; for example, the W0 register is at 0x3f402000 +
     * 0x58 = 0x3f402058. These are instance fields, reached through the getters further down.
     */
    public final int SPI_REG_BASE = 0x3f402000;
    public final int SPI_USR_OFFS = 0x18;
    public final int SPI_USR1_OFFS = 0x1c;
    public final int SPI_USR2_OFFS = 0x20;
    public final int SPI_MOSI_DLEN_OFFS = 0x24;
    public final int SPI_MISO_DLEN_OFFS = 0x28;
    public final int SPI_W0_OFFS = 0x58;

    public final int EFUSE_BASE = 0x3f41a000;
    /**
     * Built from this class's own EFUSE_BASE field, so it is always 0x3f41a030 here. A subclass
     * relocates the efuse reads by overriding EFUSE_RD_REG_BASE(), not by changing this field.
     */
    public final int EFUSE_RD_REG_BASE = EFUSE_BASE + 0x030;
    /**
     * Bit 19 (0x80000), tested against BLOCK0 word 0 in get_encrypted_download_disabled.
     */
    public final int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT = 1 << 19;

    /**
     * Key purposes: XTS-AES-256 key halves 1 and 2, XTS-AES-128 key.
     */
    public final int PURPOSE_VAL_XTS_AES256_KEY_1 = 2;
    /**
     * These are compared with the 4-bit values from get_key_block_purpose, which range over 0 to
     * 15.
     */
    public final int PURPOSE_VAL_XTS_AES256_KEY_2 = 3;
    public final int PURPOSE_VAL_XTS_AES128_KEY = 4;

    /**
     * The ROM keeps the number of the UART device it boots from here; 2 is the USB (CDC) one.
     */
    public final int UARTDEV_BUF_NO = 0x3ffffd14;
    public final int UARTDEV_BUF_NO_USB = 2;
    /**
     * Boxed so that null can mean "not read yet". Once set, it is never cleared for the life of
     * this object.
     */
    private Boolean uses_usb;

    /**
     * ENTRY is 0x754 bytes past TEXT_START.
     */
    private final int TEXT_START = 0x40028000;
    private final int DATA_START = 0x3ffe2bf4;
    private final int ENTRY = 0x40028754;
    /**
     * Hex text, returned unchanged by ROM_TEXT().
     */
    private final String ROM_TEXT = "080000601c00006000000060ac2bfe3f1000006036410021faffc02000380241f9ffc0200028042020949ce2060500000041f5ff81f6ffc02000a8048808a0a074e008000b226602e786f4ff21f1ffc0200039021df000005420403f5430403f36410091fdffc0200088098080245648ff91faffc0200088098080245648ff1df00000002c20403f0020403f00000008364100e5fcff21fbff0c08c02000890291fbff81f9ffc02000926800c0200098085679ffc0200088027cf28022302020041df0000000004036410065fcff169aff81edff91fcffc020009908c0200098085679ff1df0000000008000000000019800fe3fffffff000420403f36410021fcff3842162306a5f8ff16ca0588420cf90c0387a90c88229088100c1980398330307465faffa5f3ff882291f2ff40881187391f91edffcc1391ecffa1efffc02000890a81d1ffc020009908c0200098085679ff1c090c183089933d0888423088c0894288223a3839221df09000fe3f0880fd3f80800000848000004040000048c0fd3f9400fe3f364100b1f8ff20a074e5e00096ea0581f6ff91f6ffa0a074909880c02000b2290091f3ff908880c020009218009090f41bc9c0c0f4c02000c258009a9bc02000a24900c0200092180081eaff9090f48080f487994681e4ff91e5ffa1e8ff9a98c02000c809b1e4ff879c194602007ce8871ae14609000000c02000890ac02000b909460200c02000b90ac02000890991d8ff9a880c09c020009258001df00000f8fcff3f84320140c0f10040b4f100409032014036410031faff9c22a80381f9ffe00800a2a20081f8ffe00800060400a2a20081f6ffe00800a80381f5ffe008001df000f02bfe3fb02bfe3f8c31014036410021fcff81eaffc802a808b1faff81fbffe008000c0889021df014fdff3f402b014036410081fdff82080066280981f1ff88088c18a5fcff0c0a81f9ffe008001df0282b0140364100ad0221f3ff22020066223291e7ff88091b28290991e6ff0c028a99a2490082c8c10c19802983208074cc8822af402aaaa089838cd8e5f7ff06020000000081eeffe008001df000000036410082a0c0ad0287920da2a0db65faffa2a0dc460300000082a0db87920565f9ffa2a0dde5f8ff1df000003641003a3206020000a202001b2265fcff3792f41df00000364100a2a0c0a5f6ff1df000a82bfe3fa42bfe3f00320140ec310140303301403661007cc8ad0287932d31abffc6050000a8030c1cbd0181f7ffe00800811fffa201008808e00800a80381f3ffe00800e61addc60a0000006603260c03cd010c2b32610081eeffe00800980181e8ff37990da808661a0831e6ffc02000a2430099081df0cc7101403641004145ff583450336316f30358145a53505c41860000a5d0ff8844a61804882487a5f225c9ff169affa814cd03bd0281f2ffe00800a0a0748c3a22a0c4295428143a22291428343032c039341df070e2fa3f0820403f0000400084620140a462014036610025c2ff31f9ff10b12030a32081faffe008004d0a0c12ecba880192a200908810890165c6ff91f2ffa1f2ffc020008809a08820c020008909b801ad0381efffe00800a024831df00000ff0f00003641008118ff92a001924800309c4192680291faff32680129383030b49a222a33303c410c022958394865f8ff2d0a8c1a22a0c51df0000000100000581000006c5200408c7201408c5200400c530040362121a2d11081faffe00800860a00000051f5ffbd01504363cd04ad0281f5ffe00800a0a074fc2acd04bd01a2d11081f2ffe008004a224033c05633fda1ebffb2d1101aaa81edffe00800a1e8ff1c0b1aaaa5e0ff2d03060100000022a0631df00000006c10000068100000701000007410000078100000f02b014036412161fbff81fbff106680426600414bff10888062d1100c0a7204005908a2661a662706e5cbff060200002c0a812bffe0080051efff71cdff1a55580557b702c63d00ad0681cbffe0080081ebff71e6ff1a887a510c04590846270081e4ff4073c01a88880810b120707863cd0720a22081c1ffe00800a0a0748cda71dbff0c055266167a71460d000000a5d6ff70b720ad01a5d4ff25d6ffcd0710b12060a62081b6ffe008007a227a4437b4cd81d1ff5074c01a8888088737a046efff000c0aa2466c81ccff1a88a2280081cbffe0080056eafeb1a6ffa2066c1abba59600f7ea0df6450a5ab7a24b001b5586f3ff00b2affeb79ac766450852261a37b50257b4a7a19bffbd061aaa819dffe0080065ceffa197ff1c0b10aa8025ccffa5cdff3106ff2203006622070c1a65bbff060200a2a02081e8fee008001df000000000fd3f4f484149f42bfe3f88810240483c01407083024008000860148002400c0000603840403fffff000000000100102700002881403f000000808c80000010400000004000000000fd3f0400fd3f14000060f0ffff00f42bfe3f0800fd3fb000fe3f5cf20040d0f10040a4f10040d432014058320140a0e40040047001400075014088d8004080490140e8350140ec3b014080000140ec7001406c7101400c7101408429014078760140e077014094760140003000406800014036c10021d1ff0c0a22610842a00081e6ffe0080021ccff31cdff0601004262004b223732f765bdff0c4ba2c12065bbffa5bcff317afe217afe41c5ff2a23c020003902211dfe490221befeb20200662b6221a0fec1edfea8020c1581effee008000c9c3c0b0c0a81d1ffe00800b1b9ffc2a000a2a00981ceffe00800a2a2008197fee00800b1b4ffa80281caffe00800a8028191fee00800a80281c7ffe0080041afffc020002804502220c020002904060a0000b1abff0c0c0c5a81bdffe0080041a8ff52a101c0200028042c0a502220c0200029048181fee0080081b8ffe0080021a1ffc020002802ccba1cc440221022c2f80c1420a4830c0b81b1ffe00800f19affd11bffc19affb123fee2a1000c0a81acffe00800219aff4120fe2a3352d42b46160000000081b8fec02000620800606074167604a2a200c020002248008167fee00800a18bff819fffe00800819fffe008007188ff7ce8c020006807a187ff806610c0200069078199ffe008008198ffe0080020a2208197ffe00800c0200028031602fac0200028030c070c16c0200079036241106202010c2862411182510979512696071c3777161dc607006202037202028066117066206646106822c02000680669510601001c26625109a5a2ff0c8ba2c110a5a0ff8202036202028088116088206167ff6060f487b612a2a0c0259cffa2a0eee59bffe59fff06dfff006202010cd777960286b40067375666660246ed00f67620663602868400f64608662602c6670006280066460246980066560206c9004624000c9777960286ac00673710667602c6ca00668602862000c61d00000066960246bc000cb77796024694000619001c3777960206500067372b66b602c65e001c0767370c0cf70c0f779602864400c610001c17779602c667001c27779602067e00860b000072a0d277960286400067370f72a0d077165772a0d17716688604000072a0d377960286600172a0d47796024659000c0f72a0ff46c6002c460c0f72a0c067180206c3006d0ff9510c77ad06e58cffad06658cffa590ff6590ff0c8ba2c11072c7ff258eff5617fe8626000c1756e82d82610e8132ffe0080088e1a0788346b300002688040c1706b1006222027222037086208080b456b8fee59aff7066809c1a06f8ff00a0ac418126ffe00800563afd72d7f070a6c0cc2706860000a080f45618fe460400a0a0f5811fffe00800562afb81fffe8077c081fefe70a6c07738e4860300a0ac418116ffe00800564af972d7f070a6c056a7fe0676000072a0c02688028692000c0f7d0fc6900026b8f5c668000c1726b802c68c00b832a82262a000659cffa07683c6880072a00126b80286860081edfe622204f2a00072a0c267b802868200b852a8220c16e594ff0c07a07693c67d0092a00166b83062220481e2fef2a00072a0c267b8024678007832b852a82270768299d1e591ff6160fd0c0898d1896662d62b7926a098837d09c66e000000615afd0c0f92060072a0c6f79902866a007856682282c8f08066c092a0c060799362a0ef86020000fa929209181bff906630872ff29202058202048099118099208202060c0f0088119098208202078088019088208066c082a0c16078938656006141fd72a0c6820600fd0816c81488360c0f72a0c8f71802c64f008246007856464d001c860c0f0c17671802c64a00f872e862d852c842b832a82281bdfee00800fd0a0c0af07a83c6430000000c17264802c64000a8220c0b81b4fee00800061f0080a0340c0f72a0c0f71a02863a008064418b928d0a7cfb060e0000a83989e199d1b9c181abfee0080098d188e17829a819c809a0a710b8c126070dc02000d80c707b30d0771070aa20c02000a90c1b8892c9106738c40695ff6648028693ff0c0f72a0c04624000c1726b802c621006189fe8852782289066188fe79060c07061d00c184fe0c0fd80c0c1782c8f06d0f806793d07f9370661072a0c6f79659b17efe72a0c9e80b873e4e80901472a0c0f799450c1f860200009a6268664b99690a6d0f907ec09aad8739ed16f6dda90c790b0676ff00000c1766881a616ffe780616270072a0c80c0aa906616afea9060c1670a6937d0a0c0f70a074f2610c255cfff2210cf0a074a55bffa55fff5677b762020182a00f871643673814664602867d0066660246830026360246d6fe4623001c27779602c6770067370b1c17779602c6400006d0fe0072a0d277165f72a0d477960206200046cbfe000000813afd62080066260286c7fe8832a144fe682282610e8157fee008002148fe9149fec02000280288e120b435c02211902210202b20802282ad0760b2c28155fee00800a2a3e8814bfee00800c6b6fe0000d22205c22204b22203a8222575ff06b2feb2020362020280bb1160bb20b2cbf0a2c218a55bff06acfe006202037202028066117066208144fee0080071aefc62c6f0883780666316f6a888178a86808c4186010089e1a52aff88e1922704a61904982797a8ede522ff169affa2270160c620b2c2188135fee00800164a0022a0c4295728176a22291728376062c06937812ffee008000690fe0072020382020280771180772062c21872c7f00c19062100008111fe21b0fce22800726107e022c022610628250c1927b7010c3989e199d1e9c1e522ff98d12108fee8c1a108febd069901f2c118dd02c2c11c8119fee008009d0ab825a87188e1a0bbc0b925a077c0b808aa66a861aabb0ba9a0a920b908a0af0520bbc0cc9ac2db800c1dc0ad83161a0120a22082610e92610d254bff88e198d1290828348ca7908f319088c0d6280056b2f6d6890062a0c76954860000008c498cb20660fe0016c29722a0c886000022a0c92954865bfe28225692962533ffa1d6fd81ebfde0080081f6fde008000655fe000000283216c2946531ffa2a3e881e3fde00800e00200864efe0000001df000003641009d0282a0c0280387990fcc320c128607000c0229037ce2860e00261207262216860300000082a0db8029238799260c2229037cf246070022a0dc2799080c1229032d0886030082a0dd7cf28799060c12290322a0db1df00000";
    /**
     * Returned unchanged by ROM_DATA().
     */
    private final String ROM_DATA = "0800fd3f";

    public ESP32S2ROM(EspSerialPort _portSerial, int baud, boolean trace_enabled, EspUploaderLogger logger) {
        // All port setup is left to ESP32ROM; uses_usb stays null until uses_usb() first runs.
        super(_portSerial, baud, trace_enabled, logger);
    }

    /**
     * Word n of BLOCK1 (EFUSE_RD_MAC_SPI_SYS_n): the MAC is words 0 and 1.
     */
    int read_block1(int n) {
        // Here the base plus 0x14 is 0x3f41a044. For n = 3 the read goes to 0x3f41a044 + 12 =
        // 0x3f41a050. n is not range-checked.
        return read_reg(EFUSE_RD_REG_BASE() + 0x14 + 4 * n);
    }

    @Override
    public int read_efuse(int index) {
        // Index 1 reads 0x3f41a034 and index 2 reads 0x3f41a038: the two words that hold the key
        // purposes. The index is not range-checked.
        return read_reg(EFUSE_RD_REG_BASE() + 4 * index);
    }

    /**
     * PKG_VERSION: bits 21-24 of BLOCK1 word 3.
     */
    @Override
    public int get_pkg_version() {
        // For example, if word 3 is 0x00400000, shifting right by 21 gives 2, and masking with
        // 0x0f keeps 2, so the chip is an ESP32-S2FH4.
        return (read_block1(3) >> 21) & 0x0f;
    }

    /**
     * WAFER_VERSION: bits 18-20 of BLOCK1 word 3.
     */
    @Override
    public int get_chip_revision() {
        // For example, if word 3 is 0x00040000 (bit 18 set), the revision is 1. The 0x07 mask
        // limits the result to 0 through 7.
        return (read_block1(3) >> 18) & 0x07;
    }

    @Override
    public int get_crystal_freq() {
        // This is a constant, so no register is read.
        return 40; // the XTAL is fixed to 40MHz
    }

    @Override
    public String get_chip_description() {
        String[] names = {"ESP32-S2", "ESP32-S2FH2", "ESP32-S2FH4"};
        int pkg_version = get_pkg_version();
        // The version is masked to 0 through 15, so it is never negative. Values 3 to 15 fall past
        // the array and give "unknown ESP32-S2", producing text such as "unknown ESP32-S2
        // (revision 1)".
        String chip_name = pkg_version < names.length ? names[pkg_version] : "unknown ESP32-S2";
        return chip_name + " (revision " + get_chip_revision() + ")";
    }

    @Override
    public String[] get_chip_features() {
        int pkg_version = get_pkg_version();
        // Version 1 gives "Embedded Flash 2MB" and version 2 gives "Embedded Flash 4MB". Every
        // other version reports only WiFi.
        if (pkg_version == 1 || pkg_version == 2)
            return new String[]{"WiFi", "Embedded Flash " + (pkg_version * 2) + "MB"};
        return new String[]{"WiFi"};
    }

    @Override
    public String read_mac() {
        int mac0 = read_block1(0);
        // Only the low 16 bits of word 1 belong to the MAC; the upper bits are dropped.
        int mac1 = read_block1(1) & 0xffff;
        // Bytes run from most to least significant: word 1's two bytes, then word 0's four. With
        // mac1 = 0x7cdf and mac0 = 0xa1b2c3d4 the order is 7c, df, a1, b2, c3, d4. Each (byte)
        // cast keeps the low 8 bits of its shift.
        byte[] bytes = new byte[]{
                (byte) (mac1 >> 8), (byte) mac1,
                (byte) (mac0 >> 24), (byte) (mac0 >> 16), (byte) (mac0 >> 8), (byte) mac0
        };
        // Each byte is passed to _d2h and the six results are joined with colons.
        return _d2h(bytes[0]) + ":" + _d2h(bytes[1]) + ":" + _d2h(bytes[2]) + ":" + _d2h(bytes[3]) + ":" + _d2h(bytes[4]) + ":" + _d2h(bytes[5]);
    }

    /**
     * uses_usb() calls this getter and UARTDEV_BUF_NO_USB() instead of the fields, so a subclass
     * can change both values by overriding the getters.
     */
    int UARTDEV_BUF_NO() {
        return UARTDEV_BUF_NO;
    }

    int UARTDEV_BUF_NO_USB() {
        return UARTDEV_BUF_NO_USB;
    }

    /**
     * Read once, from the ROM (which refuses in secure download mode): the stub loader asks this
     * loader again after the stub has taken over the port.
     */
    @Override
    public boolean uses_usb() {
        if (uses_usb == null)
            uses_usb = !secure_download_mode && read_reg(UARTDEV_BUF_NO()) == UARTDEV_BUF_NO_USB();
        return uses_usb;
    }

    @Override
    public ESPLoader run_stub() {
        // The result is discarded; the call exists only so the cache is filled before
        // super.run_stub() switches to the stub.
        uses_usb();
        return super.run_stub();
    }

    /**
     * Each key purpose is 4 bits: keys 0 and 1 at bits 24 and 28 of BLOCK0 word 1, keys 2 to 5 at
     * bits 0, 4, 8 and 12 of word 2.
     */
    private int get_key_block_purpose(int block) {
        // Six key blocks, so any number outside 0 to 5 throws before an efuse is read.
        if (block < 0 || block > 5)
            throw new RuntimeException("Valid key block numbers must be in range 0-5");
        int word = block < 2 ? read_efuse(1) : read_efuse(2);
        // For example, block 1 uses word 1 with shift 28, which is bits 28 to 31. Block 4 uses
        // word 2 with shift 8. The & 0xf also clears the sign bits that >> copies in when shift is
        // 28.
        int shift = block < 2 ? 24 + 4 * block : 4 * (block - 2);
        return (word >> shift) & 0xf;
    }

    /**
     * Valid when a key block holds an XTS-AES-128 key, or both halves of an XTS-AES-256 key.
     */
    @Override
    public boolean is_flash_encryption_key_valid() {
        boolean key_1 = false, key_2 = false;
        // Each pass makes one efuse read, so the loop costs up to six reads. It stops at the first
        // XTS-AES-128 key; otherwise it records which 256-bit halves it has seen anywhere. For
        // example, purpose 2 in block 0 and purpose 3 in block 3 give true, while purpose 2 alone
        // gives false.
        for (int k = 0; k < 6; k++) {
            int purpose = get_key_block_purpose(k);
            if (purpose == PURPOSE_VAL_XTS_AES128_KEY)
                return true;
            key_1 |= purpose == PURPOSE_VAL_XTS_AES256_KEY_1;
            key_2 |= purpose == PURPOSE_VAL_XTS_AES256_KEY_2;
        }
        return key_1 && key_2;
    }

    @Override
    public int get_flash_crypt_config() {
        return -1;
    }

    @Override
    public boolean get_encrypted_download_disabled() {
        // Reads BLOCK0 word 0 (0x3f41a030 here) and tests bit 19. True means that bit is set.
        return (read_reg(EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG()) & EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT()) != 0;
    }

    @Override
    public void override_vddsdio(String new_voltage) {
        // Always throws. This matches OVERRIDE_VDDSDIO_CHOICES() returning no choices.
        throw new NotImplementedInROMError(this, "VDD_SDIO overrides are not supported for " + CHIP_NAME());
    }

    @Override
    public Class<?> CLASS_NAME() {
        return ESP32S2ROM.class;
    }

    @Override
    public Class<?> STUB_CLASS() {
        return ESP32S2StubLoader.class;
    }

    @Override
    public Class<?> BOOTLOADER_IMAGE() {
        return ESP32S2FirmwareImage.class;
    }

    @Override
    public String CHIP_NAME() {
        return "ESP32-S2";
    }

    @Override
    public int IMAGE_CHIP_ID() {
        return IMAGE_CHIP_ID;
    }

    @Override
    public int CHIP_DETECT_MAGIC_VALUE() {
        return CHIP_DETECT_MAGIC_VALUE;
    }

    @Override
    public int BOOTLOADER_FLASH_OFFSET() {
        return BOOTLOADER_FLASH_OFFSET;
    }

    @Override
    public int IROM_MAP_START() {
        return IROM_MAP_START;
    }

    @Override
    public int IROM_MAP_END() {
        return IROM_MAP_END;
    }

    @Override
    public int DROM_MAP_START() {
        return DROM_MAP_START;
    }

    @Override
    public int DROM_MAP_END() {
        return DROM_MAP_END;
    }

    @Override
    public MemoryMap[] MEMORY_MAP() {
        return MEMORY_MAP;
    }

    @Override
    public String[] OVERRIDE_VDDSDIO_CHOICES() {
        // A new, empty array on every call.
        return new String[0];
    }

    @Override
    public int FLASH_ENCRYPTED_WRITE_ALIGN() {
        // Encrypted writes are aligned to 16 bytes.
        return 16;
    }

    @Override
    public int UART_CLKDIV_REG() {
        // This and DR_REG_SYSCON_BASE() return literal addresses, with no backing field.
        return 0x3f400014;
    }

    @Override
    public int DR_REG_SYSCON_BASE() {
        return 0x3f426000;
    }

    @Override
    public int EFUSE_RD_REG_BASE() {
        return EFUSE_RD_REG_BASE;
    }

    /**
     * DIS_DOWNLOAD_MANUAL_ENCRYPT is a bit of BLOCK0 word 0.
     */
    @Override
    public int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG() {
        // Same address as the BLOCK0 base, so the bit is read from word 0.
        return EFUSE_RD_REG_BASE();
    }

    @Override
    public int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT() {
        return EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT;
    }

    @Override
    public int SPI_REG_BASE() {
        return SPI_REG_BASE;
    }

    @Override
    public int SPI_USR_OFFS() {
        return SPI_USR_OFFS;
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
    public int SPI_W0_OFFS() {
        return SPI_W0_OFFS;
    }

    @Override
    public int SPI_MOSI_DLEN_OFFS() {
        return SPI_MOSI_DLEN_OFFS;
    }

    @Override
    public int SPI_MISO_DLEN_OFFS() {
        return SPI_MISO_DLEN_OFFS;
    }

    @Override
    public int TEXT_START() {
        return TEXT_START;
    }

    @Override
    public int DATA_START() {
        return DATA_START;
    }

    @Override
    public int ENTRY() {
        return ENTRY;
    }

    @Override
    public String ROM_TEXT() {
        return ROM_TEXT;
    }

    @Override
    public String ROM_DATA() {
        return ROM_DATA;
    }
}
