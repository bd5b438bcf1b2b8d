/*
 * Turns raw invoice records, keyed by short field codes, into JSON objects with descriptive
 * English keys, one record at a time. getInputOutInvoiceData is the entry point: it checks the
 * type code against HolytaxInvoiceTypeEnum and routes every record to one of four converters
 * (customs payment, motor vehicle, used car, or the default added-tax converter). All but the
 * customs converter normalise the status through getInvoiceState and set proxyMark and type. For
 * negative totals they call getOriginDmHm to pull the original code and number out of the remark.
 * Null values in each converted top-level object are then replaced by empty strings.
 */
package kd.imc.rim.common.invoice.download.excel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class TaxInvoiceConvertUtil {

	private static Log logger = LogFactory.getLog(TaxInvoiceConvertUtil.class);

	
	/**
	 * Accepts either a numeric status code or its Chinese label and returns the normalised code.
	 * The mapping is not the identity: "1"/作废 gives "2", "2"/红冲 gives "3", "3"/失控 gives "1", "-1"
	 * gives "5" and "80" gives "6". A null or unrecognised value falls through to "0", the same
	 * result as 正常.
	 */
	public static String getInvoiceState(String invoiceState) {
		if ("0".equals(invoiceState) || "正常".equals(invoiceState)) {
			return "0";
		} else if ("1".equals(invoiceState) || "作废".equals(invoiceState)) {
			return "2";
		} else if ("2".equals(invoiceState) || "红冲".equals(invoiceState)) {
			return "3";
		} else if ("3".equals(invoiceState) || "失控".equals(invoiceState)) {
			return "1";
		} else if ("4".equals(invoiceState) || "异常".equals(invoiceState)) {
			return "4";
		} else if ("-1".equals(invoiceState) || "非正常".equals(invoiceState)) {
			return "5";
		} else if ("80".equals(invoiceState) || "红字发票待确认".equals(invoiceState)) {
			return "6";
		} else if ("7".equals(invoiceState) || "部分红冲".equals(invoiceState)) {
			return "7";
		} else if ("8".equals(invoiceState) || "全额红冲".equals(invoiceState)) {
			return "8";
		}
		return "0";
	}

	/**
	 * Finds the original invoice code and number in a red invoice's remark by locating the
	 * two-character labels 代码 and 号码 and keeping only the digits after each. The remark must not
	 * be null, because replaceAll is called on it directly; callers pass "" when it is empty.
	 * Returns null when either label is missing.
	 */
	public static JSONObject getOriginDmHm(String remark) {
		JSONObject result = new JSONObject();
		String originalInvoiceCode = "";
		String originalInvoiceNo = "";
		// 剔除空白字符、逗号与冒号
		remark = remark.replaceAll("[\r\n\t,，：: ]", "");
		// When the full phrase 发票代码…号码 occurs, the remark is cut to start at 发票代码. Any earlier 代码
		// or 号码 in the text then cannot be picked up by the indexOf calls below.
		String rgex = "发票代码(.*?)号码";
		Pattern pattern = Pattern.compile(rgex);
		Matcher m = pattern.matcher(remark);
		if (m.find()) {
			remark = remark.substring(remark.indexOf("发票代码"));
		}

		// Both labels are two characters long, which is why the value slices below start at index
		// + 2.
		int fpdmIndex = remark.indexOf("代码");
		int fphmIndex = remark.indexOf("号码");
		int remarkLength = remark.length();
		if (fpdmIndex == -1 || fphmIndex == -1) {
			return null;
		}
		// The label that appears later takes everything to the end of the remark, and the earlier
		// one takes the text up to the later label. Example: "发票代码011001900111号码12345678" gives
		// fpdmIndex 2 and fphmIndex 16. The code is then substring(4,16) = "011001900111" and the
		// number is substring(18) = "12345678".
		if (fpdmIndex > fphmIndex) {
			originalInvoiceCode = remark.substring(fpdmIndex + 2, remarkLength).replaceAll("[^0-9]", "");
			originalInvoiceNo = remark.substring(fphmIndex + 2, fpdmIndex).replaceAll("[^0-9]", "");
		} else {
			originalInvoiceCode = remark.substring(fpdmIndex + 2, fphmIndex).replaceAll("[^0-9]", "");
			originalInvoiceNo = remark.substring(fphmIndex + 2, remarkLength).replaceAll("[^0-9]", "");
		}
		// Because every digit to the end of the remark is kept, trailing digits from unrelated
		// text are cut off here: the code is capped at 12 digits and the number at 8.
		if (originalInvoiceCode.length() > 12) {
			originalInvoiceCode = originalInvoiceCode.substring(0, 12);
		}
		if (originalInvoiceNo.length() > 8) {
			originalInvoiceNo = originalInvoiceNo.substring(0, 8);
		}
		result.put("originalInvoiceCode", originalInvoiceCode);
		result.put("originalInvoiceNo", originalInvoiceNo);
		return result;
	}
	
	
	/**
	 * Converts one added-tax invoice and its detail lines ("mxs") into the output shape. The type
	 * is mapped through the enum first, and every later type check uses that mapped value.
	 */
	public static JSONObject getJxxAddedTaxData(JSONObject curInvoice) {
		JSONObject result = new JSONObject();
		String invoiceType = curInvoice.getString("fplx");
		String fpdm = curInvoice.getString("fpdm");
		String fphm = curInvoice.getString("fphm");

		invoiceType = HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(invoiceType);
		String xmfc = curInvoice.getString("xfmc");
		String remark = curInvoice.getString("bz");
		String jshj = curInvoice.getString("jshj");
		String hjje = curInvoice.getString("hjje");
		// A null remark becomes "" so the indexOf calls and getOriginDmHm below can run on it.
		if (StringUtils.isEmpty(remark)) {
			remark = "";
		}
		// A record with no code but a 20-digit number is retyped: mapped type "1" becomes "26" and
		// "2" becomes "27". Other types are left unchanged.
		if (StringUtils.isEmpty(fpdm) && StringUtils.isNotEmpty(fphm) && fphm.length() == 20) {
			if ("1".equals(invoiceType)) {
				invoiceType = "26";
			} else if ("2".equals(invoiceType)) {
				invoiceType = "27";
			}
		}

		result.put("invoiceType", invoiceType);
		result.put("invoiceCode", fpdm);
		result.put("invoiceNo", fphm);
		result.put("invoiceDate", curInvoice.getString("kprq"));
		result.put("invoiceStatus", getInvoiceState(curInvoice.getString("fpzt")));// 发票状态
		result.put("salerTaxNo", curInvoice.getString("xfsh"));
		result.put("salerName", xmfc);
		result.put("buyerTaxNo", curInvoice.getString("gfsh"));
		result.put("buyerName", curInvoice.getString("gfmc"));
		result.put("invoiceAmount", hjje);
		result.put("totalTaxAmount", curInvoice.getString("hjse"));
		// For mapped type "5" with no price-tax total, the amount before tax is used as the total
		// instead.
		if (StringUtils.isEmpty(jshj) && "5".equals(invoiceType)) {
			result.put("totalAmount", hjje);
		} else {
			result.put("totalAmount", jshj);
		}
		result.put("checkCode", curInvoice.getString("jym"));
		result.put("salerAddressPhone", curInvoice.getString("xfdzdh"));
		result.put("salerAccount", curInvoice.getString("xfyhzh"));
		result.put("buyerAddressPhone", curInvoice.getString("gfdzdh"));
		result.put("buyerAccount", curInvoice.getString("gfyhzh"));
		result.put("cipherArea", curInvoice.getString("mmq"));
		result.put("remark", remark);
		result.put("machineNo", curInvoice.getString("jqbh"));
		result.put("jdhm", curInvoice.getString("jdhm"));
		result.put("drawer", curInvoice.getString("kpr"));
		result.put("payee", curInvoice.getString("skr"));
		result.put("reviewer", curInvoice.getString("fhr"));
		result.put("proxyMark", "0");
		result.put("type", "0");
		
		
		
		// Marked as proxy-issued only when the seller name contains 税务局 and the remark contains
		// 代开.
		if (xmfc.indexOf("税务局") != -1 && remark.indexOf("代开") != -1) {
			result.put("proxyMark", "1");
		}
		// A minus sign anywhere in the price-tax total marks the invoice as red (type "1"). If the
		// remark lacks either label, the original code and number keys are not added at all.
		if (StringUtils.isNotEmpty(jshj) && jshj.indexOf('-') != -1) {
			result.put("type", "1");
			JSONObject originInfo = getOriginDmHm(remark);
			if (null != originInfo) {
				result.put("originalInvoiceCode", originInfo.getString("originalInvoiceCode"));
				result.put("originalInvoiceNo", originInfo.getString("originalInvoiceNo"));
			}
		}

		// 常规发票明细
		JSONArray invoiceItems = curInvoice.getJSONArray("mxs");
		// A missing or empty detail array yields an empty "items" array rather than a null.
		if (CollectionUtils.isEmpty(invoiceItems)) {
			invoiceItems = new JSONArray();
		}
		JSONArray itemsList = new JSONArray();
		for (int j = 0; j < invoiceItems.size(); j++) {
			JSONObject subItem = new JSONObject();
			JSONObject curInvoiceItem = invoiceItems.getJSONObject(j);
			subItem.put("xh", curInvoiceItem.get("xh"));// 序号
			subItem.put("goodsCode", curInvoiceItem.get("ssflbm"));// 商品编码
			subItem.put("goodsName", curInvoiceItem.get("xmmc"));// 商品名称
			// 发票类型15：明细为车牌号、类型与通行日期
			if (invoiceType.equals("15")) {
				String vehPlate = curInvoiceItem.getString("cph");
				String specModel = curInvoiceItem.getString("lx");
				String startDate = curInvoiceItem.getString("txrqq");
				String endDate = curInvoiceItem.getString("txrqz");
				// When all four toll-specific fields are empty, the values are read from the
				// general columns instead: specification as plate, unit as type, quantity as start
				// date and unit price as end date.
				if (StringUtils.isEmpty(vehPlate) && StringUtils.isEmpty(specModel)
						&& StringUtils.isEmpty(startDate) && StringUtils.isEmpty(endDate)) {
					// 车牌号不存在，进行兼容
					subItem.put("vehPlate", curInvoiceItem.get("ggxh"));
					subItem.put("specModel", curInvoiceItem.get("dw"));
					subItem.put("startDate", curInvoiceItem.get("sl"));
					subItem.put("endDate", curInvoiceItem.get("dj"));
				} else {
					subItem.put("vehPlate", vehPlate);
					subItem.put("specModel", specModel);
					subItem.put("startDate", startDate);
					subItem.put("endDate", endDate);
				}
			} else {
				// 其他发票
				String dw = curInvoiceItem.getString("dw");
				// All spaces are stripped from the unit. An empty or null unit is passed through
				// as it is.
				if (!StringUtils.isEmpty(dw)) {
					dw = dw.replace(" ", "");
				}
				subItem.put("specModel", curInvoiceItem.get("ggxh"));// 规格型号
				subItem.put("unit", dw);// 单位
				subItem.put("num", curInvoiceItem.get("sl"));// 数量
				subItem.put("unitPrice", curInvoiceItem.get("dj"));// 单价
			}
			subItem.put("detailAmount", curInvoiceItem.get("je"));// 金额
			subItem.put("taxRate", curInvoiceItem.get("slv"));// 税率
			subItem.put("taxAmount", curInvoiceItem.get("se"));// 税额
			itemsList.add(subItem);
		}
		// 处理discountType字符
		for (int i = 0; i < itemsList.size(); i++) {
			JSONObject item = itemsList.getJSONObject(i);
			if ("1".equals(result.getString("type"))) {
				item.put("discountType", 0);
			} else {
				if (itemsList.size() == 1) {
					item.put("discountType", 0);
				} else {
					// The last line has no successor to inspect, so only its own sign is tested.
					if (i != itemsList.size() - 1) {
						if (StringUtils.isNotEmpty(item.getString("detailAmount"))
								&& item.getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
							item.put("discountType", 1);
						} else if (StringUtils.isNotEmpty(itemsList.getJSONObject(i + 1).getString("detailAmount"))
								&& itemsList.getJSONObject(i + 1).getBigDecimal("detailAmount")
										.compareTo(BigDecimal.ZERO) < 0) {
							item.put("discountType", 2);
						} else {
							item.put("discountType", 0);
						}
					} else {
						if (StringUtils.isNotEmpty(item.getString("detailAmount"))
								&& item.getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
							item.put("discountType", 1);
						} else {
							item.put("discountType", 0);
						}
					}
				}
			}
		}
		result.put("items", itemsList);
		return result;
	}

	/**
	 * Converts a motor-vehicle invoice. The type is fixed at "12" and there are no detail lines.
	 * The same hjse value is written to both totalTaxAmount and taxAmount.
	 */
	public static JSONObject getJxxVehicleData(JSONObject invoice) {
		JSONObject result = new JSONObject();
		String xmfc = invoice.getString("xfmc");
		String remark = invoice.getString("bz");
		String jshj = invoice.getString("jshj");
		if (StringUtils.isEmpty(remark)) {
			remark = "";
		}
		result.put("invoiceType", "12");// 发票种类代码
		result.put("invoiceCode", invoice.get("fpdm"));// 发票代码
		result.put("invoiceNo", invoice.get("fphm")); // 发票号码
		result.put("invoiceDate", invoice.get("kprq"));// 开票日期
		result.put("invoiceStatus", getInvoiceState(invoice.getString("fpzt")));// 发票状态
		result.put("buyerName", invoice.get("gfmc")); // 购方名称
		result.put("buyerCardno", invoice.get("sfzhm"));// 购方身份证号
		result.put("buyerTaxNo", invoice.get("gfsh")); // 购方识别号
		result.put("vehicleType", invoice.get("cllx"));// 车辆类型
		result.put("brandModel", invoice.get("cpxh"));// 品牌型号
		result.put("producingArea", invoice.get("cd"));// 产地
		result.put("certificateNum", invoice.get("hgzh"));// 合格证号
		result.put("importCertificate", invoice.get("jkzmsh"));// 进口证明书号
		result.put("commodityInspectionNum", invoice.get("sjdh"));// 商检单号
		result.put("engineNum", invoice.get("fdjhm"));// 发动机号码
		result.put("vehicleIdentificationCode", invoice.get("clsbdh"));// 车辆识别代号
		result.put("totalAmount", jshj);// 价税合计
		result.put("salerName", xmfc); // 销售方名称
		result.put("salerPhone", invoice.get("dh"));// 电话
		result.put("salerTaxNo", invoice.get("xfsh")); // 销售方识别号
		result.put("salerAccount", invoice.get("zh")); // 销售方账号
		result.put("salerAddress", invoice.get("dz"));// 销售方地址
		result.put("salerBankName", invoice.get("khyh")); // 销售方开户银行
		result.put("taxRate", invoice.get("slv"));// 税率
		result.put("totalTaxAmount", invoice.get("hjse")); // 合计税额
		result.put("taxAmount", invoice.get("hjse"));// 税额
		result.put("taxAuthorityName", invoice.get("zgswjg"));// 主管税务机关
		result.put("taxAuthorityCode", invoice.get("zgswjgdm"));// 主管税务机关代码
		result.put("invoiceAmount", invoice.get("hjje"));// 不含税金额
		result.put("overTaxCode", invoice.get("wspzhm"));// 完税凭证号码
		result.put("totalTon", invoice.get("dw"));// 吨位
		result.put("limitePeople", invoice.get("xcrs"));// 限乘人数
		result.put("proxyMark", "0");
		result.put("type", "0");
		// Same proxy rule as the added-tax converter: the seller name must contain 税务局 and the
		// remark must contain 代开.
		if (xmfc.indexOf("税务局") != -1 && remark.indexOf("代开") != -1) {
			result.put("proxyMark", "1");
		}
		// Here the red-invoice check is run on the price-tax total without testing it for
		// emptiness first.
		if (jshj.indexOf('-') != -1) {
			result.put("type", "1");
			JSONObject originInfo = getOriginDmHm(remark);
			if (null != originInfo) {
				result.put("originalInvoiceCode", originInfo.getString("originalInvoiceCode"));
				result.put("originalInvoiceNo", originInfo.getString("originalInvoiceNo"));
			}
		}
		return result;
	}


	/**
	 * Converts a used-car invoice with its type fixed at "13". The seller name comes from mfdw and
	 * the total from cjhj, and both the proxy and red-invoice checks use these two values.
	 */
	public static JSONObject getJxxEscData(JSONObject invoice) {
        JSONObject result = new JSONObject();
        String xmfc = invoice.getString("mfdw");
        String remark = invoice.getString("bz");
        String cjhj = invoice.getString("cjhj");
        if (StringUtils.isEmpty(remark)) {
            remark = "";
        }
        result.put("invoiceType", "13");
        result.put("invoiceCode", invoice.get("fpdm"));
        result.put("invoiceNo", invoice.get("fphm"));
        result.put("invoiceDate", invoice.get("kprq"));
        result.put("invoiceStatus", getInvoiceState(invoice.getString("fpzt")));// 发票状态
        result.put("buyerName", invoice.get("gfdw"));
        result.put("buyerIdNo", invoice.get("gfdwdm"));
        result.put("buyerAddress", invoice.get("gfdwdz"));
        result.put("buyerPhoneNumber", invoice.get("gfdwdh"));
        result.put("salerName", xmfc);
        result.put("salerIdNo", invoice.get("mfdwdm"));
        result.put("salerAddress", invoice.get("mfdwdz"));
        result.put("salerPhoneNumber", invoice.get("mfdwdh"));
        result.put("licensePlateNumber", invoice.get("cpzh"));
        result.put("registrationNumber", invoice.get("djzh"));
        result.put("vehicleType", invoice.get("cllx"));
        result.put("vehicleIdentificationNo", invoice.get("clsbdh"));
        result.put("bandModel", invoice.get("cpxh"));
        result.put("vehicleManagementName", invoice.get("zrdclglsmc"));
        result.put("totalAmount", cjhj);
        result.put("auctionName", invoice.get("jydw"));
        result.put("auctionAddress", invoice.get("jydwdz"));
        result.put("auctionTaxpayerId", invoice.get("jydwnsrsbh"));
        result.put("auctionBankAccout", invoice.get("jydwkhyhzh"));
        result.put("auctionPhoneNumber", invoice.get("jydwdh"));
        result.put("marketName", invoice.get("escsc"));
        result.put("marketTaxpayerId", invoice.get("escnsrsbh"));
        result.put("marketAddress", invoice.get("escdz"));
        result.put("marketBankAccout", invoice.get("esckhyhzh"));
        result.put("marketPhoneNumber", invoice.get("escdh"));
        result.put("remark", remark);
        result.put("drawer", invoice.get("kpr"));
        result.put("proxyMark", "0");
        result.put("type", "0");
        if (xmfc.indexOf("税务局") != -1 && remark.indexOf("代开") != -1) {
            result.put("proxyMark", "1");
        }
        // A minus sign in cjhj marks the invoice as red and triggers the same remark extraction as
        // in the other converters.
        if (cjhj.indexOf('-') != -1) {
            result.put("type", "1");
            JSONObject originInfo = getOriginDmHm(remark);
            if (null != originInfo) {
                result.put("originalInvoiceCode", originInfo.getString("originalInvoiceCode"));
                result.put("originalInvoiceNo", originInfo.getString("originalInvoiceNo"));
            }
        }
        return result;
    }

	
	/**
	 * Converts a customs payment document with its type fixed at "21". Unlike the other
	 * converters, it sets no status, proxyMark or type. Detail values are read with getString, so
	 * each is a string or null.
	 */
	public static JSONObject getJxxJks(JSONObject invoice) {
		JSONObject result = new JSONObject();
		result.put("invoiceType", "21");// 发票种类代码
		result.put("customDeclarationNo", invoice.get("jkshm"));// 缴款书号码
		result.put("invoiceDate", invoice.get("tfrq"));// 填发日期
		
		result.put("deptName", invoice.get("jkdwmc1"));// 缴款单位一名称
		result.put("deptTaxNo", invoice.get("jkdwsh1"));// 缴款单位一识别号
		result.put("secondDeptName", invoice.get("jkdwmc2"));// 缴款单位二名称
		result.put("secondDeptTaxNo", invoice.get("jkdwsh2"));// 缴款单位二识别号
		result.put("portCode", invoice.get("jkkadm"));// 进口口岸代码
		result.put("totalTaxAmount", invoice.get("skje"));// 税款金额
		result.put("getOffice", invoice.get("srjg"));// 收入机关
		result.put("applyDeptNo", invoice.get("sqdwbm"));// 申请单位编码

		
		
		
		
		result.put("declareNo", invoice.get("bgdbh"));// 报关单编号
		result.put("modeTrade", invoice.get("myfs"));// 贸易方式
		result.put("budgetAccountCode", invoice.get("yskmdm"));// 预算科目代码
		result.put("codeCollectionTreasury", invoice.get("skgkdm"));// 收款国库代码
		result.put("contractNo", invoice.get("hth"));// 合同号
		result.put("transToolNo", invoice.get("ysgj"));// 运输工具
		result.put("payLimitDate", invoice.get("jkqx"));// 缴款期限
		result.put("deliveryNo", invoice.get("tydh"));// 提运单号
		result.put("dataSource", invoice.get("sjly"));// 数据来源
		JSONArray invoiceItems = invoice.getJSONArray("mxs");
		if (CollectionUtils.isEmpty(invoiceItems)) {
			invoiceItems = new JSONArray();
		}
		JSONArray itemsList = new JSONArray();
		for (int j = 0; j < invoiceItems.size(); j++) {
			JSONObject subItem = new JSONObject();
			JSONObject dataSubItem = invoiceItems.getJSONObject(j);
			subItem.put("orderNumber", dataSubItem.getString("xh"));
			subItem.put("taxNumberInformation", dataSubItem.getString("shxx"));
			subItem.put("goodsName", dataSubItem.getString("hwmc"));
			subItem.put("unitPrice", dataSubItem.getString("wsjg"));
			subItem.put("num", dataSubItem.getString("sl"));
			subItem.put("unit", dataSubItem.getString("dw"));
			subItem.put("taxRate", dataSubItem.getString("slv"));
			subItem.put("taxAmount", dataSubItem.getString("skje"));
			subItem.put("dataSource", dataSubItem.getString("sjly"));
			itemsList.add(subItem);
		}
		result.put("items", itemsList);
		return result;
	}
	

	/**
	 * Returns null, not an empty array, both for an empty or null list and for a type code not in
	 * HolytaxInvoiceTypeEnum's set. All records in one call are treated as the given type.
	 */
	public static JSONArray getInputOutInvoiceData(JSONArray invoiceList, String type) {
		if (CollectionUtils.isEmpty(invoiceList)) {
			return null;
		}
		Set<String> allowTypes = HolytaxInvoiceTypeEnum.getAllHolytaxTypes();
		if (allowTypes.contains(type)) {
			JSONArray resultList = new JSONArray();
			for (int i = 0; i < invoiceList.size(); i++) {
				JSONObject invoice = invoiceList.getJSONObject(i);
				// The empty object is always replaced by the chosen converter's result.
				JSONObject invoiceResult = new JSONObject();
				if (HolytaxInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
					// 海关缴款书
					invoiceResult = getJxxJks(invoice);
				} else if (HolytaxInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)) {
					// 机动车统一发票
					invoiceResult = getJxxVehicleData(invoice);
				} else if (HolytaxInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {
					// 二手车发票
					invoiceResult = getJxxEscData(invoice);
				} else {
					// 增值税
					invoiceResult = getJxxAddedTaxData(invoice);
				}
				// Only top-level nulls become "". Null fields inside the "items" array entries are
				// left as they are.
				invoiceResult.replaceAll((k, v) -> {
	                return (v == null?"":v);
	            });
				resultList.add(invoiceResult);
			}
			return resultList;
		}
		return null;
	}

}
