/*
 * Shows a mobile page of invoice-collection tasks fetched for one openId. It splits them into
 * running, finished and failed card entries and lets the user pick finished invoices to hand back
 * to an index page. On creation and on pull-to-refresh, the openId drives initTaskList, which
 * posts msg_task_list to AwsFpyService and fills the three entries; finished invoices are saved
 * first so each row carries a main id and serial number. Selection changes recompute the count and
 * amount labels from total_amount, and confirm_add passes the selected ids and their attachment
 * ids to AbstractOperateService. Failed tasks open a modal whose close callback reloads the
 * running and failed lists, reusing the openId kept in the page cache.
 */
package kd.imc.rim.formplugin.mobile.msgcollect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own listener for row clicks, pull refresh and grid binding on the finished entry,
 * and for clicks on the two buttons and the failed-task label.
 */
public class MsgCollectTaskInfoPlugin extends AbstractFormPlugin implements RowClickEventListener, PullRefreshListener, EntryGridBindDataListener {
    private static Log LOGGER = LogFactory.getLog(MsgCollectTaskInfoPlugin.class);
    /**
     * Keys of the three card entries; only FINISHENTITY gets row-click, refresh and data-bind
     * listeners, the other two are display only.
     */
    private static final String RUNNINGENTITY = "runningentity";
    private static final String FINISHENTITY = "finishentity";
    private static final String FAILENTITY = "failentity";
    /**
     * Control keys handled in click: CHOOSECARD recomputes the selection totals and CONFIRM_ADD
     * hands the selected invoices to the index page.
     */
    public static final String CHOOSECARD = "single_choose";
    public static final String CONFIRM_ADD = "confirm_add";


    /**
     * Listeners must be attached here, before any event fires; control_label is the label whose
     * click opens the failed-task detail.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = (CardEntry)this.getView().getControl(FINISHENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addPullRefreshlisteners(this);
        cardEntry.addDataBindListener(this);
        addClickListeners(CONFIRM_ADD, CHOOSECARD);
        Label controlLabel = this.getControl("control_label");
        controlLabel.addClickListener(this);
    }


    /**
     * The openId is put in the page cache before loading, because click and closedCallBack read it
     * from there rather than from the show parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        String openId = (String)parentCustomParams.get("openId");
        this.getView().getPageCache().put("openId",openId);
        initTaskList(openId);
    }

    /**
     * Reloads only the running and failed entries, leaving the finished entry and its row
     * selection untouched; unlike initTaskList it also sends clientType 2. On an unsuccessful
     * response both entries stay empty and the service description is shown.
     */
    private void initRunningFailTaskList(String openId) {
        this.getModel().deleteEntryData(RUNNINGENTITY);
        this.getModel().deleteEntryData(FAILENTITY);
        JSONObject param = new JSONObject();
        param.put("openId",openId);
        param.put("clientType","2");
        JSONObject result = AwsFpyService.newInstance().postAppJson("msg_task_list",RequestContext.get().getOrgId(),param);
        if(!ResultContant.isSuccess(result)){
            this.getView().showErrorNotification(result.getString("description"));
            return ;
        }
        JSONObject data = result.getJSONObject("data");
        JSONArray failTaskInfo = data.getJSONArray("failInfo");
        this.initFailList(failTaskInfo);
        JSONArray runningInfo = data.getJSONArray("runningInfo");
        this.initRunningList(runningInfo);
    }

    /**
     * All three entries are cleared before the request, so an unsuccessful response leaves the
     * page empty apart from the error notice; otherwise failed, finished and running lists are
     * filled from the data object in that order.
     */
    private void initTaskList(String openId) {
        this.getModel().deleteEntryData(RUNNINGENTITY);
        this.getModel().deleteEntryData(FINISHENTITY);
        this.getModel().deleteEntryData(FAILENTITY);
        JSONObject param = new JSONObject();
        param.put("openId",openId);
        JSONObject result = AwsFpyService.newInstance().postAppJson("msg_task_list", RequestContext.get().getOrgId(), param);
        if (!ResultContant.isSuccess(result)){
            this.getView().showErrorNotification(result.getString("description"));
            return ;
        }
        JSONObject data = result.getJSONObject("data");
        JSONArray failTaskInfo = data.getJSONArray("failInfo");
        LOGGER.info("短信取票-失败任务列表："+failTaskInfo);
        this.initFailList(failTaskInfo);
        JSONArray  finishInfo = data.getJSONArray("finishInfo");
        LOGGER.info("短信取票-已完成任务列表："+finishInfo);
        this.initFinishList(finishInfo);
        JSONArray  runningInfo = data.getJSONArray("runningInfo");
        LOGGER.info("短信取票-进行中任务列表："+runningInfo);
        this.initRunningList(runningInfo);
    }

    /**
     * Adds one running-entry row per task with its message and updateTime formatted as yyyy-MM-dd
     * HH:mm:ss. Content longer than 70 characters is cut to its first 70 plus "...", so a
     * 100-character message shows as 73 characters.
     */
    private void initRunningList(JSONArray runningInfo) {
        if(!ObjectUtils.isEmpty(runningInfo)){
            for(int i=0 ;i<runningInfo.size();i++){
                JSONObject info = runningInfo.getJSONObject(i);
                int row = this.getModel().createNewEntryRow(RUNNINGENTITY);
                String content=info.getString("content");
                if(content.length()>70){
                    content=content.substring(0,70)+"...";
                }
                this.getModel().setValue("msginfo", content,row);
                this.getModel().setValue("tasktime",DateUtils.format(info.getDate("updateTime"),"yyyy-MM-dd HH:mm:ss"),row);
            }
        }
    }

    private void initFinishList(JSONArray finishInfo) {
        if(!ObjectUtils.isEmpty(finishInfo)){
            for(int i=0 ;i<finishInfo.size();i++){
                JSONObject invoice = finishInfo.getJSONObject(i);
                if (!ObjectUtils.isEmpty(invoice)) {
                    // When the verify_save setting is "0", each invoice is marked with delete "2"
                    // before it is saved; the setting is read once per invoice inside the loop.
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    if ("0".equals(verifySaveFlag)) {
                        invoice.put("delete","2");
                    }
                    // The saved main id and serial number are written back into the same JSON
                    // object, so the list built from finishInfo below includes them; confirm_add
                    // and entryRowClick later read the row values id and serial_no.
                    InvoiceSaveResult result = saveInvoice(invoice);
                    invoice.put("id",result.getMainId());//发票主键id
                    invoice.put("serial_no",result.getSerialNo());
                }
            }
            // Rows are built only after every invoice in the array has been processed, since the
            // list is made from the same, now updated, JSON objects.
            H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, FINISHENTITY,"");
            List<Map<String, Object>> invoiceList = h5InvoiceListService.arrayToListMap(finishInfo, Boolean.TRUE);
            h5InvoiceListService.setInvoiceData(invoiceList);
            h5InvoiceListService.fillEntryEntity();
        }
    }

    /**
     * Maps the AWS invoiceType to an internal type code and saves through the service chosen by
     * that AWS type. For OTHER_INVOICE no save is made and the newly constructed result is
     * returned as is.
     */
    private InvoiceSaveResult saveInvoice(JSONObject invoiceInfo) {
        InvoiceSaveResult result = new InvoiceSaveResult();
        String AwsInvoiceType = invoiceInfo.getString("invoiceType");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(AwsInvoiceType);
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(AwsInvoiceType);
        if (!InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            result = invoiceSaveService.save(invoiceInfo);
        }
        return result;
    }

    /**
     * Skips any task whose full content equals one already added, compared before truncation, so
     * two tasks with the same message give one row holding the first task's id and reason. Failed
     * time uses the same yyyy-MM-dd HH:mm:ss format and 70-character cut as running rows.
     */
    private void initFailList(JSONArray failTaskInfo) {
        List<String> distinctFailList= Lists.newArrayList();
        if(!ObjectUtils.isEmpty(failTaskInfo)){
            for(int i=0 ;i<failTaskInfo.size();i++){
                JSONObject failInfo = failTaskInfo.getJSONObject(i);
                String content=failInfo.getString("content");
                if(distinctFailList.contains(content)){
                    continue;
                }
                distinctFailList.add(content);
                int row = this.getModel().createNewEntryRow(FAILENTITY);
                this.getModel().setValue("taskid", failInfo.getString("id"), row);
                this.getModel().setValue("create_time", DateUtils.format(failInfo.getDate("updateTime"),"yyyy-MM-dd HH:mm:ss"),row);
                if(content.length()>70){
                    content=content.substring(0,70)+"...";
                }
                this.getModel().setValue("content",content,row);
                this.getModel().setValue("fail_reason",failInfo.getString("failReason"),row);
            }
        }
    }



    /**
     * Only the choose_all field is handled; ticking it selects every finished row and totals it,
     * clearing it deselects all and resets the labels.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "choose_all")) {
            Boolean allCheckValue = (Boolean) getModel().getValue("choose_all");
            if (allCheckValue) {
                choiceAll();
            }else {
                cancelAll();
            }
        }
    }

    /**
     * Clears the selection on both server and client first, then selects indexes 0 to endIndex
     * minus 1 of the finished entry's data and sums their total_amount, counting an empty amount
     * as zero.
     */
    private void choiceAll(){
        CardEntry cardEntry = (CardEntry)this.getView().getControl("finishentity");
        cardEntry.clearEntryState();
        ((FormView) this.getView()).getClientProxy().invokeControlMethod(FINISHENTITY, "clearSelRows");
        List<Integer> arr= Lists.newLinkedList();
        int endIndex = cardEntry.getEntryData().getEndIndex();
        for(int i=0;i<endIndex;i++){
            arr.add(i);
        }
        int[] arr1= arr.stream().mapToInt(Integer::valueOf).toArray();
        cardEntry.selectRows(arr1,1);
        BigDecimal sum=BigDecimal.ZERO;
        for (int i = 0; i < arr1.length; i++) {
            BigDecimal childNum=BigDecimal.ZERO;
            if(!ObjectUtils.isEmpty(this.getModel().getValue("total_amount",i))){
                 childNum=(BigDecimal)this.getModel().getValue("total_amount",i);
            }
            sum=sum.add(childNum);
        }
        // For rows holding 100.5 and 20 the sum is 120.5, shown as ￥120.50; the default number
        // format groups thousands by the default locale and keeps at most three fraction digits.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        String format = nf.format(sum);
        Label invoice_num = this.getControl("invoice_num");
        Label sum_amount = this.getControl("sum_amount");
        // The count shown equals endIndex, the number of indexes selected above.
        invoice_num.setText(arr1.length+"");
        sum_amount.setText("￥"+format);
    }

    /**
     * Clears the selection the same way as choiceAll and writes fixed zero labels instead of
     * recomputing from rows.
     */
    private void cancelAll(){
        CardEntry cardEntry = (CardEntry)this.getView().getControl("finishentity");
        cardEntry.clearEntryState();
        ((FormView) this.getView()).getClientProxy().invokeControlMethod(FINISHENTITY, "clearSelRows");
        Label invoice_num = this.getControl("invoice_num");
        Label sum_amount = this.getControl("sum_amount");
        invoice_num.setText("0");
        sum_amount.setText("￥0.00");
    }


    /**
     * Dispatches on the clicked control's key. The openId and show parameter are prepared for
     * every click, though only the control_label branch uses them.
     */
    @Override
    public void click(EventObject eventObject) {
        Control control = (Control) eventObject.getSource();
        String openId = this.getView().getPageCache().get("openId");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        // Recomputes the count and amount labels from the rows the card currently reports as
        // selected, with the same empty-as-zero rule and formatting as choiceAll.
        if(StringUtils.equals(control.getKey(),CHOOSECARD)){
            CardEntry cardEntry = (CardEntry)this.getView().getControl(FINISHENTITY);
            int[] selectRows = cardEntry.getSelectRows();
            BigDecimal sum=BigDecimal.ZERO;
            for (int i = 0; i < selectRows.length; i++) {
                BigDecimal childNum=BigDecimal.ZERO;
                if(!ObjectUtils.isEmpty(this.getModel().getValue("total_amount",selectRows[i]))){
                    childNum=(BigDecimal)this.getModel().getValue("total_amount",selectRows[i]);
                }
                sum=sum.add(childNum);
            }
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            String format = nf.format(sum);
            Label invoice_num = this.getControl("invoice_num");
            Label sum_amount = this.getControl("sum_amount");
            invoice_num.setText(selectRows.length+"");
            sum_amount.setText("￥"+format);
        }else if(StringUtils.equals(control.getKey(),"control_label")) {
            int index = this.getModel().getEntryCurrentRowIndex(FAILENTITY);
            DynamicObject entryRowEntity =this.getModel().getEntryRowEntity(FAILENTITY,index);
            String taskId = entryRowEntity.getString("taskid");
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("clientType","2");
            jsonObject.put("openId",openId);
            jsonObject.put("id",taskId);
            jsonObject.put("index",index);
            Map<String,Object> customParams=Maps.newHashMap();
            customParams.put("taskInfo",jsonObject);
            showParameter.setFormId("rim_mobile_msg_fail");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this, "controlCallback");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }else if(StringUtils.equals(control.getKey(),CONFIRM_ADD)){
            CardEntry cardEntry = (CardEntry)this.getView().getControl(FINISHENTITY);
            int[] selectRows = cardEntry.getSelectRows();
            if(selectRows.length==0){
                this.getView().showErrorNotification("请先选择发票");
                return;
            }
            // Keyed by main id in selection order, so two rows with the same main id keep one
            // entry holding the later amount.
            Map<Long,BigDecimal> invoiceIds = new LinkedHashMap<Long,BigDecimal>(8);
            List<Long> attachIds = Lists.newArrayList();
            for (int i = 0; i < selectRows.length; i++) {
                String serial_no =(String)this.getModel().getValue("serial_no",selectRows[i]);
                String mainId =(String)this.getModel().getValue("id",selectRows[i]);
                BigDecimal totalAmount =(BigDecimal)this.getModel().getValue("total_amount",selectRows[i]);
                invoiceIds.put(Long.parseLong(mainId), totalAmount);
                // Attachments are linked through rim_attach_relation rows whose relation_id is the
                // invoice's serial number; every matching attach_id is collected, one query per
                // selected row.
                QFilter idfilter = new QFilter("relation_id", QCP.equals, serial_no);
                DynamicObjectCollection ids = QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[]{idfilter});
                if (!CollectionUtils.isEmpty(ids)) {
                    ids.stream().forEach(f -> attachIds.add(f.getLong("attach_id")));
                }
            }
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            String indexPageId = (String) parentCustomParams.get("indexPageId");
            LOGGER.info("短信取票带回首页参数invoiceIds："+invoiceIds+",attachIds:"+attachIds);
            // Nothing is handed over without an index page id from the show parameters; this check
            // runs after the attachment queries.
            if (StringUtils.isEmpty(indexPageId)) {
                this.getView().showErrorNotification("未获取到首页ID");
                return;
            }
            AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds);

            // A non-null page id from MobileIndexMinUtils leads to the push_pc operation,
            // otherwise this page just closes. In the first case the selection is also added under
            // the indexPageId cached for this page, falling back to this page's own id, which is
            // then cached for later calls.
            String pageId = MobileIndexMinUtils.mobileIndex(this.getView());
            if (pageId != null) {
                Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
                String  indexPageId2 = (String) params.get("indexPageId");
                if (StringUtils.isBlank(indexPageId2)){
                    indexPageId2=this.getView().getPageId();
                    params.put("indexPageId",indexPageId2);
                    FpzsMainService.cacheCustomParam(this, JSONObject.toJSONString(params));
                }
                AbstractOperateService.addSelected(indexPageId2, invoiceIds, attachIds);

                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                this.getView().close();
            }
        }
    }

    /**
     * A plain "import" or "cancel" result is passed to the parent and closes this page. Any other
     * non-empty result is read as a map whose string index names the failed row to drop, after
     * which running and failed lists are reloaded while finished rows and their selection stay.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("import".equals(closedCallBackEvent.getReturnData()) || "cancel".equals(closedCallBackEvent.getReturnData())) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
            return;
        }
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if(ObjectUtils.isEmpty(callBackData))
            return;
        String index =(String) callBackData.get("index");
        this.getModel().deleteEntryRow(FAILENTITY,Integer.parseInt(index));
        String openId = this.getView().getPageCache().get("openId");
        initRunningFailTaskList(openId);
    }



    /**
     * A cache entry keyed by msgCardLock plus the page id, stored with 1 as its timeout argument,
     * lets only the first click through until it expires; clicks in that span do nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        String pageId = this.getView().getPageId();
        String MsgCardLock = CacheHelper.get("msgCardLock" + pageId);
        if(StringUtils.isEmpty(MsgCardLock)){
            CacheHelper.put("msgCardLock"+pageId, row+"", 1);
            CardEntry cardEntry = (CardEntry)this.getView().getControl(FINISHENTITY);
            int[] selectRows = cardEntry.getSelectRows();
            // Totals are recomputed from the selection as reported at click time, the same way as
            // the single_choose branch.
            BigDecimal sum=BigDecimal.ZERO;
            for (int i = 0; i < selectRows.length; i++) {
                BigDecimal childNum=BigDecimal.ZERO;
                if(!ObjectUtils.isEmpty(this.getModel().getValue("total_amount",selectRows[i]))){
                    childNum=(BigDecimal)this.getModel().getValue("total_amount",selectRows[i]);
                }
                sum=sum.add(childNum);
            }
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            String format = nf.format(sum);
            Label invoice_num = this.getControl("invoice_num");
            Label sum_amount = this.getControl("sum_amount");
            invoice_num.setText(selectRows.length+"");
            sum_amount.setText("￥"+format);

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> formParams= Maps.newHashMap();
            // The detail form opens floating with editing and deletion both off, for the clicked
            // row's main id; showAttach is copied from this page's parameters when they exist.
            boolean allowEdit =false;
            boolean allowDel =false;
            String  mainId =(String)this.getModel().getValue("id",row);
            formParams.put("allowEdit",allowEdit);
            formParams.put("allowDel",allowDel);
            formParams.put("mainIds",mainId);
            if(customParams!=null){
                formParams.put("showAttach",customParams.get("showAttach"));
            }
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_inv_update");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(formParams);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * For each bound finished row, parses the invoice_info JSON string stored on the row and
     * passes it with the row index to setTag; a new H5InvoiceListService is built per row.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        e.getRows().stream().forEach(row -> {
            int rowIndex = row.getRowIndex();
            DynamicObject dynamicObject = row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this,FINISHENTITY,"");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, rowIndex);
        });
    }

    /**
     * The allowFlag cache entry, stored with 30 as its timeout argument, lets one pull reload all
     * three lists until it expires; pulls within that span are ignored. Here openId comes from the
     * show parameters, not the page cache.
     */
    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        String allowFlag = CacheHelper.get("allowFlag" + this.getView().getPageId());
        if(StringUtils.isEmpty(allowFlag)) {
            CacheHelper.put("allowFlag"+this.getView().getPageId(), "1", 30);
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            String openId = (String)parentCustomParams.get("openId");
            initTaskList(openId);
        }

    }



}
