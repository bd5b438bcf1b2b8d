/*
 * Runs the invoice-assistant form. Invoices arrive from file upload, scanner, pushed messages and
 * child forms, and are kept in a page-scoped JSON cache keyed by serial number.
 * FpzsMainService.isFilter splits them into an importable list and a non-importable list, each
 * shown as a grid or as cards. Attachments live in two parallel entries (grid and card, same row
 * index), in a page attachment cache and in rim_attach records. Page-cache keys such as tabSelect,
 * invoice_list_model, attach_list_model, add_attach and operate_type carry state between events,
 * and the import button hands both lists to the calling bill.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsAwsService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyStatisticsService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票助手页面
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener,UploadListener,TabSelectListener {

	private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);
	//唯一跟踪号映射
	private Map<String,String> traceMap;
	/**
	 * Used for the downloadable check template and, in getAttachIconUrl, as the classpath folder
	 * that holds the bundled fallback PDF icon.
	 */
	private static final String TEMPLATE_DIR = "templates";
	private static final String TEMPLATE_NAME = "发票查验模板.xlsx";
	private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";
	/**
	 * Storage path checked first for the fallback PDF icon; getAttachIconUrl uploads the bundled
	 * ATTACH_PDF_ICON_NAME resource to this path when it is not there yet.
	 */
	private static final String ATTACH_PDF_ICON_URL = "/rim/attach/fpy_icon_pdf.png";
	/**
	 * The two operation grids: entryRowClick reads the operation type from column operate_type in
	 * the first grid and from operate_type1 in the second.
	 */
	private static final String OPERATE_ENTRY = "operate_entry";
	private static final String OPERATE_ENTRY1 = "operate_entry1";
	private static final String OPERATE_TYPE = "operate_type";
	private static final String FLEX_INIT = "flex_init";
	private static final String ALL_INVOICE = "all_invoice";
	private static final String ADVCONAP_IMPORT = "advconap_import";
	private static final String ADVCONAP_ERROR = "advconap_error";
	private static final String ATTACH_PANNEL = "attach_panel";
	private static final String ADVCONAP_ATTACH = "advconap_attach";
	private static final String ATTACH_GRID_ENTRY = "attach_grid_entry";
	private static final String ATTACH_CARD_ENTRY = "attach_card_entry";
	private static final String TOOLBARAP_IMPORT = "toolbarap_import";
	private static final String TOOLBARAP_ERROR = "toolbarap_error";
	private static final String TOOLBARAP_ATTACH = "toolbarap_attach";
	/**
	 * The delete and clear toolbar item keys only open a confirm dialog in itemClick; the real
	 * work happens in confirmCallBack under the callback id passed there.
	 */
	private static final String DELETE_IMPORT = "del_import";
	private static final String DELETE_ERROR = "del_error";
	private static final String DELETE_ATTACH = "del_attach";
	private static final String CLEAR_IMPORT = "clear_import";
	private static final String CLEAR_ERROR = "clear_error";
	private static final String CLEAR_ATTACH = "clear_attach";
	private static final String CHOOSE_ATTACH_TYPE = "choose_attach_type";
	/**
	 * Serves both as a click key and as the page-cache key that holds the serial number of the
	 * invoice that the next uploaded attachments get linked to; updateAttachView removes it again
	 * after reading it.
	 */
	private static final String ADD_ATTACH = "add_attach";
	private static final String UPLOAD_INVOICE_ATTACH = "upload_invoice_attach";
	private static final String UPLOAD_INVOICE_ATTACH2 = "upload_invoice_attach2";
	private static final String INVOICE_CARD_ENTRY = "invoice_card_entry";
	private static final String ERROR_INVOICE_CARD_ENTRY = "error_invoice_card_entry";
	private static final String RADIO_FLEX = "radio_flex";
	/**
	 * Invoice-list switch panel, shown by showInvoiceFlex and hidden by showAttachFlex together
	 * with RADIO_FLEX.
	 */
	private static final String INVOICE_SWITCH_FLEX = "flexpanelap131";
	private static final String RADIO_GROUP = "radiogroup";
	private static final String EXCEL_DOWNLOAD="excel_download";
	private static final String BTN_IMPORT="btn_import";
	private static final String TAB_INVOICE="tab_invoice";
	private static final String TAB_ATTACH="tab_attach";
	private static final String TAB_OVERSEA="tab_oversea";
	private static final String LIST_ATTACH_BUTTON = "list_attach_button";
	private static final String CARD_ATTACH_BUTTON = "pic_attach_button";
	private static final String LIST_INVOICE_BUTTON = "list_invoice_button";
	private static final String CARD_INVOICE_BUTTON = "card_invoice_button";
	private static final String ATTACH_EDIT_BUTTON = "attach_edit_button";
	//提示 工具条
	private static final List<String> IMPORT_MSG_LIST = new ArrayList<String>(Arrays.asList("import_filter_msg", "import_red_msg", "import_yellow_msg"));

	/**
	 * Tag controls on the card rows, paired with IMPORT_MSG_LIST; showTipsTag makes at most one of
	 * the three visible per card, in the order filter, red, yellow, which matches error levels
	 * "0", "1" and "2" in showWarningAndEdit.
	 */
	private static final List<String> ERROR_MSG_LIST =  new ArrayList<String>(Arrays.asList("error_filter_msg", "error_red_msg", "error_yellow_msg"));
	/**
	 * 发票重复查看页面
	 */
	private static final String PAGE_COMPANY_INVOICE = "rim_fpzs_company_invoice";
	/**
	 * 不可导入发票列表
	 */
	private static final String ERROR_INVOICE_LIST = "error";

	/**
	 * 可导入发票列表
	 */
	private static final String IMPORT_INVOICE_LIST = "import";

	/**
	 * DecimalFormat-style pattern with grouping and exactly two decimals; calculationSum passes it
	 * to BigDecimalUtil.format for every amount label.
	 */
	private static final String format = "###,##0.00";

	/**
	 * Drops the shared CacheHelper entry "PollAwsTime" plus this page id when the form closes; the
	 * key carries the page id, so other open pages keep their own entry.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		//关闭页面后移除缓存
		String timeCache = "PollAwsTime" + this.getView().getPageId();
		CacheHelper.remove(timeCache);
	}

	/**
	 * 初始化
	 */
	@Override
	public void initialize(){
		//添加点击条目行监听
		EntryGrid entryGrid = this.getView().getControl(OPERATE_ENTRY);
		// Both operation grids report row clicks to entryRowClick. Registering in initialize means
		// the listeners exist before the user can click a row.
		entryGrid.addRowClickListener(this);
		EntryGrid entryGrid1 = this.getView().getControl(OPERATE_ENTRY1);
		entryGrid1.addRowClickListener(this);
		//模板下载按钮
		Button excelDownload = this.getView().getControl(EXCEL_DOWNLOAD);
		excelDownload.addClickListener(this);
		//导入按钮
		Button importButton = this.getView().getControl(BTN_IMPORT);
		importButton.addClickListener(this);
		//上传文件
		Button uploadFile = this.getView().getControl("upload_file");
		// Upload events from the generic upload button and from the two invoice-attachment buttons
		// (importable and non-importable cards) all go to upload and afterUpload.
		uploadFile.addUploadListener(this);
		//上传发票附件
		Button uploadInvoiceAttach = this.getView().getControl(UPLOAD_INVOICE_ATTACH);
		uploadInvoiceAttach.addUploadListener(this);
		Button uploadInvoiceAttachUnimport = this.getView().getControl(UPLOAD_INVOICE_ATTACH2);
		uploadInvoiceAttachUnimport.addUploadListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		// Tab switches go to tabSelected, the three toolbars to itemClick, and the list/card
		// toggle buttons to click. The attach toolbar gets an upload listener only when getControl
		// finds it.
		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);
		this.addItemClickListeners(TOOLBARAP_IMPORT,TOOLBARAP_ERROR,TOOLBARAP_ATTACH);

		this.addClickListeners(LIST_ATTACH_BUTTON,CARD_ATTACH_BUTTON,LIST_INVOICE_BUTTON,CARD_INVOICE_BUTTON);

		Toolbar attachLabel = this.getControl("toolbarap_attach");
		if(attachLabel != null){
			attachLabel.addUploadListener(this);
		}
	}

	/**
	 * 上传(前)
	 * @param evt
	 */
	@Override
	public void upload(UploadEvent evt) {
		// Before an upload starts, if the page cache holds an ADD_ATTACH serial number, the cache
		// entry whose key equals that serial number is removed; the ADD_ATTACH entry itself stays.
		IPageCache pageCache = new PageCache(this.getView().getPageId());
		//删除缓存
		String serialNo = pageCache.get(ADD_ATTACH);
		if(!StringUtils.isEmpty(serialNo)){
			pageCache.remove(serialNo);
		}
	}

	/**
	 * 上传(后)
	 * @param evt
	 */
	@Override
	public void afterUpload(UploadEvent evt){
		String callbackKey = evt.getCallbackKey();
		if (callbackKey == null){
			return;
		}
		if (!ADD_ATTACH.equals(callbackKey)) {
			if (callbackKey.startsWith(UPLOAD_INVOICE_ATTACH)) {
				return ;
			}
		}
	}

	/**
	 * 按钮点击事件
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		// Dispatches on the key of the clicked control; keys not listed below are ignored.
		Control properties = (Control) evt.getSource();
		String clickKey = properties.getKey();
		//模板下载
		if(EXCEL_DOWNLOAD.equals(clickKey)){
			ExcelHelper.downloadTemplate(this,TEMPLATE_DIR,TEMPLATE_NAME);
		}else if(BTN_IMPORT.equals(clickKey)){
			// The custom parameters of the calling bill supply linkKey, billId, entityId,
			// resource, billNo and pushType; linkKey names the receiver when the data is pushed
			// rather than returned.
			Map<String, Object> param = FpzsMainService.getCustomParam(this);
			Object linkKey = param.get("linkKey");
			int attachTotal = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
			JSONObject returnData = new JSONObject();
			JSONArray attachData = new JSONArray();
			// billId keeps the literal "billId" when the custom-parameter map is empty; whatever
			// value it ends with is stored on every attachment as expenseId.
			String billId = "billId";
			if (!CollectionUtils.isEmpty(param))
				billId=(String) param.get("billId");
			AttachQueryService attachQueryService = new AttachQueryService();
			String entityId = (String)param.get("entityId");
			String resource = (String)param.get("resource");
			JSONArray attachCacheArray = new JSONArray();
			//附件数据
			for (int i = 0; i <attachTotal;i++) {
				String serialNo = (String) this.getModel().getValue("serial_no3",i);
				String attachId = (String) this.getModel().getValue("attachid",i);
				JSONObject attach = new JSONObject(true);
				attach.put("serialNo",serialNo);
				attach.put("attachId",attachId);
				attach.put("attachType", (String) this.getModel().getValue("attach_type",i));
				attach.put("attachName", (String) this.getModel().getValue("attach_name",i));
				attach.put("attachNo", (String) this.getModel().getValue("attach_no",i));
				attach.put("attachUrl", (String) this.getModel().getValue("attach_path",i));
				attach.put("remark", (String) this.getModel().getValue("attach_remark",i));
				attach.put("attachIcon", (String) this.getModel().getValue("attach_icon",i));
				attach.put("expenseId", billId);
				attachCacheArray.add(attach);

				JSONObject dataJson = new JSONObject();
				dataJson.put("serialNo",serialNo);
				dataJson.put("attachId",attachId);
				dataJson.put("attachUrl",(String)this.getModel().getValue("attach_path",i));
				dataJson.put("attachType",(String)this.getModel().getValue("attach_type",i));
				dataJson.put("attachNo",(String)this.getModel().getValue("attach_no",i));
				dataJson.put("attachName",(String)this.getModel().getValue("attach_name",i));
				dataJson.put("remark",(String)this.getModel().getValue("attach_remark",i));
				dataJson.put("attachSize",this.getModel().getValue("attach_size",i));
				dataJson.put("attachIcon",this.getModel().getValue("attach_icon",i));

				attachData.add(dataJson);
			}
			// Attachments are written against the bill before any invoice is looked at. With no
			// attachment rows the array is empty and nothing is added.
			attachQueryService.addFpzsAttach(billId, entityId, resource, attachCacheArray);

			returnData.put("attachData", attachData);
			JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
			JSONArray invoiceData = new JSONArray();
			JSONArray invoiceVerifyData = new JSONArray();
			// Every cached invoice, importable or not, is collected for verification statistics
			// and marked through VerifyUtil.updateDataStatus. Only the non-empty ones that
			// isFilter lets through go into invoiceData.
			Iterator<String> iterator = dataJson.keySet().iterator();
			while (iterator.hasNext()){
				String key = iterator.next();
				JSONObject invoice =dataJson.getJSONObject(key);
				//收集核验数据
				invoiceVerifyData.add(invoice);
				String errorLevel = invoice.getString("errorLevel");
				String invoiceType = invoice.getString("invoiceType");
				String serialNo = invoice.getString("serialNo");
				VerifyUtil.updateDataStatus(errorLevel, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), Boolean.TRUE);
				//处理可导入的发票
				if(!FpzsMainService.isFilter(invoice) && !invoice.isEmpty()){
					// 去掉临时字段
					invoice.remove("validateMessage_html");
					invoiceData.add(invoice);
				}
			}

			//保存核验结果
			saveVerifyResult(invoiceVerifyData);
			//判断附件数据和可导入发票数据是否都不存在
			if(attachTotal<1 && invoiceData.isEmpty()){
				//提示信息并直接返回
				this.getView().showTipNotification("不存在符合导入单据的发票，请检查是否已采集发票或采集的发票是否合规", 3000);
				return;
			}
			//加入发票信息
			returnData.put("invoiceData", invoiceData);
			Object pushType = param.get("pushType");
			logger.info("发票助手导入单据的数据:{}",returnData);
			InvoiceLog.insertExpenseLog("发票助手导入单据", String.valueOf(param.get("billId")), String.valueOf(param.get("billNo")), returnData.toJSONString());
			// With pushType "socket" the JSON is sent through MsgSendFactory to linkKey, and with
			// "poll" it is stored in CacheHelper under linkKey for the caller to fetch. Any other
			// non-null value sends nothing. Only without pushType does the form auto-fill the
			// bill, return the data to its parent and close; in the socket and poll modes it stays
			// open.
			if (pushType != null){
				if("socket".equals(pushType.toString())){
					MsgSendFactory.getSender().send(linkKey.toString(), returnData.toJSONString());
				}else if("poll".equals(pushType.toString())){
					CacheHelper.put(linkKey.toString(), returnData.toJSONString());
				}
			}else{
				//自动填充
				InvoiceAutoFillBillService iafbs = new InvoiceAutoFillBillService();
				iafbs.autoFill(this.getView(), returnData);
				//数据传输
				getView().returnDataToParent(returnData);
				//关闭界面
				getView().close();
			}
		}else if(LIST_ATTACH_BUTTON.equals(clickKey)){
			// No attach_list_model entry means list mode and "card" means card mode;
			// getSelectedRows, getCurrentAttachIndex and showAttachEdit read the same key.
			// invoice_list_model below follows the same rule for the invoice lists.
			getView().getPageCache().remove("attach_list_model");
			showAttachModel();
		}
		else if(CARD_ATTACH_BUTTON.equals(clickKey)){
			getView().getPageCache().put("attach_list_model","card");
			showAttachModel();
		}else if(LIST_INVOICE_BUTTON.equals(clickKey)){
			getView().getPageCache().remove("invoice_list_model");
			showInvoiceModel();
		}
		else if(CARD_INVOICE_BUTTON.equals(clickKey)){
			getView().getPageCache().put("invoice_list_model","card");
			showInvoiceModel();
		}
		else if(ADD_ATTACH.equals(properties.getKey())){
			// Clicking the plain add button clears any pending invoice serial number, so files
			// uploaded from it are not linked to an invoice.
			getPageCache().remove(ADD_ATTACH);
			showAttachUpload();
		}
	}

	/**
	 * 工具栏点击事件
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String item = evt.getItemKey();
		// Each delete or clear item only asks for confirmation; the callback id decides what
		// confirmCallBack removes.
		if(DELETE_IMPORT.equals(item)){
			showDeleteConfirm("你确定要删除选中发票吗？","delete_import_invoice_List");
		}else if(DELETE_ERROR.equals(item)){
			showDeleteConfirm("你确定要删除选中发票吗？","delete_error_invoice_List");

		}else if(DELETE_ATTACH.equals(item)){
			showDeleteConfirm("你确定要删除选中附件吗？","del_attach");
		}else if(CLEAR_IMPORT.equals(item)){
			showDeleteConfirm("你确定要清空可导入发票列表吗？","clear_import_invoice_List");
		}else if(CLEAR_ERROR.equals(item)){
			showDeleteConfirm("你确定要清空不可导入发票列表吗？","clear_error_invoice_List");
		}else if(CLEAR_ATTACH.equals(item)){
			showDeleteConfirm("你确定要清空当前列表吗？","clear_attach");
		}else if(CHOOSE_ATTACH_TYPE.equals(item)){
			showAttachTypeBase();
		}
	}

	/**
	 * 创建新数据后
	 * @param eventObject
	 */
	@Override
	public void afterCreateNewData(EventObject eventObject){
		// The form starts with every result panel and the progress dialog hidden; showFlex later
		// drives visibility from the cached data.
		getView().setVisible(Boolean.FALSE, ALL_INVOICE);
		getView().setVisible(Boolean.FALSE, ADVCONAP_IMPORT);
		getView().setVisible(Boolean.FALSE, ADVCONAP_ERROR);
		getView().setVisible(Boolean.FALSE, ATTACH_PANNEL);
		getView().setVisible(Boolean.FALSE, "flexpanelap11");
		getView().setVisible(Boolean.FALSE, ATTACH_PANNEL);

		progressBarVisible(false, null);

		//初始化扫描仪control
		CustomControl scannerControl = this.getControl("custom_scanner");
		// The scanner control is bound to this page id so that scanner events come back to this
		// form.
		ScannerService.init(scannerControl,this.getView().getPageId());

		// 缓存自定义参数
		JSONObject customParam = FpzsMainService.cacheCustomParam(this);
		// 根据权限显示可操作项
		String billType = customParam.getString("billType");
		int count1 = FpzsMainService.showOperate(this,billType);
		int count2 = FpzsMainService.showAttachOperate(this,billType);

		// count1 and count2 are the operation counts returned by showOperate and
		// showAttachOperate. For example, count1 = 0 and count2 = 3 hides the invoice tab, records
		// the attachment tab as selected and shows the empty attachment panel; 0 and 0 also raises
		// the permission error.
		if (count1 < 1) {
			getView().setVisible(Boolean.FALSE, TAB_INVOICE);
			getView().setVisible(Boolean.TRUE, "flexpanelap11");
			getView().setVisible(Boolean.FALSE, "flexpanelap1");
		}
		if(count2 < 1){
			getView().setVisible(Boolean.FALSE, TAB_ATTACH);
		}

		if(count1 < 1 && count2 > 0){
			this.getPageCache().put("tabSelect",TAB_ATTACH);
			getView().setVisible(Boolean.FALSE, "flexpanelap11");
			getView().setVisible(Boolean.TRUE, "flexpanelap1");
			this.showAttachFlex(0);
		}
		if((count1 + count2) < 1){
			this.getView().showErrorNotification("当前组织没有发票采集相关权限，请联系管理员");
		}
	}

	/**
	 * 条目行点击事件
	 * @param evt
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		// Only the two operation grids are handled. The second grid reads its type from column
		// operate_type1, and a type with no FpzsOperateService does nothing.
		if(OPERATE_ENTRY.equals(key) || OPERATE_ENTRY1.equals(key)){
			Integer selectRow = evt.getRow();
			String operateType = (String)this.getModel().getValue(OPERATE_TYPE,selectRow);
			if(OPERATE_ENTRY1.equals(key))
				operateType = (String)this.getModel().getValue(OPERATE_TYPE + "1",selectRow);
			FpzsOperateService service = FpzsOperateService.newInstance(this,operateType);
			if(service != null ){
				//缓存操作类型，操作完成后支持回传处理
				this.getView().getPageCache().put(OPERATE_TYPE , operateType);
				service.operate();
			}
		}
	}
	

	/**
	 * 自定义事件
	 * @param e
	 */
	@Override
	public void customEvent(CustomEventArgs e){
		// Events sent by custom controls. The first two blocks are independent ifs, and the rest
		// form one else-if chain keyed on the event name.
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		//监听控件触发事件

		if("pushData".equals(eventName) || "onMessage".equals(eventName)){
			// A body that does not parse, or parses to null, or has no data object, is ignored
			// without a message.
			String json = e.getEventArgs();
			logger.info("onMessage:{}",json);
			JSONObject result = null;
			try{
				result = JSON.parseObject(json);
			}catch (Exception ex){
				return;
			}
			if(null == result)
				return;
			//发票采集结果数据
			String resource = result.getString("resource");
			JSONObject data = result.getJSONObject("data");
			if(null == data)
				return;
			JSONArray invoiceData = data.getJSONArray("invoiceData");
			JSONArray attachIds = data.getJSONArray("attachIds");


			//有无发票均查询附件是否存在
			if(!StringUtils.isEmpty(resource) && (!CollectionUtils.isEmpty(attachIds) || !CollectionUtils.isEmpty(invoiceData))){
				List<Long> invoiceIds = new ArrayList<>(16);
				if(!CollectionUtils.isEmpty(invoiceData)){
					for (int i = 0; i < invoiceData.size(); i++) {
						invoiceIds.add(invoiceData.getLong(i));
					}
					//选中发票
					this.showSelectInvoice(invoiceIds,null,null);
				}
				this.updateAttachList(attachIds,invoiceIds);
			}else{
				//先入库再刷新
				if(!CollectionUtils.isEmpty(invoiceData)){
					String pageId = this.getView().getPageId();
					JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
					List<Long> invoiceIds = new ArrayList<>(16);
					for (int i = 0; i < invoiceData.size(); i++) {
						JSONObject invoiceJson = invoiceData.getJSONObject(i);
						InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
						if(service != null){
							invoiceJson.putAll(businessParam);
							InvoiceSaveResult saveResult = service.save(invoiceJson);
							invoiceIds.add((Long) saveResult.getMainId());
						}
					}
					//选中发票
					this.showSelectInvoice(invoiceIds,null,null);
				}else{
					// When neither ids nor invoices are sent, fids lists serial numbers that
					// FpzsAwsService syncs under org_id from the business parameters. An
					// IOException is shown to the user, and a null result selects nothing.
					JSONArray fids = data.getJSONArray("fids");
					if(!CollectionUtils.isEmpty(fids)){
						List<String> awsSerialList = new ArrayList<>(fids.size());
						List<Long> invoiceIds = new ArrayList<>(fids.size());
						for (int i = 0; i < fids.size(); i++) {
							String seri = fids.getString(i);
							awsSerialList.add(seri);
						}

						String pageId = this.getView().getPageId();
						JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
						FpzsAwsService awsService = new FpzsAwsService();
						try {
							Map<String, InvoiceSaveResult> syncResult = awsService.syncInvoiceFromAws(businessParam.getLong("org_id"), awsSerialList, businessParam);
							if(syncResult != null){
								Set<Map.Entry<String, InvoiceSaveResult>> entries = syncResult.entrySet();
								for (Map.Entry<String, InvoiceSaveResult> entry : entries){
									InvoiceSaveResult result1 = entry.getValue();
									invoiceIds.add((Long) result1.getMainId());
								}

								//选中发票
								this.showSelectInvoice(invoiceIds,null, null);
							}
						} catch (IOException e1) {
							this.getView().showErrorNotification("同步发票失败" + e1.getMessage());
						}
					}
				}

				/**
				 * 发票采集其它参数数据
				 */
				JSONArray attachmentDatas = data.getJSONArray("attachmentData");
				// Attachment data is saved whatever the invoice branch did. The new ids go to
				// updateAttachList without invoice ids, so no type-3 relation lookup happens for
				// them.
				JSONArray newAttachIds = this.saveAwsAttach(attachmentDatas);
				this.updateAttachList(newAttachIds, null);
			}
		}

		//监听控件触发事件
		if("onError".equals(eventName)){
			// On a control error the cached "linkkey" is removed and the message stays on screen
			// for ten seconds.
			this.getView().getPageCache().remove("linkkey");
			this.getView().showTipNotification(eventArgs, 10000);
		}

		/**
		 * 扫描仪触发的事件
		 */
		if("scanner_fail".equals(eventName)){
			// ScannerService decides whether the failure ends the batch; if it does, the list is
			// refreshed as if the upload had finished.
			if(ScannerService.scannerFail(this,eventArgs)){
				this.scannerProcess("uploadFinish");
			}
		}else if("scanner_success".equals(eventName)){
			if(!StringUtils.isEmpty(eventArgs)){
				JSONObject json = JSON.parseObject(eventArgs);
				JSONObject data = json.getJSONObject("data");
				String url = data.getString("url");
				String name = data.getString("name");
				String operateType = this.getPageCache().get(OPERATE_TYPE);
				logger.info("扫描仪上传成功：" + operateType + "," + url+","+name);
				// In the scanner operation mode the scanned file is sent to invoice recognition
				// with PC_SCANNER parameters; in any other mode it is stored as an attachment.
				if("operate_scanner".equals(operateType)){
					String pageId = this.getView().getPageId();
					JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_SCANNER.getCode());
					businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
					//发票识别逻辑
					 ScannerService.recognitionInvoice("fpzs",
							this.getView().getPageId(), url,name,
							businessParam, FpzsMainService.getCustomParam(this));
				}else{
					String snapshotUrl = null;
					try {
						//上传附件
						JSONArray upload = new JSONArray();
						JSONObject urlInfo = new JSONObject();
						urlInfo.put("url", url);
						urlInfo.put("name", name);
						urlInfo.put("resource", "scanner");
						upload.add(urlInfo);

						String pagePhyId = this.getView().getPageId();

						// Up to 30 attempts call tryLock with 500 on a per-page lock, and setting
						// times to 200 ends the loop after the first success. lockFlag stays false
						// when no attempt got the lock; an exception from updateAttachView goes to
						// the outer catch instead. The lock keeps attachment-view updates on the
						// same page one at a time.
						Boolean lockFlag = Boolean.FALSE;

						try (DLock lock = DLock.create("updateAttachView" + pagePhyId, "更新附件页面锁")) {
							for (int times = 0; times < 30; times++) {
								if (lock.tryLock(500L)) {
									try {
										times = 200;
										this.updateAttachView(upload);
										lockFlag = Boolean.TRUE;
									} finally {
										lock.unlock();
									}
								}
							}
						}
						if (!lockFlag) {
							this.getView().showErrorNotification("附件上传失败：" + name);
						}
					} catch (Exception exception) {
						logger.error("扫描仪上传附件失败", exception);
						this.getView().showErrorNotification("附件上传失败");
					}
				}
			}
		}else if("scanner_uploadFinish".equals(e.getEventName())){
			//扫描仪上传完成事件,中止超时循环
			if(!ScannerService.uploadFinish(eventArgs)){
				String operateType = this.getPageCache().get(OPERATE_TYPE);
				logger.info("扫描仪上传结束：" + operateType);
				if("operate_scanner".equals(operateType)){
					scannerProcess("uploadFinish");
				}
			}
		}else if("datagrid_deleteRow".equals(e.getEventName())){
			//如果是发票列表,更新发票信息
			deleteInvoiceRow(eventArgs);
		}else if("datagrid_clearTable".equals(eventName)){
			clearInvoiceTable(eventArgs);
		}else if("datagrid_click".equals(eventName)){
			JSONObject json = JSON.parseObject(eventArgs);
			String clickkey = json.getString("clickkey");
			String rowkey = json.getString("rowkey");
			// The row key is used as an invoice serial number: viewInvoice opens the preview or
			// edit dialog, and addAttach stores it as ADD_ATTACH so the uploaded files get linked
			// to that invoice.
			if("viewInvoice".equals(clickkey)){
				this.showInvoiceEdit(rowkey);
			}else if("addAttach".equals(clickkey)){
				getPageCache().put(ADD_ATTACH, rowkey);
				showAttachUpload();
			}
		}else if("dialog".equals(eventName)){
			scannerProcess("dialog");
		}else if("uploadfile_upload".equals(eventName)){
			JSONObject json = JSON.parseObject(eventArgs);
			String status = json.getString("status");
			String name = json.getString("name");
			String errcode = json.getString("errcode");
			String description = json.getString("description");
			// A successful upload whose errcode is not 40002 goes to recognition with PC_UPLOAD
			// parameters. 40002 is reported as an unsupported file type, and other failures show
			// the description when one is given.
			if("success".equals(status) && !"40002".equals(errcode)){
				String url = json.getString("url");
				String pageId = this.getView().getPageId();
				logger.info("uploadfile_upload{},{}",pageId, RequestContext.get().getTraceId());
				JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
				businessParam.put("uploadIndex", ScannerService.getUploadIndex(json));
				//发票识别逻辑
				ScannerService.recognitionInvoice("fpzs",
						this.getView().getPageId(), url,name,
						businessParam, FpzsMainService.getCustomParam(this));
				String traceId = RequestContext.get().getTraceId();
				// 同一traceId只触发一次scannerProcess("upload")，traceMap超过一个值时清空
				if (traceMap == null || traceMap.get(traceId) == null) {
					scannerProcess("upload");
				}
				if (traceMap == null) {
					traceMap = new HashMap<>(16);
				} else {
					if (traceMap.size() > 1) {
						traceMap.clear();
					}
				}
				traceMap.put(traceId,"1");
			}else if("40002".equals(errcode)){
				this.getView().showErrorNotification("文件：" + name + "上传失败,不支持的文件类型");
			}else if(StringUtils.isEmpty(description)){
				this.getView().showErrorNotification("文件：" + name + "上传失败");
			}else{
				this.getView().showErrorNotification("文件：" + name + "上传失败:" + description);
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// The chosen tab is recorded before showFlex, because showFlex reads tabSelect to choose
		// between the invoice panel and the attachment panel.
		String key = tabSelectEvent.getTabKey();
		this.getPageCache().put("tabSelect", key);
		showFlex();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty proper = e.getProperty();
		// A change of the radio group re-runs the list refresh with no new invoices;
		// showInvoiceFlex then shows or hides the importable and non-importable lists for the new
		// choice.
		if (RADIO_GROUP.equals(proper.getName())) {
			this.showSelectInvoice(null,null, null);
		}
	}

	/**
	 * 操作(后)
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// These operations come from buttons on the cards. getInvoiceCardSerialNo returns null in
		// list mode, so there the upload dialog opens without an invoice link and the preview
		// operations do nothing.
		super.afterDoOperation(afterDoOperationEventArgs);
		//处理可导入发票附件添加
		if("upload_attach".equals(afterDoOperationEventArgs.getOperateKey())){
			String serialNo = this.getInvoiceCardSerialNo(INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)){
				this.getPageCache().put(ADD_ATTACH, serialNo);
			}
			showAttachUpload();
		}
		//处理不可导入发票附件添加
		if("upload_attach_unimport".equals(afterDoOperationEventArgs.getOperateKey())){
			String serialNo = this.getInvoiceCardSerialNo(ERROR_INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)){
				this.getPageCache().put(ADD_ATTACH, serialNo);
			}
			showAttachUpload();
		}
		//发票预览 可导入发票
		if("invoice_view".equals(afterDoOperationEventArgs.getOperateKey())){
			String serialNo = this.getInvoiceCardSerialNo(INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)){
				this.showInvoiceEdit(serialNo);
			}
		}
		//发票预览 不可导入发票
		if("invoice_view_unimport".equals(afterDoOperationEventArgs.getOperateKey())){
			String serialNo = this.getInvoiceCardSerialNo(ERROR_INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)){
				this.showInvoiceEdit(serialNo);
			}
		}

		//删除附件
		if("delete_attach".equals(afterDoOperationEventArgs.getOperateKey())){
			// Removes the current attachment row, its card row and its rim_attach record.
			this.deleteCurrentEntry(ATTACH_GRID_ENTRY);
		}
		//编辑附件
		if("edit_attach".equals(afterDoOperationEventArgs.getOperateKey())){
			// Opens the edit dialog for the current attachment; its result comes back in
			// closedCallBack as rim_fpzs_attach_edit.
			showAttachEdit();
		}
	}


	/**
	 * 带参返回
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
		// Dispatches on the action id of the closed child form, and each branch needs non-null
		// return data. After the chain, the FpzsOperateService that newInstance returns for the
		// same id, if any, also gets the event.
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		//页面成功显示
		if(PAGE_COMPANY_INVOICE.equals(actionId) && returnData != null){
			//回传数据
			Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
			List<Long> invoiceIds = (List<Long>)returnDataMap.get("invoiceIds");
			//选中发票
			this.showSelectInvoice(invoiceIds,null,null);
		}
		//发票录入完成,返回结果予以处理
		else if("rim_inv_collect_enter".equals(actionId) && returnData != null){
			//回传数据
			Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
			if(null != returnDataMap.get("invoiceIds")){
				List<Long> invoiceIds = (List<Long>)returnDataMap.get("invoiceIds");
				//选中发票
				this.showSelectInvoice(invoiceIds,null,null);
			}
		}
		//附件弹窗回传参数
		else if("rim_fpzs_attach_edit".equals(actionId) && returnData != null){
			Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
			this.updateAttachData(returnDataMap);
		}
		//发票修改弹窗回传参数
		else if("rim_inv_collect_edit".equals(actionId) && returnData != null){
			Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
			logger.info("修改结果：" + SerializationUtils.toJsonString(returnData));
			this.updateInvoiceData(returnDataMap);
		}
		//扫码枪采集
		else if("rim_san_gun".equals(actionId) && returnData != null){
			Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
			//选中发票
			List<Long> invoiceIds = (List<Long>)returnDataMap.get("invoiceIds");
			this.showSelectInvoice(invoiceIds,null, null);
		} else if ("retryCallback".equals(actionId) && returnData != null) {
			Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
			// Successful retries are sorted by which id they carry, and unCheckId wins over
			// mainId. Example: {unCheckId:"22"} goes to the unchecked list, {mainId:"11"} to the
			// main list, and an entry with neither is passed on whole, where refreshInvoiceList
			// treats entries with attach_no as attachments.
			JSONArray successData = JSONArray.parseArray(returnDataMap.get("successData").toString());
			logger.info("发票助手采集重试处理完毕:" + successData);
			if (successData.size() > 0) {
				List<Long> invoiceIds = new ArrayList<>(8);
				List<Long> uncheckInvoiceIds = new ArrayList<>(8);
				JSONArray showInvoiceArray = new JSONArray();
				for (int invoiceIndex = 0,invoiceSize = successData.size(); invoiceIndex < invoiceSize; invoiceIndex++) {
					JSONObject invoice = successData.getJSONObject(invoiceIndex);
					String mainId = invoice.getString("mainId");
					String unCheckId = invoice.getString("unCheckId");
					if (StringUtils.isNotEmpty(unCheckId)) {
						uncheckInvoiceIds.add(Long.valueOf(unCheckId));
					} else if (StringUtils.isNotEmpty(mainId)) {
						invoiceIds.add(Long.valueOf(mainId));
					} else {
						showInvoiceArray.add(invoice);
					}
				}
				this.showSelectInvoice(invoiceIds, uncheckInvoiceIds,showInvoiceArray);
			}
		}
		//多附件上传页面回传参数
		else if("rim_attach_upload".equals(actionId) && returnData != null){
			Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
			if(!ObjectUtils.isEmpty(returnDataMap.get("uploadUrls"))){
				String uploadUrlsStr = returnDataMap.get("uploadUrls").toString();
				JSONArray uploadUrls =JSONArray.parseArray(uploadUrlsStr);
				Tab tabAp = this.getControl("tabap");
				// The attachment tab is activated before the new rows are added, so showFlex
				// inside updateAttachView draws the attachment panel.
				tabAp.activeTab("tab_attach");
				this.updateAttachView(uploadUrls);
			}
		}
		// 修改附件类型
		else if ("bdm_attach_type".equals(actionId) && returnData != null) {
			// The base-data list opened by showAttachTypeBase returns the selected attachment
			// types as its data.
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			modifyAttachType(selectedRows);
		}
		// This runs for every action id, including those handled above, so an operation service
		// can finish its own dialogs.
		FpzsOperateService service = FpzsOperateService.newInstance(this,actionId);
		if(service != null ){
			service.closedCallBack(closedCallBackEvent);
		}
	}

	/**
	 * 弹窗点击事件回调(后)
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only a Yes answer acts; the callback id selects the dialog, the attachment entry or the
		// invoice list, and for the lists whether it is cleared or only the selected rows go.
		if("downJsScanner".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				ScannerService.downJsScanner(this);
			}
		}else if("del_attach".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				//附件列表
				this.deleteEntryData(ATTACH_GRID_ENTRY,false);
			}
		}else if("clear_attach".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				//删除附件
				this.deleteEntryData(ATTACH_GRID_ENTRY,true);
			}
		}else if("clear_import_invoice_List".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				//可导入清单
				this.operateCustomTable(IMPORT_INVOICE_LIST,"clearTable");
			}
		}else if("clear_error_invoice_List".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				//不可导入清单
				this.operateCustomTable(ERROR_INVOICE_LIST,"clearTable");
			}
		}
		else if("delete_import_invoice_List".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				//可导入清单
				this.operateCustomTable(IMPORT_INVOICE_LIST,"deleteRow");
			}
		}
		else if("delete_error_invoice_List".equals(callBackId)){
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				//不可导入清单
				this.operateCustomTable(ERROR_INVOICE_LIST,"deleteRow");
			}
		}
	}

	private void clearInvoiceTable(String eventArgs){
		// Clears one invoice list in the cache. The list is chosen by the table id, which
		// getTableId builds as page id plus "import" or "error".
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		//是否是不可导入列表,否则是可导入列表
		String tableType = !(tableId.indexOf("error") < 0)?"error":"import";
		//移除不可导入或者导入列表的缓存
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		JSONArray invoiceVerifyData2 = new JSONArray();
		if(dataJson != null){
			//迭代区分
			Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
			while (iterator.hasNext()){
				Map.Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				JSONObject obj = dataJson.getJSONObject(key);
				// Only entries whose isFilter result matches the cleared list are removed, so the
				// other list keeps its invoices; the removed entries go to the verification
				// statistics.
				Boolean filterFlag = FpzsMainService.isFilter(obj);
				String serialNo = obj.getString("serialNo");
				if(ERROR_INVOICE_LIST.equals(tableType)){
					if(filterFlag){
						invoiceVerifyData2.add(obj);
						iterator.remove();
					}
				}
				if(IMPORT_INVOICE_LIST.equals(tableType)){
					if(!filterFlag){
						invoiceVerifyData2.add(obj);
						iterator.remove();
					}
				}
			}
			// The reduced cache is written back before showFlex, which recounts the lists and the
			// totals from it.
			this.saveInvoiceDataCache(dataJson.toJSONString());
			//保存核验结果
			saveVerifyResult(invoiceVerifyData2);
			showFlex();
		}
	}

	/**
	 * 获取勾选的发票
	 * @param tableId 表id
	 * @return
	 */
	private JSONArray getSelectedCardInvoice(String tableId){
		//判断是否为可导入发票列表
		JSONArray array = new JSONArray();
		// Returns the serial numbers of the selected cards of the list named by the table-id
		// suffix. When nothing is selected it shows a tip and returns an empty array.
		if(StringUtils.isNotEmpty(tableId) && tableId.endsWith(IMPORT_INVOICE_LIST)){
			CardEntry importCardEntry = this.getControl(INVOICE_CARD_ENTRY);
			int[] importSelectedRows = importCardEntry.getSelectRows();
			if(importSelectedRows == null || importSelectedRows.length == 0){
				this.getView().showTipNotification("请先选择需要删除的发票",2000);
				return array;
			}
			//拼接发票流水号
			for (int i = 0; i < importSelectedRows.length; i++) {
				String serialNo = this.getModel().getValue("import_serial_no",importSelectedRows[i]).toString();
				array.add(serialNo);
			}
		}
		//判断是否为不可导入发票列表
		if(StringUtils.isNotEmpty(tableId) && tableId.endsWith(ERROR_INVOICE_LIST)){
			CardEntry errorCardEntry = this.getControl(ERROR_INVOICE_CARD_ENTRY);
			int[] errorSelectedRows = errorCardEntry.getSelectRows();
			if(errorSelectedRows == null || errorSelectedRows.length == 0){
				this.getView().showTipNotification("请先选择需要删除的发票",2000);
				return array;
			}
			//拼接发票流水号
			for (int i = 0; i < errorSelectedRows.length; i++) {
				String serialNo = this.getModel().getValue("error_serial_no",errorSelectedRows[i]).toString();
				array.add(serialNo);
			}
		}
		return array;
	}

	private void deleteCardInvoiceRow(String tableId , JSONArray array){
		// When no serial numbers are passed, the current card selection is used. The rows whose
		// serial number is in the array are then removed from the card entry of the list the table
		// id names.
		if(array == null || array.size() == 0){
			array = this.getSelectedCardInvoice(tableId);
		}
		//可导入发票卡片数据
		DynamicObjectCollection invoiceCardDatas = this.getModel().getEntryEntity(INVOICE_CARD_ENTRY);
		//不可导入发票卡片数据
		DynamicObjectCollection errorInvoiceCardDatas = this.getModel().getEntryEntity(ERROR_INVOICE_CARD_ENTRY);
		if(!CollectionUtils.isEmpty(invoiceCardDatas) && StringUtils.isNotEmpty(tableId) && tableId.endsWith(IMPORT_INVOICE_LIST)){
			// Positions are collected during the scan and removed in one deleteEntryRows call, so
			// the collection is not changed while it is being iterated.
			List<Integer> importIndexList = new ArrayList<>(invoiceCardDatas.size());
			int i = 0;
			for (DynamicObject invoiceCardData : invoiceCardDatas) {
				if(invoiceCardData == null){
					continue;
				}
				String importSerialNo = invoiceCardData.getString("import_serial_no");
				//如果不为null则执行删除行
				if(array.size()>0 &&array.contains(importSerialNo)){
					importIndexList.add(i);
				}
				i++;
			}
			if(!CollectionUtils.isEmpty(importIndexList)){
				int[] importIndex = new int[importIndexList.size()];
				for (int m = 0; m < importIndex.length; m++) {
					importIndex[m]=importIndexList.get(m);
				}
				//移除数据行
				this.getView().getModel().deleteEntryRows(INVOICE_CARD_ENTRY,importIndex);
			}
		}
		if(!CollectionUtils.isEmpty(errorInvoiceCardDatas) && StringUtils.isNotEmpty(tableId) && tableId.endsWith(ERROR_INVOICE_LIST)){
			List<Integer> errorIndexList = new ArrayList<>(errorInvoiceCardDatas.size());
			int i = 0;
			for (DynamicObject errorInvoiceCardData : errorInvoiceCardDatas) {
				if(errorInvoiceCardData == null){
					continue;
				}
				if(array.contains(errorInvoiceCardData.getString("error_serial_no"))){
					errorIndexList.add(i);
				}
				i++;
			}

			if(!CollectionUtils.isEmpty(errorIndexList)){
				int[] errorIndex = new int[errorIndexList.size()];
				for (int m = 0; m < errorIndex.length; m++) {
					errorIndex[m]=errorIndexList.get(m);
				}
				//移除数据行
				this.getView().getModel().deleteEntryRows(ERROR_INVOICE_CARD_ENTRY,errorIndex);
			}
		}
	}

	private void deleteInvoiceRow(String eventArgs){
		// The rows in the event are serial numbers. The cache is updated first, then the card rows
		// are dropped, then the panels and totals are redrawn.
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		JSONArray array = new JSONArray();
		array = json.getJSONArray("rows");

		if(CollectionUtils.isEmpty(array)){
			this.getView().showTipNotification("请先选择需要删除的发票",2000);
			return;
		}
		this.updateInvoiceCache(array);
		this.deleteCardInvoiceRow(tableId,array);
		showFlex();
	}

	/**
	 * 还原缓存
	 * @param array
	 */
	private void updateInvoiceCache(JSONArray array){
		// Removes each serial number from the cache and keeps the removed invoices for the
		// statistics. Sequence numbers are renumbered through VerifyService and the grid is
		// redrawn only when invoices remain; the cache is saved even when it is now empty.
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		JSONArray invoiceVerifyData = new JSONArray();
		if(dataJson != null){
			//移除对应组件
			for (int i = 0; i < array.size(); i++) {
				invoiceVerifyData.add(dataJson.getJSONObject(array.getString(i)));
				dataJson.remove(array.getString(i));
			}
			if(!dataJson.isEmpty()){
				String pageId = this.getView().getPageId();
				JSONObject customParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_SCANNER.getCode());
				//更新流水号
				VerifyService.verifySequenceNo(customParam,dataJson);
				FpzsMainService.updateInvoiceGrid(this,dataJson);
			}
			this.saveInvoiceDataCache(dataJson.toJSONString());
			//保存核验结果
			saveVerifyResult(invoiceVerifyData);
		}
	}


	/**
	 * 根据查看按钮位置获取发票的serialNo
	 * @param invoiceEntry
	 * @return
	 */
	private String getInvoiceCardSerialNo(String invoiceEntry){
		// In list mode this returns null at once. In card mode it reads the serial number of the
		// current row of the given card entry, import_serial_no or error_serial_no.
		String serialNo = null;
		//拿到模型信息  判断是卡片还是列表
		String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
		if(StringUtils.isEmpty(invoiceModel) || !"card".equals(invoiceModel)){
			//列表模型,直接返回
			return serialNo;
		}else{
			int rowIndex = this.getModel().getEntryCurrentRowIndex(invoiceEntry);
			//某张卡片,根据rowIndex获取流水号
			if(INVOICE_CARD_ENTRY.equals(invoiceEntry)){
				serialNo = this.getModel().getValue("import_serial_no",rowIndex).toString();
			}else if(ERROR_INVOICE_CARD_ENTRY.equals(invoiceEntry)){
				serialNo = this.getModel().getValue("error_serial_no",rowIndex).toString();
			}
			return serialNo;
		}
	}

	/**
	 * 获取选中的数据
	 * @param entryId 条目值
	 * @return
	 */
	private int[] getSelectedRows(String entryId){
		// Only the attachment grid is supported: the selection comes from the grid or the card
		// entry depending on attach_list_model, and any other entry id gives null.
		if(StringUtils.isEmpty(entryId))
			return null;
		int[] selectedAttachRows = null;
		if(ATTACH_GRID_ENTRY.equals(entryId)){
			//判断是列表还是卡片
			String attachModel = getView().getPageCache().get("attach_list_model");
			if(StringUtils.isEmpty(attachModel)){
				EntryGrid entryGrid = this.getControl(ATTACH_GRID_ENTRY);
				selectedAttachRows = entryGrid.getSelectRows();
			}else{
				CardEntry entryCard = this.getControl(ATTACH_CARD_ENTRY);
				selectedAttachRows  = entryCard.getSelectRows();
			}
		}
		return selectedAttachRows;
	}

	/**
	 * Gives the selected attachments the type picked in the base-data list. Every loaded record is
	 * written back through ImcSaveServiceHelper, and the cache and the grid labels are changed
	 * only for rows not numbered F014.
	 */
	private void modifyAttachType(ListSelectedRowCollection selectedBaseDataRows) {
		/* 获取附件信息 */
		int[] selectedAttachRows = getSelectedRows(ATTACH_GRID_ENTRY);
		if (null == selectedAttachRows || selectedAttachRows.length == 0) {
			this.getView().showErrorNotification("未选中任何数据");
			return;
		}
		List <Long> selectedAttachIds = new ArrayList<>(selectedAttachRows.length);
		for (int i = 0; i < selectedAttachRows.length; i++) {
			Long attachId = Long.parseLong(this.getModel().getValue("attachid", selectedAttachRows[i]).toString());
			selectedAttachIds.add(attachId);
		}
		QFilter attachFilter = new QFilter("id", "in", selectedAttachIds);
		DynamicObject[] attachObjs = BusinessDataServiceHelper.load("rim_attach", "id, update_time, attach_category", attachFilter.toArray());
		if (null == attachObjs || attachObjs.length == 0) {
			this.getView().showErrorNotification("找不到附件信息");
			return;
		}

		JSONArray newAttachArray = new JSONArray();
		// Only the first selected base-data key is used as the new category.
		Object attachCategoryPk = selectedBaseDataRows.getPrimaryKeyValues()[0];
		List<DynamicObject> listCategoryAttach = new ArrayList<>(8);
		for (DynamicObject attachObj : attachObjs) {
			JSONObject newAttachInfo = new JSONObject();
			String attachCategoryNumber = attachObj.getString("attach_category.number");
			// Records whose category number is F014 keep their category and produce no cache
			// entry. The others get the new category and a new update_time, and their id and
			// category go to updateAttachCache.
			if ("F014".equals(attachCategoryNumber)) {
				listCategoryAttach.add(attachObj);
			} else {
				attachObj.set("attach_category", attachCategoryPk);
				attachObj.set("update_time",new Date());
				newAttachInfo.put("id",attachObj.get("id"));
				newAttachInfo.put("attach_category",attachCategoryPk);
				newAttachArray.add(newAttachInfo);
			}
		}
		if(listCategoryAttach.size() >0 ){
			this.getView().showTipNotification("销货清单附件类型不允许修改");
		}
		ImcSaveServiceHelper.update(attachObjs);
		updateAttachCache(newAttachArray);
		/* 更新附件列表和附件类型标签 */
		DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryPk, "bdm_attach_type");
		// simplifyName becomes the card label and attachId, the chosen type's id, goes into the
		// grid column. Rows whose current category number is F014 stay as they are.
		String simplifyName = attachTypeObj.getString("simplify_name");
		String attachId = attachTypeObj.getString("id");
		for (int i = 0; i < selectedAttachRows.length; i++) {
			DynamicObject categoryObj = (DynamicObject) this.getModel().getValue("attach_category_grid",
					selectedAttachRows[i]);
			String attachCategoryNumber = categoryObj.getString("number");
			if (!"F014".equals(attachCategoryNumber)) {
				this.getModel().setValue("attach_category", simplifyName, selectedAttachRows[i]);
				this.getModel().setValue("attach_category_grid", attachId, selectedAttachRows[i]);
			}
		}
	}

	/**
	 * 选中附件,弹出分类选择框
	 */
	private void showAttachTypeBase() {
		// Reads the selection from the grid or card entry matching attach_list_model and opens the
		// attachment-type list; the choice returns in closedCallBack as bdm_attach_type.
		String attachModel = getView().getPageCache().get("attach_list_model");
		int[] selectedRows = null;
		if(StringUtils.isEmpty(attachModel)){
			EntryGrid entryGrid = this.getControl("attach_grid_entry");
			selectedRows = entryGrid.getSelectRows();
		}else{
			EntryGrid entryGrid = this.getControl("attach_card_entry");
			selectedRows = entryGrid.getSelectRows();
		}
		if(null == selectedRows || selectedRows.length == 0){
			this.getView().showErrorNotification("请选择需要修改分类的附件");
			return;
		}
		int listAttachCount = 0;
		for (int i = 0; i < selectedRows.length; i++) {
			int index = selectedRows[i];
			DynamicObject category = (DynamicObject) this.getModel().getValue("attach_category_grid", index);
			String number = category.getString("number");
			if ("F014".equals(number)) {
				listAttachCount ++;
			}
		}
		// The list opens if at least one selected row is not F014. Example: three rows with two
		// F014 opens it, and modifyAttachType later skips the two; two rows that are both F014
		// show only the tip.
		if (listAttachCount == selectedRows.length) {
			this.getView().showTipNotification("销货清单类型不允许修改");
			return;
		}
		ListShowParameter listShowParameter = (ListShowParameter)ShowFormHelper.createShowListForm("bdm_attach_type", false);
		listShowParameter.setShowUsed(true);
		listShowParameter.setShowApproved(true);
		listShowParameter.setHasRight(true);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		// The list offers only enabled types, and never F014, so that category cannot be chosen as
		// a target.
		QFilter enableFilter = new QFilter("enable", "=", "1").and("number", "!=", "F014");
		listFilterParameter.setFilter(enableFilter);
		listShowParameter.setListFilterParameter(listFilterParameter);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bdm_attach_type");
		listShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm((FormShowParameter)listShowParameter);
	}

	/**
	 * 保存aws采集的附件
	 */
	private JSONArray saveAwsAttach(JSONArray attachmentDatas) {
		// Stores attachments delivered with pushed data and returns their ids, one per non-empty
		// entry. An existing rim_attach whose attach_no equals the entry's serialNo is reused
		// instead of creating a duplicate.
		JSONArray newAttachIds = new JSONArray();
		if(!CollectionUtils.isEmpty(attachmentDatas)){
			for (int i = 0; i < attachmentDatas.size(); i++) {
				JSONObject attachmentData = (JSONObject)attachmentDatas.get(i);
				if(ObjectUtils.isEmpty(attachmentData)){
					continue;
				}
				QFilter attachNoFilter = new QFilter("attach_no","=",attachmentData.getString("serialNo"));
				DynamicObject attachObj = QueryServiceHelper.queryOne("rim_attach","id",attachNoFilter.toArray());
				if(!ObjectUtils.isEmpty(attachObj)){
					newAttachIds.add(attachObj.getLong("id"));
					continue;
				}
				attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
				attachObj.set("attach_no",attachmentData.getString("serialNo"));
				attachObj.set("attach_type",attachmentData.getString("attachmentType"));
				attachObj.set("create_time",attachmentData.getDate("gatherTime"));
				attachObj.set("attach_name",attachmentData.getString("attachmentName"));
				String originalFileName = null;
				String awsLocalUrl = attachmentData.getString("localUrl");
				String awsSnapshotUrl = attachmentData.getString("snapshotUrl");
				String url = null;
				// Both source files are copied through FileUtils.downLoadAndUpload, and the copied
				// addresses are what get stored as attach_url and snapshot_url.
				String localUrl = FileUtils.downLoadAndUpload(awsLocalUrl);
				String snapshotUrl = FileUtils.downLoadAndUpload(awsSnapshotUrl);
				// The original name falls back to attachmentName and gets the extension of the
				// local URL, or of the snapshot URL when there is none. Example: attachmentName
				// "receipt" with a local URL ending ".pdf" gives "receipt.pdf".
				if(StringUtils.isNotBlank(attachmentData.getString("originalFileName"))){
					originalFileName = attachmentData.getString("originalFileName");
				}else {
					originalFileName = attachmentData.getString("attachmentName");
				}
				if(!StringUtils.isEmpty(awsLocalUrl)){
					String attachType = awsLocalUrl.substring(awsLocalUrl.lastIndexOf('.'));
					originalFileName = originalFileName.concat(attachType);
					// 先用本地文件
					url = awsLocalUrl;
				}else if(!StringUtils.isEmpty(awsSnapshotUrl)){
					String attachType = awsSnapshotUrl.substring(awsSnapshotUrl.lastIndexOf('.'));
					originalFileName = originalFileName.concat(attachType);
					// 再用快照文件
					url = snapshotUrl;
				}
				String fileHash = null;
				// The SHA-256 hash is read from the source local URL, or from the copied snapshot
				// URL. When reading fails the error is logged and the hash is stored as null.
				if(StringUtils.isNotBlank(url)){
					InputStream inputStream  = null;
					try {
						inputStream = FileUtils.getInputStreamByGet(url);
						fileHash = FileUtils.getSHA256(inputStream);
					}catch (Exception e){
						logger.error("读取附件失败",e);
					}finally {
						if(inputStream!=null){
							try {
								inputStream.close();
							} catch (IOException e) {
								logger.error("获取aws文件的hash值失败",e);
							}
						}
					}
				}
				attachObj.set("attach_hash_value",fileHash);
				attachObj.set("original_name",originalFileName);
				attachObj.set("update_time",new Date());
				attachObj.set("snapshot_url",snapshotUrl);
				attachObj.set("attach_url",localUrl);
				attachObj.set("user", RequestContext.get().getUserId());
				attachObj.set("rim_user", FpzsMainService.getCustomParam(this).get("rim_user"));
				// Only the first record of the save result is read; a non-empty result adds its
				// id.
				DynamicObject saveObj = (DynamicObject)SaveServiceHelper.save(new DynamicObject[]{attachObj})[0];
				if(!ObjectUtils.isEmpty(saveObj)){
					newAttachIds.add(saveObj.getLong("id"));
				}
			}
		}
		return newAttachIds;
	}

	/**
	 * 更新附件列表
	 * @param attachIds 附件id
	 * @param invoiceIds 发票id
	 */
	private void updateAttachList(JSONArray attachIds, List<Long> invoiceIds){
		// Adds rows for the given attachment ids that are not yet shown, and fills in invoice
		// serial numbers on rows already shown. attachSet holds string ids and attachLongSet the
		// same incoming ids as longs, for loading.
		String pageId = this.getView().getPageId();
		Set<String> attachSet = new HashSet<>(16);
		Set<Long> attachLongSet = new HashSet<>(16);
		if(!CollectionUtils.isEmpty(attachIds)){
			for (int i = 0; i < attachIds.size(); i++) {
				attachSet.add(attachIds.getString(i));
				attachLongSet.add(attachIds.getLong(i));
			}
		}

		//按缓存中的发票流水号查询关联的附件
		JSONObject cache = FpzsMainService.getInvoiceDataCache(pageId);
		// Type-2 relations are looked up by the serial numbers that key the invoice cache. Their
		// attachment ids join attachSet and are mapped to their serial number.
		QFilter serialFilter = new QFilter("relation_id", "in", cache.keySet());
		QFilter typeFilter = new QFilter("relation_type", "=", "2");
		DynamicObjectCollection attachCollection = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id",new QFilter[]{ serialFilter, typeFilter });
		//附件id对应的发票流水号
		Map<String,String> attachRelaion = new HashMap<>(16);

		for(DynamicObject obj: attachCollection){
			String attaId = obj.getString("attach_id");
			attachSet.add(attaId);
			attachRelaion.put(attaId,obj.getString("relation_id"));
		}
		//relation_id是存的发票的serialNo
		if(!CollectionUtils.isEmpty(invoiceIds)){
			// For the given invoice ids, type-3 relations of the collected attachments are mapped
			// to serial numbers through rim_invoice. A relation is kept only when its serial
			// number belongs to one of those invoices.
			QFilter relationFilter = new QFilter("attach_id","in",attachSet);
			QFilter type3Filter = new QFilter("relation_type","=","3");
			DynamicObjectCollection attach3Collection = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id",new QFilter[]{ relationFilter, type3Filter });
			if(!CollectionUtils.isEmpty(attach3Collection)){
				//查询发票对应的流水号
				QFilter idFilter = new QFilter("id", "in", invoiceIds);
				DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,serial_no", new QFilter[]{idFilter});
				if (!CollectionUtils.isEmpty(collection)) {
					Map<String,Long> serialMap = new HashMap<>(collection.size());
					for(DynamicObject obj: collection){
						serialMap.put(obj.getString("serial_no"),obj.getLong("id"));
					}
					//添加serialNO对应的附件
					for(DynamicObject obj: attach3Collection){
						String serialNo = obj.getString("relation_id");
						Long invoiceId = serialMap.get(serialNo);
						if(invoiceId != null && invoiceIds.contains(invoiceId)){
							String attaId = obj.getString("attach_id");
							attachRelaion.put(attaId,serialNo);
						}
					}
				}
			}
		}
		if(!CollectionUtils.isEmpty(attachSet)){
			//循环,匹配数据
			int count = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
			//判存set
			Set<String> existsAttach = new HashSet<>(16);
			//已存在附件移除
			for (int i = 0; i < count; i++) {
				String attachId = String.valueOf(this.getModel().getValue("attachid",i));
				existsAttach.add(attachId);
				attachSet.remove(attachId);
				String serialNo = attachRelaion.get(attachId);
				if(!StringUtils.isEmpty(serialNo)){
					this.getModel().setValue("serial_no3",serialNo,i);
				}
			}
			//查询附件信息
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
			// Only the incoming ids are loaded. Ids found only through relations just label
			// existing rows; existsAttach.add returns false for ids already shown, which skips
			// them. A missing category becomes the "other" category, and a loaded one is reduced
			// to its id.
			DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(attachLongSet.toArray(), mainEntityType);
			for(DynamicObject obj: dynamicObject){
				Long attachId = obj.getLong("id");
				if(existsAttach.add(String.valueOf(attachId))){
					if(obj.get("attach_category") == null || obj.get("attach_category.id")==null){
						obj.set("attach_category",AttachConstant.ATTACH_OTHER_CATEGORY_ID);
					}else {
						obj.set("attach_category",obj.get("attach_category.id"));
					}
					updateAttachModel(obj,attachRelaion.get(String.valueOf(attachId)));
				}
			}
			this.showFlex();
		}
	}

	/**
	 * 更新附件卡片
	 * @param uploadUrls
	 */
	private void updateAttachView(JSONArray uploadUrls){
		// Saves uploaded files as rim_attach records and adds them to both attachment entries.
		// Empty input returns at once. A pending ADD_ATTACH serial number is consumed here, so it
		// links only this batch.
		if(CollectionUtils.isEmpty(uploadUrls))
			return;
		logger.info("附件上传请求参数:{}",uploadUrls);
		IPageCache pageCache = new PageCache(this.getView().getPageId());
		String serialNo = pageCache.get(ADD_ATTACH);
		if(!StringUtils.isEmpty(serialNo)){
			this.getPageCache().remove(ADD_ATTACH);
		}
		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Set<String> existsSet = new HashSet<>(8);
		// Ids already in the grid, used to spot re-uploads of attachments already listed.
		int count = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
		if(count > 0 ){
			for (int i = 0; i < count; i++) {
				existsSet.add(String.valueOf(this.getModel().getValue("attachid",i)));
			}
		}

		for (int i = 0; i < uploadUrls.size(); i++) {
			Map<String, Object> urlObj = (Map<String, Object>) uploadUrls.get(i);
			if (CollectionUtils.isEmpty(urlObj)) {
				continue;
			}
			Object resource = urlObj.get("resource");
			DynamicObject attachObject = null;
			//附件路径
			String strUrl = urlObj.get("url").toString();
			//附件原始名称
			String originalName = urlObj.get("name").toString();
			//附件名称
			String fileName = originalName.substring(0,originalName.lastIndexOf('.'));
			if(StringUtils.isEmpty(fileName)){
				this.getView().showErrorNotification("请注意，文件名称不能为空");
				continue;
			}
			//文件格式
			String fileExtension = originalName.substring(originalName.lastIndexOf('.') + 1);
			if(StringUtils.isEmpty(fileExtension)){
				this.getView().showErrorNotification("无法识别文件格式，请确认文件是否正常");
				continue;
			}
			//附件格式
			String fileFormat = FileUtils.getFileType(originalName);
			String attachHash = null;
			boolean isTempFile = false;
			//附件信息
			if(!ObjectUtils.isEmpty(resource) && "scanner".equals(resource.toString())){
				attachObject = this.newAttachDynamicObj();
				attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
				logger.info("【发票助手上传附件】-url地址：{}hash值：{},文件名：{}",strUrl,attachHash,originalName);
			}else{
				try{
					// A URL starting with "http" is read as a temporary upload held in the temp
					// file cache; any other URL is hashed from attachment storage.
					isTempFile = strUrl.startsWith("http");
				}catch (Exception e){
					logger.error("临时文件判断异常:",e);
					isTempFile = false;
				}
				if(isTempFile){
					attachHash = FileUploadUtils.getSHA256FromCache(strUrl);
				}else{
					attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
				}
				//查询是否存在
				QFilter hashFilter = new QFilter("attach_hash_value","=",attachHash);
				QFilter userFilter = new QFilter("user","=",userId);
				QFilter rimUserFilter = new QFilter("rim_user","=",customParam.get("rim_user"));
				DynamicObject attachIdObject = QueryServiceHelper.queryOne("rim_attach","id", new QFilter[]{hashFilter,userFilter,rimUserFilter});
				if(attachIdObject == null){
					attachObject = this.newAttachDynamicObj();
				}else{
					attachObject = BusinessDataServiceHelper.loadSingle(attachIdObject.get("id"),"rim_attach");
					String attachId =String.valueOf(attachObject.getLong("id"));
					if(existsSet.contains(attachId)){
						this.getView().showTipNotification(originalName + "已在附件列表中",2000);
						this.saveAttachRelation(serialNo,attachId);
						continue;
					}
				}
				logger.info("上传附件临时文件，isTempFlie:{}，url:{}",isTempFile,strUrl);
				// Temporary files are copied into the attach folder under the name hash.format. An
				// empty result or an exception skips the file with a tip.
				if(isTempFile){
					InputStream inputStream = null;
					try {
						inputStream = tempFileCache.getInputStream(strUrl);
						strUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("attach") + attachHash+'.'+ fileFormat, originalName, inputStream);
						if(StringUtils.isEmpty(strUrl)){
							this.getView().showTipNotification(originalName + "文件上传失败，请重试",2000);
							continue;
						}
					}catch (Exception e){
						logger.error("临时文件上传异常:",e);
						this.getView().showTipNotification(originalName + "文件上传超时，请重试",2000);
						continue;
					}finally {
						if(inputStream != null){
							try{
								inputStream.close();
							}catch (IOException e){
								logger.error("附件文件流关闭失败:",e);
							}
						}
					}
				}
			}

			// 更新时间,服务器URL
			attachObject.set("update_time",new Date());
			attachObject.set("attach_hash_value",attachHash);
			attachObject.set("attach_url",strUrl);
			// A missing category becomes the "other" category and a loaded category is reduced to
			// its id before the save.
			if(ObjectUtils.isEmpty(attachObject.get("attach_category")) && ObjectUtils.isEmpty(attachObject.get("attach_category.id"))){
				attachObject.set("attach_category",AttachConstant.ATTACH_OTHER_CATEGORY_ID);
			}else if (!ObjectUtils.isEmpty(attachObject.get("attach_category.id"))){
				attachObject.set("attach_category",attachObject.getLong("attach_category.id"));
			}
			//附件类型，图片或者pdf
			String iconImage= "";
			// PDFs get a rendered icon and type 1, and everything else gets type 2;
			// updateAttachModel picks the card image by this type.
			if("pdf".equalsIgnoreCase(fileFormat)) {
				iconImage = getAttachIconUrl(strUrl);
				attachObject.set("icon_url",iconImage);
				// pdf:1
				attachObject.set("attach_type",1);
			}else {
				// 其他:2
				attachObject.set("attach_type",2);
			}

			attachObject.set("file_extension",fileExtension);
			attachObject.set("attach_name", fileName);
			attachObject.set("remark", urlObj.get("description"));
			attachObject.set("original_name",originalName);
			DynamicObject attachSaveObject = (DynamicObject)SaveServiceHelper.save(new DynamicObject[]{attachObject})[0];
			JSONObject attachInfo = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attachSaveObject));
			JSONArray attachArray = new JSONArray();
			attachArray.add(attachInfo);

			//判存
			existsSet.add(String.valueOf(attachObject.getPkValue()));

			//关联发票
			if(!StringUtils.isEmpty(serialNo)){
				this.saveAttachRelation(serialNo,attachObject.getPkValue().toString());
			}

			String pageId = this.getView().getPageId();
			//更新缓存内原始的附件列表
			FpzsMainService.cacheAttachList(pageId,SerializationUtils.toJsonString(attachArray));
			//更新页面
			this.updateAttachModel(attachObject,serialNo);
		}
		// After the batch, the attachment panel and the totals are redrawn from the new row count.
		int attachCount = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
		this.showAttachFlex(attachCount);
		this.calculationSum();
	}

	/**
	 * 保存发票和附件关联关系
	 * @param serialNo 发票流水号
	 * @param attachPkValue 附件id
	 */
	private void saveAttachRelation(String serialNo,String attachPkValue){
		// Links an attachment to an invoice serial number with a type-3 relation. Nothing happens
		// without a serial number, and an existing identical relation is not saved again.
		if(StringUtils.isEmpty(serialNo))
			return;
		//查询发票附件关联关系是否已存在
		QFilter attachRelationFilter = new QFilter("attach_id","=",attachPkValue).and("relation_type", "=", "3").and("relation_id", "=", serialNo);
		DynamicObjectCollection relations = QueryServiceHelper.query("rim_attach_relation","id",attachRelationFilter.toArray());
		if(relations == null || relations.size() == 0){
			DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
			relationObject.set("attach_id",attachPkValue);
			relationObject.set("relation_type","3");
			relationObject.set("relation_id",serialNo);
			SaveServiceHelper.save(new DynamicObject[]{relationObject});
		}
	}

	/**
	 * 更新附件页面
	 * @param attachObject
	 * @param serialNo
	 */
	private void updateAttachModel(DynamicObject attachObject,String serialNo){
		//添加卡片分录
		Object categoryId = attachObject.get("attach_category");
		// If the attachment's category is not found in bdm_attach_type, a tip is shown and no row
		// is added.
		QFilter categoryFilter = new QFilter("id", "=", categoryId);
		DynamicObject attachCategory = QueryServiceHelper.queryOne("bdm_attach_type", "name,simplify_name", categoryFilter.toArray());
		if(attachCategory == null){
			this.getView().showTipNotification("找不到附件分类");
			return;
		}
		String categorySimplifyName = attachCategory.getString("simplify_name");
		String categoryName = attachCategory.getString("name");
		if(StringUtils.isEmpty(categorySimplifyName)){
			categorySimplifyName = "其他";
		}
		if(StringUtils.isEmpty(categoryName)){
			categoryName = "其他附件";
		}
		//添加条目,根据不同模式显示
		int attachIndex = this.getModel().createNewEntryRow(ATTACH_GRID_ENTRY);
		String attachType = attachObject.getString("attach_type");
		this.getModel().setValue("attach_no",attachObject.get("attach_no"),attachIndex);
		this.getModel().setValue("attach_type",attachType,attachIndex);
		this.getModel().setValue("attach_name",attachObject.get("attach_name"),attachIndex);
		this.getModel().setValue("upload_date",new Date(),attachIndex);
		this.getModel().setValue("attach_path",attachObject.get("attach_url"),attachIndex);

		this.getModel().setValue("original_name",attachObject.get("original_name"),attachIndex);
		this.getModel().setValue("attach_icon",attachObject.get("icon_url"),attachIndex);
		this.getModel().setValue("attach_no",attachObject.getString("attach_no"),attachIndex);
		//分类
		this.getModel().setValue("attach_category_grid",categoryId,attachIndex);
		//隐藏列
		this.getModel().setValue("attach_categoryid",categoryId,attachIndex);
		this.getModel().setValue("file_extension",attachObject.getString("file_extension"),attachIndex);
		if(!StringUtils.isEmpty(serialNo))
			this.getModel().setValue("serial_no3",serialNo,attachIndex);
		//id
		this.getModel().setValue("attachid",attachObject.getPkValue(),attachIndex);
		//备注
		this.getModel().setValue("attach_remark",attachObject.getString("remark"),attachIndex);

		int attachCardIndex = this.getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
		this.getModel().setValue("attach_category",categorySimplifyName,attachCardIndex);
		this.getModel().setValue("attach_name_grid",attachObject.get("attach_name"),attachCardIndex);
		//影像不同
		//pdf.设置jpg地址
		if("1".equals(attachType)){
			String imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(attachObject.get("icon_url").toString());
			this.getModel().setValue("attach_image_grid",imageUrl,attachCardIndex);
		}else{ //img.设置原始地址
			String imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(attachObject.get("attach_url").toString());
			this.getModel().setValue("attach_image_grid",imageUrl,attachCardIndex);
		}

	}

	/**
	 * Renders the PDF to a jpg through FileConvertUtils and returns its address. If rendering
	 * fails or returns empty, it falls back to the stored PDF icon, uploading the bundled one
	 * first when missing. The result stays empty only if the upload fails too.
	 */
	private String getAttachIconUrl(String attachUrl){
		InputStream fileInputStream =  null;
		String iconImage = "";
		try{
			fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachUrl);
			byte[] streamByte = FileUtils.getByte(fileInputStream);
			iconImage = FileConvertUtils.pdf2image(streamByte,"jpg",1.0F);
		}catch (Exception e){
			logger.error("pdf附件生成快照信息错误,使用本地icon",e);
		}finally {
			if(fileInputStream !=null){
				try {
					fileInputStream.close();
				} catch (IOException e) {
					logger.error("关闭附件流失败",e);
				}
			}
		}
		if (StringUtils.isEmpty(iconImage)){
			//使用本地附件pdf_icon
			FileService service = FileServiceFactory.getAttachmentFileService();
			boolean fileExist = service.exists(ATTACH_PDF_ICON_URL);
			if (fileExist){
				iconImage = ATTACH_PDF_ICON_URL;
			}else {
				InputStream in = null;
				try {
					ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
					in = classLoader.getResourceAsStream(TEMPLATE_DIR.concat("/").concat(ATTACH_PDF_ICON_NAME));
					String fileName = ATTACH_PDF_ICON_NAME;
					iconImage = FileUploadUtils.upload("/rim/attach/"+fileName,fileName,in);
				}catch (Exception e) {
					logger.error("上传本地附件icon失败",e);
				}finally {
					try {
						if(in != null){
							in.close();
						}
					} catch (IOException e) {
						logger.error("关闭附件pdf_icon错误",e);
					}
				}
			}

		}
		return iconImage;
	}

	/**
	 * 初始化附件动态对象
	 * @return 附件动态对象
	 */
	private DynamicObject newAttachDynamicObj(){
		// Builds an unsaved rim_attach with current times, the current user, the cached rim_user,
		// a random attach_no and the "other" category; callers fill in the file fields.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
		attachObject.set("create_time",new Date());
		attachObject.set("update_time",new Date());
		attachObject.set("user",userId);
		attachObject.set("rim_user",customParam.get("rim_user"));
		String attachNo = UUID.randomUUID();
		attachObject.set("attach_no",attachNo);
		attachObject.set("attach_category",AttachConstant.ATTACH_OTHER_CATEGORY_ID);
		return attachObject;
	}

	/**
	 * 添加附件
	 */
	private void showAttachUpload(){
		// Opens the multi-file upload dialog; its URLs come back in closedCallBack as
		// rim_attach_upload.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setFormId( "rim_attach_upload");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_attach_upload");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 展示选择的发票或者附件,并展示
	 * @param invoiceIds 发票id
	 * @param unchekInvoiceIds 不可导发票id
	 * @return
	 */
	private Boolean showSelectInvoice(List<Long> invoiceIds, List<Long> unchekInvoiceIds, JSONArray invoiceArray){

		// Wraps each invoice id as {mainId} and each unchecked id as {unCheckId}, appends any raw
		// objects and refreshes. Null lists add nothing, and the result is always TRUE.
		JSONArray showArray = new JSONArray();
		if(!CollectionUtils.isEmpty(invoiceIds)) {
			for (Long id : invoiceIds) {
				JSONObject obj = new JSONObject();
				obj.put("mainId",id);
				showArray.add(obj);
			}
		}
		if(!CollectionUtils.isEmpty(unchekInvoiceIds)) {
			for (Long id : unchekInvoiceIds) {
				JSONObject obj = new JSONObject();
				obj.put("unCheckId",id);
				showArray.add(obj);
			}
		}
		if(!CollectionUtils.isEmpty(invoiceArray)){
			showArray.addAll(invoiceArray);
		}
		refreshInvoiceList(showArray);
		return Boolean.TRUE;
	}

	private void refreshInvoiceList(JSONArray invoiceArray){
		// Entries carrying attach_no are taken out and handed to the cache as attachments; the
		// rest are cached as invoices.
		JSONArray attachArray =
		invoiceArray.stream().filter(f-> {
			JSONObject info = (JSONObject) f;
			String attach_no = info.getString("attach_no");
			if (StringUtils.isNotEmpty(attach_no)){
				return true;
			}
			return false;
		}).collect(Collectors.toCollection(JSONArray::new));
		invoiceArray.removeAll(attachArray);
		//同步发票到缓存,并且返回处理好的数据
		Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(this.getView().getPageId(), FpzsMainService.getCustomParam(this), invoiceArray, attachArray);
		JSONObject invoiceJson = cachePair.getLeft();
		if(!ObjectUtils.isEmpty(invoiceJson)){
			//更新列表数据
			FpzsMainService.updateInvoiceGrid(this,invoiceJson);
			updateInvoiceCard(invoiceJson);
		}
		//重新同步一次列表信息
		JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		// Maps attachment ids to the serial number of the cached invoice whose attachList contains
		// them; invoices without attachments are skipped.
		Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			JSONObject invoiceInfo = (JSONObject) entry.getValue();
			List<Map<String, Object>> attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
			if (attachList == null || attachList.size() == 0) {
				// 没有附件跳过
				continue;
			}
			for (Map<String,Object> attachInfo : attachList) {
				String id = (String) attachInfo.get("id");
				attIdSerialMap.put(id,invoiceInfo.getString("serialNo"));
			}
		}
		JSONArray attachCache = FpzsMainService.getAttachDataCache(this.getView().getPageId());
		// With a non-empty attachment cache, both attachment entries are rebuilt from it in cache
		// order, and each row gets its invoice serial number when the map has one.
		if(attachCache.size() != 0){
			this.getModel().deleteEntryData(ATTACH_GRID_ENTRY);
			this.getModel().deleteEntryData(ATTACH_CARD_ENTRY);
			for (Object attach : attachCache) {
				JSONObject attachObject = (JSONObject) attach;
				String id = attachObject.getString("id");
				for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
					if (id.equals(entry.getKey())) {
						attachObject.put("serial_no", entry.getValue());
					}
				}
				if(ObjectUtils.isEmpty(attachObject.get("attach_category")) && ObjectUtils.isEmpty(attachObject.get("attach_category.id"))){
					attachObject.put("attach_category",AttachConstant.ATTACH_OTHER_CATEGORY_ID);
				}else if (!ObjectUtils.isEmpty(attachObject.get("attach_category.id"))){
					attachObject.put("attach_category",attachObject.getLong("attach_category.id"));
				}
				int row = this.getModel().createNewEntryRow(ATTACH_GRID_ENTRY);
				this.getModel().setValue("attachid", attachObject.get("id"), row);
				this.getModel().setValue("attach_category_grid",attachObject.get("attach_category_id"), row);
				this.getModel().setValue("attach_name", attachObject.get("attach_name"), row);
				this.getModel().setValue("serial_no3", attachObject.get("serial_no"), row);
				this.getModel().setValue("attach_type", attachObject.get("attach_type"), row);
				//创建时间作为上传时间
				this.getModel().setValue("upload_date", attachObject.getDate("create_time"), row);
				this.getModel().setValue("attach_remark", attachObject.get("remark"), row);
				this.getModel().setValue("attach_path", attachObject.get("attach_url"), row);
				this.getModel().setValue("file_extension", attachObject.get("file_extension"), row);

				int attachGridIndex = this.getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
				String simplify_name = attachObject.getString("simplify_name");
				if(StringUtils.isEmpty(simplify_name)){
					DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachObject.getLong("attach_category"), "bdm_attach_type");
					simplify_name = attachTypeObj.getString("simplify_name");
				}
				this.getModel().setValue("attach_category",simplify_name,attachGridIndex);
				this.getModel().setValue("attach_name_grid",attachObject.get("attach_name"),attachGridIndex);
				if("1".equals(attachObject.get("attach_type"))){
					String imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(attachObject.get("icon_url").toString());
					this.getModel().setValue("attach_image_grid",imageUrl,attachGridIndex);
				}else{
					String imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(attachObject.get("attach_url").toString());
					this.getModel().setValue("attach_image_grid",imageUrl,attachGridIndex);
				}
			}
		}
		//刷新页面标签
		this.showFlex();

		// After the redraw, the flag from cacheInvoiceList makes the user see that an invoice was
		// already present.
		if(cachePair.getRight()){
			this.getView().showSuccessNotification("发票已存在列表");
		}
	}

	/**
	 * 发票修改后刷新卡片
	 * @param invoiceArray
	 */
	private void updateInvoiceCard(JSONObject invoiceArray){
		//清空原有卡片数据
		this.getModel().deleteEntryData(INVOICE_CARD_ENTRY);
		// Both card entries are emptied and rebuilt from the given invoices. Each invoice goes to
		// the non-importable cards when isFilter accepts it and to the importable cards otherwise,
		// and then gets its tags and buttons.
		this.getModel().deleteEntryData(ERROR_INVOICE_CARD_ENTRY);
		if(!ObjectUtils.isEmpty(invoiceArray)){
			int cardIndex;
			String imageUrl;
			for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
				JSONObject obj = (JSONObject)entry.getValue();
				String invoiceType = obj.getString("invoiceType");
				String level =  (String)obj.get("errorLevel");
				String snapshotUrl = obj.getString("snapshotUrl");
				imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(snapshotUrl);
				String serialNo = obj.getString("serialNo");
				Boolean isFilter = FpzsMainService.isFilter(obj);

				if(isFilter){
					cardIndex = this.getModel().createNewEntryRow(ERROR_INVOICE_CARD_ENTRY);
					this.getModel().setValue("error_invoice_card_image", imageUrl, cardIndex);
					this.getModel().setValue("error_serial_no", serialNo, cardIndex);
				}else{
					cardIndex = this.getModel().createNewEntryRow(INVOICE_CARD_ENTRY);
					this.getModel().setValue("invoice_card_image", imageUrl, cardIndex);
					this.getModel().setValue("import_serial_no", serialNo, cardIndex);
				}
				//展示预警提示和编辑按钮
				this.showWarningAndEdit(isFilter,obj,cardIndex);
			}
		}
	}

	/**
	 * 添加提示
	 */
	private void createTips(String entry, String verifyMessage, int index, String key) {
		// Sets a text hover tip under the given tag key on one card row through the client proxy.
		ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		Map<String,Object> pmap = new HashMap<>(2);
		Map<String,Object> operateHoverPropMap = new HashMap<>(4);
		Map<String,Object> tips = new HashMap<>(2);
		tips.put("type", "text");
		// Strips the "\r\n\t" that showWarningAndEdit appends after every message. Example:
		// "A\r\n\tB\r\n\t" becomes "A\r\n\tB". Messages of three characters or fewer are left as
		// they are.
		if(verifyMessage != null && verifyMessage.length() > 3 ) {
			// 去掉末尾3个换行缩进字符
			verifyMessage = verifyMessage.substring(0, verifyMessage.length() - 3);
		}
		tips.put("content", new LocaleString((verifyMessage)));
		tips.put("showIcon", true);
		operateHoverPropMap.put("tips", tips);
		operateHoverPropMap.put("text", "");
		pmap.put(key, operateHoverPropMap);
		client.invokeControlMethod(entry, "setCustomProperties", new Object[] {index, pmap});
	}

	/**
	 * 设置预警,编辑按钮可用性
	 * @param invoiceObj
	 */
	private void showWarningAndEdit(Boolean isFilter,JSONObject invoiceObj,int index){
		// Builds the warning text of one card, shows the tag for its level and toggles the edit,
		// view and upload buttons.
		String entry = INVOICE_CARD_ENTRY;
		if(isFilter)
			entry = ERROR_INVOICE_CARD_ENTRY;
		CardEntry cardEntry = this.getControl(entry);
		String level = (String)invoiceObj.get("errorLevel");
		String verifyResultHtml = invoiceObj.getString("validateMessage_html");
		invoiceObj.getString("validateMessage");

		//获取发票校验失败信息
		JSONArray verifyResultArray = invoiceObj.getJSONArray("verifyResult");
		//过滤信息
		String filterMsg = "";
		//中度信息
		String redMsg = "";
		//轻度信息
		String yellowMsg = "";
		// Messages are grouped by config "0", "1" and "2", and each group gets its header once.
		// Example: config 0 "A" plus config 2 "B" gives "严重警示:\r\n\tA\r\n\t轻度提醒:\r\n\tB\r\n\t";
		// other config values are ignored.
		if(verifyResultArray != null && verifyResultArray.size() > 0){
			for (int i = 0; i < verifyResultArray.size(); i++) {
				JSONObject verifyResult = verifyResultArray.getJSONObject(i);
				if(verifyResult != null){
					String verifyLevel = verifyResult.getString("config");
					String msg = verifyResult.getString("msg");
					if("0".equals(verifyLevel)){
						if(StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)){
							filterMsg = "严重警示:\r\n\t".concat(msg).concat("\r\n\t");
						}else if(!StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)){
							filterMsg = filterMsg.concat(msg).concat("\r\n\t");
						}
					}else if("1".equals(verifyLevel)){
						if(StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)){
							redMsg = "中度警示:\r\n\t".concat(msg).concat("\r\n\t");
						}else if(!StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)){
							redMsg = redMsg.concat(msg).concat("\r\n\t");
						}
					}else if("2".equals(verifyLevel)){
						if(StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)){
							yellowMsg = "轻度提醒:\r\n\t".concat(msg).concat("\r\n\t");
						}else if(!StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)){
							yellowMsg = yellowMsg.concat(msg).concat("\r\n\t");
						}
					}
				}
			}
		}
		//信息展示整合
		String allMsg = "";
		if (!StringUtils.isEmpty(filterMsg)){
			allMsg = allMsg.concat(filterMsg);
		}
		if (!StringUtils.isEmpty(redMsg)){
			allMsg = allMsg.concat(redMsg);
		}
		if (!StringUtils.isEmpty(yellowMsg)){
			allMsg = allMsg.concat(yellowMsg);
		}

		//过滤信息
		if("0".equals(level)){
			if (isFilter){
				if(StringUtils.isEmpty(allMsg) && !StringUtils.isEmpty(verifyResultHtml) && verifyResultHtml.contains("发票必要字段缺失")){
					allMsg = "严重警示:\r\n\t".concat("发票必要字段缺失，请编辑补全").concat("\r\n\t");
				}
				this.createTips(entry,allMsg,index,"error_filter_msg");
				this.showTipsTag(isFilter,"error_filter_msg",index);
			}else {
				this.createTips(entry,allMsg,index,"import_filter_msg");
				this.showTipsTag(isFilter,"import_filter_msg",index);
			}

		}
		//中度预警
		else if("1".equals(level)){
			if (isFilter){
				this.createTips(entry,allMsg,index,"error_red_msg");
				this.showTipsTag(isFilter,"error_red_msg",index);
			}else {
				this.createTips(entry,allMsg,index,"import_red_msg");
				this.showTipsTag(isFilter,"import_red_msg",index);
			}

		}
		//轻度预警
		else if("2".equals(level)){
			if (isFilter){
				this.createTips(entry,allMsg,index,"error_yellow_msg");
				this.showTipsTag(isFilter,"error_yellow_msg",index);
			}else {
				this.createTips(entry,allMsg,index,"import_yellow_msg");
				this.showTipsTag(isFilter,"import_yellow_msg",index);
			}
		}else {
			this.showTipsTag(isFilter,"null",index);
		}

		// canEdit shows the edit button and hides the view button, or the reverse. The upload
		// button is hidden only when the page cache holds exactly "false" for showAttachUpload.
		Boolean canEdit = FpzsMainService.canEdit(invoiceObj);
		//是否允许上传
		String showAttachUpload = this.getPageCache().get("showAttachUpload");
		boolean allowAttachUpload = !(!StringUtils.isEmpty(showAttachUpload) && "false".equals(showAttachUpload));

		if(isFilter){
			if(canEdit){
				cardEntry.setChildVisible(Boolean.TRUE,index,new String[]{"error_edit_button"});
				cardEntry.setChildVisible(Boolean.FALSE,index,new String[]{"error_view_button"});
			}else{
				cardEntry.setChildVisible(Boolean.FALSE,index,new String[]{"error_edit_button"});
				cardEntry.setChildVisible(Boolean.TRUE,index,new String[]{"error_view_button"});
			}

			if(allowAttachUpload){
				cardEntry.setChildVisible(Boolean.TRUE,index,new String[]{"error_upload_attach"});
			}else{
				cardEntry.setChildVisible(Boolean.FALSE,index,new String[]{"error_upload_attach"});
			}

		}else {
			//编辑按钮
			if(canEdit){
				cardEntry.setChildVisible(Boolean.TRUE,index,new String[]{"import_edit_button"});
				cardEntry.setChildVisible(Boolean.FALSE,index,new String[]{"import_view_button"});
			}else{
				cardEntry.setChildVisible(Boolean.FALSE,index,new String[]{"import_edit_button"});
				cardEntry.setChildVisible(Boolean.TRUE,index,new String[]{"import_view_button"});
			}
			//上传附件
			if(allowAttachUpload){
				cardEntry.setChildVisible(Boolean.TRUE,index,new String[]{"import_upload_attach"});
			}else{
				cardEntry.setChildVisible(Boolean.FALSE,index,new String[]{"import_upload_attach"});
			}

		}

	}

	private void showTipsTag(Boolean isFilter,String tagKey, int index){
		// Shows the tag control named by tagKey and hides the other two of the card's list; "null"
		// matches none and hides all three.
		String entry = INVOICE_CARD_ENTRY;
		if(isFilter){
			entry = ERROR_INVOICE_CARD_ENTRY;
			CardEntry cardEntry = this.getControl(entry);
			for (String msgKey : ERROR_MSG_LIST){
				if(msgKey.equals(tagKey))
					cardEntry.setChildVisible(Boolean.TRUE,index,new String[]{msgKey});
				else
					cardEntry.setChildVisible(Boolean.FALSE,index,new String[]{msgKey});
			}
		}else {
			CardEntry cardEntry = this.getControl(entry);
			for (String msgKey : IMPORT_MSG_LIST){
				if(msgKey.equals(tagKey))
					cardEntry.setChildVisible(Boolean.TRUE,index,new String[]{msgKey});
				else
					cardEntry.setChildVisible(Boolean.FALSE,index,new String[]{msgKey});
			}
		}
	}

	/**
	 * 弹窗显示发票详细信息
	 */
	private void showInvoiceEdit(String serialNo){
		// Previews or edits one invoice. It takes the cached version and falls back to the stored
		// detail record when the serial number is not in the cache. The dialog returns through
		// closedCallBack as rim_inv_collect_edit.
		FormShowParameter param = new FormShowParameter();
		param.setCaption("发票预览");
		Map<String, Object> customParams = new HashMap<>(8);
		JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);

		if (ObjectUtils.isEmpty(invoiceJson)){
			//根据流水号查询展示的发票信息
			Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
			DynamicObject detail = mainDetailMap.get("detail");
			invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
		}

		//初始化收集渠道
		setInvoiceFiled(invoiceJson);

		int invoiceIndex = 0;
		customParams.put("invoice",invoiceJson);
		customParams.put("row",invoiceIndex);
		// When canEdit allows it, the dialog is told editing is allowed and its caption changes to
		// editing.
		if (FpzsMainService.canEdit(invoiceJson)){
			customParams.put("editAllow",Boolean.TRUE);
			param.setCaption("发票编辑");
		}

		String pageId = this.getView().getPageId();
		JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
		// org_id is added to the same invoiceJson object already stored in customParams, so it is
		// part of the parameters passed below.
		invoiceJson.put("org_id", businessParam.getString("org_id"));
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_inv_collect_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this,"rim_inv_collect_edit");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * 设置发票收集渠道
	 * @param invoiceJson
	 */
	private void setInvoiceFiled(JSONObject invoiceJson) {
		// Copies collect_type from the first stored invoice with this serial number; a blank
		// serial number or no match leaves the JSON unchanged.
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isBlank(serialNo)) {
			return;
		}
		QFilter qFilter = new QFilter("serial_no", "=", serialNo);
		InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
		DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
		if (CollectionUtils.isEmpty(collection)) {
			return;
		}
		invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
	}

	/**
	 * 编辑附件信息
	 */
	private void showAttachEdit(){
		// The current row comes from the grid or the card entry, and the grid row at that index
		// supplies all values; this works because updateAttachModel keeps both entries aligned.
		FormShowParameter param = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(8);
		int attachIndex = -1;
		String attachModel = getView().getPageCache().get("attach_list_model");
		if (StringUtils.isEmpty(attachModel)){
			attachIndex = this.getModel().getEntryCurrentRowIndex(ATTACH_GRID_ENTRY);
		}else {
			attachIndex = this.getModel().getEntryCurrentRowIndex(ATTACH_CARD_ENTRY);
		}
		DynamicObject obj = this.getModel().getEntryRowEntity(ATTACH_GRID_ENTRY,attachIndex);
		customParams.put("attach_name",obj.getString("attach_name"));
		customParams.put("attach_remark",obj.getString("attach_remark"));
		customParams.put("file_extension",obj.get("file_extension"));
		Date uploadDate = obj.getDate("upload_date");
		customParams.put("update_time",uploadDate);
		customParams.put("attach_type",obj.getInt("attach_type"));
		customParams.put("attachid",obj.getLong("attachid"));
		customParams.put("url",obj.getString("attach_path"));
		customParams.put("attach_category",obj.getString("attach_categoryid"));
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_fpzs_attach_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this,"rim_fpzs_attach_edit");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * 修改附件信息
	 * @param returnData
	 */
	private void updateAttachData(Map<String,Object> returnData){
		// Writes the dialog's values into the grid and card fields at the current index, then
		// updates the matching cache entry so later rebuilds keep the edit.
		int attachIndex = getCurrentAttachIndex();
		Object attachName = returnData.get("attach_name");
		Object remark = returnData.get("attach_remark");
		Object attachCategory = returnData.get("attach_category");
		this.getModel().setValue("attach_name",attachName,attachIndex);
		this.getModel().setValue("attach_type",returnData.get("attach_type"),attachIndex);
		this.getModel().setValue("attach_remark",remark,attachIndex);
		this.getModel().setValue("attach_category_grid",returnData.get("attach_category"),attachIndex);
		this.getModel().setValue("attach_category",returnData.get("attach_category_simplify"),attachIndex);
		this.getModel().setValue("attach_name_grid",returnData.get("attach_name"),attachIndex);
		// 更新附件缓存
		JSONObject attachInfo = new JSONObject();
		attachInfo.put("attach_name", attachName);
		attachInfo.put("remark", remark);
		attachInfo.put("attach_category",attachCategory);
		attachInfo.put("id", this.getModel().getValue("attachid", attachIndex));
		JSONArray updatedAttachArray = new JSONArray();
		updatedAttachArray.add(attachInfo);
		updateAttachCache(updatedAttachArray);
	}

	/**
	 * 更新缓存附件信息
	 * @param newAttachArray 新的附件信息
	 */
	private void updateAttachCache(JSONArray newAttachArray) {
		// Overwrites cached attachments whose id matches; empty new values leave the old ones. The
		// cache is saved only when at least one id matched, and an empty cache or empty input
		// returns at once.
		String pageId = this.getView().getPageId();
		JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
		//缓存为空则不需要修改
		if (attachDataCache == null || attachDataCache.size() == 0
				|| newAttachArray == null || newAttachArray.size() == 0) {
			return;
		}
		// 标识缓存是否修改
		Boolean isUpdated = Boolean.FALSE;
		// 将缓存中数据替换为更新后的数据
		for (int i = 0; i < attachDataCache.size(); i++) {
			JSONObject oldAttachInfo = attachDataCache.getJSONObject(i);
			Long oldId = oldAttachInfo.getLong("id");
			for (int j = 0; j < newAttachArray.size(); j++) {
				JSONObject newAttachInfo = newAttachArray.getJSONObject(j);
				Long newId = newAttachInfo.getLong("id");
				if (oldId.equals(newId)) {
					String attachName = newAttachInfo.getString("attach_name");
					Long attachCategoryId = newAttachInfo.getLong("attach_category");
					String remark = newAttachInfo.getString("remark");
					if (!StringUtils.isEmpty(attachName)) {
						oldAttachInfo.put("attach_name", attachName);
					}
					if (!StringUtils.isEmpty(remark)) {
						oldAttachInfo.put("remark", remark);
					}
					if (!ObjectUtils.isEmpty(attachCategoryId)) {
						oldAttachInfo.put("attach_category", attachCategoryId);
					}
					isUpdated = Boolean.TRUE;
					break;
				}
			}
		}
		if (isUpdated) {
			FpzsMainService.setAttachDataCache(pageId, attachDataCache.toJSONString());
		}
	}


	/**
	 * Current attachment index from the grid in list mode or from the card entry in card mode, -1
	 * when neither has a current row.
	 */
	private int getCurrentAttachIndex(){
		//判断是列表还是卡片
		String attachModel = getView().getPageCache().get("attach_list_model");
		int attachIndex = -1;
		if (StringUtils.isEmpty(attachModel)){
			attachIndex = this.getModel().getEntryCurrentRowIndex(ATTACH_GRID_ENTRY);
		}else {
			attachIndex = this.getModel().getEntryCurrentRowIndex(ATTACH_CARD_ENTRY);
		}
		return attachIndex;
	}

	/**
	 * 刷新发票缓存
	 * @param returnData
	 */
	private void updateInvoiceData(Map<String,Object> returnData){
		//获取缓存中的发票json
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		// Stores the edited invoice under its new serial number and refreshes. A missing cache
		// starts as an empty object.
		if (dataJson == null){
			dataJson = new JSONObject();
		}
		JSONObject invoice = (JSONObject)returnData.get("invoice");
		String oldSerialNo = (String)returnData.get("oldSerialNo");
		String newSerialNo = invoice.getString("serialNo");

		//如果再次编辑则仍然使用第一次上传的顺序号
		JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
		if(oldInvoice != null){
			// A re-edited invoice keeps the uploadSeq of its first upload when that value is zero
			// or more, so its place in the list does not change.
			Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
			if(uploadSeq >= 0){
				invoice.put("uploadSeq",uploadSeq);
			}
		}
		//更新新的数据到json
		dataJson.put(newSerialNo,invoice);
		//移除原始数据
		if (!newSerialNo.equals(oldSerialNo)) {
			// Example: an invoice cached as "S1" that comes back as "S2" is stored under "S2" and
			// "S1" is removed; when the number is unchanged the put simply replaces it.
			dataJson.remove(oldSerialNo);
		}
		this.saveInvoiceDataCache(dataJson.toJSONString());
		//刷新发票列表 缓存中的发票  此方法会重新同步列表信息
		Long mainId = invoice.getLong("mainId");
		Long unCheckId = invoice.getLong("unCheckId");
		//选中发票
		if (unCheckId != null){
			this.showSelectInvoice(null,Stream.of(unCheckId).collect(Collectors.toList()),null);
		}else{
			this.showSelectInvoice(Stream.of(mainId).collect(Collectors.toList()),null, null);
		}
	}

	/**
	 * 删除选中行
	 * @param entryId
	 */
	private void deleteCurrentEntry(String entryId) {
		// For the attachment grid, the rim_attach record is deleted from the database and the same
		// index is removed from both entries. Other entries lose only their current row.
		int attachIndex = this.getModel().getEntryCurrentRowIndex(entryId);
		if(ATTACH_GRID_ENTRY.equals(entryId)){

			Object attachid = this.getModel().getValue("attachid", attachIndex);
			if (null != attachid) {
				//删除数据库中的附件
				Long attachId = Long.valueOf(attachid.toString());
				QFilter deleteFilter = new QFilter("id", "=", attachId);
				DeleteServiceHelper.delete("rim_attach",deleteFilter.toArray());
			}
			this.getModel().deleteEntryRow(entryId, attachIndex);
			this.getModel().deleteEntryRow(ATTACH_CARD_ENTRY, attachIndex);
			this.calculationSum();
		} else {
			this.getModel().deleteEntryRow(entryId, attachIndex);
		}
	}

	/**
	 * 弹出确认框
	 */
	private void showDeleteConfirm(String confirmMsg,String callBackId){
		// Yes/No confirm with relabelled buttons; the callback id routes the answer to
		// confirmCallBack.
		Map<Integer, String> btnNameMaps = new HashMap<>(2);
		btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
		this.getView().showConfirm(confirmMsg,
				"",
				MessageBoxOptions.YesNo, ConfirmTypes.Default,
				new ConfirmCallBackListener(callBackId),
				btnNameMaps
		);
	}

	/**
	 * 分录数据处理
	 * @param entryId 条目id
	 * @param clear 是否清除所有
	 */
	private void deleteEntryData(String entryId,boolean clear){
		// With clear set, every attachment relation is deleted, both entries are emptied and the
		// attachment cache is removed. Otherwise only the selected rows go, and their ids are
		// filtered out of the cache.
		String pageId = this.getView().getPageId();
		if(clear){
			if(ATTACH_GRID_ENTRY.equals(entryId)){
				deleteAttachRelation(Boolean.TRUE,null);
			}
			this.getModel().deleteEntryData(entryId);
			//清空缓存中的附件
			FpzsMainService.removeAttachDataCache(pageId);
		}
		else{
			EntryGrid entryGrid = this.getControl(entryId);
			int[] selectRows = entryGrid.getSelectRows();
			if(ATTACH_GRID_ENTRY.equals(entryId)){
				selectRows = getSelectedRows(ATTACH_GRID_ENTRY);
			}
			if(null == selectRows || selectRows.length < 1){
				this.getView().showTipNotification("请先选择记录",2000);
				this.calculationSum();
				return;
			}
			List<String> deleteAttachIds = new ArrayList<>(selectRows.length);
			//移除缓存中的附件
			if(ATTACH_GRID_ENTRY.equals(entryId)){
				// Relations have to be read and removed before the grid rows are deleted, because
				// deleteAttachRelation reads ids and serial numbers by row index.
				deleteAttachIds = deleteAttachRelation(Boolean.FALSE,selectRows);
			}
			this.getModel().deleteEntryRows(entryId,selectRows);

			JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
			List<String> finalDeleteAttachIds = deleteAttachIds;
			// Keeps the cached attachments whose id is not among the deleted ones and writes the
			// result back.
			JSONArray newAttachDataCache = attachDataCache.stream().filter(f -> {
				JSONObject attachInfo = (JSONObject) f;
				String attach_id = attachInfo.getString("id");
				if (!finalDeleteAttachIds.contains(attach_id)) {
					return true;
				}
				return false;
			}).collect(Collectors.toCollection(JSONArray::new));
			FpzsMainService.setAttachDataCache(pageId, newAttachDataCache.toJSONString());
		}
		this.calculationSum();
	}

	/**
	 * 移除附件绑定关联关系
	 * @param isClear 是否删除全部
	 */
	private List<String> deleteAttachRelation(Boolean isClear,int[] selectRows){
		// Collects the attachment ids and linked serial numbers of the selected rows, or of all
		// rows, and deletes their type-3 relations. It also removes the card rows and returns the
		// ids.
		List<String> deleteAttachIds = new ArrayList<>(16);
		List<String> deleteAttachSerialNos = new ArrayList<>(16);
		if(!isClear && selectRows != null){
			for (int i = 0; i < selectRows.length; i++) {
				deleteAttachIds.add(this.getModel().getValue("attachid", selectRows[i]).toString());
				Object serialNoObj = this.getModel().getValue("serial_no3", selectRows[i]);
				if(serialNoObj != null && !"".equals(serialNoObj)){
					deleteAttachSerialNos.add(serialNoObj.toString());
				}
			}
		}else{
			int count = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
			for (int i = 0; i < count; i++) {
				DynamicObject dynamicObject = ((DynamicObject)this.getView().getModel().getEntryEntity(ATTACH_GRID_ENTRY).get(i));
				deleteAttachIds.add(dynamicObject.getString("attachid"));
				Object serialNoObj = this.getModel().getValue("serial_no3", i);
				if(serialNoObj != null && !"".equals(serialNoObj)){
					deleteAttachSerialNos.add(serialNoObj.toString());
				}
			}
		}
		Map<String, Object> param = FpzsMainService.getCustomParam(this);
		String billId = "billId";
		if (!CollectionUtils.isEmpty(param))
			billId=(String) param.get("billId");
		QFilter serialNoFilter = new QFilter("relation_id","in",deleteAttachSerialNos);
		QFilter deleteFilter = new QFilter("attach_id","in",deleteAttachIds);
		QFilter relationTypeFilter = new QFilter("relation_type", "=", "3");

		// A relation is deleted only when its attachment id and its serial number are both in the
		// collected lists.
		DeleteServiceHelper.delete("rim_attach_relation",new QFilter[]{deleteFilter,serialNoFilter,relationTypeFilter});

		if(isClear)
			this.getModel().deleteEntryData(ATTACH_CARD_ENTRY);
		else
			this.getModel().deleteEntryRows(ATTACH_CARD_ENTRY,selectRows);
		return deleteAttachIds;
	}

	/**
	 * 显示可操作场景
	 */
	private void showFlex(){
		//根据分录行显示
		int attachCount = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);

		//获取当前选中的tab
		String tab = TAB_INVOICE;
		// Redraws the tab recorded in tabSelect, defaulting to the invoice tab, and refreshes the
		// totals.
		if(null != this.getPageCache().get("tabSelect")){
			tab = this.getPageCache().get("tabSelect");
		}

		if(tab.equalsIgnoreCase(TAB_INVOICE)){
			showInvoiceFlex();
		}
		else if(tab.equalsIgnoreCase(TAB_ATTACH)){
			showAttachFlex(attachCount);
		}
		this.calculationSum();
	}

	private void showInvoiceFlex(){
		//根据缓存中的数据来展示
		int importCount = 0;
		int errorCount = 0;
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		logger.info("scannerProcess showFlex dataJson : " + dataJson);
		if(dataJson == null ){
			importCount = 0;
			errorCount = 0;
		}else{
			Set<String> keySet = dataJson.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()){
				String key = iterator.next();
				JSONObject obj = dataJson.getJSONObject(key);
				//区分可导入和不可导入
				if(FpzsMainService.isFilter(obj)){
					errorCount ++;
				}else{
					importCount ++;
				}
			}
		}

		String flex_init_description = "请从左侧选择导入发票的方式。";
		// Radio value "1" shows both lists, "2" only importable and "3" only non-importable, and
		// each list is hidden while empty. With no invoices at all, the start panel and its prompt
		// are shown instead.
		String radioGroup = (String) this.getModel().getValue(RADIO_GROUP);
		this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
		this.getView().setVisible(Boolean.TRUE, "flexpanelap1");
		this.getView().setVisible(Boolean.FALSE, ATTACH_PANNEL);
		this.getView().setVisible(Boolean.TRUE, RADIO_FLEX);
		this.getView().setVisible(Boolean.TRUE, INVOICE_SWITCH_FLEX);
		this.getView().setVisible(Boolean.TRUE, ALL_INVOICE);

		//可导入发票
		if(importCount>0 && ("1".equals(radioGroup) || "2".equals(radioGroup))){
			this.getView().setVisible(Boolean.TRUE, ADVCONAP_IMPORT);
		}
		else{
			this.getView().setVisible(Boolean.FALSE, ADVCONAP_IMPORT);
		}

		//不可导入发票
		if(errorCount>0 && ("1".equals(radioGroup) || "3".equals(radioGroup))){
			this.getView().setVisible(Boolean.TRUE, ADVCONAP_ERROR);
		}
		else{
			this.getView().setVisible(Boolean.FALSE, ADVCONAP_ERROR);
		}

		if(importCount == 0 && errorCount == 0){
			this.getView().setVisible(Boolean.TRUE, FLEX_INIT);
			this.getView().setVisible(Boolean.FALSE, ALL_INVOICE);
			this.getView().setVisible(Boolean.FALSE, ADVCONAP_IMPORT);
			this.getView().setVisible(Boolean.FALSE, ADVCONAP_ERROR);
			this.getView().setVisible(Boolean.FALSE, ATTACH_PANNEL);
			this.getModel().setValue("flex_init_description", flex_init_description);
		}else{
			this.getView().setVisible(Boolean.FALSE, FLEX_INIT);
		}
		this.showInvoiceModel();
	}

	/**
	 * Hides every invoice panel and shows the attachment panel, or the start prompt when there are
	 * no attachments, then applies the list or card mode.
	 */
	private void showAttachFlex(int attachCount){
		this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
		this.getView().setVisible(Boolean.TRUE, "flexpanelap11");
		this.getView().setVisible(Boolean.FALSE, ALL_INVOICE);
		this.getView().setVisible(Boolean.FALSE, ADVCONAP_IMPORT);
		this.getView().setVisible(Boolean.FALSE, ADVCONAP_ERROR);
		this.getView().setVisible(Boolean.FALSE, RADIO_FLEX);
		this.getView().setVisible(Boolean.FALSE, INVOICE_SWITCH_FLEX);
		if(attachCount > 0){
			this.getView().setVisible(Boolean.TRUE, ATTACH_PANNEL);
		}
		String flex_init_description = "请从左侧选择导入附件的方式。";
		if(attachCount == 0){
			//无附件
			this.getView().setVisible(Boolean.TRUE, FLEX_INIT);
			this.getView().setVisible(Boolean.FALSE, ATTACH_PANNEL);
			this.getModel().setValue("flex_init_description", flex_init_description);
		}else{
			this.getView().setVisible(Boolean.FALSE, FLEX_INIT);
		}
		//展示附件模型
		this.showAttachModel();
	}

	/**
	 * updateControlMetadata with vi 1 or 0 shows or hides the panels: the list panels are shown
	 * when invoice_list_model is empty, and the card panels otherwise.
	 */
	private void showInvoiceModel(){
		String invoiceModel = getView().getPageCache().get("invoice_list_model");
		Map<String, Object> falseCtrl = new HashMap<>(1);
		falseCtrl.put("vi",0);
		Map<String,Object> trueCtrl = new HashMap<>(1);
		trueCtrl.put("vi",1);

		if(StringUtils.isEmpty(invoiceModel)){
			this.getView().updateControlMetadata("list_invoice_flex", trueCtrl);
			this.getView().updateControlMetadata("error_list_invoice_flex", trueCtrl);
			this.getView().updateControlMetadata("error_card_invoice_flex", falseCtrl);
			this.getView().updateControlMetadata("card_invoice_flex", falseCtrl);
		}else {
			this.getView().updateControlMetadata("list_invoice_flex", falseCtrl);
			this.getView().updateControlMetadata("error_list_invoice_flex", falseCtrl);
			this.getView().updateControlMetadata("error_card_invoice_flex", trueCtrl);
			this.getView().updateControlMetadata("card_invoice_flex", trueCtrl);
		}
	}
	/**
	 * Shows the attachment list when attach_list_model is empty and the picture cards otherwise.
	 */
	private void showAttachModel(){
		String attachModel = getView().getPageCache().get("attach_list_model");
		if(StringUtils.isEmpty(attachModel)){
			this.getView().setVisible(Boolean.FALSE, "picture_attach");
			this.getView().setVisible(Boolean.TRUE, "list_attach");
		}else{
			this.getView().setVisible(Boolean.FALSE, "list_attach");
			this.getView().setVisible(Boolean.TRUE, "picture_attach");
		}
	}

	/**
	 * 计算合计
	 */
	private void calculationSum(){
		// Counts and sums totalAmount and totalTaxAmount for each list separately and writes the
		// results to the list footers and the tab labels; the attachment count is the grid row
		// count.
		JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		BigDecimal importAmount = BigDecimal.ZERO;
		BigDecimal importTaxAmount = BigDecimal.ZERO;
		BigDecimal errorAmount = BigDecimal.ZERO;
		BigDecimal errorTaxAmount = BigDecimal.ZERO;
		int errorTotal = 0;
		int importTotal = 0;
		if(cacheJson != null){
			Iterator<String> iterator = cacheJson.keySet().iterator();
			while (iterator.hasNext()){
				String key = iterator.next();
				JSONObject obj = cacheJson.getJSONObject(key);
				BigDecimal objTotalAmount = BigDecimal.ZERO;
				BigDecimal objTotalTaxAmount = BigDecimal.ZERO;
				// When reading fails, the invoice is still counted and each amount not read adds
				// zero.
				try{
					objTotalAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalAmount"));
					objTotalTaxAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalTaxAmount"));
				}catch (Exception e){
					logger.info("合计金额计算失败,格式不正确:" + obj.get("totalAmount") + "," + obj.get("totalTaxAmount") );
				}

				if(FpzsMainService.isFilter(obj)){
					errorTotal ++;
					errorAmount = errorAmount.add(objTotalAmount);
					errorTaxAmount = errorTaxAmount.add(objTotalTaxAmount);
				}else{
					importTotal ++;
					importAmount = importAmount.add(objTotalAmount);
					importTaxAmount = importTaxAmount.add(objTotalTaxAmount);
				}
			}
		}

		int attachTotal = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
		//合计金额
		Label labelapImportMsgCount = this.getView().getControl("labelap_import_msg_count");
		Label labelapErrorMsgCount = this.getView().getControl("labelap_error_msg_count");
		Label labelapAttachMsgCount = this.getView().getControl("labelap_attach_msg_count");
		// Footers show count, amount and tax for each list; the tab labels show the combined
		// invoice count and the sums of both lists.
		labelapImportMsgCount.setText(String.format("共%s张,价税合计：%s元  税额：%s元",
				importTotal,BigDecimalUtil.format(importAmount,format),BigDecimalUtil.format(importTaxAmount,format)));
		labelapErrorMsgCount.setText(String.format("共%s张,价税合计：%s元  税额：%s元",
				errorTotal,BigDecimalUtil.format(errorAmount,format),BigDecimalUtil.format(errorTaxAmount,format)));
		labelapAttachMsgCount.setText(String.format("共%s张",attachTotal));

		//标签页合计显示
		Label labelapInvTotal = this.getView().getControl("labelap_inv_total");
		Label labelapInvamountTotal = this.getView().getControl("labelap_invamount_total");
		Label labelapInvtaxTotal = this.getView().getControl("labelap_invtax_total");
		Label labelapAttachTotal = this.getView().getControl("labelap_attach_total");
		labelapInvTotal.setText((importTotal + errorTotal) +"" );
		labelapInvamountTotal.setText(BigDecimalUtil.format(importAmount.add(errorAmount),format));
		labelapInvtaxTotal.setText(BigDecimalUtil.format(errorTaxAmount.add(importTaxAmount),format));
		labelapAttachTotal.setText(attachTotal + "");

	}

	/**
	 * Clears or deletes rows of one invoice list. Clearing empties the card entry and the matching
	 * cache entries and then also tells the custom table to clear.
	 */
	private void operateCustomTable(String type, String operate){
		//清空列表数据
		String entryId = null;
		if(ERROR_INVOICE_LIST.equals(type)){
			entryId = ERROR_INVOICE_CARD_ENTRY;
		}else if(IMPORT_INVOICE_LIST.equals(type)){
			entryId = INVOICE_CARD_ENTRY;
		}
		if("clearTable".equals(operate) && entryId != null){
			this.getModel().deleteEntryData(entryId);
			JSONObject table = new JSONObject();
			table.put("tableId",this.getTableId(type));
			this.clearInvoiceTable(table.toJSONString());
		}
		// 针对卡片模式下的删除单独进行处理
		String invoiceModel = getView().getPageCache().get("invoice_list_model");
		// In card mode a row deletion is done here. The selection is read before the card rows go,
		// the cache is updated after, and the grid, cards and panels are redrawn from it; the
		// custom table is not involved.
		if(!StringUtils.isEmpty(invoiceModel)&& "card".equals(invoiceModel) && "deleteRow".equals(operate)){
			JSONArray array = this.getSelectedCardInvoice(this.getTableId(type));
			this.deleteCardInvoiceRow(this.getTableId(type),array);
			updateInvoiceCache(array);
			JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
			FpzsMainService.updateInvoiceGrid(this, data);
			updateInvoiceCard(data);
			showFlex();
			return;
		}
		//业务控件操作
		CustomControl control = this.getControl(this.getCustomId(type));
		JSONObject map = new JSONObject();
		//操作类型
		map.put("operate",operate);
		map.put("tableId",this.getTableId(type));
		map.put("time",System.currentTimeMillis());
		control.setData(map);
	}

	/**
	 * 获取table id
	 * @param type 类型
	 * @return id
	 */
	private String getTableId(String type){
		// Page id plus "import" or "error"; clearInvoiceTable and the card helpers rely on that
		// suffix.
		return this.getView().getPageId() + type;
	}

	/**
	 * 获取control id
	 * @param type 类型
	 * @return id
	 */
	private String getCustomId(String type){
		// Custom table control id, e.g. "customcontrol_error".
		return "customcontrol_" + type;
	}


	/**
	 * 轮询识别结果并刷新页面
	 * @param type
	 */
	private void scannerProcess(String type){
		// Refreshes the page from the cached recognition status, one run per page at a time
		// through a DLock. Up to 30 attempts call tryLock with 500, and setting times to 100 ends
		// the loop after the first success.
		String pageId = this.getView().getPageId();
		logger.info("scannerProcess-{}-{} coming",pageId,type);
		//刷新FormModel
		try (DLock lock = DLock.create("scannerProcess" + pageId, "刷新卡片锁")){
			String dialogId = "scanner";
			for(int times = 0; times < 30; times++){
				if(lock.tryLock(500L)){
					times = 100;
					JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
					logger.info("scannerProcess-{}:{}",pageId,result);
					try{
						CustomControl customcontrol = this.getControl("progressBar_customcontrol");
						DialogService service = new DialogService(customcontrol);

						// The status map goes from file URL to status; "waiting" and "fail" are
						// counted, and all other statuses count only toward the total.
						Set<String> urlSet = result.keySet();
						Iterator<String> it = urlSet.iterator();
						int waiting = 0;
						int fail = 0;
						while (it.hasNext()){
							String url = it.next();
							String status = result.getString(url);
							if("waiting".equals(status)){
								waiting ++;
							}else if("fail".equals(status)){
								fail ++;
							}
						}
						int total = result.size();
						logger.info("scannerProcess-{} waiting:{},fail:{},total:{}",pageId,waiting,fail,total);
						// Only the "dialog" call finishes a batch, once nothing is waiting or
						// nothing is known. It clears the status cache, offers a retry list for
						// failures, reports totals and hides the progress dialog; other calls show
						// progress.
						if("dialog".equals(type) && (total == 0 || waiting == 0)){
							if(total > 0){
								RecognitionCheckTask.clearCacheFile(pageId);
							}
							if(fail > 0){
								//失败重试列表
								Set<String> urlSet2 = result.keySet();
								Iterator<String> it2 = urlSet2.iterator();
								JSONArray retryArray = new JSONArray();
								while (it2.hasNext()){
									String url = it2.next();
									String status = result.getString(url);
									if("fail".equals(status)){
										JSONObject retry = new JSONObject();
										retry.put("fileUrl",url);
										// The file name is the URL after its last slash, e.g.
										// ".../a/b/inv1.pdf" gives "inv1.pdf". The recorded cause
										// is used when present, and "处理失败" otherwise.
										retry.put("fileName",url.substring(url.lastIndexOf('/')+1,url.length()));
										JSONObject cause = RecognitionCheckTask.queryCacheCause(pageId);
										if (cause != null && !StringUtils.isEmpty(cause.getString(url))) {
											retry.put("failDescription", cause.getString(url));
										} else {
											retry.put("failDescription","处理失败");
										}

										retryArray.add(retry);
									}
								}
								//显示弹框,并且处理失败逻辑
								if (!retryArray.isEmpty()){
									Map<String,Object> customParams = new HashMap<>(4);
									customParams.put("retryArray", retryArray);
									JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
									customParams.put("businessParam", businessParam);
									FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
									showParameter.setCaption("识别失败重试列表");
									this.getView().showForm(showParameter);
								}
							}
							// Example: five files with two failures give "上传5个文件，处理失败2个"; five
							// with none give "上传5个文件，处理成功5个".
							if(total > 0 && fail > 0){
								//提示失败
								this.getView().showTipNotification(String.format("上传%s个文件，处理失败%s个", total, fail), 10000);
							}else if(total > 0){
								this.getView().showSuccessNotification(String.format("上传%s个文件，处理成功%s个", total, total), 10000);
							}

							service.hide();

							//发票查重成功
							String repeatFlag = this.getView().getPageId() + "scannerProcessRepeat";
							String scannerProcessRepeat = CacheHelper.get(repeatFlag);
							if(StringUtils.isNotEmpty(scannerProcessRepeat) && "true".equals(scannerProcessRepeat)){
								this.getView().showSuccessNotification("发票已存在列表");
								CacheHelper.remove(repeatFlag);
							}
						}else{
							// Example: total 5 with 2 waiting shows "待处理文件剩余2个" and "正在处理中(3/5)".
							String[] content = {"待处理文件剩余" + waiting + "个","正在处理中(" + (total-waiting) + "/" + total + ")"};
							service.show(dialogId, content,1000);
						}
						//刷新DynamicObject
						JSONObject data = FpzsMainService.getInvoiceDataCache(pageId);
						FpzsMainService.updateInvoiceGrid(this, data);
						//刷新发票卡片
						updateInvoiceCard(data);

						Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();
						for (Map.Entry<String, Object> entry : data.entrySet()) {
							JSONObject invoiceInfo = (JSONObject) entry.getValue();
							List<Map<String, Object>> attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
							if (attachList == null || attachList.size() == 0) {
								// 没有附件跳过
								continue;
							}
							for (Map<String, Object> attachInfo : attachList) {
								String id = (String) attachInfo.get("id");
								attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
							}
						}
						//刷新附件列表
						JSONArray attachCache = FpzsMainService.getAttachDataCache(this.getView().getPageId());
						if (attachCache.size() != 0) {
							this.getModel().deleteEntryData(ATTACH_GRID_ENTRY);
							this.getModel().deleteEntryData(ATTACH_CARD_ENTRY);
							for (Object attach : attachCache) {
								JSONObject attachObject = (JSONObject) attach;
								String id = attachObject.getString("id");
								if(ObjectUtils.isEmpty(attachObject.get("attach_category")) && ObjectUtils.isEmpty(attachObject.get("attach_category.id"))){
									attachObject.put("attach_category",AttachConstant.ATTACH_OTHER_CATEGORY_ID);
								}else if (!ObjectUtils.isEmpty(attachObject.get("attach_category.id"))){
									attachObject.put("attach_category",attachObject.getLong("attach_category.id"));
								}
								for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
									if (id.equals(entry.getKey())) {
										attachObject.put("serial_no", entry.getValue());
									}
								}
								int row = this.getModel().createNewEntryRow(ATTACH_GRID_ENTRY);
								this.getModel().setValue("attachid", attachObject.get("id"), row);
								this.getModel().setValue("attach_category_grid", attachObject.get("attach_category_id"), row);
								this.getModel().setValue("attach_name", attachObject.get("attach_name"), row);
								this.getModel().setValue("serial_no3", attachObject.get("serial_no"), row);
								this.getModel().setValue("attach_type", attachObject.get("attach_type"), row);
								//创建时间作为上传时间
								this.getModel().setValue("upload_date", attachObject.getDate("create_time"), row);
								this.getModel().setValue("attach_remark", attachObject.get("remark"), row);
								this.getModel().setValue("attach_path", attachObject.get("attach_url"), row);
								this.getModel().setValue("file_extension", attachObject.get("file_extension"), row);
								this.getModel().setValue("attach_no", attachObject.get("attach_no"), row);

								int attachGridIndex = this.getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
								String simplify_name = attachObject.getString("simplify_name");
								if(StringUtils.isEmpty(simplify_name)){
									DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachObject.getLong("attach_category"), "bdm_attach_type");
									simplify_name = attachTypeObj.getString("simplify_name");
								}
								this.getModel().setValue("attach_category",simplify_name,attachGridIndex);
								this.getModel().setValue("attach_name_grid",attachObject.get("attach_name"),attachGridIndex);
								if("1".equals(attachObject.get("attach_type"))){
									String imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(attachObject.get("icon_url").toString());
									this.getModel().setValue("attach_image_grid",imageUrl,attachGridIndex);
								}else{
									String imageUrl = UrlServiceUtils.getAttachmentPreviewUrl(attachObject.get("attach_url").toString());
									this.getModel().setValue("attach_image_grid",imageUrl,attachGridIndex);
								}
							}
						}

						//刷新标签页提示展示
						this.showFlex();
					}finally {
						// In the finally block, a cached import-failure list for this page opens
						// the failure dialog and is then removed, and the lock is released even if
						// the refresh threw.
						String failResultDataStr;
						if(StringUtils.isNotBlank(failResultDataStr = CacheHelper.get(this.getView().getPageId().concat("failResult")))){
							FormShowParameter failedListForm = new FormShowParameter();
							failedListForm.setFormId("rim_inv_import_fail");
							failedListForm.setCustomParam("invoiceFailedList",failResultDataStr);
							failedListForm.getOpenStyle().setShowType(ShowType.Modal);
							this.getView().showForm(failedListForm);
							CacheHelper.remove(this.getView().getPageId().concat("failResult"));
						}
						lock.unlock();
					}
				}
			}
		}
	}

	/**
	 * 保存发票到缓存
	 * @param cache
	 */
	private void saveInvoiceDataCache(String cache){
		// Stores the serialized invoice map as this page's invoice cache, which every list, card
		// and total reads.
		FpzsMainService.setInvoiceDataCache(this.getView().getPageId(),cache);
	}

	/**
	 * 进度条展示
	 * @param visibleFlag
	 * @param descriptionArray
	 */
	private void progressBarVisible(boolean visibleFlag,String[] descriptionArray){
		// Shows the progress dialog with the given lines, or a default line, or hides it.
		CustomControl customcontrol = this.getControl("progressBar_customcontrol");
		DialogService service = new DialogService(customcontrol);
		if(visibleFlag){
			if(null != descriptionArray){
				service.show("1",descriptionArray,1000);
			}else{
				service.show("1",new String[]{"进行中..."},1000);
			}
		}else{
			service.hide();
		}
	}


	/**
	 * 新建弹窗
	 * @param formId
	 * @param customParams
	 * @param callBackId
	 * @return
	 */
	private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId){
		// Modal child form with a title and custom parameters; a close callback is attached only
		// when an id is given.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setCustomParams(customParams);
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if(StringUtils.isNotEmpty(callBackId)){
			CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
			showParameter.setCloseCallBack(closeCallBack);
		}
		return showParameter;
	}

	private void saveVerifyResult(JSONArray invoices){
		// Empty input is skipped. Otherwise the statistics are saved asynchronously with orgId
		// converted to a long and userId taken from the custom parameters.
		if(CollectionUtils.isEmpty(invoices)){
			return;
		}
		Map<String, Object> param = FpzsMainService.getCustomParam(this);
		VerifyStatisticsService.asyncSaveVerifyStatistics(invoices, BigDecimalUtil.transDecimal(param.get("orgId")).longValue(),(String)param.get("userId"));
	}



}
