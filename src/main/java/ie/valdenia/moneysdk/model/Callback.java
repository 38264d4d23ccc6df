/*
 * Hooks for an operation's outcome: typed result, timeout, or error.
 */
package ie.valdenia.moneysdk.model;

public interface Callback<T> {

    void onResult(T result);

    void onTimeout();

    void onError(Error error, ErrorResponse errorResponse);
}
