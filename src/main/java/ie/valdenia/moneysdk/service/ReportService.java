/*
 * Stores a MoneyApiClient through setMoneyApi; no request methods are declared.
 */
package ie.valdenia.moneysdk.service;

public class ReportService {

    /**
     * MoneyApi Client
     */
    private MoneyApiClient moneyApi;

    public void setMoneyApi(MoneyApiClient moneyApi) {
        this.moneyApi = moneyApi;
    }
}
