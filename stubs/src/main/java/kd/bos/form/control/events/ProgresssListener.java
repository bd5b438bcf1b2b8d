// 苍穹平台(Cosmic)的替身：进度条的监听（平台的类名即 ProgresssListener）。
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
