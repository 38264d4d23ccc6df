/*
 * Stores the base URL and user agent in MoneyService's static fields, overwriting any earlier
 * values, then builds a MoneyService from the version and host aliases.
 */
package ie.valdenia.moneysdk.service;

import java.util.Map;

public class ServiceRequestFactory {

    public static MoneyService createRequest(String baseUrl, String userAgent, String apiVersion, Map<String, String[]> apiHostAliases) {
        MoneyService.baseUrl = baseUrl;
        MoneyService.userAgent = userAgent;

        return new MoneyService(apiVersion, apiHostAliases);
    }
}
