/*
 * Maps an operation key from the invoice query list to the service that performs it. Branches are
 * tested in order and the first match wins. Each service receives the key and the plugin, and the
 * deduction-select and deduction-login services also receive the current org id. The "close" key
 * closes the parent view instead of building a service, and both it and any unmatched key yield
 * null.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.hyperlink.AuditResultHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ExpenseDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.VoucherDetailHyperLinkService;

/**
 * Holds no state; its only member is the static newInstance.
 */
public class InvoiceOperateFactory {

    /**
     * Returns an InvoiceOperateService subtype for the key, or null. Callers must check for null
     * before calling operate() or the other hooks.
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        // 费用发票查询列表操作工厂类
        if ("add_expense".equals(type)) {
            // 报销功能操作
            return new ExpenseOperateService(type, plugin);
        } else if ("download_invoice".equals(type)) {
            // 发票下载
            return new DownloadOperateService(type, plugin);
        } else if ("add_vouch".equals(type)) {
            // 凭证功能操作
            return new VouchOperateService(type, plugin);
        } else if ("export".equals(type) || "export_head".equals(type)) {
            // Both export keys share one service, which receives the key to tell them apart.
            return new ExportOperateService(type, plugin);
        } else if ("deduction_select".equals(type) || "deduction_unselect".equals(type)) {
            // 勾选抵扣、撤销勾选抵扣
            return new DeductOperateService(type, currentOrgId, plugin);
        } else if ("deduction_tax".equals(type) || "undeduction_tax".equals(type)) {
            // 抵扣/取消抵扣
            return new DeductTaxOperateService(type, plugin);
        } else if ("invoice_sign".equals(type)) {
            // 标记发票
            return new SignOperateService(type, plugin);
        } else if ("invoice_unsign".equals(type)) {
            // 取消标记
            return new SignOperateService(type, plugin);
        } else if ("change_org".equals(type) || "change_taxorg".equals(type)) {
            //变更核算、纳税主体
            return new ChangeOrgOperateService(type, plugin);
        } else if ("delete_invoice".equals(type)) {
            //删除发票
            return new DeleteOperateService(type, plugin);
        } else if ("download_template".equals(type) || "import_invoice".equals(type) || "import_result".equals(type) || "item_import".equals(type)) {
            //引入发票
            return new ImportOperateService(type, plugin);
        } else if ("add_vouch".equals(type)) {
            //凭证功能操作
            return new VouchOperateService(type, plugin);
        } else if ("invoice_detail".equals(type)) {
            //发票明细
            return new InvoiceDetailOperateService(type,plugin);
        } else if ("invoice_no".equals(type) || "total_amount".equals(type)) {
            // Both the invoice_no and total_amount keys go to the detail hyperlink service, which
            // is a subtype of InvoiceOperateService since it is returned here.
            return new InvoiceDetailHyperLinkService(type, plugin);
        }
        else if("audit_result".equals(type)){
            // 行一些超链接等
            return new AuditResultHyperLinkService(type,plugin);
        }
        else if("vouch_no".equals(type)){
            // 凭证
            return new VoucherDetailHyperLinkService(type,plugin);
        }
        else if("expense_num".equals(type)){
            // 报销单
            return new ExpenseDetailHyperLinkService(type,plugin);
        }
        else if("close".equals(type)){
            // 关闭
            plugin.getView().getParentView().close();
        }
        else if("export_config".equals(type)){
            // 导出配置
            return new ExportConfigOperateService(type,plugin);
        }
        else if("deduct_login".equals(type)) {
            // 抵扣授权登录
            return new DeductionLoginOperateService(type, currentOrgId, plugin);
        }
        // Reached for "close" after the parent view has been closed, and for any key that no
        // branch matches.
        return null;
    }

}
