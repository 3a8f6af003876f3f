// Stand-in for the host platform: one field of a form's or entity's metadata.
package kd.bos.host;

import java.io.Serializable;

public class FieldMeta implements Serializable {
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
}
