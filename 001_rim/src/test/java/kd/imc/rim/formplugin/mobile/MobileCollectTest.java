/*
 * Drives mobile collection pages through Host. Each test builds a script holding the context, seed
 * data, a registry of invoices CloudServer can confirm, and a run section naming the form, plugin,
 * parameters and ordered events. A child event opens a sub-form and fires its own events. run
 * sends the mobile home page down a separate path and every other page through Host.run.
 * Assertions read messages, forms shown, saved and deleted rows, entries, controls and return data
 * from the resulting JSON. Upload, mail and SMS events resolve attachment names to the files
 * written into the temporary directory.
 */
package kd.imc.rim.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.QrcodeUtil;
import standin.Host;

/**
 * 移动端采集（J17–J25）：由 Host 打开移动端页面、触发事件（子表单用 child 打开）；发票云由 standin.cloud 的本地替代承担，
 * 发票库里有一张电子普票、一张专票、一张区块链发票。
 */
class MobileCollectTest {
    /**
     * Text encoded into qr.png; its code, number, amount, date and check code match the first
     * registry invoice.
     */
    private static final String QR = "01,10,044001900111,12345678,100.00,20230506,12345678901234567890,";
    /**
     * The first %s is appended inside params, so callers pass an empty string or text starting
     * with a comma. The second %s is the comma-separated list of events.
     */
    private static final String HOME = "{'mobile': 'rim_mobile_index', 'plugin': 'kd.imc.rim.formplugin.mobile.home.MobileIndexPlugin',"
        + " 'params': {'billId': 'B-1', 'entityId': 'er_dailyreimbursebill', 'resource': '4'%s}, 'events': [%s]}";
    /** MD5(租户 t1 + 用户 1001)：首页缓存的 openId */
    private static final String OPEN_ID = "65caa7394258f103fb9f31a43ef5904d";

    /**
     * JUnit gives each test a fresh directory. run passes it to Host, and attachment names such as
     * qr.png and note.txt are resolved in it.
     */
    @TempDir
    Path dir;

    /**
     * Clears the cached cloud config so the client id seeded by run is read. Then writes a QR
     * image and a plain text file, which serves as a non-image attachment.
     */
    @BeforeEach
    void files() throws Exception {
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        Files.write(dir.resolve("qr.png"), QrcodeUtil.encode(QR, 240, 240));
        Files.write(dir.resolve("note.txt"), "会议费说明，无发票".getBytes("UTF-8"));
    }

    /** 组织 1 有税号；发票云授权；发票库三张票。extra 为脚本另加的键（以逗号开头），extraData 为另加的数据。 */
    private JSONObject run(String extra, String extraData, String run) {
        // extraData is spliced into the data map after the config rows, and extra is added at top
        // level after the registry. Both must therefore begin with a comma when not empty. The
        // registry holds three invoices, all with the buyer tax number of organisation 1.
        String script = "{'context': {'tenant': 't1', 'user': 1001, 'org': 1}, 'cloud': true,"
            + "'data': {'bdm_org': [{'id': 1, 'name': '测试组织', 'epinfo': {'id': 11, 'number': '91440300MA5TEST01X'}}],"
            + "'invsm_param_configuration': ["
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientid', 'config_value': 'c1'},"
            + "{'config_type': 'dim_imc_config_fpy', 'config_key': 'dim_imc_config_fpy_clientsecret', 'config_value': 's1'}"
            + "]" + extraData + "},"
            + "'registry': [{'invoiceType': '1', 'invoiceCode': '044001900111', 'invoiceNo': '12345678', 'invoiceDate': '2023-05-06',"
            + "'invoiceAmount': 100.00, 'totalTaxAmount': 6.00, 'totalAmount': 106.00, 'checkCode': '12345678901234567890',"
            + "'salerName': '广州测试餐饮有限公司', 'buyerName': '测试组织', 'buyerTaxNo': '91440300MA5TEST01X'},"
            + "{'invoiceType': '4', 'invoiceCode': '4403191130', 'invoiceNo': '00112233', 'invoiceDate': '2023-05-06',"
            + "'invoiceAmount': 100.00, 'totalTaxAmount': 13.00, 'totalAmount': 113.00, 'salerName': '深圳测试销售有限公司',"
            + "'buyerTaxNo': '91440300MA5TEST01X'},"
            + "{'invoiceType': '1', 'invoiceCode': '144031909110', 'invoiceNo': '00876543', 'invoiceDate': '2023-06-01',"
            + "'invoiceAmount': 200.00, 'totalTaxAmount': 12.00, 'totalAmount': 212.00, 'checkCode': '98765432109876543210',"
            + "'txHash': '8f3c0a1b', 'salerName': '深圳区块链测试商户', 'buyerTaxNo': '91440300MA5TEST01X'}]" + extra + ","
            + "'run': " + run + "}";
        JSONObject json = JSON.parseObject(script);
        JSONObject spec = json.getJSONObject("run");
        // Any page other than the mobile home goes through Host.run in one call.
        if (!"rim_mobile_index".equals(spec.getString("mobile"))) {
            return Host.run(json, dir);
        }
        // 首页受许可控制：在许可检查之后打开（不经 preOpenForm），再依次触发事件
        Host.prepare(json, dir);
        FormView view = Host.createView(Host.showParameter(spec), spec.getString("plugin"));
        Host.openForm(view);
        JSONArray events = spec.getJSONArray("events");
        for (int i = 0; i < events.size(); i++) {
            Host.fire(view, events.getJSONObject(i), dir);
        }
        return Host.result(view);
    }

    /**
     * Collects message texts in order, so they can be compared as one list string.
     */
    private static List<String> texts(JSONObject out) {
        List<String> list = new ArrayList<>();
        out.getJSONArray("messages").forEach(m -> list.add(((JSONObject) m).getString("text")));
        return list;
    }

    /**
     * Form ids in the order the forms were shown.
     */
    private static List<String> forms(JSONObject out) {
        List<String> list = new ArrayList<>();
        out.getJSONArray("formsShown").forEach(f -> list.add(((JSONObject) f).getString("formId")));
        return list;
    }

    /**
     * Counts rows saved for an entity and gives 0 when the entity has none, so callers need no
     * null check.
     */
    private static int saved(JSONObject out, String entity) {
        JSONArray rows = out.getJSONObject("saved").getJSONArray(entity);
        return rows == null ? 0 : rows.size();
    }

    /**
     * Builds one invoice seed row. The serial number is 's' plus the id, the type id and amounts
     * are fixed (total 106.00, tax 6.00), and checkStatus varies by caller. collect_user_entry
     * ties the row to user 1001, the context user.
     */
    private static String invoice(long id, String no, String checkStatus) {
        return "{'id': " + id + ", 'serial_no': 's" + id + "', 'invoice_type': 961634333825754112, 'invoice_code': '044001900111',"
            + "'invoice_no': '" + no + "', 'invoice_date': '2023-05-06', 'createtime': '2023-05-06 12:00:00', 'total_amount': 106.00,"
            + "'invoice_amount': 100.00, 'total_tax_amount': 6.00, 'check_status': '" + checkStatus + "', 'delete': '1',"
            + "'org': 1, 'expense_status': '1', 'buyer_name': '测试组织', 'buyer_tax_no': '91440300MA5TEST01X',"
            + "'collect_user_entry': [{'collect_user': 1001, 'rim_user': 0}]}";
    }

    /** J17：首页进发票池选票（子表单勾选、确定），已选发票入口列出它，推送时经合规校验返回给单据。 */
    @Test
    void homeSelectsFromThePoolAndPushesToTheBill() {
        // Order matters here. The list icon opens the pool child form, where row 0 is selected and
        // saved. The selected-invoice entry and the push button then act on that choice.
        JSONObject out = run("", ",'rim_invoice': [" + invoice(18400000000501L, "12345678", "1") + "]", String.format(HOME, "",
            "{'event': 'click', 'key': 'imageap_invoicelist'},"
            + "{'event': 'child', 'formId': 'rim_inv_collect_mobile', 'plugin': 'kd.imc.rim.formplugin.query.InvoiceCollectMobilePlugin',"
            + " 'events': [{'event': 'selectRows', 'key': 'entryentity', 'rows': [0]},"
            + "{'event': 'click', 'key': 'cardentryflexpanelap1'}, {'event': 'click', 'key': 'save_btn1'}]},"
            + "{'event': 'click', 'key': 'select_invoice'}, {'event': 'click', 'key': 'push_pc'}"));

        // The second form shown is the selected list, and its data parameter holds the id chosen
        // in the pool.
        assertEquals("[rim_inv_collect_mobile, rim_inv_selected_mobile]", forms(out).toString());
        assertEquals("[18400000000501]", out.getJSONArray("formsShown").getJSONObject(1).getJSONObject("params")
            .getJSONArray("data").toString());
        // Pushing returns the invoice data to the bill and closes the home page.
        JSONArray pushed = out.getJSONObject("returnData").getJSONArray("invoiceData");
        assertEquals(1, pushed.size());
        assertEquals("12345678", pushed.getJSONObject(0).getString("invoiceNo"));
        assertTrue(out.getBooleanValue("closed"));
    }

    /** J17：子页面（手工录入的确认页）加入已选后推送 refresh，首页据此刷新角标与合计。 */
    @Test
    void homeRefreshesWhenAChildPageAddsToTheSelection() {
        // Template for a propertyChanged event. The value is quoted, so these fields are set as
        // strings.
        String set = "{'event': 'propertyChanged', 'field': '%s', 'value': '%s'},";
        // The manual-add child fills in the fields of registry invoice 00112233, moves to the next
        // step and confirms on the check-info child. The home page, opened with a fpzsPageId, then
        // shows that invoice's total of 113.00.
        JSONObject out = run("", "", String.format(HOME, ", 'fpzsPageId': 'home-refresh'", "{'event': 'click', 'key': 'imageap_handwork'},"
            + "{'event': 'child', 'formId': 'rim_mobile_manually_add', 'plugin': 'kd.imc.rim.formplugin.mobile.manuallyadd.ManuallyAddPlugin',"
            + " 'events': [" + String.format(set, "invoice_code", "4403191130") + String.format(set, "invoice_no", "00112233")
            + String.format(set, "invoice_date", "2023-05-06") + String.format(set, "invoice_amount", "100.00")
            + "{'event': 'click', 'key': 'next_step'}, {'event': 'child', 'formId': 'rim_mobile_check_info',"
            + " 'plugin': 'kd.imc.rim.formplugin.mobile.manuallyadd.CheckInfoPlugin', 'events': [{'event': 'click', 'key': 'confirm_add'}]}]}"));

        assertEquals("合计:113.00", out.getJSONObject("controls").getJSONObject("label_amount").getString("text"));
    }

    /** J18：首页拍照上传 -> 识别查验入库的列表页，确定后发票进首页的已选（角标与合计）。 */
    @Test
    void photoIsRecognisedCheckedSavedAndSelected() {
        // The upload event carries its file list as a JSON string in eventArgs. The attachments
        // map makes the uploaded URL resolve to qr.png in the temporary directory.
        String files = "{'fileArray': [{'name': 'qr.png', 'url': '/upload/t/qr.png', 'status': 'success'}], 'flexKey': 'list_imageap_upload'}";
        JSONObject out = run(",'attachments': {'/upload/t/qr.png': 'qr.png'}", "", String.format(HOME, "",
            "{'event': 'customEvent', 'key': 'customcontrolap_upload', 'eventName': 'cameraUpload', 'eventArgs': \"" + files + "\"},"
            + "{'event': 'child', 'formId': 'rim_h5_inv_upload_list', 'plugin': 'kd.imc.rim.formplugin.h5.H5InvoiceUploadPlugin',"
            + " 'events': [{'event': 'click', 'key': 'submit_button'}]}"));

        // The first child is the upload list. Its count line reports one invoice, no attachments
        // and the recognised total of 106.00.
        JSONObject list = out.getJSONArray("children").getJSONObject(0);
        assertEquals("成功:1张,附件0张,￥106.00", list.getJSONObject("entries").getJSONArray("invoice_entity")
            .getJSONObject(0).getString("success_count"));
        assertEquals(1, saved(out, "rim_invoice"));
        assertEquals(1, saved(out, "rim_recognition_result"));
        long id = out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0).getLongValue("id");
        // The list returns invoice ids as keys, and the saved invoice's id must be among them. The
        // home page then counts that invoice in its badge and total.
        assertTrue(list.getJSONObject("returnData").getJSONObject("invoiceIds").containsKey(String.valueOf(id)));
        assertEquals("合计:106.00", out.getJSONObject("controls").getJSONObject("label_amount").getString("text"));
        assertEquals(1, out.getJSONObject("controls").getJSONObject("select_invoice").getJSONObject("badge").getIntValue("count"));
    }

    /** J19：拍的附件存为附件（只收图片，同一张图只存一份），可改名，确定返回附件 id。 */
    @Test
    void attachmentPhotosAreSavedRenamedAndReturned() {
        // Three files are uploaded: two images mapped to the same qr.png and one text file. Only
        // images are accepted. The two identical images give one saved attachment, which the
        // submit returns twice, once for each uploaded image.
        JSONObject out = run(",'attachments': {'/upload/t/taxi.png': 'qr.png', '/upload/t/again.png': 'qr.png',"
            + " '/upload/t/note.txt': 'note.txt'}", "",
            "{'mobile': 'rim_h5_attach_upload', 'plugin': 'kd.imc.rim.formplugin.h5.H5AttachUploadPlugin', 'params': {'rim_user': 0,"
            + " 'fileArray': [{'name': 'taxi.png', 'url': '/upload/t/taxi.png', 'status': 'success'},"
            + "{'name': 'note.txt', 'url': '/upload/t/note.txt', 'status': 'success'},"
            + "{'name': 'again.png', 'url': '/upload/t/again.png', 'status': 'success'}]}, 'events': ["
            + "{'event': 'click', 'key': 'more'},"
            + "{'event': 'child', 'formId': 'rim_h5_attach_operate', 'plugin': 'kd.imc.rim.formplugin.h5.H5AttachOperatePlugin',"
            + " 'events': [{'event': 'click', 'key': 'edit'}, {'event': 'child', 'formId': 'rim_h5_attach_edit',"
            + " 'plugin': 'kd.imc.rim.formplugin.h5.H5AttachEditPlugin', 'events': ["
            + "{'event': 'propertyChanged', 'field': 'attach_name', 'value': '出租车票'}, {'event': 'click', 'key': 'confirm'}]}]},"
            + "{'event': 'click', 'key': 'submit_button'}]}");

        // The only message is the warning raised for note.txt.
        assertEquals("[目前只支持图片格式作为附件]", texts(out).toString());
        JSONObject attach = out.getJSONObject("saved").getJSONArray("rim_attach").getJSONObject(0);
        // The rename made in the edit child reaches both the saved row and the list row at index
        // 1.
        assertEquals("出租车票", attach.getString("attach_name"));
        assertEquals("出租车票", out.getJSONObject("entries").getJSONArray("attach_entity").getJSONObject(1).getString("attach_name"));
        assertEquals(1, saved(out, "rim_attach"));
        assertEquals("[" + attach.getLong("id") + "," + attach.getLong("id") + "]", out.getJSONArray("returnData").toString());
    }

    /** J20：扫增值税发票二维码与区块链发票通行证 -> 查验入库、打开确认页；非增值税票与库中没有的区块链发票给出提示。 */
    @Test
    void scannedAndBlockChainCodesAreChecked() {
        // Each scan is a customEvent whose eventArgs carries the scanned text.
        String scan = "{'event': 'customEvent', 'key': 'scanQRCode', 'eventName': 'scanQRCode', 'eventArgs': \"{'qrcode_str': '%s'}\"},";
        // Four codes follow the scan click. The first is the QR of the first registry invoice. The
        // second is a block-chain link whose number, amount and hash match the third registry
        // entry. The third is the same link with a different hash, and the last is a QR text the
        // page rejects as non-VAT.
        JSONObject out = run("", "", String.format(HOME, "", "{'event': 'click', 'key': 'imageap_scan'},"
            + String.format(scan, QR)
            + String.format(scan, "https://bcfp.example/v?bill_num=00876543&total_amount=212.00&hash=8f3c0a1b")
            + String.format(scan, "https://bcfp.example/v?bill_num=00876543&total_amount=212.00&hash=00000000")
            + String.format(scan, "01,81,,24442000000012345678,50.00,20230506,,")));

        // The two matching codes open check-info pages and save invoices instead of adding
        // messages. The failed hash and the rejected QR account for the last two texts.
        assertEquals("[callYZJApi, 发票不规范，查验失败, 不支持非增值税发票的扫码]", texts(out).toString());
        assertEquals("[rim_mobile_check_info, rim_mobile_check_info]", forms(out).toString());
        // The second check-info page holds the block-chain invoice, code 144031909110.
        assertEquals("144031909110", out.getJSONArray("formsShown").getJSONObject(1).getJSONObject("params")
            .getJSONObject("invoice_info").getString("invoiceCode"));
        assertEquals(2, saved(out, "rim_invoice"));
    }

    /** J20：手工添加的要素与税务端不符时提示查验结果，相符时入库并打开确认页。 */
    @Test
    void manuallyAddedInvoiceIsCheckedBeforeConfirming() {
        // Here %s is not wrapped in quotes, so string values carry their own quotes and amounts
        // are sent as numbers.
        String set = "{'event': 'propertyChanged', 'field': '%s', 'value': %s},";
        // The first next_step uses amount 99.00 against the registry's 100.00 and yields a
        // mismatch message. After the amount is corrected, the second next_step opens the
        // check-info page.
        JSONObject out = run("", "", "{'mobile': 'rim_mobile_manually_add', 'plugin': 'kd.imc.rim.formplugin.mobile.manuallyadd.ManuallyAddPlugin',"
            + " 'params': {'indexPageId': 'idx', 'resource': '4'}, 'events': [" + String.format(set, "invoice_code", "'4403191130'")
            + String.format(set, "invoice_no", "'00112233'") + String.format(set, "invoice_date", "'2023-05-06'")
            + String.format(set, "invoice_amount", "99.00") + "{'event': 'click', 'key': 'next_step'},"
            + String.format(set, "invoice_amount", "100.00") + "{'event': 'click', 'key': 'next_step'}]}");

        assertEquals(1, texts(out).size());
        assertTrue(texts(out).get(0).contains("不一致"), texts(out).toString());
        assertEquals("[rim_mobile_check_info]", forms(out).toString());
        assertEquals(1, saved(out, "rim_inv_special"));
    }

    /** J21：邮箱中带发票附件的邮件入库列出，读不出发票的与正在处理的各有提示；全选确定后进首页已选。 */
    @Test
    void mailAttachmentsBecomeInvoices() {
        // The mailbox belongs to the openId the home page caches. Its three mails hold one
        // readable invoice image, one text file, and one mail that is still running.
        String mailbox = ",'mailbox': [{'openId': '" + OPEN_ID + "', 'mailUser': 'zhang@example.com', 'messages': ["
            + "{'subject': '电子发票', 'attachments': ['qr.png']}, {'subject': '会议费', 'attachments': ['note.txt']},"
            + "{'subject': '住宿发票', 'status': 'running', 'attachments': []}]}]";
        // After all mail invoices are chosen and confirmed, the selected-invoice entry is opened
        // from the home page so its data parameter can be checked.
        JSONObject out = run(mailbox, "", String.format(HOME, "", "{'event': 'click', 'key': 'imageap_mail'},"
            + "{'event': 'child', 'formId': 'rim_mobile_mail_collect2', 'plugin': 'kd.imc.rim.formplugin.mobile.mailcollect.MailInvoiceCollectPlugin',"
            + " 'events': [{'event': 'propertyChanged', 'field': 'choose_all', 'value': true}, {'event': 'click', 'key': 'confirm_add'}]},"
            + "{'event': 'click', 'key': 'select_invoice'}"));

        JSONObject mail = out.getJSONArray("children").getJSONObject(0).getJSONObject("controls");
        assertEquals("zhang@example.com", mail.getJSONObject("my_mail").getString("text"));
        // The running mail and the mail with only a text attachment produce the two counter
        // labels, one each.
        assertEquals("当前有1封邮件正在处理，点击查看", mail.getJSONObject("query_progress").getString("text"));
        assertEquals("当前有1封邮件处理失败，点击查看", mail.getJSONObject("query_failtask").getString("text"));
        long id = out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0).getLongValue("id");
        assertEquals("[" + id + "]", out.getJSONArray("formsShown").getJSONObject(1).getJSONObject("params")
            .getJSONArray("data").toString());
    }

    /** J22：短信取票任务按状态列出（查到的票入库），失败任务可删除，删过的或别人的任务删不了。 */
    @Test
    void smsTasksAreListedAndFailedOnesDeleted() {
        // Link a resolves to the QR image and link b to the text file. Tasks t1 to t3 belong to
        // the home openId, and t4 belongs to another openId.
        String sms = ",'sms': {'links': {'https://fp.example/s/a': 'qr.png', 'https://fp.example/s/b': 'note.txt'}, 'tasks': ["
            + "{'id': 't1', 'openId': '" + OPEN_ID + "', 'content': '您有一张电子发票 https://fp.example/s/a'},"
            + "{'id': 't2', 'openId': '" + OPEN_ID + "', 'content': '发票说明 https://fp.example/s/b'},"
            + "{'id': 't3', 'openId': '" + OPEN_ID + "', 'content': '住宿发票开具中', 'status': 'running'},"
            + "{'id': 't4', 'openId': 'other', 'content': '发票 https://fp.example/s/a'}]}";
        JSONObject out = run(sms, "", "{'mobile': 'rim_mobile_msg_process', 'plugin': 'kd.imc.rim.formplugin.mobile.msgcollect.MsgCollectTaskInfoPlugin',"
            + " 'params': {'openId': '" + OPEN_ID + "', 'indexPageId': 'idx'}}");
        JSONObject entries = out.getJSONObject("entries");
        // Worked split: t3 is running, and t2 fails because its file holds no invoice. t1 finishes
        // with invoice 12345678 saved, and t4 is not listed for this openId.
        assertEquals(1, entries.getJSONArray("runningentity").size());
        assertEquals("未识别到发票", entries.getJSONArray("failentity").getJSONObject(0).getString("fail_reason"));
        assertEquals("12345678", JSON.parseObject(entries.getJSONArray("finishentity").getJSONObject(0)
            .getString("invoice_info")).getString("invoiceNo"));
        assertEquals(1, saved(out, "rim_invoice"));

        // The fail page receives one task by id. run is called again for each id, so every
        // deletion starts from the same seed.
        String fail = "{'mobile': 'rim_mobile_msg_fail', 'plugin': 'kd.imc.rim.formplugin.mobile.msgcollect.MsgFailControlPlugin',"
            + " 'params': {'taskInfo': {'clientType': '2', 'openId': '" + OPEN_ID + "', 'id': '%s', 'index': '0'}},"
            + " 'events': [{'event': 'click', 'key': 'del_label'}]}";
        assertEquals("[删除成功]", texts(run(sms, "", String.format(fail, "t2"))).toString());
        // t4 exists but belongs to another openId, so deleting it reports that the task does not
        // exist.
        assertEquals("[取票任务不存在]", texts(run(sms, "", String.format(fail, "t4"))).toString());
    }

    /** J23：微信卡包选的卡券取票面查验，通过的入库列出并可推送，不通过的列出原因。 */
    @Test
    void wechatCardsAreCheckedAndPushed() {
        // Card c1 matches the first registry invoice; c2 has no registry entry.
        String cards = ",'wxcard': [{'card_id': 'c1', 'encrypt_code': 'e1', 'app_id': 'wx', 'invoiceCode': '044001900111',"
            + "'invoiceNo': '12345678', 'invoiceDate': '2023-05-06', 'invoiceAmount': 100.00, 'checkCode': '12345678901234567890'},"
            + "{'card_id': 'c2', 'encrypt_code': 'e2', 'app_id': 'wx', 'invoiceCode': '044001900211', 'invoiceNo': '22334455',"
            + "'invoiceDate': '2023-07-01', 'invoiceAmount': 55.00, 'salerName': '上海测试交通有限公司'}]";
        // The chosen cards sit in eventArgs, a string inside a double-quoted string inside
        // single-quoted JSON, which is why they are escaped three levels deep. The third card,
        // gone, has no wxcard data.
        String chosen = "[{\\\"card_id\\\":\\\"c1\\\",\\\"encrypt_code\\\":\\\"e1\\\",\\\"app_id\\\":\\\"wx\\\"},"
            + "{\\\"card_id\\\":\\\"c2\\\",\\\"encrypt_code\\\":\\\"e2\\\",\\\"app_id\\\":\\\"wx\\\"},"
            + "{\\\"card_id\\\":\\\"gone\\\",\\\"encrypt_code\\\":\\\"e3\\\",\\\"app_id\\\":\\\"wx\\\"}]";
        JSONObject out = run(cards, "", String.format(HOME, "", "{'event': 'click', 'key': 'imageap_wxcard'},"
            + "{'event': 'customEvent', 'key': 'htmlap', 'eventName': 'wxcard', 'eventArgs': \"" + chosen + "\"},"
            + "{'event': 'child', 'formId': 'rim_mobile_check_list', 'plugin': 'kd.imc.rim.formplugin.query.InvoiceCheckListMobPlugin',"
            + " 'events': [{'event': 'click', 'key': 'bar_push'}]}"));

        JSONObject list = out.getJSONArray("children").getJSONObject(0);
        JSONArray rows = list.getJSONObject("entries").getJSONArray("entryentity");
        assertEquals("12345678", JSON.parseObject(rows.getJSONObject(0).getString("invoice_info")).getString("invoice_no"));
        // Only two rows appear: gone yields none, and c2 shows an error starting with code [0009].
        assertTrue(rows.getJSONObject(1).getString("error_info").startsWith("[0009]"), rows.getJSONObject(1).toString());
        assertEquals(2, rows.size());
        assertEquals(1, saved(out, "rim_invoice"));
        // Only the invoice that passed the check is pushed back.
        assertEquals(1, list.getJSONObject("returnData").getJSONArray("invoiceData").size());
        // 推送前加入的是首页的已选：首页的 indexPageId 为 MD5(er_dailyreimbursebill + B-1 + 1001)
        assertEquals("refresh", out.getJSONObject("pushed").getJSONArray("mob2be3da8d1b4d1a83dbe8371080917875").getString(0));
    }

    /**
     * J24：推送时查验不通过的票被拦下，进校验列表，导入的只有合规的；带 PC 端页面时把选中的发票 id 推给 PC 端，
     * PC 端页面已关闭时提示推送失败。
     */
    @Test
    void pushFiltersInvalidInvoicesOrSendsThemToThePc() {
        // Invoice 501 has check status 1 and 503 has status 0.
        String data = ",'rim_invoice': [" + invoice(18400000000501L, "12345678", "1") + ","
            + invoice(18400000000503L, "22334455", "0") + "]";
        // The selection arrives as a closedCallBack from the list page, with both ids mapped to
        // their amount, followed by the push click.
        String select = "{'event': 'closedCallBack', 'actionId': 'imageap_invoicelist', 'plain': true,"
            + " 'returnData': {'invoiceIds': {'18400000000501': 106.00, '18400000000503': 106.00}, 'attachIds': []}},"
            + "{'event': 'click', 'key': 'push_pc'}";
        // Without a fpzsPageId the push opens the verify list, which holds back 503. The import in
        // that child returns only 501.
        JSONObject out = run("", data, String.format(HOME, "", select + ",{'event': 'child', 'formId': 'rim_h5_inv_verify_list',"
            + " 'plugin': 'kd.imc.rim.formplugin.h5.H5InvoiceVerifyListPlugin', 'events': [{'event': 'click', 'key': 'import'}]}"));
        JSONObject verify = out.getJSONArray("formsShown").getJSONObject(0).getJSONObject("params");
        assertEquals("22334455", verify.getJSONArray("filterInvoice").getJSONObject(0).getString("invoice_no"));
        JSONArray imported = out.getJSONObject("returnData").getJSONArray("invoiceData");
        assertEquals(1, imported.size());
        assertEquals("12345678", imported.getJSONObject(0).getString("invoice_no"));

        // A PC-side view is created with a page id unique to each run. Passing it as fpzsPageId
        // together with a link key sends both ids to that link, with no filtering.
        FormShowParameter pc = new FormShowParameter();
        pc.setFormId("rim_fpzs_main");
        pc.setPageId("pc-" + System.nanoTime());
        Host.createView(pc);
        out = run("", data, String.format(HOME, ", 'fpzsPageId': '" + pc.getPageId() + "', 'linkKey': 'lk-1'", select));
        assertEquals("[推送成功]", texts(out).toString());
        JSONObject sent = JSON.parseObject(out.getJSONObject("pushed").getJSONArray("lk-1").getString(0));
        assertEquals("[\"18400000000501\",\"18400000000503\"]", sent.getJSONObject("data").getJSONArray("invoiceData").toString());

        // closed-page names no view that was created, so the push fails with the closed-page
        // message.
        out = run("", data, String.format(HOME, ", 'fpzsPageId': 'closed-page', 'linkKey': 'lk-1'", select));
        assertEquals("[推送失败：PC端页面已经关闭]", texts(out).toString());
    }

    /** J24：校验列表里删掉查验不通过的发票时，只挂在它上面的附件一并删除。 */
    @Test
    void deletingAFilteredInvoiceDeletesItsOwnAttachment() {
        // Attachment 703 has a single relation, to serial s503, the invoice being deleted.
        String data = ",'rim_invoice': [" + invoice(503, "22334455", "0") + "],"
            + "'rim_attach_relation': [{'id': 803, 'attach_id': 703, 'relation_type': '3', 'relation_id': 's503'}],"
            + "'rim_attach': [{'id': 703, 'attach_name': '行程单', 'attach_url': '/upload/h5/trip.png', 'attach_type': 2}]";
        // operation_1 opens the detail of the filtered invoice. The closedCallBack with returnData
        // delete then removes the invoice and the attachment tied only to it.
        JSONObject out = run("", data, "{'mobile': 'rim_h5_inv_verify_list', 'plugin': 'kd.imc.rim.formplugin.h5.H5InvoiceVerifyListPlugin',"
            + " 'params': {'importInvoice': [], 'filterInvoice': [" + invoice(503, "22334455", "0") + "]},"
            + " 'events': [{'event': 'click', 'key': 'operation_1'},"
            + " {'event': 'closedCallBack', 'actionId': 'rim_h5_inv_verify_detail', 'returnData': 'delete'}]}");

        assertEquals("[703]", out.getJSONObject("deleted").getJSONArray("rim_attach").toString());
    }

    /** J25：单据的发票与附件列表（合计、轮播）；已选发票里删掉一张后只剩另一张。 */
    @Test
    void billListsAndPickers() {
        // Bill B-7 relates to both invoices and to one attachment attached to s18400000000501.
        String data = ",'rim_invoice': [" + invoice(18400000000501L, "12345678", "1") + ","
            + invoice(18400000000504L, "00112233", "1") + "],"
            + "'rim_expense_relation': [{'id': 1, 'expense_id': 'B-7', 'entityid': 'er', 'serial_no': 's18400000000501'},"
            + "{'id': 2, 'expense_id': 'B-7', 'entityid': 'er', 'serial_no': 's18400000000504'}],"
            + "'rim_attach': [{'id': 18400000000701, 'attach_name': '出租车票', 'attach_url': '/upload/t/taxi.png', 'attach_type': 2}],"
            + "'rim_attach_relation': [{'id': 3, 'attach_id': '18400000000701', 'relation_type': '3',"
            + " 'relation_id': 's18400000000501', 'expense_id': 'B-7'}]";
        JSONObject out = run("", data, "{'mobile': 'rim_invoice_list_mobile', 'plugin': 'kd.imc.rim.formplugin.mobile.collect.InvoiceListMobilePlugin',"
            + " 'params': {'billId': 'B-7', 'entityId': 'er'}}");
        assertEquals(2, out.getJSONObject("entries").getJSONArray("entryentity").size());
        assertEquals("出租车票", out.getJSONObject("entries").getJSONArray("entryentity1").getJSONObject(0).getString("attach_name2"));
        // Worked total: 106.00 + 106.00 = 212.0.
        assertEquals(212.0, out.getJSONObject("model").getDoubleValue("sum_amount1"));
        assertEquals("共1张附件", out.getJSONObject("controls").getJSONObject("labelap11").getString("text"));

        // The selected list starts with 504 then 501. Row 1 is 501, which is deleted after the Yes
        // answer, so only 504 is left.
        out = run("", data, "{'mobile': 'rim_inv_selected_mobile', 'plugin': 'kd.imc.rim.formplugin.query.InvoiceSelectedMobilePlugin',"
            + " 'params': {'data': [18400000000504, 18400000000501], 'indexPageId': 'idx'}, 'events': ["
            + "{'event': 'selectRows', 'key': 'entryentity', 'rows': [1]}, {'event': 'click', 'key': 'operation'},"
            + "{'event': 'closedCallBack', 'actionId': 'deleteRecord', 'returnData': {'result': 'Yes'}, 'plain': true}]}");
        JSONArray left = out.getJSONObject("entries").getJSONArray("entryentity");
        assertEquals(1, left.size());
        assertEquals(18400000000504L, left.getJSONObject(0).getLongValue("id"));
    }
}
