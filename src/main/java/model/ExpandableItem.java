/*
 * A list entry with a fixed id and title, and an expanded flag that starts false and changes only
 * through setExpanded.
 */
package model;

public class ExpandableItem {
    private int id;
    private String title;
    private boolean expanded;

    public ExpandableItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
