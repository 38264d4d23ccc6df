/*
 * Mutable holder for two name parts, set separately and joined on demand.
 */
package ie.valdenia.money.model;

public class FullName {
    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    /**
     * Joins the parts with one space; an unset part appears as the text "null", because string
     * concatenation renders null references that way.
     */
    public String getFullName() {
        return getFirst() + " " + getSecond();
    }
}
