// 苍穹平台(Cosmic)的替身：附件面板。已上传的附件（名称、地址...）记在视图上，"attachmentData"。
package kd.bos.form.control;

import java.util.ArrayList;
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

    public void addMarkListener(AttachmentMarkListener listener) {
        listen("attachmentMark", listener);
    }

    public void addUploadListener(UploadListener listener) {
        listen("upload", listener);
    }
}
