// 苍穹平台(Cosmic)的替身：附件面板。已上传的附件（名称、地址...）记在视图上，"attachmentData"。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        Object data = recorded("attachmentData");
        return data instanceof List ? (List<Map<String, Object>>) data : new ArrayList<>();
    }

    /** 替身自有：面板收下一个上传的文件（uid 同平台为 rc-upload-时间-序号，序号按上传先后）。 */
    public void uploaded(String name, String url, long size) {
        List<Map<String, Object>> data = new ArrayList<>(getAttachmentData());
        Map<String, Object> attach = new LinkedHashMap<>();
        attach.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + (data.size() + 1));
        attach.put("name", name);
        attach.put("url", url);
        attach.put("size", size);
        attach.put("type", name.substring(name.lastIndexOf('.') + 1));
        attach.put("status", "success");
        data.add(attach);
        record("attachmentData", data);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        listen("attachmentMark", listener);
    }

    public void addUploadListener(UploadListener listener) {
        listen("upload", listener);
    }
}
