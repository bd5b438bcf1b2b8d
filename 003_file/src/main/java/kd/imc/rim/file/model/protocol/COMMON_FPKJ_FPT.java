package kd.imc.rim.file.model.protocol;

/**
 * 发票开具协议(FPKJ)的发票头，PdfProduceBean 的组成部分
 */
public class COMMON_FPKJ_FPT {
}
