// Stand-in for the host platform API (kd.bos): one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    String getString(String field);
}
