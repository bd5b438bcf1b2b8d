/*
 * Collects the files uploaded in an attachment panel and, on submit, returns them to the parent
 * form in upload order. registerListener wires the submit and cancel buttons for clicks and the
 * panel for mark and upload events. Each attachment's uid carries a number after its last hyphen,
 * and that number orders the entries sent back under uploadUrls. The form closes after any click
 * unless no entry yields such a number.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class AttachUploadPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {

    /**
     * 日志记录
     */
    private static Log logger = LogFactory.getLog(AttachUploadPlugin.class);

    private static final String KEY_ATTACHMENTPANEL = "attachmentpanelap";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        Button submitbutton = (Button) this.getView().getControl("submitbutton");
        submitbutton.addClickListener(this);
        Button buttonap1 = (Button) this.getView().getControl("cancel");
        buttonap1.addClickListener(this);
        AttachmentPanel panel = (AttachmentPanel) this.getView().getControl(KEY_ATTACHMENTPANEL);
        panel.addMarkListener(this);
        panel.addUploadListener(this);
    }
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if("submitbutton".equals(control.getKey())){
            AttachmentPanel panel = (AttachmentPanel) this.getControl(KEY_ATTACHMENTPANEL);
            // An empty panel sends nothing back but still reaches the close at the end.
            List<Map<String, Object>> attachInfos = panel.getAttachmentData();
            if(!CollectionUtils.isEmpty(attachInfos)){
                Map<String, Object> customParams = new HashMap<>(1);
                JSONArray fileArray = new JSONArray();
                //由于attachInfos不一定按照上传顺序排列 因此需要重新使得其按照上传顺序排列 重命名的方式
                //即取出uuid，将其拆分，截取出最后的相对序号，通过序号，排序，将附件信息按照上传时排序
                Map<Integer, Object> attachOrderMap = new LinkedHashMap<>(8);
                List<Integer> sortedKey = new ArrayList<>(8);
                for(Object attachInfo : attachInfos){
                    if (attachInfo == null) {
                        continue;
                    }
                    Map<String, Object> attach = (Map<String, Object>) attachInfo;
                    String uid = (String) attach.get("uid");
                    if (StringUtils.isEmpty(uid)) {
                        continue;
                    }
                    // The text after the last hyphen is the sort number: a uid ending "-12" sorts
                    // as 12, and a uid with no hyphen gives lastIndexOf -1, so the whole uid is
                    // parsed.
                    String sortStr = uid.substring(uid.lastIndexOf('-') + 1);
                    if (StringUtils.isEmpty(sortStr)) {
                        continue;
                    }
                    int sort = 0;
                    try {
                        // Entries whose suffix is not an integer, such as "-a", are skipped
                        // instead of failing the submit.
                        sort = Integer.parseInt(sortStr);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    attachOrderMap.put(sort, attachInfo);
                    sortedKey.add(sort);
                }
                // If no entry produced a number, the method returns here without returning data
                // and without closing the form.
                if(CollectionUtils.isEmpty(attachOrderMap) || CollectionUtils.isEmpty(sortedKey)){
                    return;
                }
                // Sorting the keys ascending, for example 7, 3, 5 into 3, 5, 7, gives the array
                // its upload order; the map supplies the entry for each key.
                Collections.sort(sortedKey);
                for(Integer sortKey : sortedKey){
                    fileArray.add(attachOrderMap.get(sortKey));
                }
                customParams.put("uploadUrls", fileArray);
                this.getView().returnDataToParent(customParams);
            }
        }else if("cancel".equals((control.getKey()))) {
            
        }
        // Reached after cancel, after any other click on a registered button, and after a submit
        // that returned data.
        this.getView().close();
    }

    

  
}
