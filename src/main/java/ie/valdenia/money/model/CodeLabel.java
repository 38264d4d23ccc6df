/*
 * Pairs an integer code with a text label; both are set only by the constructor, and no setters
 * exist.
 */
package ie.valdenia.money.model;

public class CodeLabel {
    private int code;
    private String label;

    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }
}
