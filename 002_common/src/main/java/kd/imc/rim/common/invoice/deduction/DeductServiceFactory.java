/*
 * Maps a deduction type code to a new service instance on each call. For the deduction, selection
 * and invoice main-info download services, "2" gives Holytax, "3" gives Aisino and "4" gives
 * NewEtax. Any other value, including null, falls back to Holytax. The asynchronous selection
 * factory differs: only "3" yields an instance and every other code yields null. Where a
 * constructor takes the org id, the org id is passed straight to it.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.collector.impl.AisinoInvoiceDownService;
import kd.imc.rim.common.invoice.collector.impl.HolytaxInvoiceDownService;
import kd.imc.rim.common.invoice.collector.impl.NewEtaxInvoiceDownService;
import kd.imc.rim.common.invoice.deduction.impl.AisinoAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 
 * 认证抵扣服务派发
 *  
 */
public class DeductServiceFactory {

    /**
     * 
     * 方法描述：认证抵扣服务派发
     * 
     * @return
     */
    public static DeductService newInstanceForDeduct(String deductTyp, Long orgId, AbstractFormPlugin plugin) {
        // The plugin argument is ignored; the two-argument overload does the work.
        return newInstanceForDeduct(deductTyp, orgId);
    }

    public static DeductService newInstanceForDeduct(String deductTyp, Long orgId) {
        DeductService deductService = null;
        // Putting the literal first means a null deductTyp does not throw; it reaches the else
        // branch and yields HolytaxDeductService(orgId).
        if ("2".equals(deductTyp)) {
            deductService = new HolytaxDeductService(orgId);
        } else if ("3".equals(deductTyp)) {
            deductService = new AisinoDeductService(orgId);
        } else if ("4".equals(deductTyp)) {
            deductService = new NewEtaxDeductService(orgId);
        } else {
            // Unknown codes such as "1" or "" also get the Holytax service.
            deductService = new HolytaxDeductService(orgId);
        }
        return deductService;
    }

    /**
     * 
     * 方法描述：认证抵扣-查询服务派发
     * 
     * @return
     */
    public static DeductSelectService newInstanceForDeductSelect(String deductTyp) {
        // Selection services take no org id and follow the same code mapping as
        // newInstanceForDeduct.
        DeductSelectService deductService = null;
        if ("2".equals(deductTyp)) {
            deductService = new HolytaxDeductSelectService();
        } else if ("3".equals(deductTyp)) {
            deductService = new AisinoDeductSelectService();
        } else if ("4".equals(deductTyp)) {
            deductService = new NewEtaxDeductSelectService();
        } else {
            deductService = new HolytaxDeductSelectService();
        }
        return deductService;
    }

    /**
     * 
     * 方法描述：发票主信息
     * 
     * @param invoiceFrom
     * @param currentOrgId
     * @param plugin
     * @return
     */
    public static InvoiceMainInfoDownService newInstanceForInvoiceMainInfoDown(String invoiceFrom, Long currentOrgId,
            AbstractFormPlugin plugin) {
        // invoiceFrom uses the same codes as deductTyp; the plugin argument is not used.
        InvoiceMainInfoDownService deductService = null;
        if ("2".equals(invoiceFrom)) {
            deductService = new HolytaxInvoiceDownService(currentOrgId);
        } else if ("3".equals(invoiceFrom)) {
            deductService = new AisinoInvoiceDownService(currentOrgId);
        } else if ("4".equals(invoiceFrom)) {
            deductService = new NewEtaxInvoiceDownService(currentOrgId);
        } else {
            deductService = new HolytaxInvoiceDownService(currentOrgId);
        }
        return deductService;
    }

    /**
     * 
     * 方法描述： 异步查询认证结果类
     *
     * @param deductTyp
     * @return
     */
    public static AsyncDeductSelectService newInstanceForAsyncDeductSelect(String deductTyp) {
        // Returns null for any code other than "3", so a caller must handle null before using the
        // result.
        AsyncDeductSelectService deductService = null;
        if ("3".equals(deductTyp)) {
            deductService = new AisinoAsyncDeductSelectService();
        }
        // 其他类型暂无异步查询
        return deductService;
    }

}
