/*
 * Three no-argument callbacks for three separate events.
 */
package ie.valdenia.money.support;

public interface EventCallbacks {
    void onFirstEvent();
    void onSecondEvent();
    void onThirdEvent();
}
