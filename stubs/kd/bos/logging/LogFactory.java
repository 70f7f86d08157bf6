// Stand-in for the host platform's log factory, handing on to java.util.logging.
package kd.bos.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log.info is written at FINE and debug at FINER, so by default only warn and error show (on
 * stderr). Run with {@code -Dkd.log.level=FINE} (or FINER, ALL) to see the plug-ins' info logs on
 * stderr, or configure the logger "kd" through java.util.logging as usual.
 */
public final class LogFactory {

    /** Held strongly: java.util.logging keeps loggers only weakly. */
    private static final Logger ROOT = Logger.getLogger("kd");

    static {
        String level = System.getProperty("kd.log.level");
        if (level != null && !level.isEmpty()) {
            Level parsed = Level.parse(level.trim().toUpperCase());
            ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(parsed);
            ROOT.setLevel(parsed);
            ROOT.addHandler(handler);
            ROOT.setUseParentHandlers(false);
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
