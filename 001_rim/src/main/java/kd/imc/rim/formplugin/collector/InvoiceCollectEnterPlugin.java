/*
 * Handles the manual-entry form for invoice collection. The user types an invoice code and number,
 * and the form switches which amount and check-code fields are visible based on the invoice kind
 * derived from them. On submit it sends the entered values to InvoiceCollectService.checkInvoice.
 * On success it returns the checked invoice data, an id list and the repeat flag to the parent
 * view, then closes. propertyChanged and checkInvoice branch the same way (a 20-character number
 * first, then the type from InvoiceConvertUtils.checkInvoiceType and the block-chain test), so
 * each init*View method shows the field that checkInvoice later reads; changing one branch needs
 * the matching change in the other.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * 描述 : 发票采集-手工录入插件
 */
public class InvoiceCollectEnterPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(InvoiceCollectEnterPlugin.class);

    /**
     * Control keys of the two buttons; click compares the source control's key against these, so
     * they must match the keys defined on the form.
     */
    private static final String submitButton = "submitbutton";
    private static final String cancelButton = "cancelbutton";

    /**
     * One service instance per plugin instance, used only by checkInvoice to run the invoice
     * check.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Both buttons must be registered here, otherwise click is never called for them.
     */
    @Override
    public void registerListener(EventObject e) {
        Button submitbutton = this.getControl(submitButton);
        submitbutton.addClickListener(this);
        Button cancelbutton = this.getControl(cancelButton);
        cancelbutton.addClickListener(this);
    }

    /**
     * Every new form starts in the default layout, with code and number empty, before any invoice
     * kind is known.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView();
    }

    /**
     * Cancel closes without returning data. Submit runs checkInvoice and either shows the returned
     * description as a failure tip or passes the result back to the parent.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (cancelButton.equals(control.getKey())) {
            getView().close();
        } else if (submitButton.equals(control.getKey())) {
            JSONObject checkResult = checkInvoice();
            // Any errcode other than "0000" counts as a failure, including a missing one, which is
            // what happens when checkInvoice matched none of its branches and returned an empty
            // object.
            if (!"0000".equals(checkResult.getString("errcode"))) {
                getView().showTipNotification("查验失败！" + checkResult.getString("description"));
            } else {
                Map<String, Object> customParams = new HashMap<>(1);
                // The data object from the check result is returned as is, with mainId added to it
                // when present.
                JSONObject invoice = checkResult.getJSONObject("data");
                List<Long> invoiceIds = new ArrayList<>(8);
                // mainId is optional: when it is empty, invoiceIds goes back as an empty list and
                // the invoice object gets no mainId key.
                if (StringUtils.isNotEmpty(checkResult.getString("mainId"))) {
                    invoiceIds.add(checkResult.getLong("mainId"));
                    invoice.put("mainId", checkResult.getString("mainId"));
                }
                customParams.put("invoice", invoice);
                customParams.put("invoiceIds", invoiceIds);
                // repeat is copied straight from the check result, so it is null when the result
                // carries no such key.
                customParams.put("repeat", checkResult.getBoolean("repeat"));
                // The parent reads the keys invoice, invoiceIds and repeat from this map.
                getView().returnDataToParent(customParams);
                getView().close();
            }
        }
    }

    /**
     * Re-lays out the form whenever the code or the number changes; nothing happens until both
     * fields hold a value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("invoicecode".equals(propertyName) || "invoiceno".equals(propertyName)) {
            if (getModel().getValue("invoicecode") == null || getModel().getValue("invoiceno") == null) {
                return;
            }
            String invoiceCode = getModel().getValue("invoicecode").toString();
            String invoiceNo = getModel().getValue("invoiceno").toString();
            // A 20-character number is handled before any type lookup and ignores the code, e.g. a
            // number of 20 digits switches to the electric layout whatever the code field holds.
            if (invoiceNo.length() == 20) {
                this.initElectricView();
            } else {
                // Types outside the lists below (anything other than 1, 2, 3, 4, 5, 12, 13 and 15)
                // leave the current layout unchanged.
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType)
                        || "15".equals(invoiceType)) {
                    // Within this group the block-chain test chooses between an amount plus
                    // checkcode5 and checkcode6 alone.
                    if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo)) {
                        this.initBlockChainView();
                    } else {
                        this.initOrdinaryView();
                    }
                } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                    this.initSpecialView();
                } else if ("12".equals(invoiceType)) {
                    this.initMotorView();
                } else if ("13".equals(invoiceType)) {
                    this.initUsedcarView();
                }

            }
        }
    }

    /**
     * Shows totalamount1 as the only amount field, hides and clears the code field, and hides and
     * clears the other amount and check-code fields. This matches the 20-character branch of
     * checkInvoice, which sends an empty code and reads totalamount1.
     */
    private void initElectricView() {
        this.getView().setVisible(Boolean.TRUE, new String[] {"totalamount1"});
        getModel().setValue("totalamount1", "");

        getModel().setValue("invoicecode", "");
        getView().setVisible(Boolean.FALSE, new String[] {"invoicecode"});

        getModel().setValue("invoicecode", "");

        this.getView().setVisible(Boolean.FALSE, new String[] {"motorinvoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"invoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode5"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode6"});

        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
    }

    /**
     * Default layout: code and number cleared, invoiceamount the only visible amount field, and
     * every other amount and check-code field hidden and cleared.
     */
    private void initView() {
        getModel().setValue("invoicecode", "");
        getModel().setValue("invoiceno", "");
        this.getView().setVisible(Boolean.TRUE, new String[] {"invoiceamount"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"motorinvoiceamount"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount1"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode5"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode6"});
        getModel().setValue("invoiceamount", "");
        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
    }

    /**
     * Layout for the non-block-chain case of types 1, 3, 5 and 15: only checkcode6 is shown, since
     * checkInvoice sends no amount there. The code field is made visible again because the
     * electric layout may have hidden it.
     */
    private void initOrdinaryView() {
        // 校验码
        this.getView().setVisible(Boolean.TRUE, new String[] {"checkcode6"});
        getModel().setValue("checkcode6", "");

        this.getView().setVisible(Boolean.TRUE, new String[] {"invoicecode"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"motorinvoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount1"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"invoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode5"});

        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
    }

    /**
     * Block-chain layout: shows invoiceamount and checkcode5, the two values checkInvoice sends
     * for this case, and hides and clears the rest.
     */
    private void initBlockChainView() {

        this.getView().setVisible(Boolean.TRUE, new String[] {"checkcode5"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"invoiceamount"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"invoicecode"});
        getModel().setValue("checkcode5", "");
        getModel().setValue("invoiceamount", "");

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount1"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"motorinvoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode6"});

        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("checkcode6", "");
    }

    /**
     * Layout for types 2 and 4: invoiceamount only with no check code, as in the matching
     * checkInvoice branch.
     */
    private void initSpecialView() {

        this.getView().setVisible(Boolean.TRUE, new String[] {"invoiceamount"});
        getModel().setValue("invoiceamount", "");
        this.getView().setVisible(Boolean.TRUE, new String[] {"invoicecode"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"motorinvoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount1"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode5"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode6"});
        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
    }

    /**
     * Layout for type 12: motorinvoiceamount is the only amount field shown, the value
     * checkInvoice sends for this type.
     */
    private void initMotorView() {
        this.getView().setVisible(Boolean.TRUE, new String[] {"motorinvoiceamount"});
        getModel().setValue("motorinvoiceamount", "");
        this.getView().setVisible(Boolean.TRUE, new String[] {"invoicecode"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount1"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"invoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode5"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode6"});
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
    }

    /**
     * Layout for type 13: totalamount is the only amount field shown; it is cleared along with the
     * hidden fields.
     */
    private void initUsedcarView() {
        this.getView().setVisible(Boolean.TRUE, new String[] {"totalamount"});
        getModel().setValue("totalamount", "");
        this.getView().setVisible(Boolean.TRUE, new String[] {"invoicecode"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"totalamount1"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"motorinvoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"invoiceamount"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode5"});

        this.getView().setVisible(Boolean.FALSE, new String[] {"checkcode6"});
        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
        getModel().setValue("totalamount", "");

    }

    /**
     * Builds the check request from the form and returns the service's JSON reply, or an empty
     * object when the type matches no branch. Which amount and check code are read follows the
     * same branching as propertyChanged. Code and number must be non-null here because both are
     * converted with toString.
     */
    private JSONObject checkInvoice() {
        JSONObject result = new JSONObject();
        String invoiceCode = getModel().getValue("invoicecode").toString();
        String invoiceNo = getModel().getValue("invoiceno").toString();
        // The date is sent as yyyyMMdd text; when the field holds no Date it goes out as an empty
        // string.
        String invoiceDate = "";
        Object invoiceDateValue = getModel().getValue("invoicedate");
        if (invoiceDateValue instanceof Date) {
            invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
        }
        // 业务参数
        JSONObject businessParam = null;
        // businessParam is optional. It comes from the custom params as JSON text, is parsed into
        // an object and is logged; when it is absent, null is passed to the service.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.get("businessParam") != null) {
            businessParam = JSON.parseObject(customParams.get("businessParam").toString());
        }
        logger.info("手工录入采集参数：" + businessParam);

        // For a 20-character number the code and check code are sent empty and the type null, with
        // totalamount1 as the amount.
        if (invoiceNo.length() == 20) {
            result = invoiceCollectService.checkInvoice("", invoiceNo, null, invoiceDate,
                    (BigDecimal) getModel().getValue("totalamount1"), "", businessParam);
        } else {
            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            // The type string from checkInvoiceType is mapped to the Long type id that the service
            // takes.
            Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType)
                    || "15".equals(invoiceType)) {
                if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo)) {
                    // Block-chain case: sends invoiceamount and checkcode5; checkcode5 is read
                    // with toString, so it must hold a value.
                    result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                            (BigDecimal) getModel().getValue("invoiceamount"), getModel().getValue("checkcode5").toString(), businessParam);
                } else {
                    // Non-block-chain case of this group: no amount is sent, only checkcode6.
                    result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate, null,
                            getModel().getValue("checkcode6").toString(), businessParam);
                }
            } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                // The remaining kinds send one amount field and no check code: invoiceamount here,
                // motorinvoiceamount for 12 and totalamount for 13.
                result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                        (BigDecimal) getModel().getValue("invoiceamount"), null, businessParam);
            } else if ("12".equals(invoiceType)) {
                result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                        (BigDecimal) getModel().getValue("motorinvoiceamount"), null, businessParam);
            } else if ("13".equals(invoiceType)) {
                result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                        (BigDecimal) getModel().getValue("totalamount"), null, businessParam);
            }

        }
        return result;
    }

}
