/*
 * Manages a user's bill-pay service-provider links through the shared MoneyApiClient: listing
 * providers, reading their field definitions and payment plans, adding, updating and deleting
 * linked accounts, and verifying or paying them. Most operations come in two forms, one calling a
 * plain API method and one calling its CashAgent counterpart; the consumer variants also put a
 * consumer id in the request body. Every call sends the client's token first and runs
 * asynchronously. On success the body is shaped into the SDK model and passed to the callback, and
 * every failure goes to apiProvider.handleRetrofitError. setApiProvider must run before any call.
 */
package ie.valdenia.moneysdk.service;

import ie.valdenia.moneysdk.model.BillPayServiceProviders;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CanalPlus;
import ie.valdenia.moneysdk.model.LinkedAccount;
import ie.valdenia.moneysdk.model.ServiceProviderFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LinkedAccountService {

    /**
     * Null until setApiProvider is called. Every method dereferences it immediately, so a call
     * made earlier throws NullPointerException.
     */
    private MoneyApiClient apiProvider;

    public void setApiProvider(MoneyApiClient apiProvider) {
        this.apiProvider = apiProvider;
    }

    /**
     * Lists the providers available to the user and wraps each one in its own LinkedAccount with
     * only the provider filled in, so callers get the same list type as the other account
     * listings.
     */
    public void listServiceProviders(String userId, final Callback<List<LinkedAccount>> callback) {
        apiProvider.getApi().listServiceProviders(apiProvider.getToken(), userId, new retrofit.Callback<List<LinkedAccount.ServiceProvider>>() {
            @Override
            public void success(List<LinkedAccount.ServiceProvider> serviceProviders, Response response) {
                // A new list is built in the order the server returned. An empty reply yields an
                // empty list, and two equal providers become two separate entries.
                List<LinkedAccount> serviceProviderList = new ArrayList<LinkedAccount>();
                for (LinkedAccount.ServiceProvider serviceProvider : serviceProviders) {
                    LinkedAccount bt = new LinkedAccount();
                    bt.setServiceProvider(serviceProvider);
                    serviceProviderList.add(bt);
                }
                callback.onResult(serviceProviderList);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Reads the field definitions of one provider through getBillPayProviderFields;
     * fetchServiceProviderFormFields does the same lookup through the CashAgent call.
     */
    public void fetchServiceProviderFields(String userId, String serviceProviderId, final Callback<ServiceProviderFields> callback) {
        apiProvider.getApi().getBillPayProviderFields(apiProvider.getToken(), userId, serviceProviderId, new retrofit.Callback<ServiceProviderFields>() {
            @Override
            public void success(ServiceProviderFields serviceProviderFields, Response response) {
                callback.onResult(serviceProviderFields);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * CashAgent form of fetchServiceProviderFields, returning the same ServiceProviderFields model
     * unchanged.
     */
    public void fetchServiceProviderFormFields(String userId, String serviceProviderId, final Callback<ServiceProviderFields> callback) {
        apiProvider.getApi().getCashAgentBillPayProviderFields(apiProvider.getToken(), userId, serviceProviderId, new retrofit.Callback<ServiceProviderFields>() {
            @Override
            public void success(ServiceProviderFields serviceProviderFields, Response response) {
                callback.onResult(serviceProviderFields);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Returns the provider's fields from listCashAgentBillPaymentFields as a plain list of
     * ServiceProviderFields.Field, without the wrapper object that the two fetch methods above
     * return.
     */
    public void fetchProviderFieldGroups(String userId, String serviceProviderId, final Callback<List<ServiceProviderFields.Field>> callback) {
        apiProvider.getApi().listCashAgentBillPaymentFields(apiProvider.getToken(), userId, serviceProviderId, new retrofit.Callback<List<ServiceProviderFields.Field>>() {
            @Override
            public void success(List<ServiceProviderFields.Field> serviceProviderFieldGroups, Response response) {
                callback.onResult(serviceProviderFieldGroups);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Plain-API form of fetchProviderFieldGroups, calling listBillPaymentFields. The list is
     * forwarded without filtering or reordering.
     */
    public void fetchProviderFieldList(String userId, String serviceProviderId, final Callback<List<ServiceProviderFields.Field>> callback) {
        apiProvider.getApi().listBillPaymentFields(apiProvider.getToken(), userId, serviceProviderId, new retrofit.Callback<List<ServiceProviderFields.Field>>() {
            @Override
            public void success(List<ServiceProviderFields.Field> serviceProviderFields, Response response) {
                callback.onResult(serviceProviderFields);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Posts a caller-built LinkedAccount.Request for the given alias to listBillPaymentPlans and
     * returns the payment plan model; fetchPaymentPlanForAccount does the same through the
     * CashAgent call.
     */
    public void fetchPaymentPlan(String userId, String serviceProviderAlias, LinkedAccount.Request request, final Callback<CanalPlus.ServiceProviderPaymentPlan> callback) {
        apiProvider.getApi().listBillPaymentPlans(apiProvider.getToken(), userId, serviceProviderAlias, request, new retrofit.Callback<CanalPlus.ServiceProviderPaymentPlan>() {
            @Override
            public void success(CanalPlus.ServiceProviderPaymentPlan serviceProviderPaymentPlan, Response response) {
                callback.onResult(serviceProviderPaymentPlan);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Wraps providers the same way as listServiceProviders, but the source is
     * listCashAgentServiceProviders, so each LinkedAccount again carries only its provider.
     */
    public void listLinkedAccounts(String userId, final Callback<List<LinkedAccount>> callback) {
        apiProvider.getApi().listCashAgentServiceProviders(apiProvider.getToken(), userId, new retrofit.Callback<List<LinkedAccount.ServiceProvider>>() {
            @Override
            public void success(List<LinkedAccount.ServiceProvider> serviceProviders, Response response) {
                List<LinkedAccount> serviceProviderList = new ArrayList<LinkedAccount>();
                for (LinkedAccount.ServiceProvider serviceProvider : serviceProviders) {
                    LinkedAccount bt = new LinkedAccount();
                    bt.setServiceProvider(serviceProvider);
                    serviceProviderList.add(bt);
                }
                callback.onResult(serviceProviderList);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Removes a link by sending the provider id and account number in the body, while the business
     * identifier travels as a separate argument. The reply body is ignored, and the callback
     * receives null, which signals only that the call succeeded.
     */
    public void deleteLinkedAccount(String userId, String businessIdentifier, String serviceProviderId, String accountNumber, final Callback<Void> callback) {

        LinkedAccount.Request request = new LinkedAccount.Request();
        request.setServiceProviderId(serviceProviderId);
        request.setAccountNumber(accountNumber);

        apiProvider.getApi().deleteServiceProvider(apiProvider.getToken(), userId, businessIdentifier, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // A Void callback can only be completed with null, since there is no result data
                // to carry.
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Same as deleteLinkedAccount, with the consumer id added to the request body.
     */
    public void deleteConsumerAccount(String userId, String businessIdentifier, String serviceProviderId, String accountNumber, String consumerId, final Callback<Void> callback) {

        // Unlike deleteLinkedAccount, this posts to deleteCashAgentServiceProvider rather than
        // deleteServiceProvider.
        LinkedAccount.Request request = new LinkedAccount.Request();
        request.setServiceProviderId(serviceProviderId);
        request.setAccountNumber(accountNumber);
        request.setConsumerId(consumerId);

        apiProvider.getApi().deleteCashAgentServiceProvider(apiProvider.getToken(), userId, businessIdentifier, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Changes a link's business name. The old and new names are passed as separate arguments,
     * while the account number, provider id and the Integer-keyed custom-field map go in the body.
     * The callback gets null on success.
     */
    public void updateLinkedAccount(String userId, final String existingBusinessName, final String serviceProviderId, final String newBusinessName, final String accountNumber, final Map<Integer, String> customFields, final Callback<Void> callback) {

        LinkedAccount.Update request = new LinkedAccount.Update();
        request.setAccountNumber(accountNumber);
        request.setServiceProviderId(serviceProviderId);
        request.setCustomFields(customFields);

        apiProvider.getApi().updateServiceProvider(apiProvider.getToken(), userId, existingBusinessName, newBusinessName, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Consumer variant of updateLinkedAccount: it adds the consumer id to the body and calls
     * updateCashAgentServiceProvider.
     */
    public void updateLinkedAccountWithConsumer(String userId, String existingBusinessName, String serviceProviderId, String newBusinessName, String accountNumber, Map<Integer, String> customFields, String consumerId, final Callback<Void> callback) {

        LinkedAccount.Update request = new LinkedAccount.Update();
        request.setAccountNumber(accountNumber);
        request.setServiceProviderId(serviceProviderId);
        request.setCustomFields(customFields);
        request.setConsumerId(consumerId);

        apiProvider.getApi().updateCashAgentServiceProvider(apiProvider.getToken(), userId, existingBusinessName, newBusinessName, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Adds a linked account. On success it reports a LinkedAccount assembled locally from the
     * arguments rather than parsed from the reply.
     */
    public void registerServiceAccount(String userId, final String businessIdentifier, final String serviceProviderId, final String businessName, final String accountNumber, final String paybillNumber, final Map<Integer, String> customFields, final Callback<LinkedAccount> callback) {

        LinkedAccount.Request request = new LinkedAccount.Request();
        request.setServiceProviderId(serviceProviderId);
        request.setAccountNumber(accountNumber);
        // The paybill number is sent in the request's subscriber number field.
        request.setSubscriberNumber(paybillNumber);
        request.setCustomFields(customFields);

        apiProvider.getApi().addServiceProvider(apiProvider.getToken(), userId, businessIdentifier, request, new retrofit.Callback<Response>() {
            // The parameters read here are captured by the anonymous callback, which Java allows
            // only for final or effectively final variables.
            @Override
            public void success(Response response, Response response2) {

                // Only the provider id, business name and account number are set. The business
                // identifier, paybill number and custom fields are not carried into the result, so
                // callers that need them must keep their own copy.
                LinkedAccount registeredServiceProvider = new LinkedAccount();

                LinkedAccount.ServiceProvider sp = new LinkedAccount.ServiceProvider();
                sp.setServiceProviderId(serviceProviderId);
                sp.setBusinessName(businessName);

                registeredServiceProvider.setServiceProvider(sp);
                registeredServiceProvider.setAccountNumber(accountNumber);

                callback.onResult(registeredServiceProvider);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Consumer variant of registerServiceAccount: it adds the consumer id to the body, calls
     * addCashAgentServiceProvider and builds the same local result.
     */
    public void registerServiceAccountWithConsumer(String userId, final String businessIdentifier, final String serviceProviderId, final String businessName, final String accountNumber, final String paybillNumber, final Map<Integer, String> customFields, final String consumerId, final Callback<LinkedAccount> callback) {

        LinkedAccount.Request request = new LinkedAccount.Request();
        request.setServiceProviderId(serviceProviderId);
        request.setAccountNumber(accountNumber);
        request.setSubscriberNumber(paybillNumber);
        request.setCustomFields(customFields);
        request.setConsumerId(consumerId);

        apiProvider.getApi().addCashAgentServiceProvider(apiProvider.getToken(), userId, businessIdentifier, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

                LinkedAccount registeredServiceProvider = new LinkedAccount();

                LinkedAccount.ServiceProvider sp = new LinkedAccount.ServiceProvider();
                sp.setServiceProviderId(serviceProviderId);
                sp.setBusinessName(businessName);

                registeredServiceProvider.setServiceProvider(sp);
                registeredServiceProvider.setAccountNumber(accountNumber);

                callback.onResult(registeredServiceProvider);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);

            }
        });
    }

    /**
     * Posts a caller-built request to verifyConsumerServiceProvider and passes back the raw
     * Response, leaving status and body parsing to the caller.
     */
    public void payLinkedAccount(String userId, String businessAlias, LinkedAccount.Request request, final Callback<Response> callback) {
        apiProvider.getApi().verifyConsumerServiceProvider(apiProvider.getToken(), userId, businessAlias, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(response);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Same as payLinkedAccount but goes through verifyCashAgentServiceProvider, keyed by the
     * provider alias.
     */
    public void submitLinkedAccountPayment(String userId, String serviceProviderAlias, LinkedAccount.Request request, final Callback<Response> callback) {
        apiProvider.getApi().verifyCashAgentServiceProvider(apiProvider.getToken(), userId, serviceProviderAlias, request, new retrofit.Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                callback.onResult(response);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Lists linked accounts for one provider alias through listBillPayServiceProvidersV2. The
     * reply is a BillPayServiceProviders wrapper, and only its getLinkedAccounts list reaches the
     * callback.
     */
    public void fetchBillPayAccounts(String userId, String serviceProviderAlias, final Callback<List<LinkedAccount>> callback) {
        apiProvider.getApi().listBillPayServiceProvidersV2(apiProvider.getToken(), userId, serviceProviderAlias, new retrofit.Callback<BillPayServiceProviders>() {
            @Override
            public void success(BillPayServiceProviders billPayServiceProviders, Response response) {
                callback.onResult(billPayServiceProviders.getLinkedAccounts());
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * CashAgent counterpart of fetchPaymentPlan, sending the request to
     * listCashAgentBillPaymentPlans for the given alias id.
     */
    public void fetchPaymentPlanForAccount(String userId, String aliasId, LinkedAccount.Request request, final Callback<CanalPlus.ServiceProviderPaymentPlan> callback) {
        apiProvider.getApi().listCashAgentBillPaymentPlans(apiProvider.getToken(), userId, aliasId, request, new retrofit.Callback<CanalPlus.ServiceProviderPaymentPlan>() {
            @Override
            public void success(CanalPlus.ServiceProviderPaymentPlan serviceProviderPaymentPlan, Response response) {
                callback.onResult(serviceProviderPaymentPlan);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * Posts the request to verifyServiceProvider for the given business alias and parses the reply
     * as CanalPlus.Details.
     */
    public void fetchCanalPlusDetails(String userId, String businessAlias, LinkedAccount.Request request, final Callback<CanalPlus.Details> callback) {
        apiProvider.getApi().verifyServiceProvider(apiProvider.getToken(), userId, businessAlias, request, new retrofit.Callback<CanalPlus.Details>() {
            @Override
            public void success(CanalPlus.Details canalPlusPaymentDetails, Response response) {
                callback.onResult(canalPlusPaymentDetails);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * CashAgent counterpart of fetchBillPayAccounts. The account argument goes in the alias
     * position of listCashAgentBillPayServiceProviders, and the wrapper is unwrapped the same way.
     */
    public void fetchBillPayProviders(String userId, String account, final Callback<List<LinkedAccount>> callback) {
        apiProvider.getApi().listCashAgentBillPayServiceProviders(apiProvider.getToken(), userId, account, new retrofit.Callback<BillPayServiceProviders>() {
            @Override
            public void success(BillPayServiceProviders billPayServiceProviders, Response response) {
                callback.onResult(billPayServiceProviders.getLinkedAccounts());
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }

    /**
     * CashAgent counterpart of fetchCanalPlusDetails. It calls
     * verifyCashAgentServiceProviderDetails with the account number as the third argument and
     * forwards the details unchanged.
     */
    public void lookupCanalPlusDetails(String userId, String accountNumber, LinkedAccount.Request payload, final Callback<CanalPlus.Details> callback) {
        apiProvider.getApi().verifyCashAgentServiceProviderDetails(apiProvider.getToken(), userId, accountNumber, payload, new retrofit.Callback<CanalPlus.Details>() {
            @Override
            public void success(CanalPlus.Details details, Response response) {
                callback.onResult(details);
            }

            @Override
            public void failure(RetrofitError error) {
                apiProvider.handleRetrofitError(error, callback);
            }
        });
    }
}
