/*
 * Drives a mobile form that pulls a user's mail-collected invoices from the invoice cloud service
 * and lets the user pick some of them. On open, the openId from the caller's custom params is
 * cached, and initAll fetches the service config. It then runs initHead, which loads the bound
 * mailboxes and opens a bind form if there are none, and initMailInvoiceTask, which loads running,
 * failed and finished mail tasks, saves each finished invoice and fills the card entry. Page-cache
 * keys suffixed with openId carry task and mailbox JSON to the click handler, which opens detail
 * forms whose close callback "freshAll" reloads everything. Row clicks, select-all toggles and the
 * confirm button keep the count and total labels in sync and hand selected ids to the index page.
 */
package kd.imc.rim.formplugin.mobile.mailcollect;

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
import kd.bos.dataentity.entity.LocaleString;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.lang.StringUtils;

/**
 * Listens to its own card entry for row clicks, pull-to-refresh and row binding, so one instance
 * handles both the form lifecycle and the entry events.
 */
public class MailInvoiceCollectPlugin extends AbstractFormPlugin implements RowClickEventListener, PullRefreshListener, EntryGridBindDataListener {

    private static Log LOGGER = LogFactory.getLog(MailInvoiceCollectPlugin.class);

    /**
     * Control keys for the clickable labels, buttons and the card entry; registerListener and
     * click compare against these values, so each must match a key in the form layout.
     */
    public static final String MY_MAIL = "my_mail";
    public static final String QUERY_PROGRESS = "query_progress";
    public static final String QUERY_FAILTASK = "query_failtask";
    public static final String CONFIRM_ADD = "confirm_add";
    public static final String CHOOSE_ALL = "all_btn";
    public static final String CHOOSE_NOT_ALL = "not_all_btn";
    /**
     * choiceAll and cancelAll send the literal "doneentry" to the client, so this value and that
     * literal must stay equal.
     */
    public static final String DONEENTRY = "doneentry";
    public static final String CHOOSECARD = "cardentryflexpanelap21";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getControl must resolve this key to a CardEntry, or the assignment fails at runtime
        // before any listener is attached.
        CardEntry cardEntry = this.getView().getControl(DONEENTRY);
        cardEntry.addRowClickListener(this);
        cardEntry.addPullRefreshlisteners(this);
        cardEntry.addDataBindListener(this);

        addClickListeners(CONFIRM_ADD, CHOOSE_ALL, CHOOSE_NOT_ALL, CHOOSECARD);
        // The three labels are registered one by one so their clicks also reach click().
        Label myMail = this.getControl(MY_MAIL);
        myMail.addClickListener(this);
        Label queryProgress = this.getControl(QUERY_PROGRESS);
        queryProgress.addClickListener(this);
        Label failTask = this.getControl(QUERY_FAILTASK);
        failTask.addClickListener(this);

    }

    /**
     * Shows a loading mask, resets the select buttons and hides both task banners before anything
     * is fetched. When openId is missing, the method returns right after the error, so nothing is
     * cached and no service call is made.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().showLoading(new LocaleString("加载中"));
        this.getView().setVisible(Boolean.FALSE, new String[] {CHOOSE_ALL});
        this.getView().setVisible(Boolean.TRUE, new String[] {CHOOSE_NOT_ALL});
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap5"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap51"});
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        String openId = (String) parentCustomParams.get("openId");
        if (StringUtils.isEmpty(openId)) {
            this.getView().showErrorNotification("该用户OpenId为空");
            return;
        }
        // Cached so that closedCallBack and click can read it later without going back to the form
        // parameters.
        this.getView().getPageCache().put("openId", openId);
        long startTime = System.currentTimeMillis();
        initAll(openId);
        long endTime = System.currentTimeMillis();
        LOGGER.info("邮箱取票页面初始化总耗时：" + (endTime - startTime));
        this.getView().hideLoading();
    }

    /**
     * Shared entry point for the first load, pull refresh and freshAll callbacks. The config
     * lookup uses the current org, and when it returns null the header and the task list are left
     * as they were.
     */
    private void initAll(String openId) {
        //前置请求aws配置，出错直接结束流程
        JSONObject awsConfig = AwsFpyService.newInstance().getAwsConfig(RequestContext.get().getOrgId());
        if (awsConfig == null) {
            this.getView().showTipNotification("awsConfig配置为空");
            return;
        }
        // client_id from the config is sent with both the mailbox request and the task request.
        String clientId = awsConfig.getString("client_id");
        initHead(openId,clientId);
        initMailInvoiceTask(openId,clientId);
    }

    /**
     * Clears the card entry first, so each call rebuilds the list from scratch rather than
     * appending to it. The banners are hidden again and shown only when the response lists running
     * or failed tasks.
     */
    private void initMailInvoiceTask(String openId, String clientId) {
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap5"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap51"});
        this.getModel().deleteEntryData(DONEENTRY);
        JSONObject param = new JSONObject();
        param.put("openId",openId);
        param.put("clientId",clientId);
        // 默认添加完成任务条件
        param.put("taskStatus","4");
        long startTime = System.currentTimeMillis();
        //获取邮件任务信息列表
        JSONObject resData = AwsFpyService.newInstance().postAppJson("mail_task", RequestContext.get().getOrgId(), param);
        LOGGER.info("邮箱取票结果："+resData);
        long endTime = System.currentTimeMillis();
        LOGGER.info("邮箱取票调用发票云任务接口耗时：" + (endTime - startTime));
        if(ResultContant.isSuccess(resData)){
            JSONObject taskResult = resData.getJSONObject("data");
            JSONArray runningArray = taskResult.getJSONArray("runningInfo");
            JSONArray failArray = taskResult.getJSONArray("failInfo");
            JSONArray invoiceArray = taskResult.getJSONArray("finishInfo");
            //正在处理提示
            if(!ObjectUtils.isEmpty(runningArray)){
                this.getView().getPageCache().put("runningTask"+openId,runningArray.toJSONString());
                int runningNum = runningArray.size();
                Label label = this.getControl(QUERY_PROGRESS);
                label.setText("当前有"+runningNum+"封邮件正在处理，点击查看");
                this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap5"});
            }else {
                Label label = this.getControl(QUERY_PROGRESS);
                label.setText("暂无进行中的任务");
                this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap5"});
                this.getView().getPageCache().remove("runningTask"+openId);
            }
            //处理失败提示
            if(!ObjectUtils.isEmpty(failArray)){
                this.getView().getPageCache().put("failTask"+openId,failArray.toJSONString());
                int failNum = failArray.size();
                Label label = this.getControl(QUERY_FAILTASK);
                label.setText("当前有" + failNum + "封邮件处理失败，点击查看");
                this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap51"});
            }else {
                this.getView().getPageCache().remove("failTask"+openId);
                Label label = this.getControl(QUERY_FAILTASK);
                label.setText("暂无失败的任务");
                this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap51"});
            }
            // 处理已完成发票
            if(!ObjectUtils.isEmpty(invoiceArray)){
                LOGGER.info("邮箱取票已完成数据：" + invoiceArray.size()  + "," + invoiceArray);
                Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
                for(int i=0;i<invoiceArray.size();i++){
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    // Null or empty elements are skipped here and reach arrayToListMap unchanged.
                    if (!ObjectUtils.isEmpty(invoice)) {
                        String indexPageId = (String) parentCustomParams.get("indexPageId");
                        // Business params are keyed by the index page id and the H5 mail collect
                        // type; putAll lets them overwrite any same-named keys that came from the
                        // service data.
                        JSONObject businessParam = FpzsMainService.getBusinessParam(indexPageId, CollectTypeEnum.H5_MAIL.getCode());
                        businessParam.put("resource","移动端邮箱取票");
                        invoice.putAll(businessParam);
                        //判断企业配置是否保存校验结果数据 0.不保存，2.删除
                        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                        if ("0".equals(verifySaveFlag)) {
                            invoice.put("delete", "2");
                        }
                        InvoiceSaveResult result = saveInvoice(invoice);
                        invoice.put("id", result.getMainId());
                        invoice.put("serial_no", result.getSerialNo());
                    }
                }
                // H5InvoiceListService turns the enriched array into row maps and fills DONEENTRY;
                // the empty third argument is passed as is.
                H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, DONEENTRY, "");
                List<Map<String, Object>> invoiceList= h5InvoiceListService.arrayToListMap(invoiceArray, true);
                h5InvoiceListService.setInvoiceData(invoiceList);
                h5InvoiceListService.fillEntryEntity();
            }
        }else {
            // On an unsuccessful response the service's description is shown, or a fixed message
            // when the description is empty.
            if (!StringUtils.isEmpty(resData.getString("description"))) {
                this.getView().showErrorNotification(resData.getString("description"));
            } else {
                this.getView().showErrorNotification("邮件附件超出大小，不解析");
            }
        }
    }

    /**
     * Maps the service's invoiceType to an internal code and saves only when that code is not the
     * other-invoice type. For other invoices the freshly constructed InvoiceSaveResult is returned
     * unchanged, and the caller still copies its ids into the invoice.
     */
    private InvoiceSaveResult saveInvoice(JSONObject object) {
        InvoiceSaveResult result = new InvoiceSaveResult();
        String awsInvoiceType = object.getString("invoiceType");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);

        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(awsInvoiceType);

        // 其他发票不保存
        if (!InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            result = invoiceSaveService.save(object);
        }
        return result;
    }

    /**
     * Guards against repeated pulls with a page-scoped flag in CacheHelper: the first pull stores
     * 1 with the argument 30 and reloads, and later pulls are ignored while the flag is still
     * returned. openId comes from the form parameters here, not from the page cache.
     */
    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        String allowFlag = CacheHelper.get("allowFlag" + this.getView().getPageId());
        if (StringUtils.isEmpty(allowFlag)) {
            CacheHelper.put("allowFlag" + this.getView().getPageId(), "1", 30);
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            String openId = (String) parentCustomParams.get("openId");
            initAll(openId);
        }
    }


    /**
     * A per-page lock, stored with the argument 1, is set before any work, so a click that arrives
     * while the lock is still present does nothing. The click then recomputes the selected count
     * and total, and opens rim_h5_inv_update as a floating form for the clicked row's id only,
     * with edit and delete both passed as false.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        String pageId = this.getView().getPageId();
        // 放在最上面，防止快速点击
        String mailCardLock = CacheHelper.get("mailCardLock" + pageId);
        if (StringUtils.isEmpty(mailCardLock)) {
            CacheHelper.put("mailCardLock" + pageId, row + "", 1);

            CardEntry cardEntry = this.getView().getControl(DONEENTRY);
            int[] selectRows = cardEntry.getSelectRows();

            // Rows with an empty total_amount count as zero. For example, selected amounts 100.50,
            // empty and 20 give 120.50, while the count label shows 3 because it uses the number
            // of selected rows.
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < selectRows.length; i++) {
                BigDecimal childNum = BigDecimal.ZERO;
                if (!ObjectUtils.isEmpty((Object) this.getModel().getValue("total_amount", selectRows[i]))) {
                    childNum = (BigDecimal) this.getModel().getValue("total_amount", selectRows[i]);
                }
                sum = sum.add(childNum);
            }
            // The number instance uses the default locale, so grouping separators depend on it. At
            // least two fraction digits are kept, so 120.5 prints as 120.50, and the default
            // maximum allows up to three.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            String format = nf.format(sum);

            Label invoice_num = this.getControl("invoice_num");
            Label sum_amount = this.getControl("sum_amount");
            invoice_num.setText(selectRows.length + "");
            sum_amount.setText("￥" + format);

            // showAttach is forwarded only when the caller passed custom params; otherwise null is
            // sent.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            String showAttach = null;
            if (params != null) {
                showAttach = (String) params.get("showAttach");
            }
            Map<String, Object> customParams = Maps.newHashMap();
            boolean allowEdit = false;
            boolean allowDel = false;

            // The id column holds the saved invoice main id as a string, written during
            // initMailInvoiceTask.
            String mainId = (String) this.getModel().getValue("id", row);
            customParams.put("allowEdit", allowEdit);
            customParams.put("allowDel", allowDel);
            customParams.put("mainIds", mainId);
            customParams.put("showAttach", showAttach);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_inv_update");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(customParams);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * For each row being bound, parses the row's invoice_info JSON and asks a new
     * H5InvoiceListService instance to set tags for that row index. invoice_info must therefore
     * hold a JSON object.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        e.getRows().stream().forEach(row -> {
            int rowIndex = row.getRowIndex();
            DynamicObject dynamicObject = row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, DONEENTRY, "");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, rowIndex);
        });
    }

    /**
     * Clears the cached mailbox list first, so a failed request leaves nothing stale for the
     * my_mail click, and an unsuccessful response is not reported here. An empty list opens the
     * bind form with a freshAll close callback; otherwise the list is cached and the first entry's
     * mailUser is shown as the default.
     */
    private void initHead(String openId,String clientId) {
        this.getView().getPageCache().remove("myMail"+openId);
        Label label = this.getControl(MY_MAIL);
        //每次跳转该页面都去校验有无绑定邮箱
        JSONObject param = new JSONObject();
        param.put("openId",openId);
        param.put("clientId",clientId);
        // clientType "2" is sent as given alongside openId and clientId.
        param.put("clientType","2");
        JSONObject resData = AwsFpyService.newInstance().postAppJson("mymail_list", RequestContext.get().getOrgId(), param);
        LOGGER.info("我的邮箱列表接口返回参数:" + resData);
        if(ResultContant.isSuccess(resData)){
            JSONArray mailList = resData.getJSONArray("data");
            //无邮箱，提示绑定
            if(ObjectUtils.isEmpty(mailList)){
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_mobile_bind_mail");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                Map<String, Object> customParams = Maps.newHashMap();
                customParams.put("openId",openId);
                showParameter.setCustomParams(customParams);
                CloseCallBack closeCallBack = new CloseCallBack(this,"freshAll");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
            //有可用邮箱，拿取默认
            else {
                this.getView().getPageCache().put("myMail"+openId,mailList.toJSONString());
                JSONObject mailInfo = (JSONObject)mailList.get(0);
                String defaultMail = mailInfo.getString("mailUser");
                label.setText(defaultMail);
            }
        }
    }

    /**
     * Return data of import or cancel from any child form is passed to this form's parent, and
     * this form then closes. Any other return data, including null, reloads through initAll only
     * when the action id is freshAll; the bind, my-mail and fail-task forms set that action, while
     * the running-task form sets no callback.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (!"import".equals(closedCallBackEvent.getReturnData()) && !"cancel".equals(closedCallBackEvent.getReturnData())){
            String actionId = closedCallBackEvent.getActionId();
            if (StringUtils.equals(actionId, "freshAll")) {
                String openId = (String) this.getView().getPageCache().get("openId");
                initAll(openId);
            }
        } else {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }
    }

    /**
     * Only choose_all is handled: true selects every row and false clears the selection. The cast
     * assumes the field holds a non-null Boolean.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if(StringUtils.equals(fieldKey,"choose_all")){
            Boolean allCheckValue = (Boolean)this.getModel().getValue("choose_all");
            if(allCheckValue){
                choiceAll();
            }else{
                cancelAll();
            }
        }
    }
    /**
     * Dispatches on the control key. CHOOSECARD recomputes the same count and total as
     * entryRowClick; the three labels open floating detail forms fed by page-cache JSON keyed with
     * openId; confirm_add hands the selection to the index page.
     */
    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        Control control = (Control) eventObject.getSource();
        String openId = (String) this.getView().getPageCache().get("openId");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        if (StringUtils.equals(control.getKey(), CHOOSECARD)){
            CardEntry cardEntry = this.getView().getControl(DONEENTRY);
            int[] selectRows = cardEntry.getSelectRows();

            BigDecimal sum = BigDecimal.ZERO;
            for(int i=0;i<selectRows.length;i++){
                BigDecimal childNum = BigDecimal.ZERO;
                if(!ObjectUtils.isEmpty((Object)this.getModel().getValue("total_amount", selectRows[i]))){
                    childNum = (BigDecimal)this.getModel().getValue("total_amount", selectRows[i]);
                }
                sum = sum.add(childNum);
            }
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            String format = nf.format(sum);

            Label invoice_num = this.getControl("invoice_num");
            Label sum_amount = this.getControl("sum_amount");
            invoice_num.setText(selectRows.length + "");
            sum_amount.setText("￥"+format);
        } else if (StringUtils.equals(control.getKey(), MY_MAIL)) {
            Map<String, Object> customParams = Maps.newHashMap();
            // Passes the cached mailbox JSON, which is null when initHead found no mailbox or its
            // request failed.
            customParams.put("mailList", this.getView().getPageCache().get("myMail"+openId));
            customParams.put("openId",openId);
            showParameter.setFormId("rim_mobile_my_mail");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this,"freshAll");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }else if(StringUtils.equals(control.getKey(), QUERY_PROGRESS)){
            Map<String, Object> customParams = Maps.newHashMap();
            customParams.put("runningTask", this.getView().getPageCache().get("runningTask"+openId));
            customParams.put("openId",openId);
            // No close callback is set for this form, so closing it does not reload the list.
            showParameter.setFormId("rim_mobile_mail_running");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(customParams);
            this.getView().showForm(showParameter);
        }else if(StringUtils.equals(control.getKey(), QUERY_FAILTASK)) {
            Map<String, Object> customParams = Maps.newHashMap();
            customParams.put("failTask", this.getView().getPageCache().get("failTask"+openId));
            customParams.put("openId",openId);
            showParameter.setFormId("rim_mobile_mail_fail");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this,"freshAll");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }else if (StringUtils.equals(CONFIRM_ADD,control.getKey())){
            CardEntry cardEntry = this.getView().getControl(DONEENTRY);
            int[] selectRows = cardEntry.getSelectRows();
            // An empty selection stops here, before any lookup.
            if(selectRows.length==0){
                this.getView().showErrorNotification("请先选择发票");
                return;
            }
            // Ordered by selection and keyed by main id, so a duplicated id keeps only the last
            // amount. Each selected row must hold a numeric id string for parseLong.
            Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
            List<Long> attachIds = Lists.newArrayList();
            for (int i = 0; i < selectRows.length; i++) {
                String serial_no = (String)this.getModel().getValue("serial_no",selectRows[i]);
                String mainId = (String)this.getModel().getValue("id",selectRows[i]);
                BigDecimal totalAmount = (BigDecimal)this.getModel().getValue("total_amount", selectRows[i]);
                invoiceIds.put(Long.parseLong(mainId),totalAmount);
                // Attachment ids come from rim_attach_relation rows whose relation_id equals the
                // row's serial_no; rows without a serial number add none.
                if(!StringUtils.isEmpty(serial_no)){
                    QFilter idfilter = new QFilter("relation_id", "=", serial_no);
                    DynamicObjectCollection ids = QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[] { idfilter });
                    if (!CollectionUtils.isEmpty(ids)) {
                        ids.stream().forEach(f -> attachIds.add(f.getLong("attach_id")));
                    }
                }
            }
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            String indexPageId = (String) parentCustomParams.get("indexPageId");
            LOGGER.info("邮箱取票带回首页参数invoiceIds："+invoiceIds+",attachIds:"+attachIds);
            // Without an index page id nothing is registered, although the attachment queries have
            // already run by this point.
            if(StringUtils.isEmpty(indexPageId)){
                this.getView().showErrorNotification("未获取到首页ID");
                return;
            }
            // Registers the selection on the caller's index page first; the result of mobileIndex
            // then decides the next step.
            AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds);
            String pageId =  MobileIndexMinUtils.mobileIndex(this.getView());
            // When mobileIndex returns a page id, this view's own indexPageId is read from the
            // cached custom params; it defaults to this page id, which is cached back. The
            // selection is added there too before the push_pc operation runs; otherwise the form
            // simply closes.
            if (pageId != null) {
                Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
                String indexPageId2 = (String) params.get("indexPageId");
                if (StringUtils.isBlank(indexPageId2)) {
                    indexPageId2 = this.getView().getPageId();
                    params.put("indexPageId", indexPageId2);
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
     * Clears entry state and the client-side selection before selecting rows 0 to endIndex-1, so
     * an earlier partial selection does not linger. The total reads rows by loop index, which
     * matches arr1 because arr1 holds 0..n-1; for example, endIndex 4 selects rows 0, 1, 2 and 3
     * and sums their four amounts.
     */
    private void choiceAll() {
        CardEntry cardEntry = this.getView().getControl(DONEENTRY);
        cardEntry.clearEntryState();
        ((FormView)this.getView()).getClientProxy().invokeControlMethod("doneentry","clearSelRows");
        List<Integer> arr = Lists.newLinkedList();
        int endIndex = cardEntry.getEntryData().getEndIndex();
        for(int i=0;i<endIndex;i++){
            arr.add(i);
        }
        int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
        cardEntry.selectRows(arr1,1);

        BigDecimal sum = BigDecimal.ZERO;
        for(int i=0;i<arr1.length;i++){
            BigDecimal childNum = BigDecimal.ZERO;
            if(!ObjectUtils.isEmpty((Object)this.getModel().getValue("total_amount", i))){
                childNum = (BigDecimal)this.getModel().getValue("total_amount", i);
            }
            sum = sum.add(childNum);
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        String format = nf.format(sum);
        LOGGER.info("邮箱取票当前pageId：" + this.getView().getPageId());
        Label invoice_num = this.getControl("invoice_num");
        Label sum_amount = this.getControl("sum_amount");
        invoice_num.setText(arr1.length + "");
        sum_amount.setText("￥" + format);
    }
    /**
     * Clears both the server and client selection and resets the labels directly to 0 and ￥0.00,
     * without summing any rows.
     */
    private void cancelAll(){
        CardEntry cardEntry = this.getView().getControl(DONEENTRY);
        cardEntry.clearEntryState();
        ((FormView)this.getView()).getClientProxy().invokeControlMethod("doneentry","clearSelRows");
        Label invoice_num = this.getControl("invoice_num");
        Label sum_amount = this.getControl("sum_amount");
        invoice_num.setText("0");
        sum_amount.setText("￥0.00");
    }
}
