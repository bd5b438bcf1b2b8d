// 苍穹平台(Cosmic)的替身：表单上的控件。控件只是（视图, 标识）的句柄：设到控件上的属性与注册的监听都记在视图里。
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** 替身自有：记下设到本控件上的属性（未挂到视图上的控件不记）。 */
    protected void record(String property, Object value) {
        if (view instanceof FormView) {
            ((FormView) view).record(key, property, value);
        }
    }

    /** 替身自有：视图上记下的本控件的属性，没有为 null。 */
    protected Object recorded(String property) {
        return view instanceof FormView ? ((FormView) view).recorded(key, property) : null;
    }

    /** 替身自有：在视图上登记本控件的一个监听。 */
    protected void listen(String kind, Object listener) {
        if (view instanceof FormView) {
            ((FormView) view).listen(key, kind, listener);
        }
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        listen("click", listener);
    }
}
