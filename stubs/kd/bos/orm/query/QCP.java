// Stand-in for the host platform API (kd.bos): filter operators.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String large_than = ">";
    public static final String in = "in";
}
