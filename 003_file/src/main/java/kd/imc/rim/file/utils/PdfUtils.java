package kd.imc.rim.file.utils;

/**
 * Pdf工具类
 */
public class PdfUtils {}
