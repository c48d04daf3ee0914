/*
 * Both the constructor and the synchronized log method have empty bodies, so every message is
 * discarded.
 */
package app.print;

public class Logger {
    public Logger(String name) {
    }

    public synchronized void log(String format, Object... args) {
    }
}
