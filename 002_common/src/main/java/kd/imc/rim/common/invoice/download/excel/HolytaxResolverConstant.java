/*
 * Holds the lookup tables for reading exported invoice spreadsheets, mapping each Chinese column
 * title in a header or line-item sheet to a short field key. Customs payment documents get their
 * own pair of tables, and one other pair serves every other recognised type. getInvoiceTypeByName
 * turns keywords in a file name into a type code. That code then picks the header table through
 * getInvoiceResolver and the item table through getInvoiceResolverItem. All four tables are filled
 * once in the static initializer and shared by every caller.
 */
package kd.imc.rim.common.invoice.download.excel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;

/**
 * Package-private and made only of static members. INVOICE_CODE and INVOICE_NO also appear as
 * values in the header table, so changing them changes the keys that parsed header rows are stored
 * under.
 */
class HolytaxResolverConstant {
    /**
     * 发票明细集合的name
     */
    static final String INVOICE_ITEMS = "mxs";
    /**
     * 发票类型
     */
    static final String INVOICE_TYPE = "fplx";

    /**
     * 发票号码
     */
    static final String INVOICE_NO = "fphm";

    /**
     * 发票代码
     */
    static final String INVOICE_CODE = "fpdm";

    /**
     * Header table returned for any type code other than the customs one, as long as
     * getAllHolytaxTypes contains it. Titles from different invoice layouts that mean the same
     * thing share one key; for example, both 购买方名称 and 购买方单位 resolve to gfmc.
     */
    private static final Map<String, String> VAT_ELE_ORDINARY_MAPPING = new HashMap<>(8);
    /**
     * Header table selected only when the type code equals the customs (HGJKS) code.
     */
    private static final Map<String, String> VAT_HGJKS_MAPPING = new HashMap<>(8);
    /**
     * Line-item table for the same types as the ordinary header table. Several title variants
     * collapse onto one key, as xmmc below shows.
     */
    private static final Map<String, String> VAT_ELE_ORDINARY_ITEM_MAPPING = new HashMap<>(8);
    /**
     * Line-item table used only for customs payment documents.
     */
    private static final Map<String, String> VAT_HGJKS_ITEM_MAPPING = new HashMap<>(8);

    static {
        //专票标头
        VAT_ELE_ORDINARY_MAPPING.put("序号", "");
        // Uses the shared constants rather than literals, unlike the other entries, so these two
        // keys follow any change to INVOICE_CODE and INVOICE_NO.
        VAT_ELE_ORDINARY_MAPPING.put("发票代码", INVOICE_CODE);
        VAT_ELE_ORDINARY_MAPPING.put("发票号码", INVOICE_NO);
        VAT_ELE_ORDINARY_MAPPING.put("开票日期", "kprq");
        VAT_ELE_ORDINARY_MAPPING.put("发票状态", "fpzt");
        VAT_ELE_ORDINARY_MAPPING.put("销售方税号", "xfsh");
        VAT_ELE_ORDINARY_MAPPING.put("销售方名称", "xfmc");
        VAT_ELE_ORDINARY_MAPPING.put("购买方税号", "gfsh");
        VAT_ELE_ORDINARY_MAPPING.put("购买方名称", "gfmc");
        // In the header table 金额 means the invoice total and maps to hjje, while the item table
        // maps the same title to je. The caller must therefore pick the table by sheet, not by
        // title alone.
        VAT_ELE_ORDINARY_MAPPING.put("金额", "hjje");
        VAT_ELE_ORDINARY_MAPPING.put("税额", "hjse");
        VAT_ELE_ORDINARY_MAPPING.put("价税合计", "jshj");
        VAT_ELE_ORDINARY_MAPPING.put("校验码", "jym");
        VAT_ELE_ORDINARY_MAPPING.put("销售方地址、电话", "xfdzdh");
        VAT_ELE_ORDINARY_MAPPING.put("销售方开户行及账号", "xfyhzh");
        VAT_ELE_ORDINARY_MAPPING.put("购买方地址、电话", "gfdzdh");
        VAT_ELE_ORDINARY_MAPPING.put("购买方开户行及账号", "gfyhzh");
        VAT_ELE_ORDINARY_MAPPING.put("密码区", "mmq");
        VAT_ELE_ORDINARY_MAPPING.put("备注", "bz");
        VAT_ELE_ORDINARY_MAPPING.put("机器编号", "jqbh");
        VAT_ELE_ORDINARY_MAPPING.put("开票人", "kpr");
        VAT_ELE_ORDINARY_MAPPING.put("收款人", "skr");
        VAT_ELE_ORDINARY_MAPPING.put("复核人", "fhr");

        // 普票标头
        VAT_ELE_ORDINARY_MAPPING.put("购买方单位", "gfmc");
        VAT_ELE_ORDINARY_MAPPING.put("机打号码", "jdhm");
        // Alias of 机器编号 above: both titles give jqbh, so either spelling of the column fills the
        // same field.
        VAT_ELE_ORDINARY_MAPPING.put("机器编码", "jqbh");
        VAT_ELE_ORDINARY_MAPPING.put("收款员", "skr");
        VAT_ELE_ORDINARY_MAPPING.put("身份证号码/组织机构代码", "sfzhm");
        VAT_ELE_ORDINARY_MAPPING.put("产地", "cd");
        VAT_ELE_ORDINARY_MAPPING.put("合格证号", "hgzh");
        VAT_ELE_ORDINARY_MAPPING.put("进口证明书号", "jkzmsh");
        VAT_ELE_ORDINARY_MAPPING.put("商检单号", "sjdh");
        VAT_ELE_ORDINARY_MAPPING.put("发动机号码", "fdjhm");
        VAT_ELE_ORDINARY_MAPPING.put("车辆识别代号/车架号码", "clsbdh");
        VAT_ELE_ORDINARY_MAPPING.put("销货单位名称", "xfmc");
        VAT_ELE_ORDINARY_MAPPING.put("电话", "dh");
        VAT_ELE_ORDINARY_MAPPING.put("销售方纳税人识别号", "xfsh");
        VAT_ELE_ORDINARY_MAPPING.put("账号", "zh");
        VAT_ELE_ORDINARY_MAPPING.put("地址", "dz");
        VAT_ELE_ORDINARY_MAPPING.put("开户银行", "khyh");
        VAT_ELE_ORDINARY_MAPPING.put("增值税税率或征收率", "slv");
        // Shares hjse with 税额, and 不含税价 below shares hjje with 金额, so motor-vehicle style sheets
        // fill the same total fields as VAT sheets.
        VAT_ELE_ORDINARY_MAPPING.put("增值税税额", "hjse");
        VAT_ELE_ORDINARY_MAPPING.put("主管税务机关", "zgswjg");
        VAT_ELE_ORDINARY_MAPPING.put("主管税务机关代码", "zgswjgdm");
        VAT_ELE_ORDINARY_MAPPING.put("不含税价", "hjje");
        VAT_ELE_ORDINARY_MAPPING.put("完税凭证号码", "wspzhm");
        VAT_ELE_ORDINARY_MAPPING.put("吨位", "dw");
        VAT_ELE_ORDINARY_MAPPING.put("限乘人数", "xcrs");
        VAT_ELE_ORDINARY_MAPPING.put("购买方纳税人识别号", "gfsh");
        VAT_ELE_ORDINARY_MAPPING.put("买方单位/个人", "gfdw");
        VAT_ELE_ORDINARY_MAPPING.put("买方单位代码/身份证号", "gfdwdm");
        VAT_ELE_ORDINARY_MAPPING.put("买方单位/个人住址", "gfdwdz");
        VAT_ELE_ORDINARY_MAPPING.put("买方电话", "gfdwdh");
        VAT_ELE_ORDINARY_MAPPING.put("卖方单位/个人", "mfdw");
        VAT_ELE_ORDINARY_MAPPING.put("卖方单位代码/身份证号", "mfdwdm");
        VAT_ELE_ORDINARY_MAPPING.put("卖方单位/个人住址", "mfdwdz");
        VAT_ELE_ORDINARY_MAPPING.put("卖方电话", "mfdwdh");
        VAT_ELE_ORDINARY_MAPPING.put("车牌照号", "cpzh");
        VAT_ELE_ORDINARY_MAPPING.put("登记证号", "djzh");
        VAT_ELE_ORDINARY_MAPPING.put("车辆类型", "cllx");
        // Second spelling of the vehicle identification column; it maps to clsbdh exactly like
        // 车辆识别代号/车架号码.
        VAT_ELE_ORDINARY_MAPPING.put("车架号/车辆识别代码", "clsbdh");
        VAT_ELE_ORDINARY_MAPPING.put("厂牌型号", "cpxh");
        VAT_ELE_ORDINARY_MAPPING.put("转入地车辆管理所名称", "zrdclglsmc");
        VAT_ELE_ORDINARY_MAPPING.put("车价合计", "cjhj");
        VAT_ELE_ORDINARY_MAPPING.put("经营、拍卖单位", "jydw");
        VAT_ELE_ORDINARY_MAPPING.put("经营、拍卖单位地址", "jydwdz");
        VAT_ELE_ORDINARY_MAPPING.put("经营、拍卖单位税号", "jydwnsrsbh");
        VAT_ELE_ORDINARY_MAPPING.put("经营、拍卖单位开户银行、账号", "jydwkhyhzh");
        VAT_ELE_ORDINARY_MAPPING.put("经营、拍卖单位电话", "jydwdh");
        VAT_ELE_ORDINARY_MAPPING.put("二手车市场", "escsc");
        VAT_ELE_ORDINARY_MAPPING.put("二手车市场地址", "escdz");
        VAT_ELE_ORDINARY_MAPPING.put("二手车市场税号", "escnsrsbh");
        VAT_ELE_ORDINARY_MAPPING.put("二手车市场开户银行、账号", "esckhyhzh");
        VAT_ELE_ORDINARY_MAPPING.put("二手车市场电话", "escdh");


        //海关缴款书标头
        VAT_HGJKS_MAPPING.put("缴款书号码", "jkshm");
        VAT_HGJKS_MAPPING.put("填发日期", "tfrq");
        VAT_HGJKS_MAPPING.put("缴款单位一名称", "jkdwmc1");
        VAT_HGJKS_MAPPING.put("缴款单位一税号", "jkdwsh1");
        VAT_HGJKS_MAPPING.put("缴款单位二名称", "jkdwmc2");
        VAT_HGJKS_MAPPING.put("缴款单位二税号", "jkdwsh2");
        VAT_HGJKS_MAPPING.put("进口口岸代码", "jkkadm");
        VAT_HGJKS_MAPPING.put("税款金额", "skje");
        VAT_HGJKS_MAPPING.put("收入机关", "srjg");
        VAT_HGJKS_MAPPING.put("申请单位编码", "sqdwbm");
        VAT_HGJKS_MAPPING.put("报关单编号", "bgdbh");
        VAT_HGJKS_MAPPING.put("贸易方式", "myfs");
        VAT_HGJKS_MAPPING.put("预算科目代码", "yskmdm");
        VAT_HGJKS_MAPPING.put("收款国库代码", "skgkdm");
        VAT_HGJKS_MAPPING.put("合同号", "hth");
        VAT_HGJKS_MAPPING.put("运输工具", "ysgj");
        VAT_HGJKS_MAPPING.put("缴款期限", "jkqx");
        VAT_HGJKS_MAPPING.put("提运单号", "tydh");
        VAT_HGJKS_MAPPING.put("数据来源", "sjly");

        //项数据
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("序号", "xh");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票代码", "fpdm");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票号码", "fphm");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税收分类编码", "ssflbm");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("货物或应税劳务、服务名称", "xmmc");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("规格型号", "ggxh");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("单位", "dw");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("数量", "sl");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("单价", "dj");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("金额", "je");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税率", "slv");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税额", "se");

        // Together with the next line and 货物或应税劳务、服务名称, three different item-name headings all
        // land on xmmc.
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("项目", "xmmc");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("货物或应税劳务名称", "xmmc");
        //海关缴款书项数据
        VAT_HGJKS_ITEM_MAPPING.put("序号", "xh");
        VAT_HGJKS_ITEM_MAPPING.put("缴款书号码", "jkshm");
        VAT_HGJKS_ITEM_MAPPING.put("税号信息", "shxx");
        VAT_HGJKS_ITEM_MAPPING.put("货物名称", "hwmc");
        VAT_HGJKS_ITEM_MAPPING.put("完税价格", "wsjg");
        VAT_HGJKS_ITEM_MAPPING.put("数量", "sl");
        VAT_HGJKS_ITEM_MAPPING.put("单位", "dw");
        VAT_HGJKS_ITEM_MAPPING.put("税率", "slv");
        VAT_HGJKS_ITEM_MAPPING.put("税款金额", "skje");
        VAT_HGJKS_ITEM_MAPPING.put("数据来源", "sjly");
    }

    /**
     * Classifies by keyword, and the order of the checks decides ties. A name containing both 机动车
     * and 专用发票 resolves to the motor-vehicle code, because that branch is tested first. Likewise
     * 二手车 outranks every later keyword.
     */
    public static String getInvoiceTypeByName(String fileName) {
        String invoiceType = "";
        if (StringUtils.isNotEmpty(fileName)) {
            if (fileName.contains("二手车")) {
                invoiceType = HolytaxInvoiceTypeEnum.USEDCAR_INVOICE.getCode();
            } else if (fileName.contains("通行费")) {
                invoiceType = HolytaxInvoiceTypeEnum.TOLL_ELECTRON.getCode();
            } else if (fileName.contains("海关")) {
                invoiceType = HolytaxInvoiceTypeEnum.HGJKS.getCode();
            } else if (fileName.contains("机动车")) {
                invoiceType = HolytaxInvoiceTypeEnum.MOTOR_INVOICE.getCode();
            } else if (fileName.contains("专用发票")) {
                invoiceType = HolytaxInvoiceTypeEnum.SPECIAL_PAPER.getCode();
                // Starts from the paper special code and upgrades it only when 电子 also appears;
                // e.g. a name with 电子 and 专用发票 yields the electronic special code.
                if (fileName.contains("电子")) {
                    invoiceType = HolytaxInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
                }
            } else if (fileName.contains("增值税普通发票")) {
                invoiceType = HolytaxInvoiceTypeEnum.ORDINARY_PAPER.getCode();
                if (fileName.contains("电子")) {
                    invoiceType = HolytaxInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
                } else if (fileName.contains("卷票")) {
                    invoiceType = HolytaxInvoiceTypeEnum.ORDINARY_ROLL.getCode();
                }
            }
        }
        // Stays empty for a null or empty name and for any name that matches no keyword.
        return invoiceType;
    }

    public static Map<String, String> getInvoiceResolver(String invoiceType) {
        // Tested before the set lookup, so the customs code always gets its own table whatever
        // getAllHolytaxTypes holds.
        if (HolytaxInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return VAT_HGJKS_MAPPING;
        }
        Set<String> allHolytaxTypes = HolytaxInvoiceTypeEnum.getAllHolytaxTypes();
        if (allHolytaxTypes.contains(invoiceType)) {
            // Returns the shared static map itself, so a caller that modifies it changes the table
            // for all later lookups.
            return VAT_ELE_ORDINARY_MAPPING;
        }
        // Null for any code outside the known set; callers must handle it before reading titles.
        return null;
    }

    /**
     * Mirrors getInvoiceResolver with the same precedence and null result, but returns the
     * line-item tables.
     */
    public static Map<String, String> getInvoiceResolverItem(String invoiceType) {
        if (HolytaxInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return VAT_HGJKS_ITEM_MAPPING;
        }
        Set<String> allHolytaxTypes = HolytaxInvoiceTypeEnum.getAllHolytaxTypes();
        if (allHolytaxTypes.contains(invoiceType)) {
            return VAT_ELE_ORDINARY_ITEM_MAPPING;
        }
        return null;
    }
}
