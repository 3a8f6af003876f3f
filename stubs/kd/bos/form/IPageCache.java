// Stand-in for the host platform API (kd.bos): text values a form keeps while it is open.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
