/*
 * Tests a result row against a filter and expresses that filter as a query condition.
 */
package kd.swc.hsas.report.api;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

/**
 * 行结果集数据过滤器接口.
 * 
 */
public interface RowDataMatcher {
    
    public boolean match(Row data);
    
    public QFilter toQFilter();
    
    public String filterField();
}
