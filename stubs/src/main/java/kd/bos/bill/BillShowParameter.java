// 苍穹平台(Cosmic)的替身：打开单据的参数（单据主键、状态）；替身不打开单据，设的值没有谁读。
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    public void setPkId(Object pkId) {
    }

    public void setStatus(OperationStatus status) {
    }
}
