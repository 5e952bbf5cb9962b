/*
 * Holds a serializable list entry whose fields start as 0 and empty strings. The getters therefore
 * return non-null text until a setter is passed null.
 */
package app.cloudauth;

import java.io.Serializable;

/**
 *  An indexed list item with label and details String values.
 */
public class SerialItem implements Serializable
{
    private int index = 0;

    private String label = "";
    private String details = "";

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public String getDetails() {
        return details;
    }

    public void setLabel(String value) {
        label = value;
    }

    public void setIndex(int value) {
        index = value;
    }

    public void setDetails(String value) {
        details = value;
    }

}
