// 苍穹平台(Cosmic)的替身：操作插件基类（服务端）。平台执行操作前由 onAddValidators 收集校验器。
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
