// 苍穹平台(Cosmic)的替身：附件标记的监听。
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
}
