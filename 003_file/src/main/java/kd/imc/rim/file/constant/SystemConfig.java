package kd.imc.rim.file.constant;

/**
 * 系统配置
 */
public class SystemConfig {

    // 二进制数据编码
    public static final String CHARSET = "UTF-8";
    // 验签二维码编码版本
    public static final String QRCODE_VERSION = "01";
    // 二维码宽度，单位px
    public static final int IMAGEWIDTH = 75;
    // 二维码高度，单位px
    public static final int IMAGEHEIGHT = 75;
}
