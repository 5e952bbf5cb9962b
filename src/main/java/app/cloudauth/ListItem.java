/*
 * Holds one list entry whose values anyone can read but only this package or subclasses can set.
 * Unset fields read as null, or 0 for the index.
 */
package app.cloudauth;

/**
 *  An indexed list item with label, details and summary String values.
 */
public class ListItem
{
    private String label;

    private int    index;

    private String details;
    private String summary;

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public String getDetails() {
        return details;
    }

    public String getSummary() {
        return summary;
    }

    protected void setLabel(String value) {
        label = value;
    }

    protected void setIndex(int value) {
        index = value;
    }

    protected void setDetails(String value) {
        details = value;
    }

    protected void setSummary(String value) {
        summary = value;
    }

}
