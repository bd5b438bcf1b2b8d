// 苍穹平台(Cosmic)的替身：列表的数据模型（最近一次取数的结果）。
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;

public class ListModel {
    private QueryResult queryResult = new QueryResult(new DynamicObjectCollection());

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(QueryResult queryResult) {
        this.queryResult = queryResult;
    }
}
