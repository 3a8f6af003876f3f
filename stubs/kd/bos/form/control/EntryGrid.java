// Stand-in for the host platform API (kd.bos): the grid showing an entry.
package kd.bos.form.control;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private final Map<Integer, String> rowBackcolors = new TreeMap<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }
}
