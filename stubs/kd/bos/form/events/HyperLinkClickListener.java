// Stand-in for the host platform API (kd.bos): listener of hyperlink clicks in lists and entries.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
