// Stand-in for the platform's class: gives loggers that write through log4j.
package kd.bos.logging;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String msg, Object... args) {
                logger.info(msg + " " + Arrays.toString(args));
            }

            public void debug(String msg) {
                logger.debug(msg);
            }

            public void warn(String msg) {
                logger.warn(msg);
            }

            public void warn(String msg, Object... args) {
                Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                logger.warn(msg + " " + Arrays.toString(args), t);
            }

            public void error(String msg) {
                logger.error(msg);
            }

            public void error(String msg, Throwable t) {
                logger.error(msg, t);
            }

            public void error(String msg, Object... args) {
                Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                logger.error(msg + " " + Arrays.toString(args), t);
            }

            public void error(Throwable t) {
                logger.error(t.getMessage(), t);
            }

            public boolean isInfoEnabled() {
                return logger.isInfoEnabled();
            }

            public boolean isDebugEnabled() {
                return logger.isDebugEnabled();
            }
        };
    }
}
