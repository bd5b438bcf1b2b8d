/*
 * Drives the receipt assistant's collection paths through Host with a registry of two invoices,
 * one on each of two buyer-side entries. Each test picks a collection method by clicking a row of
 * operate_entry and fires events on the form or child form it opens. The tests cover file upload,
 * scan gun, manual entry, phone submission through a QR page and the company invoice folder. Each
 * path then imports, and the test checks the messages, the saved entities and the invoices
 * returned to the caller.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.QrcodeUtil;
import standin.Host;

/**
 * 收票助手的采集（J4–J7）：由 Host 打开页面、触发事件；发票云由 standin.cloud 的本地替代承担，发票库里有一张电子普票、
 * 一张纸质专票。收票助手不带 billId 打开时许可检查放行。
 */
class FpzsCollectTest {
    /**
     * The first %s appends extra params after orgId, such as ", 'billType': 'BX01'". The second %s
     * is the comma-joined event list.
     */
    private static final String MAIN = "{'form': 'rim_fpzs_main', 'plugin': 'kd.imc.rim.formplugin.fpzs.FpzsMainPlugin',"
        + " 'params': {'orgId': 1%s}, 'events': [%s]}";
    /**
     * The QR text carries the code and number of the registry's first invoice. QR_SPECIAL carries
     * those of the second.
     */
    private static final String QR_E_ORDINARY = "01,10,044002300111,20230601,200.00,20230601,11112222333344445555,";
    private static final String QR_SPECIAL = "01,01,4403231130,00223344,300.00,20230602,,8A3C,";

    @TempDir
    Path dir;

    /**
     * The cached config types are cleared so that settings from one test, such as rim_fpzs_type in
     * J7, do not leak into the next.
     */
    @BeforeEach
    void clearConfigCache() {
        for (String type : new String[]{"dim_imc_config_fpy", "rim_fpzs", "rim_recog_check"}) {
            ImcConfigUtil.removeCache(type);
        }
    }

    /** 组织 1 有税号；发票云授权；发票库两张票。extraData 为另加的数据（以逗号开头）。 */
    private JSONObject run(String extraData, String run) {
        // Org 1's epinfo number equals the buyerTaxNo of both registry invoices. extraData is
        // spliced inside the data object, so it must begin with a comma. J7 repeats
        // invsm_param_configuration with the full list of rows it needs.
        String script = "{'context': {'tenant': 't1', 'user': 1001, 'org': 1}, 'cloud': true,"
            + "'data': {'bdm_org': [{'id': 1, 'name': '测试组织', 'epinfo': {'id': 11, 'number': '91440300MA5TEST01X'}}],"
            + "'bos_org': [{'id': 1, 'number': 'A01', 'name': '测试组织'}],"
            + "'invsm_param_configuration': ["
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientid', 'config_value': 'c1'},"
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientsecret', 'config_value': 's1'}"
            + "]" + extraData + "},"
            + "'registry': [{'invoiceType': '1', 'invoiceCode': '044002300111', 'invoiceNo': '20230601',"
            + "'invoiceDate': '2023-06-01', 'invoiceAmount': 200.00, 'totalTaxAmount': 12.00, 'totalAmount': 212.00,"
            + "'checkCode': '11112222333344445555', 'salerName': '广州测试餐饮有限公司', 'buyerTaxNo': '91440300MA5TEST01X',"
            + "'items': [{'goodsName': '餐饮服务', 'detailAmount': 200.00, 'taxRate': 0.06, 'taxAmount': 12.00}]},"
            + "{'invoiceType': '4', 'invoiceCode': '4403231130', 'invoiceNo': '00223344', 'invoiceDate': '2023-06-02',"
            + "'invoiceAmount': 300.00, 'totalTaxAmount': 39.00, 'totalAmount': 339.00, 'salerName': '深圳测试销售有限公司',"
            + "'buyerTaxNo': '91440300MA5TEST01X',"
            + "'items': [{'goodsName': '软件服务', 'detailAmount': 300.00, 'taxRate': 0.13, 'taxAmount': 39.00}]}],"
            + "'run': " + run + "}";
        // The temp directory is the root where uploaded file names are resolved.
        return Host.run(JSON.parseObject(script), dir);
    }

    private static List<String> texts(JSONObject out) {
        List<String> list = new ArrayList<>();
        // Message texts are returned in the order they were shown.
        out.getJSONArray("messages").forEach(m -> list.add(((JSONObject) m).getString("text")));
        return list;
    }

    private static List<String> invoiceNos(JSONArray invoices) {
        List<String> list = new ArrayList<>();
        invoices.forEach(i -> list.add(((JSONObject) i).getString("invoiceNo")));
        return list;
    }

    private static int saved(JSONObject out, String entity) {
        JSONArray rows = out.getJSONObject("saved").getJSONArray(entity);
        // Returns 0 when the entity saved nothing and so is absent from "saved".
        return rows == null ? 0 : rows.size();
    }

    /** J4：上传二维码发票（PDF、图片）与一张不是发票的图片 -> 识别、查验、入库；失败的进重试列表；导入返回可导入的发票。 */
    @Test
    void uploadedInvoicesAreRecognisedCheckedSavedAndImported() throws Exception {
        try (FileOutputStream out = new FileOutputStream(dir.resolve("e.pdf").toFile())) {
            // The QR is encoded at 200x200 and scaled to 100x100 on a landscape A5 page.
            Document doc = new Document(PageSize.A5.rotate());
            PdfWriter.getInstance(doc, out);
            doc.open();
            Image qr = Image.getInstance(QrcodeUtil.encode(QR_E_ORDINARY, 200, 200));
            qr.scaleAbsolute(100, 100);
            doc.add(qr);
            doc.close();
        }
        // The bytes from encode are written straight out as the PNG file.
        Files.write(dir.resolve("special.png"), QrcodeUtil.encode(QR_SPECIAL, 240, 240));
        // A blank grey image with no QR is the one file expected to fail.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_GRAY), "png", dir.resolve("memo.png").toFile());

        // Row 0 chooses upload. The custom upload event sends all three files, the progress dialog
        // event follows, and then the import is clicked.
        JSONObject out = run("", String.format(MAIN, "", "{'event': 'entryRowClick', 'key': 'operate_entry', 'row': 0},"
            + "{'event': 'customEvent', 'key': 'custom_upload', 'eventName': 'uploadfile_upload',"
            + " 'eventArgs': {'status': 'success'}, 'files': ['e.pdf', 'special.png', 'memo.png']},"
            + "{'event': 'customEvent', 'key': 'progressBar_customcontrol', 'eventName': 'dialog', 'eventArgs': ''},"
            + "{'event': 'click', 'key': 'btn_import'}"));

        // One message reports 3 files uploaded and 1 failed.
        assertEquals("[上传3个文件，处理失败1个]", texts(out).toString());
        // Each recognised invoice gets one main record, one sub-table record, one file, one
        // recognition result and one check result. One invoice lands in the ordinary sub-table and
        // one in the special sub-table.
        assertEquals(2, saved(out, "rim_invoice"));
        assertEquals(1, saved(out, "rim_inv_ordinary"));
        assertEquals(1, saved(out, "rim_inv_special"));
        assertEquals(2, saved(out, "rim_invoice_file"));
        assertEquals(2, saved(out, "rim_recognition_result"));
        assertEquals(2, saved(out, "rim_check_result"));
        // The first shown form is the retry form, and memo.png is its only retry entry.
        JSONObject retry = out.getJSONArray("formsShown").getJSONObject(0);
        assertEquals("rim_inv_recognition_retry", retry.getString("formId"));
        assertEquals("memo.png", retry.getJSONObject("params").getJSONArray("retryArray").getJSONObject(0)
            .getString("fileName"));
        List<String> imported = invoiceNos(out.getJSONObject("returnData").getJSONArray("invoiceData"));
        assertTrue(imported.contains("20230601") && imported.contains("00223344") && imported.size() == 2, imported.toString());
        assertTrue(out.getBooleanValue("closed"));
        // 各文件的识别线程各得一份结果：后来的结果不改先给出的
        JSONObject first = InvoiceUploadErrorType.getSuccessResult(new JSONArray(), null);
        InvoiceUploadErrorType.getFailResult();
        assertEquals("0000", first.getString("errcode"));
    }

    /** 收票助手点第 row 个采集方式，在打开的子表单 form 上触发 events，再导入。 */
    private JSONObject viaChild(int row, String form, String plugin, String events) {
        return run("", String.format(MAIN, "", "{'event': 'entryRowClick', 'key': 'operate_entry', 'row': " + row + "},"
            + "{'event': 'child', 'formId': '" + form + "', 'plugin': '" + plugin + "', 'events': [" + events + "]},"
            + "{'event': 'click', 'key': 'btn_import'}"));
    }

    /** J5：扫码枪扫入二维码串 -> 查验 -> 入库；重扫同一张、查无此票、不是发票二维码各有提示；确定返回入库的发票 id。 */
    @Test
    void scanGunChecksSavesAndReturnsIds() {
        // Each formatted event ends with a comma, so the last event appended by the caller carries
        // none.
        String scan = "{'event': 'propertyChanged', 'field': 'qrstring', 'value': '%s'},";
        // There are five scans in order. First comes the ordinary QR with its commas replaced by
        // full-width commas, then the special QR twice, then the special QR with a number absent
        // from the registry, and last a text that is no QR.
        JSONObject out = viaChild(4, "rim_san_gun", "kd.imc.rim.formplugin.fpzs.FpzsScanGunPlugin",
            String.format(scan, QR_E_ORDINARY.replace(',', '，')) + String.format(scan, QR_SPECIAL)
            + String.format(scan, QR_SPECIAL) + String.format(scan, QR_SPECIAL.replace("00223344", "00999999"))
            + String.format(scan, "not a qr code") + "{'event': 'click', 'key': 'btnok'}");

        JSONObject gun = out.getJSONArray("children").getJSONObject(0);
        // The five messages match the five scans in order. The repeated scan of the same invoice
        // is reported and not saved again.
        assertEquals("[录入成功, 录入成功, 重复扫描, 查验失败:查验失败,所查发票不存在, 二维码数据格式有误]", texts(gun).toString());
        List<Object> savedIds = new ArrayList<>();
        out.getJSONObject("saved").getJSONArray("rim_invoice").forEach(i -> savedIds.add(((JSONObject) i).getLong("id")));
        // The returned ids equal the saved rim_invoice ids, in the same order.
        assertEquals(savedIds, gun.getJSONObject("returnData").getJSONArray("invoiceIds").toJavaList(Long.class));
        assertEquals(2, out.getJSONObject("returnData").getJSONArray("invoiceData").size());
    }

    /** J6：手工录入代码、号码、日期、金额 -> 查验；金额不符时提示，相符时入库并返回发票 id。 */
    @Test
    void manualEntryIsCheckedThenSaved() {
        // The value is inserted unquoted, so strings bring their own quotes and amounts stay
        // numbers.
        String set = "{'event': 'propertyChanged', 'field': '%s', 'value': %s},";
        // The first submit sends 301.00 against the registry's 300.00 and must fail. The second
        // sends 300.00 and saves.
        JSONObject out = viaChild(2, "rim_inv_collect_enter", "kd.imc.rim.formplugin.collector.InvoiceCollectEnterPlugin",
            String.format(set, "invoicecode", "'4403231130'") + String.format(set, "invoiceno", "'00223344'")
            + String.format(set, "invoicedate", "'2023-06-02'") + String.format(set, "invoiceamount", "301.00")
            + "{'event': 'click', 'key': 'submitbutton'}," + String.format(set, "invoiceamount", "300.00")
            + "{'event': 'click', 'key': 'submitbutton'}");

        JSONObject enter = out.getJSONArray("children").getJSONObject(0);
        // Only the failed submit leaves a message, so a successful submit shows none.
        assertEquals("[查验失败！查验失败,发票信息与查验结果不一致]", texts(enter).toString());
        JSONObject saved = out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0);
        assertEquals(saved.getLong("id"), enter.getJSONObject("returnData").getJSONArray("invoiceIds").getLong(0));
        assertEquals(1, saved(out, "rim_inv_special"));
        assertEquals("[00223344]", invoiceNos(out.getJSONObject("returnData").getJSONArray("invoiceData")).toString());
    }

    /**
     * J7：单据类型用微信二维码、配置为服务端轮询时，二维码页取二维码并长轮询发票云；手机扫码提交的票经发票云查验后
     * 推回收票助手（onMessage），入库并列入可导入发票；查无此票的由发票云回给手机。
     */
    @Test
    void invoicesSubmittedFromThePhoneReachTheAssistant() {
        // Expense type BX01 uses weixin QR codes, and rim_fpzs_type is serverPolling. Both are
        // needed for the QR page to poll.
        String extra = ",'rim_expense_type': [{'id': 21, 'number': 'BX01', 'operate_qrcode_type': 'weixin'}],"
            + "'invsm_param_configuration': ["
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientid', 'config_value': 'c1'},"
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientsecret', 'config_value': 's1'},"
            + "{'config_type': 'rim_fpzs', 'config_key': 'rim_fpzs_type', 'config_value': 'serverPolling'}]";
        // The phone submits three invoices. The ordinary one gives the last 12 digits of the
        // registry check code, the special one gives its amount, and 00999999 is not in the
        // registry.
        JSONObject out = run(extra, String.format(MAIN, ", 'billType': 'BX01'",
            "{'event': 'entryRowClick', 'key': 'operate_entry', 'row': 1},"
            + "{'event': 'child', 'formId': 'rim_fpzs_qrcode', 'plugin': 'kd.imc.rim.formplugin.fpzs.FpzsQrCodePlugin',"
            + " 'events': [{'event': 'phone', 'key': 'imageap', 'invoices': ["
            + "{'invoiceCode': '044002300111', 'invoiceNo': '20230601', 'invoiceDate': '2023-06-01', 'checkCode': '333344445555'},"
            + "{'invoiceCode': '4403231130', 'invoiceNo': '00223344', 'invoiceDate': '2023-06-02', 'invoiceAmount': 300.00},"
            + "{'invoiceCode': '4403231130', 'invoiceNo': '00999999', 'invoiceDate': '2023-06-02', 'invoiceAmount': 300.00}"
            + "]}]},{'event': 'click', 'key': 'btn_import'}"));

        // The answer sent back to the phone is exposed on the imageap control of the QR child.
        JSONObject answer = out.getJSONArray("children").getJSONObject(0).getJSONObject("controls")
            .getJSONObject("imageap").getJSONObject("phoneAnswer");
        assertEquals(2, answer.getJSONObject("data").getIntValue("accepted"));
        // Two invoices are accepted, and the one absent from the registry is the single failed
        // entry.
        assertEquals("0009", answer.getJSONObject("data").getJSONArray("failed").getJSONObject(0).getString("errcode"));
        assertEquals(2, saved(out, "rim_invoice"));
        List<String> imported = invoiceNos(out.getJSONObject("returnData").getJSONArray("invoiceData"));
        assertTrue(imported.contains("20230601") && imported.contains("00223344") && imported.size() == 2, imported.toString());
    }

    /** 已采集的一张发票（主表与专票子表）：组织 org，流水号 S+id。 */
    private static String collected(long id, long org, String invoiceNo, String invoiceDate) {
        // The head fields are shared by the main record and the special sub-table record.
        // invoice_type is the same literal as TaxSideRun.SPECIAL.
        String head = "'tenant_no': 't1', 'serial_no': 'S" + id + "', 'invoice_type': 961640097369875456,"
            + "'invoice_code': '4403231130', 'invoice_no': '" + invoiceNo + "', 'invoice_date': '" + invoiceDate + "',"
            + "'invoice_amount': 300.00, 'total_tax_amount': 39.00, 'total_amount': 339.00, 'saler_name': '深圳测试销售有限公司'";
        // Returns JSON text with one object under each entity key, and the collecting org and user
        // set to org and 1001.
        return "{'rim_invoice': {'id': " + id + ", " + head + ", 'org': " + org + ", 'delete': '1', 'check_status': '1',"
            + "'expense_status': '1', 'createtime': '2023-06-10 10:00:00', 'invoice_info': 'ty_4,ex_1,ch_1,',"
            + "'collect_org_entry': [{'collect_org': " + org + "}], 'collect_user_entry': [{'collect_user': 1001}]},"
            + "'rim_inv_special': {" + head + ", 'items': [{'goods_name': '软件服务', 'detail_amount': 300.00}]}}";
    }

    /** J8：企业票夹列出本组织该期间的发票，选中的经导入回到收票助手。 */
    @Test
    void invoicesPickedFromTheCompanyFolderAreImported() {
        JSONObject a = JSON.parseObject(collected(501, 1, "00223344", "2023-06-02"));
        JSONObject b = JSON.parseObject(collected(502, 1, "00223345", "2023-06-03"));
        // Invoice 503 belongs to org 2, so the org-1 folder must leave it out.
        JSONObject other = JSON.parseObject(collected(503, 2, "00223346", "2023-06-04"));
        // The object under each key is taken out and spliced into one array per entity, in the
        // order a, b, other.
        String extra = ",'rim_invoice': [" + a.get("rim_invoice") + "," + b.get("rim_invoice") + "," + other.get("rim_invoice")
            + "], 'rim_inv_special': [" + a.get("rim_inv_special") + "," + b.get("rim_inv_special") + ","
            + other.get("rim_inv_special") + "]";
        // Row 5 opens the company folder. The start date is set, pk 501 is selected, and
        // baritemap1 sends the selection back.
        JSONObject out = run(extra, String.format(MAIN, "", "{'event': 'entryRowClick', 'key': 'operate_entry', 'row': 5},"
            + "{'event': 'child', 'formId': 'rim_fpzs_company_invoice',"
            + " 'plugin': 'kd.imc.rim.formplugin.fpzs.FpzsInvoiceLisNewtPlugin', 'events': ["
            + "{'event': 'propertyChanged', 'field': 'start_date', 'value': '2023-06-01'},"
            + "{'event': 'selectRows', 'key': 'billlistap', 'rows': [501]},"
            + "{'event': 'itemClick', 'key': 'baritemap1'}]},"
            + "{'event': 'click', 'key': 'btn_import'}"));

        JSONObject folder = out.getJSONArray("children").getJSONObject(0);
        // The list holds only org 1's invoices 502 and 501, in that order.
        assertEquals("[502,501]", folder.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").toString());
        // Only the selected 501 is imported.
        assertEquals("[00223344]", invoiceNos(out.getJSONObject("returnData").getJSONArray("invoiceData")).toString());
    }
}
