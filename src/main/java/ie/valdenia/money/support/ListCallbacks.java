/*
 * Receives string list contents to replace, append to or clear.
 */
package ie.valdenia.money.support;

import java.util.List;

public interface ListCallbacks
{
    void setItems(List<String> items);
    void addItems(List<String> items);
    void clearItems();
}
