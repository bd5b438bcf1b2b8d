/*
 * Runs the sign-by-bill flow end to end. A barcode cover carrying a bill number and the QR image
 * of the second registry invoice are fed to the form as two scanner pages, then recognised and
 * checked, and both rows are signed together. The signed state and the bill-to-invoice relation
 * are then read back from the store.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.threads.ThreadPools;
import standin.Host;
import standin.Store;

/** J15 按单签收（许可之后）：扫描单据封面与发票，识别查验后封面下挂发票，勾选签收。 */
class InvSignByExpensePluginTest {

    @Test
    void scannedCoverAndInvoiceAreSignedAsOneExpenseBill(@TempDir Path dir) throws Exception {
        Desk.open(null);
        Desk.coverImage(dir, "BX-2023-001");
        Desk.invoiceImage(dir);
        // Maps the URLs carried by the scanner events to the files just written in dir.
        Host.attachments(JSONObject.parseObject("{\"/scan/cover.png\": \"cover.png\", \"/scan/invoice.png\": \"invoice.png\"}"), dir);
        FormView view = Desk.form("rim_inv_sign_by_expense", null, InvSignByExpensePlugin.class);
        String[] pages = {"cover.png", "invoice.png"};
        for (int i = 0; i < pages.length; i++) {
            // The page index starts at 1 and follows the order of pages, cover first.
            Desk.custom(view, "custom_scanner", "scanner_success",
                Map.of("data", Map.of("url", "/scan/" + pages[i], "name", pages[i], "index", i + 1)));
        }
        // imagesNum is sent as a string and matches the two pages sent above.
        Desk.custom(view, "custom_scanner", "scanner_uploadFinish", Map.of("data", Map.of("imagesNum", "2")));
        Desk.custom(view, "progressBar_customcontrol", "dialog", "scanner");
        assertEquals("cover", view.getModel().getValue("image_type", 0));
        assertEquals("12345678", view.getModel().getValue("invoice_no", 1));
        // Clicks the cover row before select_edit; the last form shown afterwards is the expense
        // bill editor.
        Desk.fire(view, "{\"event\": \"entryRowClick\", \"key\": \"treeEntryEntity\", \"row\": 0}", dir);
        view.invokeOperation("select_edit");
        assertEquals("rim_expense_edit", view.shownForms().get(view.shownForms().size() - 1).getFormId());

        Desk.fire(view, "{\"event\": \"selectRows\", \"key\": \"treeEntryEntity\", \"rows\": [0, 1]}", dir);
        view.invokeOperation("invoice_sign_list");
        ThreadPools.awaitAll();
        // The second message carries the sign summary: one bill and one invoice.
        assertTrue(Desk.result(view).getJSONArray("messages").getJSONObject(1).getString("text").startsWith("成功签收：共计单据1份，发票1份"));
        // Signed rows leave the tree, so the entry ends empty.
        assertEquals(0, view.getModel().getEntryRowCount("treeEntryEntity"));
        DynamicObject invoice = Store.records("rim_invoice").stream().filter(r -> "12345678".equals(r.getString("invoice_no")))
            .findFirst().get();
        assertEquals("1", invoice.getString("original_state"));
        assertEquals("BX-2023-001", Store.records("rim_expense_relation").get(0).getString("expense_num"));
        assertEquals(invoice.getString("serial_no"), Store.records("rim_expense_relation").get(0).getString("serial_no"));
    }
}
