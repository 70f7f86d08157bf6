/*
 * Keeps only report rows whose calperiod.id equals one chosen period id. It does this either as a
 * query filter or by checking rows already loaded. The nested Supplier reads the period object
 * from the target or source filter field and stores its id in a new matcher.
 */
package kd.swc.hsas.report.impl.matcher;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.report.api.RowDataMatcher;
import kd.swc.hsas.report.api.RowDataMatcherSupplier;

/**
 * 薪酬期间过滤器
 */
public class PeriodMatcher implements RowDataMatcher {


    /**
     * 期间字段
     */
    private static final String FIELD_CALPERIOD = "calperiod.id";

    /**
     * 期间ID
     */
    private Long periodId;


    @Override
    public boolean match(Row row) {
        // nullSafeEquals compares the boxed ids by value, so two equal Long objects match even
        // when they are different instances.
        return ObjectUtils.nullSafeEquals(periodId, row.getLong(FIELD_CALPERIOD));
    }

    @Override
    public QFilter toQFilter() {
        return new QFilter(FIELD_CALPERIOD, "=", periodId);
    }

    @Override
    public String filterField() {
        return FIELD_CALPERIOD;
    }

    /**
     * 按薪酬期间过滤
     */
    public static class Supplier implements RowDataMatcherSupplier {

        @Override
        public RowDataMatcher tarMatcher(FilterInfo filterInfo) {
            PeriodMatcher matcher = new PeriodMatcher();
            DynamicObject calPeriod = filterInfo.getDynamicObject("calperiodtar");
            // The filter must hold a period object here, since its id is read without a null
            // check.
            matcher.periodId = calPeriod.getLong("id");
            return matcher;
        }

        @Override
        public RowDataMatcher srcMatcher(FilterInfo filterInfo) {
            PeriodMatcher matcher = new PeriodMatcher();
            DynamicObject calPeriod = filterInfo.getDynamicObject("calperiodsrc");
            matcher.periodId = calPeriod.getLong("id");
            return matcher;
        }
    }
}
