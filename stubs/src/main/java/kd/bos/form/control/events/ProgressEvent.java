// 苍穹平台(Cosmic)的替身：进度条的进度事件，插件设进度与文字（替身不发这个事件，设的值没有谁读）。
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    public ProgressEvent(Object source) {
        super(source);
    }

    /**
     * Ignored in this stub; on the platform this sets the progress bar value.
     */
    public void setProgress(int progress) {
    }

    public void setText(String text) {
    }
}
