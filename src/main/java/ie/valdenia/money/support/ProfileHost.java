/*
 * Only declarations: which step follows each callback, and whether the two getters return the same
 * object, is decided by the implementing host.
 */
package ie.valdenia.money.support;

import ie.valdenia.moneysdk.model.UpdateUserAccount;

/**
 * Host of the complete-profile wizard. Every step writes its answers into the one
 * UpdateUserAccount the host keeps and tells the host when it is done, so the host shows the
 * next step.
 */
public interface ProfileHost {

    UpdateUserAccount getProfile();
    UpdateUserAccount getProfileData();

    void onIntroductionDone();
    void onAddressEntered();
    void onFatherNameEntered();
    void onMyanmarNationalitySelected();
    void onOtherNationalitySelected();
    void onNationalIdEntered();
    void showNextStep();
    void onBirthdayEntered();
    void onProfileSubmitStarted();
    void onProfileCompleted();

    void showError(String message);
}
