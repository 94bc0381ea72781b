package com.quamenix.application.rom;

import com.quamenix.application.ESPLoader;
import com.quamenix.application.exception.NotImplementedInROMError;
import com.quamenix.application.firmwareimage.ESP32FirmwareImage;
import com.quamenix.application.help.MemoryMap;
import com.quamenix.application.logger.EspUploaderLogger;
import com.quamenix.application.rom.stubloader.ESP32StubLoader;
import com.quamenix.application.transport.EspSerialPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ESP32 ROM loader, and the base of the ESP32 family. The public static fields are read by
 * reflection (Esptool, ImageSegment, the firmware images); subclasses hide them with their own.
 */
public class ESP32ROM extends ESPLoader {

    public static final int IMAGE_CHIP_ID = 0;
    public static final int CHIP_DETECT_MAGIC_VALUE = 0x00f01d83;
    public static final int BOOTLOADER_FLASH_OFFSET = 0x1000;
    public static final int ESP_IMAGE_MAGIC = 0xe9;

    public static final int IROM_MAP_START = 0x400d0000;
    public static final int IROM_MAP_END = 0x40400000;
    public static final int DROM_MAP_START = 0x3f400000;
    public static final int DROM_MAP_END = 0x3f800000;

    public static final MemoryMap[] MEMORY_MAP = {
            MemoryMap.build(0x00000000, 0x00010000, "PADDING"),
            MemoryMap.build(0x3f400000, 0x3f800000, "DROM"),
            MemoryMap.build(0x3f800000, 0x3fc00000, "EXTRAM_DATA"),
            MemoryMap.build(0x3ff80000, 0x3ff82000, "RTC_DRAM"),
            MemoryMap.build(0x3ff90000, 0x40000000, "BYTE_ACCESSIBLE"),
            MemoryMap.build(0x3ffae000, 0x40000000, "DRAM"),
            MemoryMap.build(0x3ffe0000, 0x3ffffffc, "DIRAM_DRAM"),
            MemoryMap.build(0x40000000, 0x40070000, "IROM"),
            MemoryMap.build(0x40070000, 0x40078000, "CACHE_PRO"),
            MemoryMap.build(0x40078000, 0x40080000, "CACHE_APP"),
            MemoryMap.build(0x40080000, 0x400a0000, "IRAM"),
            MemoryMap.build(0x400a0000, 0x400bfffc, "DIRAM_IRAM"),
            MemoryMap.build(0x400c0000, 0x400c2000, "RTC_IRAM"),
            MemoryMap.build(0x400d0000, 0x40400000, "IROM"),
            MemoryMap.build(0x50000000, 0x50002000, "RTC_DATA")
    };

    /**
     * Size codes of the image header (high nibble of byte 3). The ESP32 itself maps 16MB at most;
     * the larger codes serve the later chips that inherit this table.
     */
    public static final Map<String, Integer> FLASH_SIZES = new HashMap<>();
    /**
     * Frequency codes of the image header (low nibble of byte 3).
     */
    public static final Map<String, Integer> FLASH_FREQUENCY = new HashMap<>();

    static {
        String[] sizes = {"1MB", "2MB", "4MB", "8MB", "16MB", "32MB", "64MB", "128MB"};
        for (int i = 0; i < sizes.length; i++)
            FLASH_SIZES.put(sizes[i], i << 4);
        FLASH_FREQUENCY.put("80m", 0xf);
        FLASH_FREQUENCY.put("40m", 0x0);
        FLASH_FREQUENCY.put("26m", 0x1);
        FLASH_FREQUENCY.put("20m", 0x2);
    }

    public static final String[] OVERRIDE_VDDSDIO_CHOICES = {"1.8V", "1.9V", "OFF"};

    public final int SPI_REG_BASE = 0x3ff42000;
    public final int SPI_USR_OFFS = 0x1c;
    public final int SPI_USR1_OFFS = 0x20;
    public final int SPI_USR2_OFFS = 0x24;
    public final int SPI_MOSI_DLEN_OFFS = 0x28;
    public final int SPI_MISO_DLEN_OFFS = 0x2c;
    public final int SPI_W0_OFFS = 0x80;

    /**
     * BLOCK0 read words 0-6 (EFUSE_BLK0_RDATA0..6). The MAC is in words 1 and 2.
     */
    public final int EFUSE_RD_REG_BASE = 0x3ff5a000;
    public final int EFUSE_BLK1_RDATA0 = 0x3ff5a038;
    public final int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG = EFUSE_RD_REG_BASE + 0x18;
    public final int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT = 1 << 7;
    public final int DR_REG_SYSCON_BASE = 0x3ff66000;

    private final int TEXT_START = 0x400be000;
    private final int DATA_START = 0x3ffdeba8;
    private final int ENTRY = 0x400be5ac;
    private final String ROM_TEXT = "0800f43f1c00f43f0000f43fa4ebfd3f1000f43f36410021faffc02000380241f9ffc0200028042020749ce2060500000041f5ff81f6ffc02000a8048808a0a074e008000b226602e786f4ff21f1ffc0200039021df00000f820f43ff830f43f36410091fdffc0200088098080245648ff91faffc0200088098080245648ff1df00000001020f43f0020f43f00000008364100e5fcff21fbff0c08c02000890291fbff81f9ffc02000926800c0200098085679ffc0200088027cf28022302020041df0000000004036410065fcff169aff81edff91fcffc020009908c0200098085679ff1df00000000080000000000198c0fd3fffffff000420f43f36410021fcff3842162306a5f8ff16ca0588420cf90c0387a90c88229088100c1980398330307465faffa5f3ff882291f2ff40881187391f91edffcc1391ecffa1efffc02000890a81d1ffc020009908c0200098085679ff1c090c183089933d0888423088c0894288223a3839221df090c0fd3f0840fd3f8080000084800000404000004880fd3f94c0fd3f364100b1f8ff20a074a5b70096ea0581f6ff91f6ffa0a074909880c02000b2290091f3ff908880c020009218009090f41bc9c0c0f4c02000c258009a9bc02000a24900c0200092180081eaff9090f48080f487994681e4ff91e5ffa1e8ff9a98c02000c809b1e4ff879c194602007ce8871ae14609000000c02000890ac02000b909460200c02000b90ac02000890991d8ff9a880c09c020009258001df00000502d064036410041b0ff583450336316f30358145a53505c4186000065ebff8844a61804882487a5f2e5e3ff169affa814cd03bd0281f2ffe00800a0a0748c3a22a0c4295428143a22291428343032c039341df00820f43f0000400070e2fa3f48240640f0220640366100e5dcffad0181fcffe008003d0a0c12ecea880192a2009088108901a5e1ff91f2ffa1f3ffc020008809a08820c02000826900b22100a1efff81f0ffe00800a023831df00000ff0f00003641008184ff92a001924800309c4192680291faff32680129383030b49a222a33303c410c0229583948a5f8ff2d0a8c1a22a0c51df000002c92004036410082a0c0ad0287920ea2a0db81fbffe00800a2a0dc86030082a0db87920881f7ffe00800a2a0dd81f4ffe008001df00000003641003a3206020000a202001b22e5fbff3792f41df0000000100000581000007cda0540d82e06409cda05401cdb0540362121a2d11081faffe00800860a00000051f5ffbd01504363cd04ad0281f5ffe00800a0a074fc2acd04bd01a2d11081f2ffe008004a224033c05633fda1ebffb2d1101aaa81edffe00800a1e8ff1c0b1aaae5f7ff2d03060100000022a0631df0000000364100a2a0c081cbffe008001df000006c10000068100000701000007410000078100000fc670040d09200400868004036412161f9ff81f9ff1a6649061a8862d1100c042c0a590842661a81f6ffe0080051f1ff81ccff1a55580557b802063800ad0681caffe0080081edff71e9ff1a887a51590846260081e8ff4073c01a888808bd01707863cd07ad0281c1ffe00800a0a0748cca71dfff0c055266167a71060d0000a5f5ff70b720ad01e5ebff25f5ffcd0710b12060a62081b6ffe008007a227a4437b4ce81d5ff5074c01a8888088737a386efff000c0aa2466c81d0ff1a88a2280081d0ffe0080056eafeb1a6ffa2066c1abb658300f7ea0cf645095ab7a24b001b5586f3ffb2affeb79ac866450852261a37b50257b4a8a19bff60b62010aa80819dffe0080065edffa196ff1c0b1aaa65e3ffa5ecff2c0a81bcffe008001df000c0fc3f4f484149a8ebfd3f88e10b4014e00b400c00f43f3840f43fffff0000000001008c800000104000000040000000c0fc3f04c0fc3f102700001400f43ff0ffff00a8ebfd3f08c0fc3fb0c0fd3f7c680040ec670040588600406c2a064038320640142c0640cc2c06404c2c064034850040cc900040782e064030ef0540589200404c82004036c10021deff0c0a22610842a00081eeffe0080021d9ff31daff0601004262004b223732f7e5e0ff0c4ba2c12025d7ff25e0ff31e4fe21e4fe41d2ff2a23c020003902b1d1ff2186fe0c0c0c5a490281dfffe0080041cdff52a101c0200028042c0a502220c020002904817dffe0080081d8ffe0080021c6ffc020002802ccba1cc440221022c2f80c1420a4830c0b81d1ffe00800f1bfffd148ffc1bfffb1a8fee2a1000c0a81ccffe0080021bcff41a5fe2a3362d42b0c02c0200048031674ffc0200058030c14c0200029034241104205010c2742411172510929512694071c3777141e0608004205037205028044117044206644114825c0200048044951460100001c24425109a5d2ff0c8ba2c110e5c8ff42050372050280441170442071a0ff7070f447b712a2a0c0e5c3ffa2a0eea5c3ffe5cfff46dfff007205010cd997970286af0077395666670206e800f67720663702c68100f6470866270246670006280066470246950066570206c4004624000c99979702c6a700773910667702c6c500668702862000c61d00000066970246b7000cb99797024690000619001c3997970206500077392a66b702c65d001c0977390c0cf9ed02979702864400c610001c199797020665001c24479702067b00860b0092a0d2979702c6400077391092a0d097175b92a0d1971769c60400000092a0d397970286570192a0d4979702865600ed0272a0ff46c0002c49ed0272a0c097140206bd00295142a00720a220a5b4ff20a22025b4ff65c0ff65c0ffb2a008a2c1100b4465b6ff56f4fd46260000000c1756342c8164ffe00800a07483c6ad000000002684040c1706ab004225027225037094209090b456b9fe25a7ff7044809c1a06f8ff00a0ac418158ffe00800563afd72d7f070a4c0cc2706810000a080f45618fe460400a0a0f58151ffe00800562afb813bff8077c0913aff70a4c07739e4c6030000a0ac418148ffe00800563af972d7f070a4c056a7fec6700072a0c0268402868c00ed020c07c68a0026b4f5c6630072a00126b402868600b22503a2250265adff0609000072a00126b4020681009126ff42250420e22072a0c247b902067d00b855a8250c17e5a0ffa07283c678000c1966b42c4845a11cffed0272a0c247ba020674007835b855a82570748299e1659eff41fdfd98e1296442d42b7924a092837d09066b0091f8fded02a2090072a0c6160a1a7859982542c4f04099c0a2a0c0907a930c0a92a0ef86020000aab5b20b181baab09930472af2a2050542050480aa1140aa20420506ed02004411a0a420420507804401a044204099c042a0c190749386530041e0fded0292040072a0c6160914983472a0c85689139244007854064c00001c89ed020c17971402c64800e865f875d855c845b835a82581f8fee00800ed0aa072834642000c17264402c63f00a825bd0281f0fee00800061f000040a034ed0272a0c0568a0e40b4418b954d0a7cfc860e0000a83999e1b9c1c9d181ebfee0080098e1b8c17829a819d809a0a710c2210d26070ec02000e22d00707c30e0771070aa20c02000a90d1b4492c910b734c2069aff6644028698ffed0272a0c04623000c1726b402c6200041c7fe98557825990441c6fe79047d02061c00b1c2fe0c17c80b42c4f09d02409793c07293709910ed0272a0c656590581bcfe72a0c9d808473d4a40a01472a0c0561a047d0a0c1f4602007a9598694b77990a9d0f70edc07aac4737ed1629dfa90be908c67aff0c1766841741adfe78048c1772a0c829040c1a41a9fe70a28329047d0aed0270a074e2610c6585ffe2210ce0a074e584ff2591ff5607b942050172a00f771440473714664402467900666402c67f0026340286dcfe861f001c2777940286730047370b1c17779402063a0046d6fe0072a0d277144f72a0d477147346d2fe0000009835a18ffe582599e1819bfee00800418cfe818dfec02000480498e1407435c04411804410404720904482ad0250b4c28192fee00800a2a3e8818ffee0080006c1fe0000d22505c22504b22503a825258aff46bcfe00b2050342050280bb1140bb20b2cbf0a2c518656aff06b6fe4205037205028044117044207156fd42c4f0983790446316e4ab98179a94909c4106020092610ea554ff92210ea22704a61a04a827a7a9eba54cff169affa2270140c420b2c5188172fee00800164a0082a0c4895788174a88891788374048c04937c69cfe82050372050280881170882042c51882c8f00c15062000009157fe7159fd580989715077c0796178260c1a77b8010c3a89d199e1a9c1654dffa8c17150fea901a14ffebd04ed05f2c118dd07c2c11c8158fee008005d0ab826a87188d198e1a0bbc0b926a088c0b809aa44a861aabb0ba5a0a520b909a0af0570bbc0cc9ad2db800c1ed0ae8316ea00ad0789d199e1a55aff98e188d179099119fd78398ca8509f315099c0d6290056c7f6d6a5005114fd42a0c749554600008c359c07c66cfe16079b810ffd42a0c849584669fe00910cfd42a0c949594666fe004825563499ad028134fee00800a120fe812efee008008131fee00800465efe004835163497ad02812cfee00800a2a3e88126fee00800e004000657fe1df000003641009d0282a0c0280387990fcc320c128607000c0229037ce2860e00261207262216860300000082a0db8029238799260c2229037cf246070022a0dc2799080c1229032d0886030082a0dd7cf28799060c12290322a0db1df00000";
    private final String ROM_DATA = "08c0fc3f";

    public ESP32ROM(EspSerialPort _portSerial, int baud, boolean trace_enabled, EspUploaderLogger logger) {
        super(_portSerial, baud, trace_enabled, logger);
    }

    public int read_efuse(int index) {
        return read_reg(EFUSE_RD_REG_BASE + 4 * index);
    }

    /**
     * CHIP_VER_PKG is bits 9-11 of word 3, and CHIP_PACKAGE_4BIT (bit 2) its fourth bit.
     */
    public int get_pkg_version() {
        int word3 = read_efuse(3);
        return ((word3 >> 9) & 0x07) + (((word3 >> 2) & 0x01) << 3);
    }

    /**
     * Revision 1 sets bit 15 of word 3, revision 2 also bit 20 of word 5, revision 3 also bit 31
     * of APB_CTL_DATE (DR_REG_SYSCON_BASE + 0x7c).
     */
    public int get_chip_revision() {
        boolean rev1 = ((read_efuse(3) >> 15) & 1) != 0;
        boolean rev2 = ((read_efuse(5) >> 20) & 1) != 0;
        boolean rev3 = ((read_reg(DR_REG_SYSCON_BASE + 0x7c) >>> 31) & 1) != 0;
        if (!rev1)
            return 0;
        if (!rev2)
            return 1;
        return rev3 ? 3 : 2;
    }

    @Override
    public String get_chip_description() {
        int pkg_version = get_pkg_version();
        int chip_revision = get_chip_revision();
        boolean single_core = (read_efuse(3) & 1) != 0;
        String chip_name;
        switch (pkg_version) {
            case 0: chip_name = single_core ? "ESP32-S0WDQ6" : "ESP32-D0WDQ6"; break;
            case 1: chip_name = single_core ? "ESP32-S0WD" : "ESP32-D0WD"; break;
            case 2: chip_name = "ESP32-D2WD"; break;
            case 4: chip_name = "ESP32-U4WDH"; break;
            case 5: chip_name = chip_revision == 3 ? "ESP32-PICO-V3" : "ESP32-PICO-D4"; break;
            case 6: chip_name = "ESP32-PICO-V3-02"; break;
            default: chip_name = "unknown ESP32";
        }
        if (chip_revision == 3 && pkg_version <= 1)
            chip_name += "-V3";
        return chip_name + " (revision " + chip_revision + ")";
    }

    @Override
    public String[] get_chip_features() {
        List<String> features = new ArrayList<>();
        features.add("WiFi");
        int word3 = read_efuse(3);
        if ((word3 & (1 << 1)) == 0) // CHIP_VER_DIS_BT
            features.add("BT");
        features.add((word3 & 1) != 0 ? "Single Core" : "Dual Core"); // CHIP_VER_DIS_APP_CPU
        if ((word3 & (1 << 13)) != 0) // CHIP_CPU_FREQ_RATED, with CHIP_CPU_FREQ_LOW at bit 12
            features.add((word3 & (1 << 12)) != 0 ? "160MHz" : "240MHz");
        int pkg_version = get_pkg_version();
        if (pkg_version == 2 || pkg_version == 4 || pkg_version == 5 || pkg_version == 6)
            features.add("Embedded Flash");
        if (pkg_version == 6)
            features.add("Embedded PSRAM");
        if (((read_efuse(4) >> 8) & 0x1f) != 0) // ADC_VREF
            features.add("VRef calibration in efuse");
        if (((word3 >> 14) & 1) != 0)
            features.add("BLK3 partially reserved");
        String[] coding_schemes = {"None", "3/4", "Repeat (UNSUPPORTED)", "Invalid"};
        features.add("Coding Scheme " + coding_schemes[read_efuse(6) & 0x03]);
        return features.toArray(new String[0]);
    }

    @Override
    public String read_mac() {
        int mac0 = read_efuse(1);
        int mac1 = read_efuse(2) & 0xffff;
        byte[] bytes = new byte[]{
                (byte) (mac1 >> 8), (byte) mac1,
                (byte) (mac0 >> 24), (byte) (mac0 >> 16), (byte) (mac0 >> 8), (byte) mac0
        };
        return _d2h(bytes[0]) + ":" + _d2h(bytes[1]) + ":" + _d2h(bytes[2]) + ":" + _d2h(bytes[3]) + ":" + _d2h(bytes[4]) + ":" + _d2h(bytes[5]);
    }

    /**
     * FLASH_CRYPT_CONFIG is bits 28-31 of word 5.
     */
    @Override
    public int get_flash_crypt_config() {
        return (read_efuse(5) >> 28) & 0x0f;
    }

    @Override
    public boolean get_encrypted_download_disabled() {
        return (read_reg(EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG) & EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT) != 0;
    }

    /**
     * The flash encryption key lives in BLOCK1: it is valid when BLOCK1 is read-protected (bit 16
     * of word 0) or, readable, not all zero.
     */
    @Override
    public boolean is_flash_encryption_key_valid() {
        if ((read_efuse(0) & (1 << 16)) != 0)
            return true;
        for (int i = 0; i < 8; i++) {
            if (read_reg(EFUSE_BLK1_RDATA0 + 4 * i) != 0)
                return true;
        }
        return false;
    }

    @Override
    public void override_vddsdio(String new_voltage) {
        throw new NotImplementedInROMError(this, "VDD_SDIO overrides are only supported by the flasher stub");
    }

    @Override
    public Class<?> CLASS_NAME() {
        return ESP32ROM.class;
    }

    @Override
    public Class<?> STUB_CLASS() {
        return ESP32StubLoader.class;
    }

    @Override
    public Class<?> BOOTLOADER_IMAGE() {
        return ESP32FirmwareImage.class;
    }

    @Override
    public String CHIP_NAME() {
        return "ESP32";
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
    public Map<String, Integer> FLASH_SIZES() {
        return FLASH_SIZES;
    }

    @Override
    public String[] OVERRIDE_VDDSDIO_CHOICES() {
        return OVERRIDE_VDDSDIO_CHOICES;
    }

    @Override
    public boolean IS_STUB() {
        return false;
    }

    @Override
    public int FLASH_WRITE_SIZE() {
        return 0x400;
    }

    @Override
    public int STATUS_BYTES_LENGTH() {
        return 4;
    }

    @Override
    public boolean FPGA_SLOW_BOOT() {
        return false;
    }

    @Override
    public int FLASH_ENCRYPTED_WRITE_ALIGN() {
        return 32;
    }

    @Override
    public int UART_DATE_REG_ADDR() {
        return 0x60000078;
    }

    @Override
    public int UART_CLKDIV_REG() {
        return 0x3ff40014;
    }

    @Override
    public int XTAL_CLK_DIVIDER() {
        return 1;
    }

    @Override
    public int DR_REG_SYSCON_BASE() {
        return DR_REG_SYSCON_BASE;
    }

    @Override
    public int EFUSE_RD_REG_BASE() {
        return EFUSE_RD_REG_BASE;
    }

    @Override
    public int EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG() {
        return EFUSE_DIS_DOWNLOAD_MANUAL_ENCRYPT_REG;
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
