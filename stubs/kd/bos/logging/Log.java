// Stand-in for the host platform API (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg, Throwable e);
}
