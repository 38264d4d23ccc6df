/*
 * Holds one user account's profile fields and three balances in memory, and pushes balance changes
 * to registered Android views. Profile fields are filled from a UserAccount by applyAccount or the
 * narrower applyBasicAccount, and clear wipes them. The balance setters, addBalance and
 * subtractBalance replace a volatile BigDecimal and then call a notify method. Each notify method
 * posts a Runnable to the main looper that formats the current value through
 * MoneySdk.getProvider() into every registered view of that kind. Views stay in their lists until
 * the matching remove method is called.
 */
package ie.valdenia.moneysdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.MobileNetworkOperator;
import ie.valdenia.moneysdk.model.UpdateUserAccount;
import ie.valdenia.moneysdk.model.UserAccount;
import ie.valdenia.moneysdk.model.UserRole;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountData {
    private String id = "";
    private String username = "";
    private String cashAgentId = "";
    private String distributorId = "";
    private String merchantId = "";
    /**
     * Filled on the first getFullName call; clear and the apply methods reset it.
     */
    private String fullNameCache = "";

    private String firstName = "";
    private String middleName = "";
    private String lastName = "";
    private String nationalId = "";
    /**
     * Stays null until a non-empty date string parses in one of the apply methods; a blank or
     * unparsable string leaves the previous value in place.
     */
    private Date dateOfBirth;
    private Date passportExpiration;
    private String email = "";
    private String countryCode = "";
    private String mobile = "";
    private String street = "";
    private String city = "";
    private String postalCode = "";
    private String language = "";
    private String country = "";
    private String nationality = "";
    private String occupation = "";
    private boolean verified;
    private MobileNetworkOperator mobileNetworkOperator;
    private UserAccount.AppVersion appVersion;
    private long rewardCount;
    private boolean rewardReceived;
    private String fatherName;

    public String getNationality() {
        return nationality;
    }

    public String getOccupation() {
        return occupation;
    }

    public boolean isVerified() {
        return verified;
    }

    private UserRole role = UserRole.ROLE_NONE;
    /**
     * Volatile because the setters may run on any thread while the Runnables posted by the notify
     * methods read these fields on the main thread.
     */
    private volatile BigDecimal balance = new BigDecimal(0d);
    private volatile BigDecimal secondaryBalance = new BigDecimal(0d);
    private volatile BigDecimal tertiaryBalance = new BigDecimal(0d);
    private boolean mobileVerified = false;
    private String status = "";
    private Session.AppContext appContext = Session.AppContext.NONE;
    public MobileNetworkOperator getMobileNetworkOperator() {
        return mobileNetworkOperator;
    }

    public void setMobileNetworkOperator(MobileNetworkOperator mobileNetworkOperator) {
        this.mobileNetworkOperator = mobileNetworkOperator;
    }

    public UserAccount.AppVersion getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(UserAccount.AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    public String getFatherName() {
        return fatherName;
    }

    /**
     * Targets refreshed by the notify methods: balanceViews and visibilityViews react to the main
     * balance, secondaryViews to the secondary one and tertiaryViews to the tertiary one.
     */
    private List<TextView> balanceViews = new ArrayList<>();
    private List<LottieAnimationView> visibilityViews = new ArrayList<>();
    private List<TextView> secondaryViews = new ArrayList<>();
    private List<TextView> tertiaryViews = new ArrayList<>();


    /**
     * Leaves every field at its declared default: empty strings, zero balances and ROLE_NONE.
     */
    AccountData() {

    }

    AccountData(UserAccount account) {
        applyAccount(account);
    }

    /**
     * Resets the profile fields, the main balance and the role, and empties the name cache so
     * getFullName rebuilds it. No notify method is called, so bound TextViews keep their last
     * text.
     */
    void clear() {
        username =  "";
        firstName = "";
        lastName = "";
        nationalId = "";
        dateOfBirth = null;
        passportExpiration = null;
        email = "";
        countryCode = "";
        mobile = "";
        street = "";
        city = "";
        postalCode = "";
        language = "";
        country = "";
        balance = new BigDecimal(0d);
        mobileVerified = false;
        role = UserRole.ROLE_NONE;
        fatherName = "";
        fullNameCache = "";
    }

    public void addBalanceView(TextView textView) {
        balanceViews.add(textView);
    }

    public void addVisibilityView(LottieAnimationView lottieAnimationView) {
        visibilityViews.add(lottieAnimationView);
    }

    void setAppContext(Session.AppContext context) {
        appContext = context;
    }

    /**
     * Copies the same profile fields as applyAccount, but leaves appVersion, rewardReceived and
     * rewardCount unchanged.
     */
    void applyBasicAccount(UserAccount account) {
        id = account.getId();
        username =  account.getUsername();
        cashAgentId = account.getCashAgentId();
        distributorId = account.getDistributorId();
        merchantId = account.getMerchantId();
        fullNameCache = "";
        // Null names become empty strings so that getFullName never formats the text "null" into
        // the full name.
        firstName = (account.getFirstName() != null) ? account.getFirstName() : "";
        middleName = account.getMiddleName();
        lastName = (account.getLastName() != null) ? account.getLastName() : "";
        nationalId = account.getNationalId();
        // The length check skips parsing for an empty string. A string such as "1990-04-12"
        // matches the yyyy-MM-dd pattern; on a ParseException the stack trace is printed and
        // dateOfBirth keeps its earlier value.
        if (account.getDateOfBirth() != null && account.getDateOfBirth().length() > 0) {
            try {
                dateOfBirth = new SimpleDateFormat("yyyy-MM-dd").parse(account.getDateOfBirth());

            }catch(ParseException e) {
                e.printStackTrace();
            }
        }

        if (account.getPassportExpiration() != null && account.getPassportExpiration().length() > 0) {
            try {
                passportExpiration = new SimpleDateFormat("yyyy-MM-dd").parse(account.getPassportExpiration());

            }catch(ParseException e) {
                e.printStackTrace();
            }
        }
        email = account.getEmail();
        countryCode = account.getCountryCode();
        mobile = account.getMobile();
        mobileVerified = account.isMobileVerified();
        street = account.getStreet();
        city = account.getCity();
        postalCode = account.getPostalCode();
        language = account.getLanguage();
        country = account.getCountry();
        nationality = account.getNationality();
        occupation = account.getOccupation();
        verified = account.isVerified();
        mobileNetworkOperator = account.getMNO();

        fatherName = account.getFatherName();


    }

    /**
     * Non-static inner class that collects changes in an UpdateUserAccount. Call setLanguage
     * first, then submit, which hands the accumulated update and the callback to
     * Session.updateAccount.
     */
    @Deprecated
    public class AccountUpdate {
        private UpdateUserAccount update = new UpdateUserAccount();


        public void submit(Callback<Void> callback) {
            Session.getInstance().updateAccount(update, callback);
        }
        public void setLanguage(String language) {
            update.setLanguage(language);
        }
    }

    void setRole(UserRole role) {
        this.role = role;
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * Replaces balance with a new BigDecimal, because BigDecimal is immutable, and then refreshes
     * the bound views; a negative amount lowers the balance.
     */
    void addBalance(BigDecimal amount) {

        this.balance = this.balance.add(amount);

        notifyBalanceChanged();
    }

    void setMobileVerified(boolean verified) {
        this.mobileVerified = verified;
    }

    public AccountUpdate newAccountUpdate() {
        return new AccountUpdate();
    }
    
    public void removeBalanceView(TextView view) {
        balanceViews.remove(view);
    }



    public void removeVisibilityView(LottieAnimationView view) {
        visibilityViews.remove(view);
    }

    /**
     * Full refresh from the server model. It sets the same fields as applyBasicAccount and also
     * the reward fields, and it empties fullNameCache so that the next getFullName call uses the
     * new names.
     */
    void applyAccount(UserAccount account) {
        id = account.getId();
        username =  account.getUsername();
        cashAgentId = account.getCashAgentId();
        distributorId = account.getDistributorId();
        merchantId = account.getMerchantId();
        fullNameCache = "";
        firstName = (account.getFirstName() != null) ? account.getFirstName() : "";
        middleName = account.getMiddleName();
        lastName = (account.getLastName() != null) ? account.getLastName() : "";
        nationalId = account.getNationalId();
        if (account.getDateOfBirth() != null && account.getDateOfBirth().length() > 0) {
            try {
                dateOfBirth = new SimpleDateFormat("yyyy-MM-dd").parse(account.getDateOfBirth());

            }catch(ParseException e) {
                e.printStackTrace();
            }
        }

        if (account.getPassportExpiration() != null && account.getPassportExpiration().length() > 0) {
            try {
                passportExpiration = new SimpleDateFormat("yyyy-MM-dd").parse(account.getPassportExpiration());

            }catch(ParseException e) {
                e.printStackTrace();
            }
        }
        email = account.getEmail();
        countryCode = account.getCountryCode();
        mobile = account.getMobile();
        mobileVerified = account.isMobileVerified();
        street = account.getStreet();
        city = account.getCity();
        postalCode = account.getPostalCode();
        language = account.getLanguage();
        country = account.getCountry();
        nationality = account.getNationality();
        occupation = account.getOccupation();
        verified = account.isVerified();
        mobileNetworkOperator = account.getMNO();
        // A null appVersion in the incoming account keeps the value already held instead of
        // erasing it.
        if (account.getAppVersion() != null)
            appVersion = account.getAppVersion();

        rewardReceived = account.hasReceivedReward();
        rewardCount = account.getRewardCount();


        fatherName = account.getFatherName();



    }

    void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * Mirror of addBalance: subtracts, stores the new BigDecimal and posts a view refresh.
     */
    void subtractBalance(BigDecimal amount) {

        this.balance = this.balance.subtract(amount);

        notifyBalanceChanged();
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void addSecondaryView(TextView textView) {
        secondaryViews.add(textView);
    }

    void setStatus(String status) {
        this.status = status;
    }

    /**
     * Stores the value as given and schedules the text and visibility refresh on the main thread.
     */
    void setBalance(BigDecimal balance) {
        this.balance = balance;
        notifyBalanceChanged();
    }

    /**
     * Turns a null merchantId, which the apply methods can copy from the account, into "" on first
     * read, so callers always get a non-null string.
     */
    public String getMerchantId() {
        if (merchantId == null) {
            merchantId = "";
        }
        return merchantId;
    }

    public void removeSecondaryView(TextView view) {
        secondaryViews.remove(view);
    }

    /**
     * Builds "first last" and trims it, so "Ann" with an empty last name gives "Ann". When both
     * names are empty the result is "", so the cache stays empty and the string is rebuilt on
     * every call.
     */
    public String getFullName() {
        if (fullNameCache.length() == 0)
            fullNameCache =  String.format("%s %s", firstName, lastName).trim();

        return fullNameCache;
    }

    void setSecondaryBalance(BigDecimal balance) {

        this.secondaryBalance = balance;
        notifySecondaryChanged();
    }

    public String getLastName() {
        return lastName;
    }

    void setTertiaryBalance(BigDecimal balance) {
        this.tertiaryBalance = balance;
        notifyTertiaryChanged();
    }

    public String getNationalId() {
        return nationalId;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public Date getPassportExpiration() {
        return passportExpiration;
    }

    public String getEmail() {
        return email;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Joins the two parts with no separator, so country code "44" and mobile "7000" give "447000".
     */
    public String getFullMobile() {
        return String.format("%s%s", countryCode, mobile);
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getLanguage() {
        return language;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public BigDecimal getSecondaryBalance() {
        return secondaryBalance;
    }

    public long getRewardCount() {
        return rewardCount;
    }

    /**
     * Views may only be touched on the UI thread, so the work is posted to the main looper. The
     * Runnable reads balance when it runs, not when it is posted, so several quick changes all
     * show the latest value.
     */
    void notifyBalanceChanged() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                for (TextView view: balanceViews) {
                    view.setText(MoneySdk.getProvider().format(balance));
                }

                // The animation is only shown while the balance is zero
                for (LottieAnimationView view: visibilityViews) {
                    // intValue truncates the fraction, so a balance of 0.75 also counts as zero
                    // and shows the animation, while 1.00 hides it.
                    view.setVisibility(balance.intValue() == 0 ? View.VISIBLE : View.GONE);
                }


            }
        });
    }

    /**
     * Same main-thread posting as notifyBalanceChanged, but only for the secondary TextViews, with
     * no visibility handling.
     */
    void notifySecondaryChanged() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                for (TextView view: secondaryViews) {
                    view.setText(MoneySdk.getProvider().format(secondaryBalance));
                }


            }
        });
    }

    /**
     * Posts the tertiary refresh to the main thread in the same way as the other notify methods.
     */
    void notifyTertiaryChanged() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                for (TextView view: tertiaryViews) {
                    // setTertiaryBalance accepts null; in that case the views keep their previous
                    // text.
                    if (tertiaryBalance != null){
                        view.setText(MoneySdk.getProvider().format(tertiaryBalance));
                    }

                }


            }
        });
    }


    public boolean isMobileVerified() {

        return mobileVerified;

    }

    public UserRole getRole() {
        return role;
    }

    public String getStatus() {

        return status;
    }
}
