// Stand-in for the host platform API (kd.bos): marks a plug-in that listens to entry row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
