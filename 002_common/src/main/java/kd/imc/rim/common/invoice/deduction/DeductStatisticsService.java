/*
 * Builds an Excel export of invoice deduction statistics for one tax period and resolves the
 * taxpayer name and tax number shown in its header. getTaxNo and getCompanyName read the form's
 * page cache under a key built from the tax org id when it is positive, else the org id. On a
 * miss, both call setCompanyNameAndTaxNoToCache, which fills both entries from one lookup.
 * exportData writes a summary sheet from the statistics rows and a per-invoice list sheet from
 * invoiceJson. It optionally saves the listed invoices, tallies the list per invoice type and
 * checks those tallies against the summary rows. It then stores the workbook in the temp file
 * cache and returns its URL under data.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DeductStatisticsService {
	
	/**
	 * Used for the workbook write failure and the outer IOException handler.
	 */
	private static Log LOGGER = LogFactory.getLog(DeductStatisticsService.class);
	
	/**
	 * Column titles of the list sheet, in the exact order of the 13 cells (0–12) filled for each
	 * invoice. Each title's byte length also sets its column width, so reordering or renaming
	 * changes both the layout and the widths.
	 */
	private static final String[] ITEMS_HEADERS = {"序号", "发票类型","发票代码", "发票号码", "开票日期",  "不含税金额", "可抵扣税额", "发票状态", "是否勾选", "勾选时间", "抵扣用途", "不抵扣原因", "管理状态"};
	
	/**
	 * Returns "" when nothing can be resolved. An empty cached value counts as a miss, so an org
	 * with no tax number is looked up again on every call.
	 */
	public static String getTaxNo(AbstractFormPlugin plugin, Long orgId, Long taxOrgId) {
		String cacheKey = "tax_statistics_taxno" + getCacheKey(orgId, taxOrgId);
		String taxNo = plugin.getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(taxNo)) {
			setCompanyNameAndTaxNoToCache(plugin, orgId, taxOrgId);
			taxNo = (String) plugin.getPageCache().get(cacheKey);
		}
		return Optional.ofNullable(taxNo).orElse("");
	}
	
	/**
	 * Shares the loader with getTaxNo, so whichever is called first caches both values under the
	 * same id suffix.
	 */
	public static String getCompanyName(AbstractFormPlugin plugin, Long orgId, Long taxOrgId) {
		String cacheKey = "tax_statistics_companyname" + getCacheKey(orgId, taxOrgId);
		String companyName = plugin.getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(companyName)) {
			setCompanyNameAndTaxNoToCache(plugin, orgId, taxOrgId);
			companyName = (String) plugin.getPageCache().get(cacheKey);
		}
		return Optional.ofNullable(companyName).orElse("");
	}
	
	/**
	 * Tries the tax org first and falls back to the org only when that gives a null or empty map.
	 * If neither yields data, nothing is cached and the getters return "". The keys written here
	 * must keep the same prefixes and getCacheKey suffix that the getters read.
	 */
	private static void setCompanyNameAndTaxNoToCache(AbstractFormPlugin plugin, Long orgId, Long taxOrgId) {
		Map<String, String> nameAndTaxNoResult = null;
		if (taxOrgId != null && taxOrgId > 0L) {
			nameAndTaxNoResult = TenantUtils.getCompanyNameAndTaxNoByTaxOrgId(taxOrgId);
		}
		
		if (CollectionUtils.isEmpty(nameAndTaxNoResult) && orgId!= null && orgId > 0L) {
			nameAndTaxNoResult = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
		}
		if (nameAndTaxNoResult == null || nameAndTaxNoResult.isEmpty()) {
			return;
		}
		// Reached only with a non-empty map, which needs a positive taxOrgId or orgId, so the
		// suffix is a real id. An org fallback result is still stored under the tax org id when
		// that id is positive.
		String cacheKey = "" + getCacheKey(orgId, taxOrgId);
		plugin.getPageCache().put("tax_statistics_companyname" + cacheKey, nameAndTaxNoResult.get("name"));
		plugin.getPageCache().put("tax_statistics_taxno" + cacheKey, nameAndTaxNoResult.get("taxNo"));
	}
	
	/**
	 * Prefers a positive tax org id. For example, taxOrgId 0 with orgId 100 gives 100, while
	 * taxOrgId 5 gives 5 whatever orgId is.
	 */
	private static Long getCacheKey(Long orgId, Long taxOrgId) {
		if (taxOrgId != null && taxOrgId > 0L) {
			return taxOrgId;
		}
		return orgId;
	}
	
	
	

    /**
     * Expects invoiceJson to carry the invoice list under data and an optional saveFlag.
     * statisticsEntity holds one row per invoice type with deductible and non-deductible counts
     * and amounts. Returns a result JSON whose data is the download URL, or error code 1001 or
     * 1002 in the cases below.
     */
    public static JSONObject exportData(
    		DynamicObjectCollection statisticsEntity,
    		JSONObject invoiceJson, Long orgId, String taxNo,
    		String companyName, Date updateTime, String caption, String taxperiod)
    {
    	
        // Starts as success. The consistency check or a write failure may replace it, and data is
        // added only once the file is cached.
        JSONObject result = ResultContant.createSuccessJSONObject();
        // The workbook is closed by try-with-resources. An IOException from creating, writing or
        // closing it lands in the outer catch.
        try (XSSFWorkbook wb = new XSSFWorkbook();){
        	//统计sheet
            XSSFSheet statisticSheet = wb.createSheet("抵扣统计表");
            // 创建标题行
            XSSFRow row = statisticSheet.createRow(0); // 创建行
            // The title spans columns 0–6, the seven columns of the summary table below.
            CellRangeAddress callRangeAddress = new CellRangeAddress(0, 0, 0, 6);
            statisticSheet.addMergedRegion(callRangeAddress); // 合并单元格
            XSSFCell cell = row.createCell(0); // 创建单元格
            XSSFRichTextString text = new XSSFRichTextString("抵扣发票统计表"); 
            cell.setCellValue(text);
            // This single centered style is reused for the title, the update-time line and the two
            // group headers.
            XSSFCellStyle style = wb.createCellStyle(); // 样式对象
            style.setAlignment(HorizontalAlignment.CENTER); // 水平居中
            style.setVerticalAlignment(VerticalAlignment.CENTER); // 单元格垂直居中
            cell.setCellStyle(style);
            
            //报表更新时间
            row = statisticSheet.createRow(1); 
            callRangeAddress = new CellRangeAddress(1, 1, 0, 6);
            statisticSheet.addMergedRegion(callRangeAddress); // 合并单元格
            cell = row.createCell(0); // 创建单元格
            text = new XSSFRichTextString(String.format("（报表更新时间：%s）",
            		DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss")));  
            
            cell.setCellValue(text);
            cell.setCellStyle(style);
            
            // 基本信息
            row = statisticSheet.createRow(2); 
            // Row 2 holds three two-column blocks (0–1, 2–3, 4–5) for name, tax number and period,
            // plus the unit label alone in column 6.
            callRangeAddress = new CellRangeAddress(2, 2, 0, 1); 
            statisticSheet.addMergedRegion(callRangeAddress); // 合并单元格
            callRangeAddress = new CellRangeAddress(2, 2, 2, 3); 
            statisticSheet.addMergedRegion(callRangeAddress); // 合并单元格
            callRangeAddress = new CellRangeAddress(2, 2, 4, 5); 
            statisticSheet.addMergedRegion(callRangeAddress); // 合并单元格
            
            cell = row.createCell(0); // 创建单元格
            text = new XSSFRichTextString(String.format("纳税人名称:\r\n%s", companyName));
            cell.setCellValue(text);
            cell = row.createCell(2); // 创建单元格
            text = new XSSFRichTextString(String.format("纳税人识别号:\r\n%s", taxNo));
            cell.setCellValue(text);
            cell = row.createCell(4); // 创建单元格
            text = new XSSFRichTextString(String.format("所属月份:\r\n%s", taxperiod));
            cell.setCellValue(text);
            cell = row.createCell(6); // 创建单元格
            cell.setCellValue("单位:\r\n（份、元）");
            
            // 抵扣，不抵扣
            row = statisticSheet.createRow(3); 
            // The table header spans rows 3 and 4. Row 3 groups columns 1–3 as deductible and 4–6
            // as non-deductible, and column 0 is merged down over both rows.
            callRangeAddress = new CellRangeAddress(3, 3, 1, 3); 
            statisticSheet.addMergedRegion(callRangeAddress); // 合并单元格
            callRangeAddress = new CellRangeAddress(3, 3, 4, 6); 
            statisticSheet.addMergedRegion(callRangeAddress); // 合并单元格
            
            XSSFRow row1 = statisticSheet.createRow(4); // 创建行
            callRangeAddress = new CellRangeAddress(3, 4, 0, 0); 
            statisticSheet.addMergedRegion(callRangeAddress); // 合并单元格
            
            cell = row.createCell(0); // 创建单元格
            text = new XSSFRichTextString("发票类型");
            cell.setCellValue(text);
            //设置第一列的宽度
            statisticSheet.setColumnWidth(0, "增值税电子专用发票".getBytes().length*256);
            
            cell = row.createCell(1); // 创建单元格
            text = new XSSFRichTextString("抵扣");
            cell.setCellValue(text);
            cell.setCellStyle(style);
            cell = row.createCell(4); // 创建单元格
            text = new XSSFRichTextString("不抵扣");
            cell.setCellValue(text);
            cell.setCellStyle(style);
            
            cell = row1.createCell(1); // 创建单元格
            cell.setCellValue("份数");
            
            
            cell = row1.createCell(2); // 创建单元格
            cell.setCellValue("金额");
           
            cell = row1.createCell(3); // 创建单元格
            cell.setCellValue("可抵扣税额");
            // POI widths are in 1/256 of a character. The label's byte count from the platform
            // default charset drives the width, so under UTF-8 the 5 characters give 15 bytes, or
            // 3840 units.
            statisticSheet.setColumnWidth(3, "可抵扣税额".getBytes().length*256);
            
            cell = row1.createCell(4); // 创建单元格
            cell.setCellValue("份数");
            
            cell = row1.createCell(5); // 创建单元格
            cell.setCellValue("金额");
            
            cell = row1.createCell(6); // 创建单元格
            cell.setCellValue("可抵扣税额");
            statisticSheet.setColumnWidth(6, "可抵扣税额".getBytes().length*256);
            
            // 填数据行
            int rowId = 5;
            // Running totals over all statistics rows, written to the 合计 row after the loop.
            int deductNum = 0;
            int unDeductNum = 0;
            BigDecimal deductInvoiceAmount = BigDecimal.ZERO;
            BigDecimal unDeductInvoiceAmount = BigDecimal.ZERO;
            BigDecimal deducteffectiveamount = BigDecimal.ZERO;
            BigDecimal unDeducteffectiveamount = BigDecimal.ZERO;
            // With no statistics rows, the 合计 row lands at row 5 and shows zeros.
            if (!CollectionUtils.isEmpty(statisticsEntity)) {
            	for (DynamicObject dynamicObject : statisticsEntity) {
            		row = statisticSheet.createRow(rowId);
            		
            		// 发票类型
            		 cell = row.createCell(0); // 创建单元格
            		 // Reads the referenced invoice type's name through the property path.
            		 cell.setCellValue(dynamicObject.getString("c_deduct_invoice_type.name")); 
            		 
            		 // 抵扣-份数
            		 String c_deduct_num = dynamicObject.getString("c_deduct_num");
            		 // Counts arrive as strings and must parse as integers for the sum. The raw
            		 // string is written to the cell as text.
            		 deductNum = deductNum + Integer.parseInt(c_deduct_num);
            		 cell = row.createCell(1); // 创建单元格
            		 cell.setCellValue(c_deduct_num); 
            		 
            		// 抵扣-金额
            		String c_deduct_invoice_amount = dynamicObject.getString("c_deduct_invoice_amount");
            		// Amounts are summed as BigDecimal for the total, while the cell keeps the
            		// original text.
            		deductInvoiceAmount = deductInvoiceAmount.add(BigDecimalUtil.transDecimal(c_deduct_invoice_amount));
            		 cell = row.createCell(2); // 创建单元格
            		 cell.setCellValue(c_deduct_invoice_amount); 
            		 
            		 // 抵扣-可抵扣税额
            		 String c_deducteffectiveamount = dynamicObject.getString("c_deducteffectiveamount");
            		 deducteffectiveamount = deducteffectiveamount.add(BigDecimalUtil.transDecimal(c_deducteffectiveamount));
            		 cell = row.createCell(3); // 创建单元格
            		 cell.setCellValue(c_deducteffectiveamount); 
            		 
            		// 不抵扣-份数
           		 	String c_undeduct_num = dynamicObject.getString("c_undeduct_num");
	           		unDeductNum = unDeductNum + Integer.parseInt(c_undeduct_num);
	           		cell = row.createCell(4); // 创建单元格
	           		cell.setCellValue(c_undeduct_num); 
           		 
	           		// 不抵扣-金额
	           		String c_undeduct_invoice_amount = dynamicObject.getString("c_undeduct_invoice_amount");
	           		unDeductInvoiceAmount = unDeductInvoiceAmount.add(BigDecimalUtil.transDecimal(c_undeduct_invoice_amount));
	           		 cell = row.createCell(5); // 创建单元格
	           		 cell.setCellValue(c_undeduct_invoice_amount); 
           		 
	           		 // 不抵扣-可抵扣税额
       		 		String c_undeducteffectiveamount = dynamicObject.getString("c_undeducteffectiveamount");
       		 		unDeducteffectiveamount = unDeducteffectiveamount.add(BigDecimalUtil.transDecimal(c_undeducteffectiveamount));
       		 		cell = row.createCell(6); // 创建单元格
       		 		cell.setCellValue(c_undeducteffectiveamount); 
            		
            		 // Advancing per row puts the 合计 row directly after the data. For example,
            		 // three rows fill rows 5–7 and the total goes in row 8.
            		 rowId++;
            	}
            }
            
            XSSFRow allRow = statisticSheet.createRow(rowId); // 创建合计行
            
            cell = allRow.createCell(0); // 创建单元格
            cell.setCellValue("合计");
            
            cell = allRow.createCell(1); // 创建单元格
            // Totals are written as text, like the data cells above them.
            cell.setCellValue(String.valueOf(deductNum));
            
            cell = allRow.createCell(2); // 创建单元格
            cell.setCellValue(String.valueOf(deductInvoiceAmount));
            
            cell = allRow.createCell(3); // 创建单元格
            cell.setCellValue(String.valueOf(deducteffectiveamount));
            
            cell = allRow.createCell(4); // 创建单元格
            cell.setCellValue(String.valueOf(unDeductNum));
            
            cell = allRow.createCell(5); // 创建单元格
            cell.setCellValue(String.valueOf(unDeductInvoiceAmount));
            
            cell = allRow.createCell(6); // 创建单元格
            cell.setCellValue(String.valueOf(unDeducteffectiveamount));
            
            // 添加明细sheet
            XSSFSheet itemsSheet = wb.createSheet("属期发票清单");
            
            // 创建标题行
            row = itemsSheet.createRow(0); // 创建行
            // Writes each header and sizes its column in the same pass.
            for (int i = 0; i < ITEMS_HEADERS.length; i++) {
            	cell = row.createCell(i); // 创建单元格
                text = new XSSFRichTextString(ITEMS_HEADERS[i]); 
                cell.setCellValue(text);
                
                itemsSheet.setColumnWidth(i, ITEMS_HEADERS[i].getBytes().length*256);
            }
            
            // 填充数据行
            int itemRowId = 1;
            // Per-type tallies built from the list, keyed by the invoice type code as a string.
            // They are filled at the getStatictMapData call and read back during the consistency
            // check.
            Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();
            JSONArray invoices = invoiceJson.getJSONArray("data");
            // Falls back to the current request's org. It is used only for saving the downloaded
            // invoices.
            if (orgId == null) {
            	orgId = RequestContext.get().getOrgId();
            }
            //统计下载保存发票
            if (!"0".equals(invoiceJson.getString("saveFlag"))) {
                DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                deductInvoiceOperateService.saveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, RequestContext.get().getUserId());
            }
            
            for (int i = 0; i < invoices.size(); i++) {
            	JSONObject invoice = invoices.getJSONObject(i);
            	InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType"));
            	// Accumulates this invoice into its type's tally. The code used here must match
            	// the statistics rows' type id for the later lookup to succeed.
            	StatisticService.getStatictMapData(statisticMap, invoice, invoiceType.getCode());
            	
            	// 序号
            	row = itemsSheet.createRow(itemRowId);
           		 cell = row.createCell(0); // 创建单元格
           		 // A 1-based numeric serial, while itemRowId starts at 1 to sit below the header
           		 // row.
           		 cell.setCellValue(i+1); 
           		 
           		// 发票类型
             	 cell = row.createCell(1); // 创建单元格
           		 cell.setCellValue(invoiceType.getName()); 
           		 
        		// 发票代码
        		 cell = row.createCell(2); // 创建单元格
        		 cell.setCellValue(invoice.getString("invoiceCode")); 
           		 
           		 // 发票号码
           		 cell = row.createCell(3); // 创建单元格
           		 cell.setCellValue(invoice.getString("invoiceNo")); 
	           	
	           	 // 开票日期
	           	 cell = row.createCell(4); // 创建单元格
	           	 cell.setCellValue(invoice.getString("invoiceDate")); 
	           		
           		 
           		 // 金额
           		cell = row.createCell(5); // 创建单元格
           		cell.setCellValue(invoice.getString("invoiceAmount")); 
           		 
           		 // 可抵扣税额
       		 	cell = row.createCell(6); // 创建单元格
       		 	cell.setCellValue(invoice.getString("effectiveTaxAmount")); 
       		 	
       		 	// 发票状态
       		 	String invoiceStatus = MetadataUtil.getComboItemName("rim_invoice", "invoice_status", invoice.getString("invoiceStatus"));
       		 	cell = row.createCell(7); // 创建单元格
       		 	cell.setCellValue(invoiceStatus); 
       		 	
       		 	// 是否勾选
       		 	String selectTime = invoice.getString("selectTime");
       		 	cell = row.createCell(8); // 创建单元格
       		 	// Checked status is derived only from whether a select time is present.
       		 	cell.setCellValue(StringUtils.isNotEmpty(selectTime)?"是":"否"); 
       		 	
       		 	// 勾选时间
       		 	cell = row.createCell(9); // 创建单元格
       		 	cell.setCellValue(selectTime); 
       		 	
       		 	// 抵扣用途
 		 		String deductionPurpose = MetadataUtil.getComboItemName("rim_invoice", "deduction_purpose", invoice.getString("deductionPurpose"));
 		 		cell = row.createCell(10); // 创建单元格
 		 		cell.setCellValue(deductionPurpose); 
 		 		
 		 		// 不抵扣原因
    		 	String notDeductibleType = MetadataUtil.getComboItemName("rim_invoice", "not_deductible_type", invoice.getString("notDeductibleType"));
    		 	cell = row.createCell(11); // 创建单元格
    		 	cell.setCellValue(notDeductibleType); 
 		 		
    		 	// 管理状态
    		 	String manageStatus = MetadataUtil.getComboItemName("rim_invoice", "manage_status", invoice.getString("manageStatus"));
    		 	cell = row.createCell(12); // 创建单元格
    		 	cell.setCellValue(manageStatus); 
           		 
           		itemRowId++;
            }
           // 统计数据与清单汇总不一致时返回提示
           for (DynamicObject dynamicObject : statisticsEntity) {
        	   	 Long invoiceType = dynamicObject.getLong("c_deduct_invoice_type.id");
        	   	 Integer cDeductNum = dynamicObject.getInt("c_deduct_num");
        	   	 String cDeductInvoiceAmount = dynamicObject.getString("c_deduct_invoice_amount");
        	   	 String cDeducteffectiveamount = dynamicObject.getString("c_deducteffectiveamount");
        	   	 Integer cUndeductNum = dynamicObject.getInt("c_undeduct_num");
        	   	 String cUndeductInvoiceAmount = dynamicObject.getString("c_undeduct_invoice_amount");
        	   	 String cUndeducteffectiveamount = dynamicObject.getString("c_undeducteffectiveamount");
        	   	 
        	   	 // Types with no deductible and no non-deductible invoices are skipped, since the
        	   	 // list may hold no entry for them.
        	   	 if (cDeductNum ==0 && cUndeductNum == 0) {
        	   		 continue;
        	   	 }
        	   	 JSONObject resultJson = statisticMap.get(invoiceType +"");

               if (null == resultJson) {
                   result = ResultContant.createJSONObject("1001", "税务局同步发票有延迟，出现统计与清单的发票张数不一致情况，建议稍后再重新导出。");
                   break;
               } else {
                   // Counts are compared with Integer.equals and amounts with compareTo, so scale
                   // is ignored: 100.00 and 100 count as equal.
                   boolean isNotEquals = !resultJson.getInteger("deduct_num").equals(cDeductNum)
                           || !resultJson.getInteger("undeduct_num").equals(cUndeductNum)
                           || resultJson.getBigDecimal("deduct_invoice_amount").compareTo(new BigDecimal(cDeductInvoiceAmount)) != 0
                           || resultJson.getBigDecimal("deduct_effective_amount").compareTo(new BigDecimal(cDeducteffectiveamount)) != 0
                           || resultJson.getBigDecimal("undeduct_invoice_amount").compareTo(new BigDecimal(cUndeductInvoiceAmount)) != 0
                           || resultJson.getBigDecimal("undeduct_effective_amount").compareTo(new BigDecimal(cUndeducteffectiveamount)) != 0;
                   if (isNotEquals) {
                       result = ResultContant.createJSONObject("1001", "税务局同步发票有延迟，出现统计与清单的发票张数不一致情况，建议稍后再重新导出。");
                       break;
                   }
               }
           }

            // Stays null only when writing the workbook failed.
            byte[] bytes = null;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
                wb.write(os);
                bytes = os.toByteArray();
            } catch (IOException ex) {
                // Marks the failure, but the null bytes below also lead to code 1002.
                result = ResultContant.createJSONObject("1002", "导出Excel失败");
                LOGGER.error("导出Excel失败", ex);
            }
            if (null != bytes) {
                try (InputStream in = new ByteArrayInputStream(bytes);) {
                  //保存到临时文件缓存并返回下载地址
                  String fileName = caption + "_" + taxNo + "_" + taxperiod + "_" + DateUtils.format(new Date(), "yyyy-MM-dd") + ".xlsx";
                  // The URL is put into whatever result is current, so a 1001 mismatch result
                  // still carries the download link.
                  String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
                  result.put("data", urls);
                }
            } else {
                result = ResultContant.createJSONObject("1002", "导出Excel失败");
            }
        } catch (IOException e) {
        	LOGGER.error(e);
			result = ResultContant.createJSONObject("1002", "导出Excel失败");
			
		}
        return result;
    }

}
