// 苍穹平台(Cosmic)的替身：操作提示的级别。
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
