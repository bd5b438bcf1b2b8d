/*
 * Defines the shared error codes as interface constants, which are implicitly public, static and
 * final. Each one pairs a four-digit code with a Chinese message. 0000 marks success and 9999 a
 * generic failure. The 1xxx codes cover file loading and data extraction, the 2xxx codes cover
 * digest and signature checks, and the 3xxx codes cover image, QR code, PDF and invoice-data
 * problems.
 */
package kd.imc.rim.file.constant;

import kd.bos.exception.ErrorCode;

/**
 * 错误代码常量
 */
public interface ErrorCodeConstant {
    // 成功
    ErrorCode SUCCESS = new ErrorCode("0000", "成功");

    // 失败
    ErrorCode FAIL = new ErrorCode("9999", "失败");

    // 加载文件失败
    ErrorCode LOAD_ERROR = new ErrorCode("1001", "文件格式不正确，加载失败");

    // 获取数据失败
    ErrorCode EXTRACT_ERROR = new ErrorCode("1002", "文件内容格式不正确，获取数据失败");

    // 摘要算法错误
    ErrorCode HASH_IDENTIFIES_ERROR = new ErrorCode("2001", "摘要算法标识不正确，验证失败");

    // 摘要加密错误
    ErrorCode HASH_ERROR = new ErrorCode("2002", "摘要加密出现错误");

    // 摘要错误
    ErrorCode HASH_NOT_CORRECT = new ErrorCode("2003", "文件内容已被修改");

    // 获取公钥错误
    ErrorCode PUBLIC_KEY_ERROR = new ErrorCode("2004", "获取签名公钥出现错误");

    // 验签错误
    ErrorCode CHECK_SIGN_ERROR = new ErrorCode("2005", "签章验证出现错误");

    // 签章错误
    ErrorCode SIGN_NOT_CORRECT = new ErrorCode("2006", "签章值不匹配");

    // 签章错误
    ErrorCode SIGN_CERT_NOT_CORRECT = new ErrorCode("2007", "签章不合法");

    // 读取签章证书错误
    ErrorCode SIGN_READ_CERT_ERROR = new ErrorCode("2008", "读取签章证书出现错误");

    // 生成二维码图片出错
    ErrorCode CREATE_QR_CODE_ERROR = new ErrorCode("3001", "生成二维码图片出现错误");

    // 获取签章图片出错
    ErrorCode READ_SIGN_PIC_ERROR = new ErrorCode("3002", "获取签章图片出现错误");

    /**
     * Error for a failure while converting content to an image.
     */
    ErrorCode CONVERT_PNG_ERROR = new ErrorCode("3003", "转换图片出现错误");

    /**
     * Error for a failure while converting content to a PDF.
     */
    ErrorCode CONVERT_PDF_ERROR = new ErrorCode("3004", "转换PDF出现错误");

    /**
     * Error used when the requested scale factor for an image conversion is too large.
     */
    ErrorCode CONVERT_PNG_TOO_LARGE = new ErrorCode("3005", "转换图片倍数过大");

    // 生成二维码错误
    ErrorCode QR_CODE_FAIL = new ErrorCode("3100", "生成二维码失败");

    // 生成PDF参数错误
    ErrorCode PDF_PARAM_ERROR = new ErrorCode("3101", "生成PDF类型参数错误");

    // PDF发票空
    ErrorCode INVOICE_DATA_NULL = new ErrorCode("3102", "发票数据不能为空");

    // PDF发票代码、号码空
    ErrorCode INVOICE_CODE_NULL = new ErrorCode("3103", "发票代码或发票号码不能为空");

    // 发票号码长度错误
    ErrorCode INVOICE_CODE_LENGTH_ERROR = new ErrorCode("3104", "发票号码长度错误，目前只支持增值税发票8位发票号码");

    // 非法类型
    ErrorCode INVOICE_TYPE_ERROR = new ErrorCode("3105", "不支持的发票类型");

    // 合并pdf失败
    ErrorCode MERGEPDF_ERROR = new ErrorCode("3106", "合并pdf失败");
}
