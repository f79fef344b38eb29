// Stand-in for the host platform's kd.bos API: a logger.
package kd.bos.logging;

public interface Log {

    void error(Throwable e);
}
