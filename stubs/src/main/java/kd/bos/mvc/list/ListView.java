// 苍穹平台(Cosmic)的替身：列表视图，列出的单据为其单据编码。
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    public ListView(ListShowParameter parameter) {
        super(parameter);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
