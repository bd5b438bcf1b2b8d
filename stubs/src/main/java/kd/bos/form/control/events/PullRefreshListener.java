// 苍穹平台(Cosmic)的替身：下拉刷新的监听（平台的方法名即 pullRefesh）。
package kd.bos.form.control.events;

public interface PullRefreshListener {

    void pullRefesh(PullRefreshEvent evt);
}
