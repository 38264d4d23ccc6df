/*
 * Keeps a MoneyApiClient set by setMoneyApi and declares no request methods.
 */
package ie.valdenia.moneysdk.service;

public class TransactionService {

    /**
     * MoneyApi Client
     */
    private MoneyApiClient moneyApi;

    public void setMoneyApi(MoneyApiClient moneyApi) {
        this.moneyApi = moneyApi;
    }
}
