/*
 * Answers five HTTP actions, each by logging a fixed message and writing a constant JSON body with
 * errcode 0000 and a success description; none reads the request beyond test's expenseId, and none
 * touches stored data.
 */
package kd.imc.rim.actions;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExpenseAction {

    private static Log logger = LogFactory.getLog(ExpenseAction.class);

    /**
     * Reads the optional expenseId parameter only to put it in the log line; a missing parameter
     * logs as null and the reply is unchanged.
     */
    public void test(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String expenseId = request.getParameter("expenseId");
        logger.info("请求外部接口test:" + expenseId);
        ActionUtil.writeResponseJson(response, "{\"errcode\":\"0000\",\"description\":\"自定义返回测试成功\"}");
    }

    public void save(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("外部接口调用-保存单据...");
        ActionUtil.writeResponseJson(response, "{\"errcode\":\"0000\",\"description\":\"保存单据成功\"}");
    }

    /**
     * Unlike the other methods, del carries the AllowGuest annotation; its body follows the same
     * log-and-reply pattern.
     */
    @AllowGuest
    public void del(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("外部接口调用-删除单据...");
        ActionUtil.writeResponseJson(response, "{\"errcode\":\"0000\",\"description\":\"删除单据成功\"}");
    }

    public void invoiceCheck(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("外部接口调用-发票查验...");
        ActionUtil.writeResponseJson(response, "{\"errcode\":\"0000\",\"description\":\"发票查验成功\"}");
    }

    public void invoicequery(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.info("外部接口调用-查询发票...");
        ActionUtil.writeResponseJson(response, "{\"errcode\":\"0000\",\"description\":\"查询发票成功\"}");
    }

}
