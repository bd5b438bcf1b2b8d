package kd.imc.rim.file.model.protocol;

/**
 * 发票开具协议(FPKJ)的项目明细行，PdfProduceBean 的组成部分
 */
public class COMMON_FPKJ_XMXX {
}
