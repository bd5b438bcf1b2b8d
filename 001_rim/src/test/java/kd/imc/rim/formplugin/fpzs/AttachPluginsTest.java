/*
 * Writes two files to a temp directory and opens the receipt assistant with two attachment types
 * defined. It uploads the files in two separate events on the upload child and submits. It then
 * selects grid row 1, edits its name and category, and checks the grid row and both stored
 * rim_attach records.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.formplugin.collector.Desk;
import standin.Store;

/** J9 收票助手的附件：多附件上传页把面板里的文件按上传先后交回，助手存为 rim_attach；附件编辑页改名称与分类。 */
class AttachPluginsTest {

    @Test
    void uploadedAttachmentIsSavedThenEdited(@TempDir Path dir) throws Exception {
        // Contents are arbitrary. The base file name, such as "hotel", becomes the attachment
        // name.
        Files.writeString(dir.resolve("hotel.png"), "酒店水单");
        Files.writeString(dir.resolve("contract.pdf"), "合同");
        // The first argument is extra bdm_attach_type data, the second is the run with nested
        // child-form events, and the third is the directory the uploaded file names resolve in.
        JSONObject r = Desk.run("\"bdm_attach_type\": [{\"id\": 1503640633833994240, \"name\": \"其他附件\", \"simplify_name\": \"其他\"},"
            + "{\"id\": 2, \"name\": \"合同\", \"simplify_name\": \"合同\"}]", """
            {"form": "rim_fpzs_main", "plugin": "kd.imc.rim.formplugin.fpzs.FpzsMainPlugin", "params": {"orgId": 1}, "events": [
              {"event": "click", "key": "add_attach"},
              {"event": "child", "formId": "rim_attach_upload", "plugin": "kd.imc.rim.formplugin.fpzs.AttachUploadPlugin", "events": [
                {"event": "upload", "key": "attachmentpanelap", "files": ["hotel.png"]},
                {"event": "upload", "key": "attachmentpanelap", "files": ["contract.pdf"]},
                {"event": "click", "key": "submitbutton"}]},
              {"event": "selectRows", "key": "attach_grid_entry", "rows": [1]},
              {"event": "itemClick", "key": "edit_attach", "operationKey": "edit_attach"},
              {"event": "child", "formId": "rim_fpzs_attach_edit", "plugin": "kd.imc.rim.formplugin.fpzs.FpzsEditAttachPlugin",
               "basedata": {"attach_category": "bdm_attach_type"}, "events": [
                {"event": "propertyChanged", "field": "attach_name", "value": "采购合同"},
                {"event": "propertyChanged", "field": "attach_category", "value": 2},
                {"event": "click", "key": "submitbutton"}]}]}""", dir);

        // Row 1 is contract.pdf, because rows follow upload order. It is the selected row, so it
        // carries the edited name.
        assertEquals("采购合同", r.getJSONObject("entries").getJSONArray("attach_grid_entry").getJSONObject(1).getString("attach_name"));
        // Store order follows upload order, so index 0 is hotel.png and index 1 is contract.pdf.
        DynamicObject hotel = Store.records("rim_attach").get(0);
        DynamicObject contract = Store.records("rim_attach").get(1);
        assertEquals("hotel", hotel.getString("attach_name"));
        // The png and the pdf are stored with different attach_type values, 2 and 1.
        assertEquals(2, hotel.getInt("attach_type"));
        // The stored URL must resolve to an existing file in the attachment file service.
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(hotel.getString("attach_url")));
        assertEquals("采购合同", contract.getString("attach_name"));
        assertEquals(1, contract.getInt("attach_type"));
        // The category is id 2, the basedata value chosen in the edit form.
        assertEquals(2L, contract.getLong("attach_category.id"));
    }
}
