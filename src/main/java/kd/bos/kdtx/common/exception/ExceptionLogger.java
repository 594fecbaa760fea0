/*
 * Static shortcuts that fetch the logger for the given class on every call and forward a debug
 * message with its arguments, or an error with its throwable.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.logging.LogFactory;

public class ExceptionLogger {

    public static void debug(Class<?> clazz, String format, Object... args) {
        LogFactory.getLog(clazz).debug(format, args);
    }

    public static void error(Class<?> clazz, String message, Throwable e) {
        LogFactory.getLog(clazz).error(message, e);
    }
}
