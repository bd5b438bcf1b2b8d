/*
 * Exports the invoice rows of the form's deduction entry grids to an Excel workbook when the
 * "export" operation completes. Each entry entity listed in DeductEntityEnum becomes one sheet,
 * named by its invoice type, with a header row and one numbered row per invoice. If the page cache
 * reports selected rows, only each grid's selected rows are written; otherwise every row of each
 * grid is written. The workbook is turned into bytes, saved to the temporary file cache and opened
 * as a URL. If no sheet was produced, a tip is shown instead.
 */
package kd.imc.rim.formplugin.deduction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductEntityEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReadyDudectSelectExportPlugin extends LicenseFormPlugin {
    private static Log logger = LogFactory.getLog(ReadyDudectSelectExportPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //导出预勾选
        if (StringUtils.equals("export", operateKey)) {
            // Only the "export" operation key leads to an export; any other operation key does
            // nothing here.
            exportInvoice();
        }
    }


    private void exportInvoice() {
        //获取选中张数总计
        String selectCount = this.getPageCache().get("select_count");
        // A missing or empty "select_count" entry counts as zero selected rows.
        int totalSelectRows = 0;
        if (StringUtils.isNotEmpty(selectCount)) {
            totalSelectRows = Integer.parseInt(selectCount);
        }
        //判断是否有选中
        boolean exportSelectd = false;
        // The mode is chosen once from the total count, not per grid. With a count of 3 and all
        // three rows in one grid, only that grid gets a sheet, and grids with data but no
        // selection are skipped.
        if (totalSelectRows > 0) {
            exportSelectd = true;
        }
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // sheet 对应一个工作页
            //遍历 发票类型
            boolean isNotEmpty = false;
            for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {

                String entryentity = entityEnum.getName();
                DeductEntityEnum.getCodeByName(entryentity);
                EntryGrid entryGrid = this.getControl(entryentity);
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();

                DataEntityPropertyCollection entityProperties = this.getModel().getEntryEntity(entryentity).getDynamicObjectType().getProperties();

                XSSFSheet sheet = null;
                // These are row indexes into the entry, and getEntryRowEntity reads each one
                // below.
                int[] selectRows = entryGrid.getSelectRows();
                //判断是否有选中的数据
                if (exportSelectd) {
                    if (ObjectUtils.isEmpty(selectRows)) {
                        continue;
                    }
                    // Set once any sheet is created, so the empty-data tip appears only when every
                    // grid was skipped.
                    isNotEmpty = true;
                    sheet = wb.createSheet(entityEnum.getInvoiceTypeName());
                    addSheetHeader(sheet, entityProperties, fieldEdits);
                    // Data starts at row 1 because row 0 holds the header. The same counter is
                    // written into column 0 as a 1-based sequence number.
                    int index = 1;
                    for (int selectRow : selectRows) {
                        DynamicObject invoice = this.getModel().getEntryRowEntity(entryentity, selectRow);
                        exportDataToSheet(sheet, entryGrid, fieldEdits, invoice, index);
                        index++;
                    }
                } else {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
                    if (CollectionUtils.isEmpty(entryEntity)) {
                        continue;
                    }
                    isNotEmpty = true;
                    sheet = wb.createSheet(entityEnum.getInvoiceTypeName());
                    addSheetHeader(sheet, entityProperties, fieldEdits);
                    int index = 1;

                    for (DynamicObject invoice : entryEntity) {
                        exportDataToSheet(sheet, entryGrid, fieldEdits, invoice, index);
                        index++;
                    }
                }


            }

            //预勾选导出，若无任何发票，提示无发票数据，不允许导出
            if (!isNotEmpty) {
                // Returning here skips writing, and the try-with-resources still closes the
                // workbook.
                this.getView().showTipNotification("发票数据为空");
                return;
            }
            //将excel转流 进行导出
            byte[] bytes = null;

            //excel转byte
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                // The whole workbook is serialized into memory. If this fails, bytes stays null
                // and only the failure tip is shown.
                wb.write(os);
                bytes = os.toByteArray();
            } catch (IOException e) {
                logger.error("导出Excel失败", e);
                this.getView().showTipNotification("导E出xcel失败");
            }
            if (bytes != null) {
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    // The file name carries the current date in yyyy-MM-dd form, so repeated
                    // exports on one day share the same name.
                    String fileName = "预勾选导出发票数据_" + DateUtils.format(new Date(), "yyyy-MM-dd") + ".xlsx";
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().
                            saveAsUrl(fileName, in, 5000);
                    // Opening the cache URL in the view delivers the file to the user.
                    this.getView().openUrl(urls);
                }
            } else {
                this.getView().showTipNotification("导E出xcel失败");
            }
        } catch (IOException e) {
            logger.error("导出预勾选发票失败", e);
            this.getView().showErrorNotification("导出预勾选发票失败:" + e.getMessage());
        }
    }

    /**
     * Builds row 0. Column 0 is the sequence label, followed by one column per grid field whose
     * key does not contain "serial_no", titled with the property's localized display name. It must
     * skip exactly the fields exportDataToSheet skips so that the columns line up. For fields
     * [serial_no, a, b], the header cells are 0 "序号", 1 name of a, 2 name of b.
     */
    private void addSheetHeader(XSSFSheet sheet,
                                DataEntityPropertyCollection entityProperties, List<FieldEdit> fieldEdits) {
        XSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue("序号");
        int index = 1;
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if (StringUtils.contains(fieldKey, "serial_no")) {
                continue;
            }
            IDataEntityProperty property = entityProperties.get(fieldKey);
            String name = property.getDisplayName().getLocaleValue();
            row.createCell(index).setCellValue(name);
            index++;
        }
    }

    /**
     * Writes one invoice at row index. Column 0 holds the index, then each non-"serial_no" field
     * follows in grid order. For fields [serial_no, a, b] and index 1, cells 0, 1 and 2 hold 1,
     * a's value and b's value.
     */
    private void exportDataToSheet(XSSFSheet sheet, EntryGrid entryGrid, List<FieldEdit> fieldEdits,
                                   DynamicObject invoice, int index) {
        XSSFRow row = sheet.createRow(index);
        row.createCell(0).setCellValue(index);
        int indexCell = 1;
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if (StringUtils.contains(fieldKey, "serial_no")) {
                continue;
            }
            Object val = invoice.get(fieldKey);
            // The property is looked up from the form model by key, not from the entry's property
            // collection that the header uses.
            IDataEntityProperty prop = this.getModel().getProperty(fieldKey);
            // Converts the raw stored value into the value the grid displays, and that value is
            // written to the cell as text.
            Object name = MetadataUtil.getRealValue(entryGrid, prop, val);
            row.createCell(indexCell).setCellValue(name.toString());
            indexCell++;
        }
    }

}
