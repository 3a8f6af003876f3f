// Stand-in for the treasury base library (kd.tmc.fbp): chainable parameter map.
package kd.tmc.fbp.common.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamMap {
    private final Map<String, Object> params = new LinkedHashMap<>();

    public ParamMap put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
