// 苍穹平台(Cosmic)的替身：日志接口（"{}" 占位符，末尾参数为异常时打印其堆栈），只含本项目调用的成员。
package kd.bos.logging;

public interface Log {

    void info(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable t);
}
