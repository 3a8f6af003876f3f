// Stand-in for the host platform: one field of a form's or entity's metadata.
package kd.bos.host;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldMeta implements Serializable, IDataEntityProperty {
    public String key;
    /** text combo long int decimal boolean date basedata mulbasedata entry */
    public String type;
    /** target entity of a basedata field; "@field" takes it from that field's value */
    public String ref;
    public String f7;
    /** parent entry key, null on the header */
    public String entry;
    public String dflt;
    public String caption;
    /** rows an entry starts with on a new form */
    public int rows;

    @Override
    public String getName() {
        return key;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (type) {
            case "basedata": return DynamicObject.class;
            case "mulbasedata":
            case "entry": return DynamicObjectCollection.class;
            case "decimal": return BigDecimal.class;
            case "long": return Long.class;
            case "int": return Integer.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            default: return String.class;
        }
    }
}
