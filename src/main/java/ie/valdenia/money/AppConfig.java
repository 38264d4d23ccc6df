/*
 * Holds the session app context used app-wide, set to the consumer context.
 */
package ie.valdenia.money;

import ie.valdenia.moneysdk.Session;

public class AppConfig {
    public static final Session.AppContext appContext = Session.AppContext.CONSUMER;
}
