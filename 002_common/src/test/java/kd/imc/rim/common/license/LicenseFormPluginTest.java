/*
 * Opens forms through Host the way the platform does, with LicenseFormPlugin attached, and checks
 * the decision preOpenForm makes. open sets the context org before each view is created, so the
 * org passed in is the one the plugin sees when it looks up the tax number and license.
 */
package kd.imc.rim.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import standin.Host;

/** J1：许可控制——表单由 Host 像平台一样打开，LicenseFormPlugin 在 preOpenForm 中检查许可。 */
class LicenseFormPluginTest {
    /**
     * This exact cancel message is expected for every refusal.
     */
    private static final String REFUSAL = "当前组织没有发票云收票特性分组许可，请联系管理员";

    private static PreOpenFormEventArgs open(String formId, long orgId) {
        Host.context(JSON.parseObject("{\"tenant\": \"t1\", \"user\": 1001, \"org\": " + orgId + "}"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // The plugin is attached by class name. preOpenForm returns its event args, so the test
        // reads the cancel flag and message from them.
        return Host.preOpenForm(Host.createView(p, LicenseFormPlugin.class.getName()));
    }

    @Test
    void licensedFormsAreRefusedWithoutPermission() {
        Host.reset();
        // Only org 1 has a tax number, through epinfo, and no license rows are seeded. Org 1 is
        // refused for the missing license and org 2 for the missing tax number, both with the same
        // message.
        Host.seed(JSON.parseObject("{\"bdm_org\": [{\"id\": 1, \"epinfo\": {\"id\": 11, \"number\": \"91440300MA5TEST01X\"}}]}"));
        // 有税号但没有许可记录
        assertEquals(REFUSAL, open("rim_invoice_query_main", 1).getCancelMessage());
        // 组织没有税号
        assertEquals(REFUSAL, open("rim_invoice_query_main", 2).getCancelMessage());
        // 收票助手不带 billId 时不控制
        assertFalse(open("rim_fpzs_main", 1).isCancel());
    }
}
