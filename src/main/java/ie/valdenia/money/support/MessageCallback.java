package ie.valdenia.money.support;

/**
 * Receives one string message.
 */
public interface MessageCallback {

    void onMessage(String message);

}
