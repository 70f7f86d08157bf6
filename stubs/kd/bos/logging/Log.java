// Stand-in for the host platform's log: "{}" placeholders filled from the arguments in order; a
// trailing Throwable that fills no placeholder is logged as the record's exception.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(String msg, Object... args) {
        log(Level.FINER, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    /**
     * The platform log writes info at the info level, but this stub sends info to FINE and debug
     * to FINER, which the default java.util.logging setup does not print.
     */
    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        String rest = String.valueOf(msg);
        int used = 0;
        for (int at = rest.indexOf("{}"); at >= 0 && used < args.length; at = rest.indexOf("{}")) {
            text.append(rest, 0, at).append(args[used++]);
            rest = rest.substring(at + 2);
        }
        text.append(rest);
        Throwable thrown = used < args.length && args[args.length - 1] instanceof Throwable
            ? (Throwable) args[args.length - 1] : null;
        logger.logp(level, logger.getName(), null, text.toString(), thrown);
    }
}
