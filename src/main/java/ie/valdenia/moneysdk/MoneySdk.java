/*
 * Static entry point that holds the SDK's process-wide state: the app context, the API service,
 * the amount formatter and cached lookup lists. initialize must run first, because it builds the
 * service, gives the device a stable UUID, prepares the database and configures and restores the
 * Session. Most public calls go through ensureDeviceRegistered, which authenticates the client
 * when it has no token yet and then runs the real request. Results, timeouts and errors from
 * either stage go back to the caller's callback unchanged. Country codes and security questions
 * are fetched once and then answered from memory.
 */
package ie.valdenia.moneysdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ie.valdenia.moneysdk.format.AmountFormatter;
import ie.valdenia.moneysdk.format.PlainAmountFormatter;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.CountryCode;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.model.NewUserAccount;
import ie.valdenia.moneysdk.model.ResetPassword;
import ie.valdenia.moneysdk.model.UserAccount;
import ie.valdenia.moneysdk.model.UserToken;
import ie.valdenia.moneysdk.service.MoneyService;
import ie.valdenia.moneysdk.service.ServiceRequestFactory;
import ie.valdenia.moneysdk.storage.DatabaseManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MoneySdk {
    /**
     * Set only by initialize through setContext; setLanguage and getLanguage2 read preferences
     * through it, so they need initialize to have run.
     */
    private static Context context;
    /**
     * Null until initialize or setService; every request path goes through ensureDeviceRegistered,
     * which reads it.
     */
    private static MoneyService service;

    /**
     * One instance, registered on the Application by initialize.
     */
    private static LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    private static AmountFormatter provider = null;

    /**
     * Filled by the first successful fetch and kept for the life of the process; the shown code
     * never clears it.
     */
    private static List<CountryCode> countryCodes = null;

    private static List<String> securityQuestions = null;

    /**
     * Lazily falls back to PlainAmountFormatter, so callers never get null even when setProvider
     * was never called.
     */
    public static AmountFormatter getProvider() {
        if(provider == null) {
            provider = new PlainAmountFormatter();
        }

        return provider;
    }

    /**
     * The steps run in order: lifecycle callbacks, service, device UUID, database, then Session
     * settings, with restoreSession only after the Session has its service, context and app
     * context.
     */
    public static void initialize(
            final Application app,
            final Session.AppContext appContext,
            final String baseUrl,
            final String userAgent,
            final String authorizationKey,
            final Map<String, String[]> certPins,
            final int versionNum,
            final String version) {

        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        service = ServiceRequestFactory.createRequest(baseUrl, userAgent, authorizationKey, certPins);

        SharedPreferences prefs = app.getSharedPreferences(
                "moneysdk.general", Context.MODE_PRIVATE);
        // An empty value means no UUID has been stored yet, which on a fresh install is the first
        // launch.
        String deviceId = prefs.getString("device.uuid", "");

        // The UUID is made once and saved with apply (asynchronous), so later launches reuse the
        // same value.
        if(deviceId.equals("")) {
            deviceId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device.uuid", deviceId);
            editor.apply();
        }

        Log.i("UUID", deviceId);
        // The device UUID is the X-deviceuuid header that the service built above sends.
        service.setClientId(deviceId);
        DatabaseManager.init(app);
        Session.getInstance().setApiService(service);
        Session.getInstance().setContext(app);
        Session.getInstance().setAppContext(appContext);

        Session.getInstance().setAppVersionNum(versionNum);
        Session.getInstance().setAppVersion(version);

        Session.getInstance().restoreSession();

        // Stores the Application as the context used by the language methods; setService re-stores
        // the service built above.
        setContext(app);
        setService(service);
    }

    static void setContext(final Context context) {
        MoneySdk.context = context;
    }

    /**
     * Passing null makes the next getProvider call create a fresh PlainAmountFormatter.
     */
    public static void setProvider(final AmountFormatter provider) {
        MoneySdk.provider = provider;
    }

    /**
     * An empty client token means the device is not yet authenticated, so authenticateClient gets
     * the caller's callback and reports through it. Otherwise the callback runs at once, on the
     * calling thread, with null.
     */
    static void ensureDeviceRegistered(final Callback<Void> callback) {
        if(service.getClientToken().equals("")) {
            service.authenticateClient(callback);
        } else {
            callback.onResult(null);
        }
    }

    /**
     * Registers the device, creates the account, then logs in with the same country code, mobile
     * and password. The UserAccount returned by creation is not passed on; the caller gets the
     * UserToken from login, and a failure in any of the three steps reaches the same callback.
     */
    public static void createAccount(final NewUserAccount newAccount, final Callback<UserToken> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void v) {
                service.createUserAccount(newAccount, new Callback<UserAccount>() {
                    @Override
                    public void onResult(UserAccount params) {
                        Session.getInstance().login(
                                newAccount.getCountryCode(),
                                newAccount.getMobile(),
                                newAccount.getPassword(),
                                callback);

                    }

                    @Override
                    public void onTimeout() {
                        callback.onTimeout();
                    }

                    @Override
                    public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                        callback.onError(err, response);
                    }
                });
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    public static void setService(final MoneyService service) {
        MoneySdk.service = service;
    }

    /**
     * Uses commit, which writes synchronously; its boolean result is ignored.
     */
    public static void setLanguage(final String lang) {
        SharedPreferences prefs = context.getSharedPreferences(
                "moneysdk.general", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("language", lang);
        editor.commit();
    }

    /**
     * Same pattern as the other checks: registration first, then the service call gets the
     * caller's callback directly.
     */
    public static void checkUniqueUsername(final String username, final Callback<Void> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void params) {
                service.checkUniqueUsername(username, callback);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    public static void checkUniqueMobile(
            final String countryCode,
            final String mobileNumber,
            final Callback<Void> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void v) {
                // The client id here comes from the app context held by Session, not from the
                // device UUID.
                service.checkUniqueMobile(Session.getInstance().getAppContext().getClientId(), countryCode, mobileNumber, callback);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    public static void sendVerificationCode(final String countryCode, final String userId,
                                            final String code, final Callback<Void> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void v) {
                // The code is sent through service.updateSecurityAnswer once the device is
                // registered.
                service.updateSecurityAnswer(countryCode, userId, code, callback);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    /**
     * Type is passed to the service as given; the reply is a single SecurityQuestion.
     */
    public static void getSecurityQuestion(final String clientId,
                                           final String countryCode,
                                           final String mobileNumber,
                                           final String type,
                                           final Callback<ResetPassword.SecurityQuestion> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void v) {
                service.getSecurityQuestion(clientId, countryCode, mobileNumber, type, callback);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    public static void resetPassword(final String clientId, final String countryCode,
                               final String mobileNumber, final String password,
                               final String confirmPassword,
                               final Callback<ResetPassword.ContactMethod> callback) {
        // Despite the method name, the service call made is getResetContactMethod, and the caller
        // receives the ContactMethod it returns.
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void v) {
                service.getResetContactMethod(clientId, countryCode, mobileNumber,
                        password, confirmPassword, callback);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    /**
     * A non-empty language on the user data wins and is saved for later. With "fr" there, "fr" is
     * stored and returned; with "" there and "en" stored, "en" is returned; with nothing stored,
     * the device locale's language is returned.
     */
    public static String getLanguage2() {
        SharedPreferences prefs = context.getSharedPreferences(
                "moneysdk.general", Context.MODE_PRIVATE);

        String update = Session.getInstance().getUserData().getLanguage();

        if(update.length() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("language", update);
            editor.apply();

            return update;
        }

        return prefs.getString("language", Locale.getDefault().getLanguage());
    }

    public static void getCountryCodes(final Callback<List<CountryCode>> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void v) {
                // The cache is only checked after registration, so even a cached answer may first
                // trigger authentication when the token is empty.
                if(countryCodes != null) {
                    callback.onResult(countryCodes);
                } else {
                    // Two calls made before the first reply both fetch, and the later reply
                    // replaces the cache. A timeout or error leaves the cache null, so the next
                    // call fetches again.
                    service.getCountryCodes(new Callback<List<CountryCode>>() {
                        @Override
                        public void onResult(List<CountryCode> codes) {
                            countryCodes = codes;
                            callback.onResult(countryCodes);
                        }

                        @Override
                        public void onTimeout() {
                            callback.onTimeout();
                        }

                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                            callback.onError(err, response);
                        }
                    });
                }
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    public static void checkUniqueEmail(final String email, final Callback<Void> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void params) {
                service.checkUniqueEmail(email, callback);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    public static void getSecurityQuestions(final Callback<List<String>> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void v) {
                // Cached like country codes: kept after the first success, fetched again after a
                // failure.
                if(securityQuestions != null) {
                    callback.onResult(securityQuestions);
                } else {
                    service.getSecurityQuestions(new Callback<List<String>>() {
                        @Override
                        public void onResult(List<String> l) {
                            securityQuestions = l;
                            callback.onResult(securityQuestions);
                        }

                        @Override
                        public void onTimeout() {
                            callback.onTimeout();
                        }

                        @Override
                        public void onError(ie.valdenia.moneysdk.model.Error err,
                                            ErrorResponse response) {
                            callback.onError(err, response);
                        }
                    });
                }
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    /**
     * The item is passed to the service as given; the reply carries no data, only success or an
     * error.
     */
    public static void checkUniqueNationalId(final String item, final Callback<Void> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void params) {
                service.checkUniqueNationalId(item, callback);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }

    /**
     * The PIN is checked by the server after registration, not by local rules.
     */
    public static void checkPinComplexity(final String pin, final Callback<Void> callback) {
        ensureDeviceRegistered(new Callback<Void>() {
            @Override
            public void onResult(Void params) {
                service.checkPinComplexity(pin, callback);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onError(ie.valdenia.moneysdk.model.Error err, ErrorResponse response) {
                callback.onError(err, response);
            }
        });
    }
}
