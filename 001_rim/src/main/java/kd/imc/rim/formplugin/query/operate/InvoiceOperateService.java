/*
 * Builds the invoice query list's toolbar and decides, for the current user, which invoice
 * operations it may show or run. addToolItems picks a fixed operation list by query type and
 * filters each entry through checkPermission and the invoice type. It folds related entries into
 * dropdown buttons, appends refresh and close, and hands all controls to the toolbar in one call.
 * checkPermission maps an operation key to one or more permission items on rim_invoice and asks
 * the platform permission service, using the current request's user and org. Instances carry the
 * calling plugin and an operation type so subclasses can override the empty operate and callback
 * hooks, while the static helpers need no instance.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票操作
 * 
 */
public class InvoiceOperateService {
    private static Log logger = LogFactory.getLog(InvoiceOperateService.class);
    /**
     * 维护报销
     */
    public static final String OPERATE_TYPE_EXPENSE = "add_expense";

    /**
     * 维护入账信息
     */
    public static final String OPERATE_TYPE_VOUCH = "add_vouch";

    /**
     * 导出
     */
    public static final String OPERATE_TYPE_EXPORT = "export";

    /**
     * 不含明细导出
     */
    public static final String OPERATE_TYPE_EXPORT_HEAD = "export_head";

    /**
     * 发票勾选
     */
    public static final String OPERATE_TYPE_SELECT = "deduction_select";

    /**
     * 撤销勾选
     */
    public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect";

    /**
     * 旅客运输票抵扣
     */
    public static final String OPERATE_TYPE_TAX_SELECT = "deduction_tax";

    /**
     * 旅客运输票撤销抵扣
     */
    public static final String OPERATE_TYPE_TAX_UNSELECT = "undeduction_tax";

    /**
     * 签收
     */
    public static final String OPERATE_TYPE_INVOICE_SIGN = "invoice_sign";

    /**
     * 生成凭证
     */
    public static final String OPERATE_TYPE_GENERATE_VOUCHER = "generatevoucher";

    /**
     * 删除发票
     */
    public static final String OPERATE_TYPE_DELETE = "delete_invoice";

    /**
     * 维护核算组织
     */
    public static final String OPERATE_TYPE_CHANGE_ROG = "change_org";

    /**
     * 维护税务组织
     */
    public static final String OPERATE_TYPE_CHANGE_TAXROG = "change_taxorg";

    /**
     * 发票下载
     */
    public static final String OPERATE_TYPE_DOWNLOAD = "download_invoice";

    /**
     * 引入菜单
     */
    public static final String OPERATE_IMPORT_ITEM = "item_import";

    /**
     * 引入模板下载
     */
    public static final String OPERATE_DOWNLOAD_TEMPLATE = "download_template";

    /**
     * 引入发票
     */
    public static final String OPERATE_IMPORT_INVOICE = "import_invoice";

    /**
     * 查看引入结果
     */
    public static final String OPERATE_IMPORT_RESULT = "import_result";

    /**
     * 发票反签收
     */
    public static final String OPERATE_TYPE_INVOICE_UNSIGN = "invoice_unsign";

    /**
     * 查看发票明细
     */
    public static final String OPERATE_TYPE_INVOICE_DETAIL = "invoice_detail";

    /**
     * 导出设置
     */
    public static final String OPERATE_TYPE_EXPORT_CONFIG = "export_config";

    /**
     * 抵扣平台登录
     */
    public static final String OPERATE_TYPE_DEDUCT_LOGIN = "deduct_login";

    /**
     * Form plugin that hosts the operation; subclasses set it in their constructors and use its
     * view to show forms and notifications.
     */
    protected AbstractFormPlugin plugin;
    /**
     * Operation key such as OPERATE_TYPE_INVOICE_SIGN; the no-argument checkPermission checks it,
     * and subclasses branch on it.
     */
    protected String type;
    protected Long currentOrgId;
    /**
     * Operations offered on the ticket_pool query, drawn in this order. Because sign comes before
     * unsign, a user with both permissions gets a sign button with unsign as its dropdown. The
     * double-brace form is an anonymous ArrayList subclass, which is why it declares its own
     * serialVersionUID.
     */
    protected static final List<String> OPERATE_LIST_TICKETPOOL = new ArrayList<String>(8) {
        private static final long serialVersionUID = 2608083843312492009L;

        {
            add(OPERATE_TYPE_DELETE);
            add(OPERATE_TYPE_EXPENSE);
            add(OPERATE_TYPE_VOUCH);
            add(OPERATE_TYPE_EXPORT);
            add(OPERATE_TYPE_CHANGE_ROG);
            add(OPERATE_TYPE_CHANGE_TAXROG);
            add(OPERATE_TYPE_DOWNLOAD);
            add(OPERATE_DOWNLOAD_TEMPLATE);
            add(OPERATE_IMPORT_RESULT);
            add(OPERATE_TYPE_INVOICE_SIGN);
            add(OPERATE_TYPE_INVOICE_UNSIGN);
            add(OPERATE_TYPE_INVOICE_DETAIL);
        }
    };
    /**
     * Operations for the four deduction and readyselect query types; export is expanded by
     * createExportBarItemAp rather than permission-checked like the others.
     */
    protected static final List<String> OPERATE_LIST_DEDUCTION = new ArrayList<String>(8) {
        private static final long serialVersionUID = -6885475032400568610L;

        {
            add(OPERATE_TYPE_SELECT);
            add(OPERATE_TYPE_UNSELECT);
            add(OPERATE_TYPE_EXPORT);
        }
    };
    /**
     * Operations for taxdeduction and readyselect_taxdeduction; generatevoucher becomes a button
     * with voucher preview, trace and delete entries.
     */
    protected static final List<String> OPERATE_LIST_TAXDEDUCTION = new ArrayList<String>(8) {
        private static final long serialVersionUID = -2347131220272156200L;

        {
            add(OPERATE_TYPE_TAX_SELECT);
            add(OPERATE_TYPE_TAX_UNSELECT);
            add(OPERATE_TYPE_GENERATE_VOUCHER);
            add(OPERATE_TYPE_EXPORT);
        }
    };

    /**
     * 当前期间发票
     */
    protected static final List<String> OPERATE_LIST_CURRENT_PERIOD = new ArrayList<String>(8) {
        private static final long serialVersionUID = -4996653280240286307L;

        {
            // Only voucher generation and export apply to the current_period query.
            add(OPERATE_TYPE_GENERATE_VOUCHER);
            add(OPERATE_TYPE_EXPORT);
        }
    };

    /**
     * Fallback for any query type not matched in addToolItems, null included, so such a list
     * offers at most the export button.
     */
    protected static final List<String> OPERATE_LIST_DEFAULT = new ArrayList<String>(8) {
        private static final long serialVersionUID = -4657705082311191174L;

        {
            add(OPERATE_TYPE_EXPORT);
        }
    };

    /**
     * Hook for running the operation; the base version does nothing and subclasses override the
     * hooks they need.
     */
    public void operate() {

    }

    /**
     * Row-level variant of operate; empty here.
     */
    public void operate(ListSelectedRow listSelectedRow) {

    }

    /**
     * Receives the result of a form this operation opened; empty by default.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * Receives a message box answer; empty by default.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

    }

    /**
     * Receives an upload event, such as from the uploadable import button; empty by default.
     */
    public void afterUpload(UploadEvent evt) {

    }

    /**
     * Adds the buttons for queryType to toolbar. invoiceType is a numeric type id held as a
     * string; "0" hides download and keeps invoice detail. It must also parse as a number, because
     * the export button converts it.
     */
    public static void addToolItems(String queryType, String invoiceType, Toolbar toolbar) {
        long start = System.currentTimeMillis();
        List<String> items = null;
        if ("ticket_pool".equals(queryType)) {
            items = OPERATE_LIST_TICKETPOOL;
        } else if ("deduction".equals(queryType)
                || "undeduction".equals(queryType)
                || "readyselect_deduction".equals(queryType)
                || "readyselect_undeduction".equals(queryType)) {
            items = OPERATE_LIST_DEDUCTION;
        } else if ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)) {
            items = OPERATE_LIST_TAXDEDUCTION;
        } else if ("current_period".equals(queryType)) {
            items = OPERATE_LIST_CURRENT_PERIOD;
        } else {
            items = OPERATE_LIST_DEFAULT;
        }
        if (items != null) {
            // Controls go in display order: inline buttons first, then the org, import and sign
            // groups, then refresh and close.
            List<Map<String, Object>> list = new ArrayList<>(items.size());
            // Group buttons are created lazily, on the first entry that belongs to them. A group
            // whose entries all fail the filters never appears.
            BarItemAp orgItemAp = null, importItemAp = null, signItemAp = null;
            // Counts the sign and unsign entries that passed the filters; the second one turns the
            // sign button into a dropdown.
            int singBtnSize = 0;
            for (String item : items) {
                // Export skips checkPermission here because createExportBarItemAp checks both
                // export permissions itself. It returns null when neither is granted.
                if (OPERATE_TYPE_EXPORT.equals(item)) {
                    BarItemAp exportItemAp = createExportBarItemAp(queryType, invoiceType);
                    if (exportItemAp != null) {
                        list.add(exportItemAp.createControl());
                    }
                } else if (checkPermission(item)
                        && (!"0".equals(invoiceType) || !OPERATE_TYPE_DOWNLOAD.equals(item))
                        && (!OPERATE_TYPE_INVOICE_DETAIL.equals(item) || "0".equals(invoiceType)
                                || Arrays.asList(InputInvoiceTypeEnum.getDetialType())
                                        .contains(InputInvoiceTypeEnum.getInvoiceType(invoiceType)))) {
                    // Reaching here means three things: the user holds the item's permission,
                    // download was dropped if invoiceType is "0", and invoice detail was kept only
                    // if invoiceType is "0" or its type is in
                    // InputInvoiceTypeEnum.getDetialType(). For example, invoiceType "0" keeps
                    // invoice_detail but drops download_invoice. Both org-change items share one
                    // item_org dropdown button.
                    if (OPERATE_TYPE_CHANGE_ROG.equals(item) || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
                        if (orgItemAp == null) {
                            orgItemAp = new BarItemAp();
                            orgItemAp.setKey("item_org");
                            orgItemAp.setName(new LocaleString("维护组织信息"));
                        }
                        // Each org item becomes a switch entry keyed by its own operation key; the
                        // blank strings fill the remaining constructor arguments.
                        DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                        downItem.setIsSwitch(true);
                        orgItemAp.getDropdownItems().add(downItem);
                    } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item) || OPERATE_IMPORT_RESULT.equals(item)) {
                        // Template download and import result hang under one item_import button.
                        // That button is marked uploadable and uses import_invoice as its own
                        // operation.
                        if (importItemAp == null) {
                            importItemAp = new BarItemAp();
                            importItemAp.setKey(OPERATE_IMPORT_ITEM);
                            importItemAp.setName(new LocaleString(getItemName(OPERATE_IMPORT_INVOICE)));
                            importItemAp.setOperationKey(OPERATE_IMPORT_INVOICE);
                            importItemAp.setUploadable(true);
                        }
                        DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                        downItem.setIsSwitch(true);
                        importItemAp.getDropdownItems().add(downItem);
                    } else if (OPERATE_TYPE_INVOICE_SIGN.equals(item) || OPERATE_TYPE_INVOICE_UNSIGN.equals(item)) {
                        // With both permissions, sign arrives first and creates the button keyed
                        // invoice_sign. Unsign then raises the count to 2, which sets the
                        // operation key and adds unsign as a dropdown. With only unsign permitted,
                        // the button is keyed invoice_unsign and gets neither an operation key nor
                        // a dropdown.
                        singBtnSize++;
                        if (signItemAp == null) {
                            signItemAp = new BarItemAp();
                            signItemAp.setKey(item);
                            signItemAp.setName(new LocaleString(getItemName(item)));
                        }
                        if (singBtnSize > 1) {
                            signItemAp.setOperationKey(OPERATE_TYPE_INVOICE_SIGN);
                            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_INVOICE_UNSIGN,
                                    getItemName(OPERATE_TYPE_INVOICE_UNSIGN), " ", " ", " ");
                            downItem.setIsSwitch(true);
                            signItemAp.getDropdownItems().add(downItem);
                        }
                    } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(item)) {
                        list.add(createVouchItem().createControl()); // 生成凭证下面按钮
                    } else {
                        // Remaining permitted items, such as delete, expense and vouch, become
                        // plain buttons keyed by their operation, with no operation key set.
                        list.add(createBarItemAp(item).createControl());
                    }
                }
            }
            // Groups are added only after every inline button, in the order org, import, sign.
            if (orgItemAp != null) {
                list.add(orgItemAp.createControl());
            }
            if (importItemAp != null) {
                list.add(importItemAp.createControl());
            }
            if (signItemAp != null) {
                list.add(signItemAp.createControl());
            }
            // 刷新菜单
            BarItemAp refresh = new BarItemAp();
            // Refresh and close are appended for every query type, whatever the user's
            // permissions.
            refresh.setKey("refresh");
            refresh.setOperationKey("refresh");
            refresh.setName(new LocaleString("刷新"));
            list.add(refresh.createControl());
            // 退出菜单
            BarItemAp close = new BarItemAp();
            close.setKey("close");
            close.setOperationKey("close");
            close.setName(new LocaleString("退出"));
            list.add(close.createControl());
            toolbar.addControls(list);
        }
        // Logs the elapsed milliseconds of the whole build, including the permission service
        // calls.
        logger.info("addToolItems:" + (System.currentTimeMillis() - start));
    }

    /**
     * 封装菜单对象
     * 
     * @param item
     *            - 功能编码
     * @return BarItemAp
     */
    private static BarItemAp createBarItemAp(String item) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(item);
        // Caption comes from getItemName, so an unknown key yields an empty caption.
        barItemAp.setName(new LocaleString(getItemName(item)));
        return barItemAp;
    }

    /**
     * Builds the export button from two export permissions, checked in order. With full export
     * permission, the button runs export and offers export_head (for types with line items) and
     * export_config as dropdowns. With only the header-only permission, a single button runs
     * export_head for types with line items, or export for other types, plus export_config. With
     * neither, it returns null.
     */
    private static BarItemAp createExportBarItemAp(String queryType, String invoiceType) {

        // 这些发票类型带有明细，可选择不含明细导出
        String typeEntity = InputInvoiceTypeEnum.getEntity(BigDecimalUtil.transDecimal(invoiceType).longValue());
        Boolean hasItem = false;
        if ("rim_inv_ordinary".equals(typeEntity) || "rim_inv_special".equals(typeEntity)
                || "rim_inv_toll".equals(typeEntity) || "rim_inv_electric".equals(typeEntity)) {
            hasItem = true;
        }

        // 含明细的导出权限
        RequestContext request = RequestContext.get();
        // Same permission item that checkPermission maps to export, so it grants export with
        // details.
        int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(),
                "rim", "rim_invoice", "4730fc9f000004ae");
        if (checkPerm > 0) {
            BarItemAp exportItemAp = new BarItemAp();
            exportItemAp.setKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setOperationKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXPORT)));
            if (hasItem) {
                // 不含明细导出
                DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_HEAD,
                        getItemName(OPERATE_TYPE_EXPORT_HEAD), " ", " ", " ");
                downItem.setIsSwitch(true);
                exportItemAp.getDropdownItems().add(downItem);
            }
            // 导出设置
            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG,
                    getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
            downItem.setIsSwitch(true);
            exportItemAp.getDropdownItems().add(downItem);
            return exportItemAp;
        }

        // 不含明细导出权限
        checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(),
                "rim", "rim_invoice", "29ROM/MNM/2K");
        // Reached only without the detailed-export permission; this second item is the other one
        // checkPermission accepts for export_head.
        if (checkPerm > 0) {
            String operkey = OPERATE_TYPE_EXPORT;
            // For types without line items a header-only export adds nothing, so the plain export
            // key is kept. For example, entity rim_inv_special yields export_head, while an entity
            // outside the four yields export.
            if (hasItem) {
                operkey = OPERATE_TYPE_EXPORT_HEAD;
            }
            BarItemAp exportItemAp = new BarItemAp();
            exportItemAp.setKey(operkey);
            exportItemAp.setOperationKey(operkey);
            exportItemAp.setName(new LocaleString(getItemName(operkey)));
            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG,
                    getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
            downItem.setIsSwitch(true);
            exportItemAp.getDropdownItems().add(downItem);
            return exportItemAp;
        }
        // Null tells addToolItems to show no export button at all.
        return null;
    }

    /**
     * Voucher button runs generatevoucher and lists preview, trace and delete voucher as switch
     * entries; unlike other dropdowns, these also pass their key as the fourth argument.
     */
    private static BarItemAp createVouchItem() {
        BarItemAp orgItemAp = new BarItemAp();
        orgItemAp.setKey(OPERATE_TYPE_GENERATE_VOUCHER);
        orgItemAp.setName(new LocaleString("生成凭证"));
        orgItemAp.setOperationKey(OPERATE_TYPE_GENERATE_VOUCHER);
        DropdownItem downItem = new DropdownItem("previewvoucher", "预览凭证", " ", "previewvoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        downItem = new DropdownItem("tracevoucher", "联查凭证", " ", "tracevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        downItem = new DropdownItem("deletevoucher", "删除凭证", " ", "deletevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        return orgItemAp;
    }

    /**
     * Maps an operation key to its caption. Unknown keys, refresh and close among them, return an
     * empty string, and a null key throws NullPointerException from the string switch.
     */
    public static String getItemName(String item) {
        switch (item) {
        case OPERATE_TYPE_EXPENSE:
            return "维护报销状态";
        case OPERATE_TYPE_VOUCH:
            return "维护入账信息";
        case OPERATE_TYPE_EXPORT:
            return "导出发票";
        case OPERATE_TYPE_EXPORT_HEAD:
            return "不含明细导出";
        case OPERATE_TYPE_INVOICE_SIGN:
            return "发票签收";
        case OPERATE_TYPE_INVOICE_UNSIGN:
            return "发票反签收";
        case OPERATE_TYPE_DELETE:
            return "删除";
        case OPERATE_TYPE_CHANGE_ROG:
            return "核算组织";
        case OPERATE_TYPE_CHANGE_TAXROG:
            return "税务组织";
        case OPERATE_TYPE_GENERATE_VOUCHER:
            return "生成凭证";
        case OPERATE_TYPE_SELECT:
            return "发票勾选";
        case OPERATE_TYPE_UNSELECT:
            return "撤销勾选";
        case OPERATE_TYPE_TAX_SELECT:
            return "旅客运输税额抵扣";
        case OPERATE_TYPE_TAX_UNSELECT:
            return "撤销旅客运输税额抵扣";
        case OPERATE_TYPE_DOWNLOAD:
            return "发票下载";
        case OPERATE_DOWNLOAD_TEMPLATE:
            return "引入模板下载";
        case OPERATE_IMPORT_INVOICE:
            return "引入发票";
        case OPERATE_IMPORT_RESULT:
            return "查看引入结果";
        case OPERATE_TYPE_EXPORT_CONFIG:
            return "设置导出模板";
        case OPERATE_TYPE_INVOICE_DETAIL:
            return "查看发票明细";
        default:
            return "";
        }
    }

    /**
     * 检查当前是否有操作权限
     * 
     * @return boolean
     */
    public boolean checkPermission() {
        // Checks the operation type this instance was built with.
        return checkPermission(type);
    }

    /**
     * 检查当前是否有操作权限
     * 
     * @param type
     *            操作类型
     * @return 是否有权限
     */
    public static boolean checkPermission(String type) {
        // Request context supplies the user and org for every lookup; the user id must parse as a
        // long or the call throws NumberFormatException.
        RequestContext request = RequestContext.get();
        String permItem = null;
        // Each operation maps to a permission item on the rim_invoice entity; the two org-change
        // operations share one item, and so do the two import entries.
        if (OPERATE_TYPE_EXPENSE.equals(type)) {
            permItem = "1VXP2FHHEP00";
        } else if (OPERATE_TYPE_DELETE.equals(type)) {
            permItem = "4715e1f1000000ac";
        } else if (OPERATE_TYPE_VOUCH.equals(type)) {
            permItem = "1VXP5307OTUT";
        } else if (OPERATE_TYPE_INVOICE_SIGN.equals(type)) {
            permItem = "1VXP9=N6T3O6";
        } else if (OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
            permItem = "2633TNGWR5RK";
        } else if (OPERATE_TYPE_EXPORT.equals(type)) {
            permItem = "4730fc9f000004ae";
        } else if (OPERATE_TYPE_EXPORT_HEAD.equals(type)) {
            // Two comma-separated items, either of which grants header-only export, matching the
            // fallback order in createExportBarItemAp.
            permItem = "4730fc9f000004ae,29ROM/MNM/2K";
        } else if (OPERATE_TYPE_CHANGE_TAXROG.equals(type) || OPERATE_TYPE_CHANGE_ROG.equals(type)) {
            permItem = "1VXP/DD9OOIH";
        } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(type) || OPERATE_IMPORT_RESULT.equals(type)) {
            permItem = "251PPI92VIL5";
        } else if (OPERATE_TYPE_DOWNLOAD.equals(type)) {
            permItem = "23+Y3P5F6LEE";
        } else if (OPERATE_TYPE_SELECT.equals(type)) {
            permItem = "23/JY+G53AJ7";
        } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(type)) {
            permItem = "/LRTO/JV2TYZ";
        } else if (OPERATE_TYPE_UNSELECT.equals(type)) {
            permItem = "23/K1GA7A6R+";
        } else if (OPERATE_TYPE_TAX_SELECT.equals(type)) {
            permItem = "1JF99PN24IWY";
        } else if (OPERATE_TYPE_TAX_UNSELECT.equals(type)) {
            permItem = "23/K8T1S32++";
        }

        if (permItem != null) {
            // A comma after the first character marks a list. The loop returns true on the first
            // granted item and false only when none is granted.
            if (permItem.indexOf(',') > 0) {
                String[] pers = permItem.split(",");
                for (String per : pers) {
                    int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()),
                            request.getOrgId(), "rim", "rim_invoice", per);
                    if (checkPerm > 0) {
                        return true;
                    }
                }
                return false;
            } else {
                int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()),
                        request.getOrgId(), "rim", "rim_invoice", permItem);

                // The permission service returns a positive number when the item is granted.
                return checkPerm > 0;
            }
        } else {
            // Types with no mapping, such as invoice_detail, export_config or null, need no
            // permission and are always allowed.
            return true;
        }
    }

}
