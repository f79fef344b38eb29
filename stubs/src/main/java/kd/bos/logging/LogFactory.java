// Stand-in for the host platform's kd.bos API: gives a logger writing to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return e -> System.err.println("[" + cls.getSimpleName() + "] " + e);
    }
}
