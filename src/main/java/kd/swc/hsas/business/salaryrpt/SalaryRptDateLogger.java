/*
 * Times labelled steps. logStart stores the current milliseconds under a label, and logEnd removes
 * the label and logs the elapsed time. Calling logStart again before logEnd overwrites the start.
 * A logEnd with no stored start logs only the label.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 报表耗时日志：记录同一标签的 logStart 与 logEnd 之间的毫秒数。
 */
public class SalaryRptDateLogger {

    private final Log log;

    /**
     * A concurrent map, so threads may time different labels at the same time.
     */
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>(16);

    public SalaryRptDateLogger(Log log) {
        this.log = log;
    }

    public SalaryRptDateLogger(Class<?> clazz) {
        this(LogFactory.getLog(clazz));
    }

    public void logStart(String label) {
        startTimes.put(label, System.currentTimeMillis());
    }

    public void logEnd(String label) {
        Long start = startTimes.remove(label);
        if (start == null) {
            log.info("[salrpt] {} end", label);
        } else {
            log.info("[salrpt] {} cost {} ms", label, System.currentTimeMillis() - start);
        }
    }
}
