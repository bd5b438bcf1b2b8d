// 苍穹平台(Cosmic)的替身：删除操作：列表中删除选中的单据（按列表的单据编码）。
package kd.bos.form.operate;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class Delete extends FormOperate {

    public Delete(String operateKey) {
        super(operateKey);
    }

    @Override
    public void execute(IFormView view, OperationResult result) {
        if (!(view instanceof IListView)) {
            return;
        }
        Object[] pks = ((IListView) view).getSelectedRows().getPrimaryKeyValues();
        String entity = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), pks);
    }
}
