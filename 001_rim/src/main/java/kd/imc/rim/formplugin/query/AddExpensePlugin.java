/*
 * Dialog that collects an expense-claim number, creator name, remark and create time and returns
 * them to the parent form together with a newly generated expense id. Before returning, when
 * invoice history sync is enabled, it posts an invoice-status update to the external invoice pool
 * service. It looks up the aws_serial_no of each rim_invoice whose serial number arrives in the
 * "serials" custom parameter, and bundles these with the current user's details, the bill number
 * and the expense id as JSON. A failure of that update is only logged, and the dialog still
 * returns its data and closes.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增报销单界面
 *
 */
public class AddExpensePlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(AddExpensePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click.
        addClickListeners("btnok","btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void click(EventObject evt){
        Control control = (Control) evt.getSource();

        if ("btnok".equals(control.getKey())) {
            Map<String, Object> data = new HashMap<>();
            String expense_num = (String) getModel().getValue("expense_num");
            // An empty claim number shows an error and keeps the dialog open; nothing is posted or
            // returned.
            if (StringUtils.isEmpty(expense_num)){
                getView().showErrorNotification("报销单编号不能为空");
                return;
            }
            // The id is generated once and used both as bxd_key in the posted payload and as
            // expense_id in the data returned to the parent, so both refer to the same claim.
            String expenseId = "rim_invoice" + UUID.randomUUIDZero();
            // Any exception from the status update is caught and logged at info level, so the
            // parent still receives its data.
            try {
                updateInvoiceToAWS(expenseId);
            }catch (MsgException e){
                LOGGER.info("全票池更新发票状态失败：{}",e);
            }catch (Exception e){
                LOGGER.info("全票池更新发票状态失败：{}",e);
            }
            // These keys are what the parent form receives through its close callback.
            data.put("creator_name",(String) getModel().getValue("creator_name"));
            data.put("expense_num", (String)getModel().getValue("expense_num"));
            data.put("remark", (String)getModel().getValue("remark"));
            data.put("create_time",getModel().getValue("create_time"));
            data.put("expense_id",expenseId);
            getView().returnDataToParent(data);
            getView().close();

        }else if("btncancel".equals(control.getKey())){
            getView().close();
        }
    }

    /**
     * 全票池更新发票状态
     */
    private void updateInvoiceToAWS(String expenseId) throws IOException,MsgException {
        // When sync is not needed the method returns before reading any parameters or making any
        // request.
        if (!InvoiceHisDataSyncService.needSync()){
            return;
        }

        LOGGER.info("全票池更新发票状态，customParam：{}，" , this.getView().getFormShowParameter().getCustomParams());
        String expense_num = (String) getModel().getValue("expense_num");
        String serials = (String) getView().getFormShowParameter().getCustomParam("serials");
        // The last character is dropped before splitting, so a value such as "A1,B2," yields the
        // serial numbers A1 and B2.
        String[] serialnos = serials.substring(0, serials.length() - 1).split(",");
        QFilter serialFilter = new QFilter("serial_no", "in", serialnos);
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",  "aws_serial_no", new QFilter[]{serialFilter});
        JSONArray invoiceDates = new JSONArray();
        // Invoices with a blank aws_serial_no are left out, so invoiceData can be an empty array.
        mainCollection.forEach(v ->{
            String awsSerialNo = v.getString("aws_serial_no");
            if(StringUtils.isNoneBlank(awsSerialNo)){
                JSONObject invoiceDate = new JSONObject();
                invoiceDate.put("serialNo",awsSerialNo);
                invoiceDates.add(invoiceDate);
            }
        });
        // The current user's id from the request context is used for both the creatorId field and
        // the lookup of email, name and phone.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId);
        JSONObject data = new JSONObject();
        data.put("billNumber",expense_num);
        data.put("bxd_key",expenseId);
        data.put("creatorEmail",userInfoByID.get("email"));
        data.put("creatorId",userId.toString());
        data.put("creatorName",userInfoByID.get("name"));
        data.put("creatorPhone",userInfoByID.get("phone"));
        data.put("invoiceData",invoiceDates);
        // These three fields are fixed literals sent on every request.
        data.put("resource","4");
        data.put("ticketParam","11111");
        data.put("invoiceStatus","60");

        post(JSONObject.toJSONString(data));

    }

    private void post(String data) throws IOException,MsgException {
        Long orgId = RequestContext.get().getOrgId();
        String token = AwsFpyService.newInstance().getAccessToken(orgId);
        // Without a token nothing is posted and the method returns silently; the response is
        // parsed only so that it can be logged.
        if(StringUtils.isNotEmpty(token)){
            String url = AwsFpyService.newInstance().getUrl("msg_status_update",token);
            String result = HttpUtil.doPostJson(url, AwsFpyService.newInstance().getProxy(),null,data);
            JSONObject resultJson = JSONObject.parseObject(result);
            LOGGER.info("全票池更新发票状态，URL：{}，json:{}，result：{}", url, data,resultJson);
        }
    }

}
