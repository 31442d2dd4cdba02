package com.rallaria.linkbell.sdk;

/**
 * Build-wide settings of the SDK: the vendor the app is built for and the product names shown on
 * the device pickers. OEM_VENDOR is the only value a host app may change; it must be one of the
 * VENDOR_* names and is compared with equals().
 */
public class LinkBellSdkConfig
{
    public static final String VENDOR_NONE = "None";
    public static final String VENDOR_YLT = "YLT";
    public static final String VENDOR_ANGOO = "Angoo";
    public static final String VENDOR_PUREBELL = "PureBell";
    public static final String VENDOR_NVDP = "NVDP";
    public static final String VENDOR_KODAK = "Kodak";
    public static final String VENDOR_BESTHOME = "BestHome";
    public static final String VENDOR_ACEVIEWER = "AceViewer";
    public static final String VENDOR_TEST_TOOL = "TestTool";
    public static final String VENDOR_IPLINK = "IPLink";
    public static final String VENDOR_METZLER = "Metzler";
    public static final String VENDOR_SAFE2HOME = "Safe2Home";
    public static final String VENDOR_THINK_PROTECTION = "ThinkProtection";
    public static final String VENDOR_ZJT = "ZJT";

    /** The vendor this app is built for; a host app may set it before the first screen opens. */
    public static String OEM_VENDOR = VENDOR_NONE;

    /** Also the first part of a device's own Wi-Fi name in AP mode: PRODUCT_NAME + "_" + uid. */
    public static final String PRODUCT_NAME = "LinkBell";
    public static final String PRODUCT_NAME_C1 = "C1";
    public static final String PRODUCT_NAME_C2 = "C2";
    public static final String PRODUCT_NAME_LINKCAM_A6 = "A6";
    public static final String PRODUCT_NAME_LINKBELL_M8 = "M8";
    public static final String PRODUCT_NAME_LINKBELL_M6 = "M6";
    public static final String PRODUCT_NAME_LINKBELL_M6_PUREBELL = "M6 PureBell";
    public static final String PRODUCT_NAME_STATION = "Station";
    public static final String PRODUCT_NAME_YIETE_SMOKE_DETECTOR_CAM = "Smoke Detector Cam";
    public static final String PRODUCT_NAME_YIEYE_PHOTO_FRAME = "Photo Frame";
    public static final String PRODUCT_NAME_YIEYE_WALL_CLOCK = "Wall Clock";
    public static final String PRODUCT_NAME_YIEYE_DIGITAL_CLOCK = "Digital Clock";
    public static final String PRODUCT_NAME_YIEYE_OTHER_CAM = "Other Cam";
    public static final String PRODUCT_NAME_NVDP_DOORBELL = "Doorbell";
    public static final String PRODUCT_NAME_NVDP_CAM1 = "Cam1";
    public static final String PRODUCT_NAME_NVDP_CAM2 = "Cam2";
    public static final String PRODUCT_NAME_KODAK_W101 = "W101";
    public static final String PRODUCT_NAME_KODAK_W101SP = "W101SP";
    public static final String PRODUCT_NAME_THINK_PROTECTION_C1 = "C1";
    public static final String PRODUCT_NAME_THINK_PROTECTION_D1 = "D1";
    public static final String PRODUCT_NAME_IPLINK_123985 = "123985";
    public static final String PRODUCT_NAME_METZLER_VDM8 = "VDM8";
    public static final String PRODUCT_NAME_METZLER_A6_BAT = "A6 Bat";
    public static final String PRODUCT_NAME_METZLER_A6_SOLAR = "A6 Solar";
    public static final String PRODUCT_NAME_METZLER_A6_Li = "A6 Li";

    /** With the test-tool vendor, the device with this UID stays in the list (no delete button). */
    public static final String TEST_UUID = "TEST-000000-TTTTT";
}
