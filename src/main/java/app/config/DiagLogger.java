/*
 * Appends timestamped lines to a UTF-8 log file. Nothing is written until start() opens the writer
 * and creates the directory if needed. close() drops the writer, and a later start() reopens the
 * same file in append mode. The writing methods and the enabled flag are guarded by the instance
 * lock, so threads may share one logger.
 */
package app.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to the file "file".log in directory "name". A line is written when its level
 * is at or above the logger's level and the logger is enabled.
 */
public class DiagLogger {

    private final String name;
    private final String file;
    private final int level;
    private boolean enabled = true;
    private Class owner;
    /**
     * Null before start, after close or when opening failed; every log call is then dropped
     * without error.
     */
    private PrintWriter writer;

    public DiagLogger(String name, String file, int level) {
        this.name = name;
        this.file = file;
        this.level = level;
    }

    public DiagLogger(String file, int level) {
        this(".", file, level);
    }

    public DiagLogger(String file) {
        this(file, 3);
    }

    public void attach(Class owner) {
        this.owner = owner;
    }

    public synchronized void start() {
        if (writer != null) {
            return;
        }
        try {
            File dir = new File(name);
            dir.mkdirs();
            // Append mode keeps earlier lines, and auto-flush makes each println reach the file at
            // once.
            writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, file + ".log"), true), "UTF-8"), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    public int getLevel() {
        return level;
    }

    public synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    public void log(int level, String text) {
        log(level, text, (String) null);
    }

    public synchronized void log(int level, String text, String detail) {
        // With level 3, log(2, ...) is dropped while log(3, ...) and log(5, ...) are written.
        if (!enabled || level < this.level || writer == null) {
            return;
        }
        // Gives a timestamp, then "[3] Owner text detail"; the owner name appears only after
        // attach and the detail only when non-null.
        writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] "
                + (owner == null ? "" : owner.getSimpleName() + " ") + text + (detail == null ? "" : " " + detail));
    }

    public synchronized void log(int level, String text, Throwable ex) {
        // The message line goes first, then the stack trace under the same checks; the lock is
        // reentrant, so the nested call does not block.
        log(level, text);
        if (enabled && level >= this.level && writer != null && ex != null) {
            ex.printStackTrace(writer);
        }
    }
}
