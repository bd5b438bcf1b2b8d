// 苍穹平台(Cosmic)的替身：线程池，任务在提交者的请求上下文中运行。
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return ThreadPools.track(executor, task);
    }
}
