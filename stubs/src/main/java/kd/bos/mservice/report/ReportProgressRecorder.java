// 苍穹平台(Cosmic)的替身：报表取数的进度记录，记着报表页面的 pageId（项目代码经反射读这个字段）。
package kd.bos.mservice.report;

public class ReportProgressRecorder {
    private final String pageId;

    public ReportProgressRecorder(String pageId) {
        this.pageId = pageId;
    }
}
