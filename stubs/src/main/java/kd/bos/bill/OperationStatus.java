// 苍穹平台(Cosmic)的替身：单据的状态（新增、修改、查看）。
package kd.bos.bill;

public enum OperationStatus {
    /**
     * This stub has no EDIT, which the platform's enum also has.
     */
    ADDNEW, VIEW
}
