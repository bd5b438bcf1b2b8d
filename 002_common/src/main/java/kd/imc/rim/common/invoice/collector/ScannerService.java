/*
 * Builds JSON payloads and pushes them into a front-end custom control to drive a scanner and
 * upload widget: opening a websocket, starting a timer, initialising upload or scanner settings
 * and triggering an upload. Scanner settings come from the "rim_fpzs" configuration, with defaults
 * filling any blank value. Event strings sent back by the control are turned into user
 * notifications, or into a yes/no answer about whether the upload has finished. Recognition of an
 * uploaded file runs as a task on a pool shared by all callers.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class ScannerService {
	private static final int threadNum = 5;
	
	/**
	 * Static, so every call to recognitionInvoice in this JVM shares these five workers.
	 */
	private static ThreadPool checkThreadPool = ThreadPools.newFixedThreadPool("scanner_check_pool",threadNum);
	
	private static final Log LOGGER = LogFactory.getLog(ScannerService.class);
	
	public static final String operate_invoice = "invoice";
	
	public static final String operate_attach = "attach";
	
	public static void startWebScoket(CustomControl cc, String linkKey) {
		RequestContext ctx = RequestContext.get();
		// The URL is the client context path plus the link key, with the tenant id appended
		// directly after the session key name.
		String socket = ctx.getClientFullContextPath() + "msgwatch/?identifytype=" + linkKey + "&tenantsessionkey=KERPSESSIONID"
				+ ctx.getTenantId();
		if (socket.startsWith("https")) {
			socket = "wss" + socket.substring(5);
		} else if (socket.startsWith("http")) {
			socket = "ws" + socket.substring(4);
		}
		JSONObject map = new JSONObject();
		map.put("operate", "open");
		map.put("qrcodeType", "cloudhub");
		map.put("socketUrl", socket);
		map.put("time", System.currentTimeMillis());
		LOGGER.info("startWebScoket:" + com.alibaba.fastjson.JSONObject.toJSONString(map));
		cc.setData(map); // 初始页面
	}
	
	public static void startInterval(CustomControl cc) {
		JSONObject json = new JSONObject();
		// Asks the control for a 1000 ms interval; "request" carries the current time in
		// milliseconds.
		json.put("time", 1000);
		json.put("millisec", 1000);
		json.put("request", System.currentTimeMillis());
		cc.setData(json);
	}
	
	public static void initUpload(CustomControl cc, boolean canImportExcels, String title) {
		JSONObject data = new JSONObject();
		RequestContext ctx = RequestContext.get();
		data.put("operate", "init");
		data.put("pageId", cc.getView().getPageId());
		data.put("uploadUrl", ctx.getClientFullContextPath() + "attachment/upload.do");
		data.put("fileLimitSize", "3");
		data.put("title", title);
		data.put("fileQuality", "0.98");
		
		// Falls back to 10 when the configured maximum is below 1, e.g. a configured 0 becomes 10.
		int maxfilesize = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("rim_fpzs","maxfilesize")).intValue();
		
		if (maxfilesize < 1) {
			maxfilesize = 10;
		}
		data.put("fileLimitPixel", "1500");
		data.put("maxFileSize", maxfilesize);
		
		data.put("fid", cc.getView().getEntityId());
		data.put("canImportExcels", canImportExcels);
		cc.setData(data); // 初始页面
	}
	
	public static void upload(CustomControl cc) {
		JSONObject data = new JSONObject();
		data.put("operate", "upload");
		data.put("time", System.currentTimeMillis());
		cc.setData(data);
	}
	
	public static void init(CustomControl cc,String pageId) {
		RequestContext ctx = RequestContext.get();
		JSONObject data = new JSONObject();
		data.put("pageId", pageId);
		data.put("init", "init");
		// The save path is the invoice directory followed directly by the page id.
		data.put("savePath", FileUploadUtils.getInvoiceDir(operate_invoice) + pageId + "");
		data.put("uploadUrl", ctx.getClientFullContextPath() + "attachment/upload.do");
		data.put("time", System.currentTimeMillis());
		data.put("fid", cc.getView().getEntityId());
		setScannerParam(data);
		data.put("downloadUrl", getJsScanner());
		cc.setData(data); // 初始页面
	}

	public static void scanner(CustomControl cc,String pageId,String operate) {
		RequestContext ctx = RequestContext.get();
		JSONObject data = new JSONObject();
		data.put("pageId", pageId);
		data.put("operate", operate);
		data.put("savePath", FileUploadUtils.getInvoiceDir(operate_invoice) + pageId + "");
		String contextPath = ctx.getClientFullContextPath();
		if(contextPath.endsWith("/")) {
			contextPath = contextPath.substring(0, contextPath.length()-1);
		}
		data.put("contextPath", contextPath);
		data.put("uploadUrl", contextPath + "/attachment/upload.do");
		data.put("time", System.currentTimeMillis());
		data.put("fid", cc.getView().getEntityId());
		setScannerParam(data);
		data.put("downloadUrl", getJsScanner());
		cc.setData(data);
	}
	
	/**
	 * Adds scannerType, resolution and fileLimitPixel to the payload, using "rq", "100" and "2000"
	 * when the config map is null or a value is blank after trimming. productKey is added only
	 * when the scanner type is "dm".
	 */
	private static void setScannerParam(JSONObject param) {
		// 配置取不到值时使用默认推荐值
		Map<String, String> map = ImcConfigUtil.getValue("rim_fpzs");
		String resolution = null,	scannerType = null, limitpixel = null;
		if (map != null) {
			resolution = StringUtils.trimToEmpty(map.get("resolution"));
			scannerType = StringUtils.trimToEmpty(map.get("scanner_type"));
			limitpixel = StringUtils.trimToEmpty(map.get("limitpixel"));
		}
		if (StringUtils.isEmpty(scannerType)) {
			scannerType = "rq";
		}
		if (map!=null && "dm".equals(scannerType)) {
			param.put("productKey", map.get("productkey"));
		}
		if (StringUtils.isEmpty(resolution)) {
			resolution = "100";
		}
		if (StringUtils.isEmpty(limitpixel)) {
			limitpixel = "2000";
		}
		param.put("scannerType", scannerType);
		param.put("resolution", resolution);
		param.put("fileLimitPixel", limitpixel);
	}

	/**
	 * Returns true only when the event text is JSON with a non-empty "description", which is shown
	 * as a tip. Three known error substrings show specific tips or an install prompt and return
	 * false; these match only when found after position 0. A null, non-JSON or description-less
	 * text is shown as a raw error notification and returns false.
	 */
	public static boolean scannerFail(final AbstractFormPlugin plugin,String eventArgs) {
		if (eventArgs != null) {
			if (eventArgs.indexOf("JsScanner.msi") > 0) {
	            // The user's answer reaches the plugin under the callback id "downJsScanner".
	            plugin.getView().showConfirm("扫描仪需要安装JsScanner，是否安装？", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("downJsScanner", plugin));
	            return false;
			}else if (eventArgs.indexOf("websocket connect error") > 0) {
				plugin.getView().showTipNotification("请确认已经连接并打开扫描仪！", 3000);
				return false;
			}else if (eventArgs.indexOf("No data source found in this environment") > 0) {
				plugin.getView().showTipNotification("请检查是否正确安装扫描仪驱动！", 3000);
				return false;
			}
			JSONObject js = null;
			// A parse failure is only logged, so the raw text falls through to the error
			// notification below.
			try {
				js = JSONObject.parseObject(eventArgs);
			} catch (RuntimeException e) {
				LOGGER.info("scannerFail eventArgs is not json:" + eventArgs);
			}
			if (js != null) {
				String description = js.getString("description");
				if(!StringUtils.isEmpty(description)) {
					plugin.getView().showTipNotification(description, 3000);
					return true;
				}
			}
		}
		plugin.getView().showErrorNotification(eventArgs);
		return false;
	}

	
	
	/**
	 * True when the text contains one of the three cancel or download markers after position 0; a
	 * null text gives false.
	 */
	public static boolean uploadFinish(String eventArgs) {
		if (eventArgs != null) {
			if (eventArgs.indexOf("cancelSelectSource") > 0 || eventArgs.indexOf("confirmDownload") > 0
					|| eventArgs.indexOf("cancelDownload") > 0) {
				return true;
			} 
		}
		return false;
	}
	
	/**
	 * downJsScanner opens the same installer path.
	 */
	public static String getJsScanner() {
		RequestContext ctx = RequestContext.get();
		return ctx.getClientFullContextPath() + "kingdee/imc/scanner/rq-scanner/lib/JsScanner.msi";
	}
	
	public static void downJsScanner(AbstractFormPlugin plugin) {
		RequestContext ctx = RequestContext.get();
		plugin.getView().openUrl(ctx.getClientFullContextPath() + "kingdee/imc/scanner/rq-scanner/lib/JsScanner.msi");
	}
	
	/**
	 * The RequestContext is captured on the calling thread and handed to the task, which runs on a
	 * pool thread. The method returns without waiting for a result.
	 */
	public static void recognitionInvoice(String source,String pageId,String url,String fileName,JSONObject businessParam,Map<String, Object> customParam) {
		LOGGER.info("Scanner recognitionInvoice...");
		RecognitionCheckTask task = new RecognitionCheckTask(RequestContext.get(), source, pageId, businessParam, customParam, url, fileName);
		checkThreadPool.submit(task);
	}
	
	/**
	 * Adds the upload's index to its timestamp, e.g. uploadTimeStamp 1000 and index 3 give 1003.
	 * With no timestamp, the current time is used instead.
	 */
	public static Long getUploadIndex(JSONObject uploadResult) {
		Long index = BigDecimalUtil.transDecimal(uploadResult.get("index")).longValue();
		Long timeStamp = uploadResult.getLong("uploadTimeStamp");
		if (timeStamp == null) {
			timeStamp = System.currentTimeMillis();
		}
		return timeStamp + index;
	}
}
