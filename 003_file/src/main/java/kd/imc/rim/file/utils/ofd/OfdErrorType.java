/*
 * Interface holding the ErrorCode constants for OFD processing, each pairing a numeric code with a
 * Chinese message. The leading digit groups the codes: 1xxx covers loading and extracting package
 * content, 2xxx covers digest and seal checks, and 3xxx covers image, QR code and PDF conversion.
 * OfdReadUtil raises LOAD_ERROR and EXTRACT_ERROR, and OfdSignUtil raises HASH_NOT_CORRECT from
 * here.
 */
package kd.imc.rim.file.utils.ofd;

import kd.bos.exception.ErrorCode;

public interface OfdErrorType {

    /**
     * General outcome pair, separate from the grouped failure codes below.
     */
    public static final ErrorCode SUCCESS = new ErrorCode("0000", "成功");
    public static final ErrorCode FAIL = new ErrorCode("9999", "失败");

    // 读取错误
    public static final ErrorCode LOAD_ERROR = new ErrorCode("1001", "文件格式不正确，加载失败");
    // 获取错误
    public static final ErrorCode EXTRACT_ERROR = new ErrorCode("1002", "文件内容格式不正确，获取数据失败");

    // 识别算法标识 不正确
    public static final ErrorCode HASH_IDENTIFIES_ERROR = new ErrorCode("2001", "摘要算法标识不正确，验证失败");
    // 摘要加密 失败
    public static final ErrorCode HASH_ERROR = new ErrorCode("2002", "摘要加密出现错误");
    // 摘要 不匹配
    public static final ErrorCode HASH_NOT_CORRECT = new ErrorCode("2003", "文件内容已被修改");
    // 获取签章公钥错误
    public static final ErrorCode PUBLIC_KEY_ERROR = new ErrorCode("2004", "获取签名公钥出现错误");
    // 验证签章错误
    public static final ErrorCode CHECK_SIGN_ERROR = new ErrorCode("2005", "签章验证出现错误");
    // 签章值不匹配
    public static final ErrorCode SIGN_NOT_CORRECT = new ErrorCode("2006", "签章值不匹配");
    // 签章证书不合法
    public static final ErrorCode SIGN_CERT_NOT_CORRECT = new ErrorCode("2007", "签章不合法");

    /**
     * Certificate read failure, numbered right after 2007 in the signature-check group.
     */
    public static final ErrorCode SIGN_READ_CERT_ERROR = new ErrorCode("2008", "读取签章证书出现错误");

    // 二维码生成错误
    public static final ErrorCode CREATE_QR_CODE_ERROR = new ErrorCode("3001", "生成二维码图片出现错误");
    // 获取签章图片错误
    public static final ErrorCode READ_SIGN_PIC_ERROR = new ErrorCode("3002", "获取签章图片出现错误");
    // 层内容生成png 错误
    public static final ErrorCode CONVERT_PNG_ERROR = new ErrorCode("3003", "转换图片出现错误");
    // 转换PDF 错误
    public static final ErrorCode CONVERT_PDF_ERROR = new ErrorCode("3004", "转换PDF出现错误");
    // 转换图片倍数过大
    public static final ErrorCode CONVERT_PNG_TOO_LARGE = new ErrorCode("3005", "转换图片倍数过大");

}
