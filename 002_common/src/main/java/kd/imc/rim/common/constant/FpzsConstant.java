/*
 * Defines the keys for each way an invoice or attachment can be collected and, for each key, an
 * icon URL, a permission item id, a display name and a tip text. The two arrays group the keys
 * into invoice operations and attachment operations. Tips start from built-in text, but a value
 * set under config group "rim_fpzs" for that operate type replaces it. The map builders return a
 * new HashMap on each call.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.utils.RimConfigUtils;

public class FpzsConstant {

    public final static String OPERATE_TYPE_UPLOAD = "operate_upload";// (电脑)发票上传
    public final static String OPERATE_ATTACH_QRCODE = "operate_attach_qrcode";// 附件二维码上传
    public final static String OPERATE_TYPE_ATTACH_UPLOAD = "operate_attach_upload";// (电脑)附件上传
    public final static String OPERATE_ATTACH_SCANNER = "operate_attach_scanner";// 附件扫描仪
    public final static String OPERATE_TYPE_MULTI_UPLOAD = "operate_multi_upload";// 多页pdf上传
    public final static String OPERATE_TYPE_QRCODE = "operate_qrcode";// 手机上传
    public final static String OPERATE_TYPE_ENTER = "operate_enter";// 手工录入
    /**
     * The stored value is "operate_san_gun", so any match must use this constant rather than a
     * literal spelled from its name.
     */
    public final static String OPERATE_TYPE_SCAN_GUN = "operate_san_gun";// 扫描枪
    public final static String OPERATE_TYPE_SCANNER = "operate_scanner";// 扫描仪
    public final static String OPERATE_TYPE_COMPANY_INVOICE = "operate_company_invoice";// 企业发票箱
    public final static String OPERATE_TYPE_PRESON_INVOICE = "operate_person_invoice";// 个人发票箱

    // 缓存
    public final static String CACHE_LINKKEY = "linkkey";
    // 缓存
    public final static String CUSTOM_SOCKET = "custom_socket";

    public static final String SHOW_TYPE_YES = "1"; //可显示
    public static final String SHOW_TYPE_NO = "0"; //不显示
    public static final String SHOW_TYPE_AUTH = "2"; //有权限才显示

    /**
     * Seven invoice operations; OPERATE_TYPE_MULTI_UPLOAD is in neither this list nor
     * attach_opeate.
     */
    public final static String[] default_opeate = new String[] { OPERATE_TYPE_UPLOAD, OPERATE_TYPE_QRCODE,
            OPERATE_TYPE_ENTER, OPERATE_TYPE_SCANNER, OPERATE_TYPE_SCAN_GUN, OPERATE_TYPE_COMPANY_INVOICE,
            OPERATE_TYPE_PRESON_INVOICE };

    // 附件上传操作
    public final static String[] attach_opeate = new String[] { OPERATE_TYPE_ATTACH_UPLOAD, OPERATE_ATTACH_SCANNER,
            OPERATE_ATTACH_QRCODE };

    /**
     * Ten entries go into a map sized 8, so it resizes as it fills. The phone-upload and scanner
     * keys for invoices and for attachments share the same icon. A key with no entry, such as
     * OPERATE_TYPE_MULTI_UPLOAD, gives null from get.
     */
    public static Map<String, String> createIconMap() {
        Map<String, String> myMap = new HashMap<>(8);
        myMap.put(OPERATE_TYPE_UPLOAD, "url(\"icons/pc/other/fpy_bdsc_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_ATTACH_UPLOAD, "url(\"icons/pc/other/fpy_scfj_24_24.png?v=1.0\")");
        myMap.put(OPERATE_ATTACH_QRCODE, "url(\"icons/pc/other/fpy_sjsc_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_QRCODE, "url(\"icons/pc/other/fpy_sjsc_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_ENTER, "url(\"icons/pc/other/fpy_sdlr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_SCANNER, "url(\"icons/pc/other/fpy_smylr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_SCAN_GUN, "url(\"icons/pc/other/fpy_smqlr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_COMPANY_INVOICE, "url(\"icons/pc/other/fpy_qyfp_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_PRESON_INVOICE, "url(\"icons/pc/other/fpy_grfp_24_24.png?v=1.0\")");
        myMap.put(OPERATE_ATTACH_SCANNER, "url(\"icons/pc/other/fpy_smylr_24_24.png?v=1.0\")");
        return myMap;
    }

    /**
     * Attachment scanner and attachment QR code reuse the permission ids of invoice scanner and
     * phone upload, so one permission covers both entry points. OPERATE_TYPE_MULTI_UPLOAD has no
     * entry.
     */
    public static Map<String, String> createPermMap() {
        Map<String, String> myMap = new HashMap<>(8);
        myMap.put(OPERATE_TYPE_UPLOAD, "1PAF60J9M7WZ");
        myMap.put(OPERATE_TYPE_ATTACH_UPLOAD, "1MG7VC679AW5");
        myMap.put(OPERATE_TYPE_QRCODE, "1PAFLXB8W=PY");
        myMap.put(OPERATE_TYPE_ENTER, "1PAF7SR=C+7R");
        myMap.put(OPERATE_TYPE_SCANNER, "1PAF9M===5VG");
        myMap.put(OPERATE_TYPE_SCAN_GUN, "1PAFDMU3AIX/");
        myMap.put(OPERATE_TYPE_COMPANY_INVOICE, "1PAM=A8AGPM5");
        myMap.put(OPERATE_TYPE_PRESON_INVOICE, "1PAMBWYHD5D6");
        myMap.put(OPERATE_ATTACH_SCANNER, "1PAF9M===5VG");
        myMap.put(OPERATE_ATTACH_QRCODE, "1PAFLXB8W=PY");
        return myMap;
    }

    /**
     * A switch on a null String throws NullPointerException. An unknown type falls through to "".
     * Paired invoice and attachment keys share one name, e.g. both scanner keys give the same
     * text.
     */
    public static final String getOperateName(String type) {
        switch (type) {
            case OPERATE_TYPE_UPLOAD:
                return "发票上传";
            case OPERATE_TYPE_ATTACH_UPLOAD:
                return "附件上传";
            case OPERATE_TYPE_MULTI_UPLOAD:
                return "多页pdf上传";
            case OPERATE_TYPE_QRCODE:
            case OPERATE_ATTACH_QRCODE:
                return "手机上传";
            case OPERATE_TYPE_ENTER:
                return "手动录入";
            case OPERATE_TYPE_SCAN_GUN:
                return "扫描枪录入";
            case OPERATE_TYPE_SCANNER:
            case OPERATE_ATTACH_SCANNER:
                return "扫描仪录入";
            case OPERATE_TYPE_COMPANY_INVOICE:
                return "企业发票";
            case OPERATE_TYPE_PRESON_INVOICE:
                return "个人发票";
        }
        return "";
    }

    /**
     * Each case passes its built-in text and the type to getOperateTip, so configuration can
     * override the tip per type. An unknown type returns "" without reading configuration, and
     * null throws as in getOperateName.
     */
    public static final String getOperateTips(String type) {
        switch (type) {
            case OPERATE_TYPE_UPLOAD:
                return getOperateTip("从电脑本地选择发票（增值税电子/纸质发票、火车汽车飞机票、定额发票等）上传，支持文件格式PDF、OFD、图片、EXCEL",type );
            case OPERATE_TYPE_ATTACH_UPLOAD:
                return getOperateTip("从电脑本地选择附件上传，包含但不限于：垫付证明、快递明细、合同等，支持采集文件格式PDF/WORD/EXCEL/图片",type);
            case OPERATE_TYPE_MULTI_UPLOAD:
                return getOperateTip("多页pdf上传",type);
            case OPERATE_TYPE_QRCODE:
            case OPERATE_ATTACH_QRCODE:
                return getOperateTip("使用手机扫描二维码，打开手机移动端采集发票、附件",type);
            case OPERATE_TYPE_ENTER:
                return getOperateTip("手工录入发票信息",type);
            case OPERATE_TYPE_SCAN_GUN:
                return getOperateTip("通过扫描枪扫描发票二维码采集上传发票，包含增值税专用发票和非增值税发票",type);
            case OPERATE_TYPE_SCANNER:
                return getOperateTip("通过外接扫描仪扫描上传发票，包含但不限于：增值税纸质、电子发票，定额发票、过路费、火车/飞机/汽车票等",type);
            case OPERATE_TYPE_COMPANY_INVOICE:
                return getOperateTip("从企业票夹勾选导入发票",type);
            case OPERATE_TYPE_PRESON_INVOICE:
                return getOperateTip("从个人票夹勾选导入发票",type);
            case OPERATE_ATTACH_SCANNER:
                return getOperateTip("通过外接扫描仪扫描上传附件，包含但不限于：垫付证明、快递明细、合同等",type);
        }
        return "";
    }

    /**
     * Looks up key operateType in config group "rim_fpzs".
     */
    public static String getOperateTip(String defaultTip,String operateType) {
        String configTips=RimConfigUtils.getConfig("rim_fpzs",operateType);
        // A missing setting (null) falls back to the built-in tip.
        if(configTips==null){
            return defaultTip;
        }
        // A setting present but empty hides the tip instead of falling back to the default.
        if("".equals(configTips)){
            return "";
        }
        return configTips;
    }
}
