// 苍穹平台(Cosmic)的替身：调度任务的消息处理（任务运行时收到的停止等消息）。
package kd.bos.schedule.api;

public interface MessageHandler {
}
