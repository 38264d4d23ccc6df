/*
 * Holds a MoneyApiClient reference supplied through setClient.
 */
package ie.valdenia.moneysdk.service;

public class ServiceHolder {

    private MoneyApiClient client;

    public void setClient(MoneyApiClient client) {
        this.client = client;
    }
}
