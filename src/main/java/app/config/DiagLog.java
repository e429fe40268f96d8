/*
 * Keeps one DiagLogger in a static field that every call in the program shares. Callers either
 * supply a logger through setLogger or build one through an init variant. Each of these paths
 * attaches DiagLog.class and then starts the logger before it is used. The log methods build the
 * default logger on first use if none exists, while the getters only report fallback values.
 */
package app.config;

/**
 * Static access to a shared DiagLogger; the log methods create a default
 * logger on first use when none has been set.
 */
public class DiagLog {

    /**
     * Stays null until setLogger, an init method or the first log call assigns it.
     */
    private static DiagLogger logger;

    /**
     * Unsynchronized, and it returns null when no logger has been set yet.
     */
    public static DiagLogger getLogger() {
        return logger;
    }

    public static synchronized void setLogger(DiagLogger logger) {
        DiagLog.logger = logger;
        logger.attach(DiagLog.class);
        logger.start();
    }

    public static synchronized void init(String name, String file, int level) {
        logger = new DiagLogger(name, file, level);
        logger.attach(DiagLog.class);
        logger.start();
    }

    public static synchronized void init(String file, int level) {
        logger = new DiagLogger(file, level);
        logger.attach(DiagLog.class);
        logger.start();
    }

    public static synchronized void init(String file) {
        logger = new DiagLogger(file);
        logger.attach(DiagLog.class);
        logger.start();

    }

    public static synchronized void initDefault() {
        logger = new DiagLogger("GscDiag");
        logger.attach(DiagLog.class);
        logger.start();
    }

    /**
     * Answers with a fallback name instead of creating a logger, unlike the log methods.
     */
    public static synchronized String getName() {
        return logger == null ? "GscDiag" : logger.getName();
    }

    /**
     * With no logger this reports level 3 and creates nothing.
     */
    public static synchronized int getLevel() {
        return logger == null ? 3 : logger.getLevel();
    }

    public static synchronized String getFile() {
        return logger == null ? null : logger.getFile();
    }

    public static synchronized void close() {
        if (logger != null) {
            logger.close();
        }
    }

    /**
     * The null check and initDefault run under the class lock, so concurrent first calls build
     * only one default logger.
     */
    public static synchronized void log(int level, String stuff, String detail) {
        if (logger == null) {
            initDefault();
        }
        logger.log(level, stuff, detail);
    }

    public static synchronized void log(int level, String content) {
        if (logger == null) {
            initDefault();
        }
        logger.log(level, content);

    }

    public static synchronized void log(int level, String content, Throwable ex) {
        if (logger == null) {
            initDefault();
        }
        logger.log(level, content, ex);

    }

}
