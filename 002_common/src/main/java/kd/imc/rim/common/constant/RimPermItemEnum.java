/*
 * Enumerates permission items, each pairing an opaque permission id string with a Chinese display
 * label, read back through two getters. There is no lookup helper, so a caller finds an entry by
 * constant name or by scanning values() and comparing getPermId().
 */
package kd.imc.rim.common.constant;

public enum RimPermItemEnum {
    /**
     * This id is a lowercase word rather than a code like the other entries, but it is stored and
     * returned the same way.
     */
    ACTION_HIDE("hide","隐藏"),
    ITEM_EDIT("0AQ3YJ2LET+U", "编辑"),
    ITEM_VIEW("47150e89000000ac", "查看"),
    ITEM_NEW("47156aff000000ac", "新增"),
    ITEM_MODIFY("4715a0df000000ac", "修改"),
    ITEM_DELETE("4715e1f1000000ac", "删除"),
    ITEM_AUDIT("47162f66000000ac", "审核"),
    ITEM_ENABLE("4730fc5d000000ac", "启用"),
    ITEM_DISABLE("47160c2b000000ac", "禁用"),
    ITEM_PRINT("4730fc9e000000ac", "打印"),
    ITEM_SUBMIT("804f6478000000ac", "提交"),
    ITEM_UNSUBMIT("80513207000000ac", "撤销"),
    ITEM_DOWNLOAD("4730fc9f000007ae", "下载"),
    ITEM_UPLOAD("0ZCQQZQINKF8", "上传"),
    BTN_DOWNLOAD("1A06M53D=BCH", "发票下载"),
    RIM_INV_DEBINDING("22XRYGRH7JEB", "发票解绑"),
    RIM_UPDATE_EXP_STATUS("22XS2XAN5OT2", "修改发票报销状态"),
    RIM_BATCH_DOWNLOAD("23+Y3P5F6LEE", "批量下载"),
    ITEM_DERIVE("1O2SPYDXPUDW", "导出"),
    ITEM_IGNORE("1PO9HRJU2F0J", "忽略"),
    ITEM_SIGN("4730fc9f000033ae", "签收"),
    RIM_BATCH_CHECK("23/40QTRX11Y", "批量查验"),
    RIM_EXCEL_SUBMIT("23/62PGTF0FY", "EXCEL导入提交"),
    RIM_EXCEL_TEMP_DOWN("23/6H74NBNNY", "EXCEL模板下载"),
    RIM_LIST_SUBMIT("23/5V=G2RUCF", "列表数据提交"),
    RIM_SCANNER_SUBMIT("23/6/9H4CZAV", "扫描仪提交"),
    RIM_CANCEL_PRE_CHECK("23/6B4TR10C8", "撤销预勾选"),
    RIM_SELECT_CONFIRM("23/9875BB9E9", "提交勾选确认"),
    RIM_EXP_STATUS_UPDATE("23/PEG+R76+A", "单据类型维护"),
    RIM_MANUAL_SYNC("23/RBRAS0S=S", "手工同步"),
    RIM_FAIL_RETRY("23/S+X51PPQZ", "失败重新处理"),
    RIM_PC_UPLOAD("1PAF60J9M7WZ", "文件上传"),
    RIM_INVOICE_RESCAN("29B4AD6HDLDV", "补扫"),
    RIM_SYNC_STOP("2334G42Y762K", "停止");
    /**
     * permId is the value callers compare against; nothing here enforces that ids are unique
     * across constants.
     */
    private String permId;
    private String description;

    /**
     * Runs once per constant when the enum loads; neither field is reassigned afterwards, though
     * neither is declared final.
     */
    RimPermItemEnum(String permId, String description) {
        this.permId = permId;
        this.description = description;
    }
    public String getPermId() {
        return permId;
    }

    public String getDescription() {
        return description;
    }
}
