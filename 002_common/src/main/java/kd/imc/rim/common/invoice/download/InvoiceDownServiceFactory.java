/*
 * Chooses which invoice service implementation to create from the deduction type code that
 * DeductionConstant.getDkType returns for a tax number. One factory method serves
 * check-application and confirmation. The other serves download tasks, and for those both the task
 * type and the deduction type pick the class. Apply requests always get an instance, but download
 * requests can get null.
 */
package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.download.impl.AisinoHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.AisinoInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.AisinoInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.HolytaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.TaxperiodInvoiceDownServiceImpl;

public class InvoiceDownServiceFactory {

    /**
     * 初始化勾选申请和勾选确认的服务类，默认百旺
     */
    public static InputOutInvoiceApplyService newInstanceForApply(String taxNo) {
        // Only codes "2", "3" and "4" are recognised; the last return also covers "2" and any code
        // not listed.
        String type = DeductionConstant.getDkType(taxNo);
        if ("2".equals(type)) {
            return new HolytaxInputOutInvoiceApplyServiceImpl();
        }
        if ("3".equals(type)) {
            return new AisinoInputOutInvoiceApplyServiceImpl();
        }
        if ("4".equals(type)) {
            return new NewEtaxInputOutInvoiceApplyServiceImpl();
        }
        // Any other code, including "2", falls back to the Holytax implementation, so callers
        // never receive null here.
        return new HolytaxInputOutInvoiceApplyServiceImpl();
    }

    /**
     * 初始化主表任务
     * @param downType 任务类型 head head表任务
     * @return 任务服务类
     */
    public static InvoiceDownService newInstanceForDown(String downType, String taxNo) {
        String type = DeductionConstant.getDkType(taxNo);
        // Stays null when the branch for downType has no case for the code, for example "head"
        // with "4" or "taxperiod" with "3"; InvoiceDownServiceTask then does nothing and returns
        // false.
        InvoiceDownService downService = null;
        if ("head".equals(downType)) {
            if ("2".equals(type)) {
                downService = new HeaderInvoiceDownServiceImpl();
            }
            if ("3".equals(type)) {
                downService = new AisinoHeaderInvoiceDownServiceImpl();
            }
        } else if ("taxperiod".equals(downType)) {
            if ("2".equals(type)) {
                downService = new TaxperiodInvoiceDownServiceImpl();
            }
            if ("4".equals(type)) {
                downService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
            }
        } else {
            if ("2".equals(type)) {
                downService = new InOutputInvoiceDownServiceImpl();
            }
            if ("3".equals(type)) {
                downService = new AisinoInOutInvoiceDownServiceImpl();
            }
            if ("4".equals(type)) {
                downService = new NewEtaxInOutInvoiceDownServiceImpl();
            }
        }
        return downService;
    }

}
