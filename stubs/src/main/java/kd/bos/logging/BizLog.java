// Stand-in for the host platform's kd.bos API: the business log, written to standard error.
package kd.bos.logging;

public class BizLog {

    public static void log(String message) {
        System.err.println("[biz] " + message);
    }
}
