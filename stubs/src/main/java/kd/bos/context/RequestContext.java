// 苍穹平台(Cosmic)的替身：本次运行的请求上下文（租户、账套、用户、组织），按线程保存，子线程继承。
package kd.bos.context;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    /**
     * These tenant, account, user and URL values are fixed in the stub. On the platform they come
     * from each request's logged-in session.
     */
    private String tenantId = "t1";
    private String accountId = "a1";
    private String userId = "1";
    private String userName = "standin";
    private long orgId;
    private String traceId = Long.toHexString(System.nanoTime());
    private String globalSessionId = "session-" + Long.toHexString(System.nanoTime());
    private String clientFullContextPath = "http://127.0.0.1/ierp/";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** 以 rc 的副本作为当前线程的上下文。 */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.userId = userId;
        c.userName = userName;
        c.orgId = orgId;
        c.traceId = traceId;
        c.globalSessionId = globalSessionId;
        c.clientFullContextPath = clientFullContextPath;
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
