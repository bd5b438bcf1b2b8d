package kd.imc.rim.file.model.protocol;

/**
 * 发票开具协议(FPKJ)的开具结果，PdfProduceBean 的组成部分
 */
public class RESPONSE_FPKJ {
}
