// 苍穹平台(Cosmic)的替身：线程池工厂，真实的执行器（守护线程）；任务带上提交者的请求上下文。
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    };
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(DAEMON);
    private static final ConcurrentLinkedQueue<Future<?>> PENDING = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger PARKED = new AtomicInteger();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        // name is ignored here; the platform uses it to identify the pool.
        return new ThreadPool(Executors.newFixedThreadPool(size, DAEMON));
    }

    public static void executeOnce(String name, Runnable task) {
        track(ONCE, () -> {
            task.run();
            return null;
        });
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    static <T> Future<T> track(ExecutorService executor, Callable<T> task) {
        RequestContext rc = RequestContext.get();
        Future<T> f = executor.submit(() -> {
            RequestContext.copyAndSet(rc);
            try {
                return task.call();
            } catch (Exception | Error e) {
                LOG.error("后台任务出错", e);
                throw e;
            }
        });
        PENDING.add(f);
        return f;
    }

    /**
     * 替身自有：有后台任务开始（+1）或不再（-1）挂起在外部服务的长轮询上。这样的任务等的是以后的脚本事件
     * （如手机端提交），awaitAll 不等它。
     */
    public static void parked(int delta) {
        PARKED.addAndGet(delta);
    }

    /** 替身自有：等到已提交的后台任务（包括任务中再提交的）都结束，或余下的都挂起在长轮询上。 */
    public static void awaitAll() {
        while (true) {
            PENDING.removeIf(Future::isDone);
            if (PENDING.size() <= PARKED.get()) {
                return;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
