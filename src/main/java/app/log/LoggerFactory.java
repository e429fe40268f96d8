/*
 * Builds a Logger for each class as an anonymous adapter. Every call goes to DiagLog.log with the
 * class's simple name in front of the message. Each is...Enabled check asks DiagLog for its level
 * at call time, so later level changes apply to loggers already made.
 */
package app.log;

import app.config.DiagLog;

/**
 * Loggers that hand on to DiagLog: trace and debug at 0, info at 3, warn at 4, error and fatal
 * at 5.
 */
public class LoggerFactory {

    public static Logger getLogger(final Class owner) {
        // A new instance on each call; it keeps only owner.
        return new Logger() {
            private boolean enabled(int level) {
                // With DiagLog at level 3, isInfoEnabled is true and isDebugEnabled is false.
                return level >= DiagLog.getLevel();
            }

            private void log(int level, Object message, Throwable t) {
                // The throwable may be null, as the one-argument methods pass; for class Foo the
                // text becomes "Foo: message".
                DiagLog.log(level, owner.getSimpleName() + ": " + message, t);
            }

            public boolean isDebugEnabled() { return enabled(0); }
            public boolean isInfoEnabled() { return enabled(3); }
            public boolean isWarnEnabled() { return enabled(4); }
            public boolean isErrorEnabled() { return enabled(5); }
            public boolean isTraceEnabled() { return enabled(0); }
            public boolean isFatalEnabled() { return enabled(5); }

            public void debug(Object message) { log(0, message, null); }
            public void error(Object message, Throwable t) { log(5, message, t); }
            public void info(Object message) { log(3, message, null); }
            public void warn(Object message, Throwable t) { log(4, message, t); }
            public void trace(Object message) { log(0, message, null); }
            public void fatal(Object message, Throwable t) { log(5, message, t); }

            public void error(Object message) { log(5, message, null); }
            public void debug(Object message, Throwable t) { log(0, message, t); }
            public void fatal(Object o) { log(5, o, null); }
            public void info(Object o, Throwable t) { log(3, o, t); }
            public void warn(Object o) { log(4, o, null); }
            public void trace(Object o, Throwable t) { log(0, o, t); }
        };
    }
}
