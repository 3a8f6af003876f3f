// Stand-in for the host platform API (kd.bos): loggers writing to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO " + cls.getSimpleName() + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable e) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + msg + " " + e);
            }
        };
    }
}
