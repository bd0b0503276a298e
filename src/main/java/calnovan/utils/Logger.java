package calnovan.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A named logger writing to the console.<br>
 * Levels: 0 errors only, 5 errors and information, 10 every request as well.
 */
public class Logger {
    private String name;
    private int level;

    public Logger(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void error(String msg) {
        System.err.println(line("ERROR", msg));
    }

    public void info(String msg) {
        if (level >= 5) {
            System.out.println(line("INFO", msg));
        }
    }

    private String line(String kind, String msg) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + name + "] "
            + kind + " " + msg;
    }
}
