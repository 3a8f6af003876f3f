// Stand-in for the host platform API (kd.bos): supplies the rows of a list.
package kd.bos.mvc.list;

public class ListDataProvider {
}
