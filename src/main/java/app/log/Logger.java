/*
 * Declares a logging contract with six level checks and, for each of the six levels, a
 * message-only method and a message-with-throwable method, so callers can test a level before
 * building a costly message.
 */
package app.log;

public interface Logger {
        public boolean isDebugEnabled();
        public boolean isInfoEnabled();
        public boolean isWarnEnabled();
        public boolean isErrorEnabled();
        public boolean isTraceEnabled();
        public boolean isFatalEnabled();

        public void debug(Object message);
        public void error(Object message, Throwable t);
        public void info(Object message);
        public void warn(Object message, Throwable t);
        public void trace(Object message);
        public void fatal(Object message, Throwable t);

        /**
         * This second group gives each level its other form, so every level has both a plain and a
         * throwable variant.
         */
        public void error(Object message);
        public void debug(Object message, Throwable t);
        public void fatal( Object o );
        public void info( Object o, Throwable t );
        public void warn( Object o );
        public void trace( Object o, Throwable t );
}
