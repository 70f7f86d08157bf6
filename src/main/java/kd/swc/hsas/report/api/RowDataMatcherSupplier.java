/*
 * Looks up, per period way, an extension that builds the target and source row matchers from
 * report filter info.
 */
package kd.swc.hsas.report.api;

import kd.bos.entity.report.FilterInfo;
import kd.bos.extension.ExtensionFactory;

/**
 * RowDataMatcher提供者
 * 
 */
public interface RowDataMatcherSupplier {
    public static final ExtensionFactory<RowDataMatcherSupplier> FACTORY = ExtensionFactory.getExtensionFacotry(RowDataMatcherSupplier.class);
    
    public static RowDataMatcherSupplier byPeriodWay(String periodWay) {
        // The extension name is the fixed prefix joined directly with the period way.
        return FACTORY.getExtension("RowDataMatcherSupplier_" + periodWay);
    }
    
    public RowDataMatcher tarMatcher(FilterInfo filter);
    
    public RowDataMatcher srcMatcher(FilterInfo filter);
}
