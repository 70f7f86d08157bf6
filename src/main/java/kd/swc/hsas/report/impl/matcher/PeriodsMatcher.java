/*
 * Keeps only report rows whose calperiod.id is one of several chosen period ids. It uses an in
 * filter for the query or a set lookup for loaded rows. The nested Supplier collects the ids from
 * the target or source multi-select filter field into a new matcher.
 */
package kd.swc.hsas.report.impl.matcher;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.report.api.RowDataMatcher;
import kd.swc.hsas.report.api.RowDataMatcherSupplier;

/**
 * 薪酬期间过滤器
 */
public class PeriodsMatcher implements RowDataMatcher {

    /**
     * 期间字段
     */
    private static final String FIELD_CALPERIOD = "calperiod.id";

    /**
     * 薪酬期间集合
     */
    private Set<Long> periodIds;

    @Override
    public boolean match(Row row) {
        // With an empty selection the set is empty and no row matches.
        return periodIds.contains(row.getLong(FIELD_CALPERIOD));
    }

    @Override
    public QFilter toQFilter() {
        return new QFilter(FIELD_CALPERIOD, "in", periodIds);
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
            PeriodsMatcher matcher = new PeriodsMatcher();
            DynamicObjectCollection calPeriodsCollection = filterInfo.getDynamicObjectCollection("calperiodstar");
            // Collecting into a set drops repeated ids and makes each lookup in match a hash
            // lookup rather than a scan.
            matcher.periodIds = calPeriodsCollection.stream().map(ele -> ele.getLong("id")).collect(Collectors.toSet());
            return matcher;
        }

        @Override
        public RowDataMatcher srcMatcher(FilterInfo filterInfo) {
            PeriodsMatcher matcher = new PeriodsMatcher();
            DynamicObjectCollection calPeriodsCollection = filterInfo.getDynamicObjectCollection("calperiodssrc");
            matcher.periodIds = calPeriodsCollection.stream().map(ele -> ele.getLong("id")).collect(Collectors.toSet());
            return matcher;
        }
    }
}
