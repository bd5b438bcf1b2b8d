/*
 * Holds the state of a processing dialog: an id, messages shown in rotation, a show or end switch,
 * the rotation interval and the number of rotations. It has no behavior; values are read back
 * through its getters.
 */
package kd.imc.rim.common.service;

/**
 * 自定义控件中“处理中...”进度弹框的数据，由 DialogService 交给 CustomControl.setData
 */
public class Dialog {

    private String dialogId;
    /**
     * The setter stores the caller's array reference and the getter returns that same reference,
     * so later changes to the array show through.
     */
    private String[] content;// 提示内容，多条轮播
    private String show;// show 显示，end 关闭
    private int millisec;// 轮播间隔毫秒
    private int times;// 轮播次数

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String[] getContent() {
        return content;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public int getMillisec() {
        return millisec;
    }

    public void setMillisec(int millisec) {
        this.millisec = millisec;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
