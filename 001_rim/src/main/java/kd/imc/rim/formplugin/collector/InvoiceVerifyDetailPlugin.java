/*
 * Fills the HTML control htmlap with the string passed in the custom parameter
 * validateMessage_html when the form's data is created. The file also holds helpers that cut a
 * string into fixed-length pieces for line-by-line display.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class InvoiceVerifyDetailPlugin extends AbstractFormPlugin {

	private static Log LOGGER = LogFactory.getLog(InvoiceVerifyDetailPlugin.class);

	/** 明细查验结果信息 **/
	private static final String INVOICE_DETAIL_ENTRYENTITY = "detail_entryentity";

	@Override
	public void afterCreateNewData(EventObject e) {

		this.initView();

	}

	private void initView() {

		// 获取初始化参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Logs the whole custom-parameter map, not only the HTML value.
		LOGGER.info("合规性校验界面数据初始化：" + customParams);
		String resultHtml =  (String)customParams.get("validateMessage_html");
		Html html = this.getView().getControl("htmlap");
		html.setConent(resultHtml);
	}

	private String getVerifyMsg(JSONObject verify) {

		String msg = verify.getString("msg");
		String configType = verify.getString("configType");
		StringBuilder msgSb = new StringBuilder();
		if (StringUtils.isNotEmpty(msg) && "buyer_name".equals(configType)) {
			// 与企业名称
			String[] strings = msg.split("与企业名称");
			msgSb.append('\t').append(strings[0]).append("与企业名称").append('\n');
			String[] msgs = strings[1].split("\\|");
			for (String mg : msgs) {
				msgSb.append('\t');
				if (mg.indexOf('[') != -1) 
					mg = mg.replace('[', ' ');
				if (mg.indexOf(']') != -1)
					mg = mg.replace(']', ' ');
				msgSb.append(mg).append('\n');
			}
			return msgSb.toString();
		} else if (StringUtils.isNotEmpty(msg) && "buyer_tax_no".equals(configType)) {
			// 与企业税号
			String[] strings = msg.split("与企业税号");
			msgSb.append('\t').append(strings[0]).append("与企业税号").append('\n');
			String[] msgs = strings[1].split("\\|");
			for (String mg : msgs) {
				msgSb.append('\t');
				if (mg.indexOf('[') != -1) 
					mg = mg.replace('[', ' ');
				if (mg.indexOf(']') != -1)
					mg = mg.replace(']', ' ');
				msgSb.append(mg).append('\n');
			}
			return msgSb.toString();
		} else if (StringUtils.isNotEmpty(msg) && "repeat_expense".equals(configType)) {
			// 重复报销
			String[] msgs = msg.split(",");
			for (String mg : msgs) {
				msgSb.append('\t').append(mg).append('\n');
			}
			return msgSb.toString();
		} else if (StringUtils.isNotEmpty(msg) && "tax_blacklist".equals(configType)) {
			// 税号黑名单，按每26个字符分行
				List<String> msgs = getStrList(msg, 26);
				for (String mg : msgs) {
					msgSb.append('\t').append(mg).append('\n');
				}
				return msgSb.toString();
		} else {
			msgSb.append('\t').append(msg).append('\n');
			return msgSb.toString();
		}
	}

	// 按指定长度截取字符串
	public List<String> getStrList(String inputString, int length) {
		// The piece count is the ceiling of the string length divided by length; for example, 60
		// characters with length 26 give 2 + 1 = 3 pieces. length must be positive, because zero
		// makes the integer division throw ArithmeticException.
		int size = inputString.length() / length;
		if (inputString.length() % length != 0) {
			size += 1;
		}
		return getStrList(inputString, length, size);
	}

	// 根据每次截取的字符串长度和截取遍数，截取字符串
	public List<String> getStrList(String inputString, int length, int size) {
		// Piece i covers the range i*length to (i+1)*length, and substring clips the last piece to
		// the string's end. With 60 characters and length 26 the pieces are 0-26, 26-52 and 52-60.
		// A size larger than needed yields an empty string at exactly the end, then nulls.
		List<String> list = new ArrayList<String>(size);
		for (int index = 0; index < size; index++) {
			String childStr = substring(inputString, index * length, (index + 1) * length);
			list.add(childStr);
		}
		return list;
	}

	/**
	 * Returns null when f lies past the end, and clips t to the length. When f equals the length,
	 * the result is the empty string.
	 */
	public static String substring(String str, int f, int t) {
		if (f > str.length())
			return null;
		if (t > str.length()) {
			return str.substring(f, str.length());
		} else {
			return str.substring(f, t);
		}
	}

}
