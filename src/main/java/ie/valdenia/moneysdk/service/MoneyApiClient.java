/*
 * Holds the shared rest client and access token that every service reads, and turns Retrofit
 * failures into SDK callbacks: onError with an Error value and usually an ErrorResponse, or
 * onTimeout. HTTP failures are classified in this order: status 409, then a bodiless status code,
 * then the JSON body's error string, then its list of typed errors. Network failures caused by an
 * unverified SSL peer become INVALID_CLIENT_KEY; every other failure kind becomes onTimeout. A
 * client key rejected as an invalid token is also posted on the notification bus.
 */
package ie.valdenia.moneysdk.service;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.notification.NotificationBusHolder;

import javax.net.ssl.SSLPeerUnverifiedException;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

/**
 * Holds the rest client and token and maps rest failures to SDK errors
 */
public class MoneyApiClient {
    /**
     * Rest client
     */
    protected RetrofitApi api;

    /**
     * Security token
     */
    protected String token;

    /**
     * Every service calls this on each request, so a client swapped in with setApi takes effect
     * for calls made after the swap.
     */
    public RetrofitApi getApi() {
        return api;
    }

    public void setApi(RetrofitApi api) {
        this.api = api;
    }

    /**
     * Services read the token through getToken as each request starts, so a new token applies only
     * to requests issued afterwards.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Used only when an HTTP error other than 409 has no body, so the status code alone decides
     * the error. Example: 404 gives DATA_NOT_FOUND with message "404: not found", while 502 or 503
     * hit the default and give UNEXPECTED.
     */
    private void handleStatusError(int status, Callback<?> callback) {
        Error error;
        ErrorResponse errorResponse;
        switch (status) {
            case 400:
                error = Error.BAD_REQUEST;
                errorResponse = new ErrorResponse("400: bad request");
                break;
            case 401:
                error = Error.UNAUTHORIZED;
                errorResponse = new ErrorResponse("401: unauthorized");
                break;
            case 403:
                error = Error.FORBIDDEN;
                errorResponse = new ErrorResponse("403: forbidden");
                break;
            case 404:
                error = Error.DATA_NOT_FOUND;
                errorResponse = new ErrorResponse("404: not found");
                break;
            case 500:
                error = Error.SERVICE_NOT_AVAILABLE;
                errorResponse = new ErrorResponse("500: server error");
                break;
            default:
                error = Error.UNEXPECTED;
                errorResponse = new ErrorResponse("Unexpected error");
        }

        callback.onError(error, errorResponse);
    }

    /**
     * Logs the failure under the caller's label, then delegates. handleRetrofitError logs the
     * error again, so each failure appears twice in the log.
     */
    public void logAndHandleError(String label, RetrofitError error, final Callback<?> callback) {
        Log.e("MoneyApi", String.format("%s: %s", label, error.toString()));
        handleRetrofitError(error, callback);
    }

    /**
     * Entry point for every service's failure path; the result is delivered only through the
     * callback.
     */
    public void handleRetrofitError(final RetrofitError retrofitError, final Callback<?> callback) {

        Log.e("MoneyApi", retrofitError.toString());
        // Only HTTP failures carry a response to inspect. The other kinds are decided by the cause
        // alone.
        switch (retrofitError.getKind()) {
            case HTTP:
                // A conflict is reported as DUPLICATE before the body is read, with a null
                // ErrorResponse, so callers cannot rely on the second argument being present.
                if (retrofitError.getResponse().getStatus() == 409) {
                    callback.onError(Error.DUPLICATE, null);
                    return;

                }
                // Without a body there is nothing to parse, so the status code alone picks the
                // error.
                if (retrofitError.getResponse().getBody() == null) {
                    handleStatusError(retrofitError.getResponse().getStatus(), callback);
                    return;
                }
                // The body bytes are decoded with the platform default charset and logged in full
                // before parsing.
                String body = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                Log.e("MoneyApi", body);
                try {
                    // A malformed body throws JsonSyntaxException, and the catch below reports it
                    // as INVALID_SYNTAX.
                    ErrorResponse response = new Gson().fromJson(body, ErrorResponse.class);

                    Error mappedError;
                    // The top-level error string is checked first. The typed error list is
                    // examined only when that string matches none of the three named values.
                    switch (response.getError()) {
                        case "unauthorized":
                        {
                            // Prefix match: a description starting with "User was not found" means
                            // bad user credentials; any other unauthorized reply is treated as a
                            // rejected client key.
                            if (response.getErrorDescription().startsWith("User was not found")) {
                                mappedError = Error.INVALID_CREDENTIALS;
                            } else {
                                mappedError = Error.INVALID_CLIENT_KEY;
                            }
                            break;
                        }
                        case "invalid_token":
                        {
                            // A rejected client key is also posted on the notification bus, so
                            // listeners beyond this callback learn of it. The early return stops
                            // the shared onError call below from firing a second time.
                            if (response.getErrorDescription().startsWith("Client not valid")) {
                                mappedError = Error.INVALID_CLIENT_KEY;
                                callback.onError(mappedError, response);
                                NotificationBusHolder.getBus().post(mappedError);
                                return;
                            } else {
                                mappedError = Error.INVALID_ACCESS_TOKEN;
                                break;
                            }
                        }
                        case "invalid_grant":
                            // Exact, case-sensitive matches on the description; any other
                            // invalid_grant text falls back to INVALID_CREDENTIALS.
                            if (response.getErrorDescription().equals("User is disabled")) {
                                mappedError = Error.ACCOUNT_DISABLED;
                            } else if (response.getErrorDescription().equals("User account is locked")) {
                                mappedError = Error.ACCOUNT_LOCKED;
                            } else {
                                mappedError = Error.INVALID_CREDENTIALS;
                            }
                            break;
                        default:
                            // The first known error type in the list decides the reported error
                            if (response.getErrors() != null && response.getErrors().size() > 0) {
                                // Every inner case returns, so the loop moves on only past entries
                                // whose type matches no case. Example: the list [UNKNOWN_X,
                                // INSUFFICIENT_FUNDS] skips the first entry and reports
                                // INSUFFICIENT_FUNDS.
                                for (ErrorResponse.Error error : response.getErrors()) {
                                    switch (error.getErrorType()) {
                                        case "ENTITY_NOT_FOUND":
                                            // The attribute name refines the error, and a null or
                                            // unlisted attribute gives the generic DATA_NOT_FOUND.
                                            // Example: attribute "customer" yields
                                            // CUSTOMER_NOT_FOUND.
                                            if (error.getAttributeName() != null) {
                                                switch (error.getAttributeName()) {
                                                    case "bill":
                                                        mappedError = Error.BILL_NOT_FOUND;
                                                        // This break leaves only the attribute switch; the
                                                        // onError and return after it still run.
                                                        break;
                                                    case "customer":
                                                        mappedError = Error.CUSTOMER_NOT_FOUND;
                                                        break;
                                                    case "accountNumber":
                                                        mappedError = Error.ACCOUNT_NUMBER_NOT_FOUND;
                                                        break;
                                                    default:
                                                        mappedError = Error.DATA_NOT_FOUND;
                                                        break;
                                                }
                                            } else {
                                                mappedError = Error.DATA_NOT_FOUND;
                                            }
                                            callback.onError(mappedError, response);
                                            return;
                                        case "CANNOT_BE_EMPTY":
                                            callback.onError(Error.CANNOT_BE_EMPTY, response);
                                            return;
                                        case "ILLEGAL_OPERATION":
                                            // Attributes rentBack and purchaseOption select
                                            // specific illegal-operation errors; a null attribute
                                            // or any other attribute maps to plain
                                            // ILLEGAL_OPERATION.
                                            if (error.getAttributeName() != null) {
                                                switch (error.getAttributeName()) {
                                                    case "rentBack":
                                                        mappedError = Error.ILLEGAL_OPERATION_RENT_BACK;
                                                        break;
                                                    case "purchaseOption":
                                                        mappedError = Error.ILLEGAL_OPERATION_PURCHASE_OPTION;
                                                        break;
                                                    default:
                                                        mappedError = Error.ILLEGAL_OPERATION;
                                                        break;
                                                }
                                            } else {
                                                mappedError = Error.ILLEGAL_OPERATION;
                                            }

                                            callback.onError(mappedError, response);
                                            return;
                                        case "INSUFFICIENT_FUNDS":
                                            callback.onError(Error.INSUFFICIENT_FUNDS, response);
                                            return;
                                        case "DUPLICATE":
                                            callback.onError(Error.DUPLICATE, response);
                                            return;
                                        case "SYSTEM_EXCEPTION":
                                            callback.onError(Error.SYSTEM_EXCEPTION, response);
                                            return;
                                        case "MAX_AMOUNT_PER_DAY_THRESHOLD":
                                            callback.onError(Error.MAX_AMOUNT_PER_DAY_THRESHOLD, response);
                                            return;
                                        case "ATTEMPTS_EXCEEDED":
                                            callback.onError(Error.ATTEMPTS_EXCEEDED, response);
                                            return;
                                        case "ENTITY_INVALID_TYPE":
                                            callback.onError(Error.ENTITY_INVALID_TYPE, response);
                                            return;
                                        case "SERVICE_UNAVAILABLE":
                                            callback.onError(Error.SERVICE_UNAVAILABLE, response);
                                            return;
                                        case "ENTITY_EXPIRED":
                                            callback.onError(Error.ENTITY_EXPIRED, response);
                                            return;
                                        case "INVALID_NUMBER":
                                            callback.onError(Error.INVALID_NUMBER, response);
                                            return;
                                        case "MIN_AMOUNT_THRESHOLD":
                                            callback.onError(Error.MIN_AMOUNT_THRESHOLD, response);
                                            return;
                                        case "INVALID_ENTITY_TYPE":
                                            callback.onError(Error.INVALID_ENTITY_TYPE, response);
                                            return;
                                        case "UNAVAILABLE":
                                            callback.onError(Error.UNAVAILABLE, response);
                                            return;
                                        case "MAX_TRANSACTIONS_THRESHOLD":
                                            callback.onError(Error.MAX_TRANSACTIONS_THRESHOLD, response);
                                            return;
                                        case "MAX_AMOUNT_THRESHOLD":
                                            callback.onError(Error.MAX_AMOUNT_THRESHOLD, response);
                                            return;
                                        case "INCOMPLETE_PROFILE":
                                            callback.onError(Error.INCOMPLETE_PROFILE, response);
                                            return;
                                        case "NOT_MATCH":
                                            callback.onError(Error.NOT_MATCH, response);
                                            return;
                                        case "INVALID_FORMAT":
                                            callback.onError(Error.INVALID_FORMAT, response);
                                            return;
                                        case "UNVERIFIED":
                                            // The server type UNVERIFIED is reported under a
                                            // different SDK name, VERIFICATION_FAILED.
                                            callback.onError(Error.VERIFICATION_FAILED, response);
                                            return;
                                        case "BAD_DATE":
                                            callback.onError(Error.BAD_DATE, response);
                                            return;
                                        case "NO_UPDATE_POSSIBLE":
                                            // Attributes successful and failed tell why no update
                                            // was possible; otherwise the generic
                                            // NO_UPDATE_POSSIBLE is used.
                                            if (error.getAttributeName() != null) {
                                                switch (error.getAttributeName()) {
                                                    case "successful":
                                                        mappedError = Error.NO_UPDATE_POSSIBLE_SUCCESS;
                                                        break;
                                                    case "failed":
                                                        mappedError = Error.NO_UPDATE_POSSIBLE_FAILED;
                                                        break;
                                                    default:
                                                        mappedError = Error.NO_UPDATE_POSSIBLE;
                                                        break;
                                                }
                                            } else {
                                                mappedError = Error.NO_UPDATE_POSSIBLE;
                                            }
                                            callback.onError(mappedError, response);
                                            return;
                                    }
                                }
                            }
                            // Reached when the list is null, empty or holds only unrecognised
                            // types, and also for any top-level error string other than the three
                            // named ones.
                            mappedError = Error.UNEXPECTED;
                            break;
                    }
                    // Single report point for the unauthorized, invalid_grant, access-token and
                    // UNEXPECTED outcomes, each sent with the parsed body.
                    callback.onError(mappedError, response);
                } catch (JsonSyntaxException e) {
                    // The raw body is kept in the message so the unparsable reply can still be
                    // inspected by the caller.
                    callback.onError(Error.INVALID_SYNTAX, new ErrorResponse("Invalid syntax: " + body));
                    return;
                }
                break;
            case NETWORK:
                // An SSL peer that fails verification is reported as an invalid client key rather
                // than as a timeout.
                if (retrofitError.getCause() instanceof SSLPeerUnverifiedException) {
                    callback.onError(Error.INVALID_CLIENT_KEY, new ErrorResponse("Invalid SSH Key"));
                    return;
                }
            // Non-SSL network failures fall through to this point, as does every other failure
            // kind. All of them become onTimeout with no Error value.
            default:
                callback.onTimeout();
                break;
        }
    }

    /**
     * Read by each service for every request it sends.
     */
    public String getToken() {
        return token;
    }
}
