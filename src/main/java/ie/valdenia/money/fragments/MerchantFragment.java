/*
 * Shows either the user's merchant details or a request button, depending on whether the session's
 * user data already has a non-empty merchant ID. The request path calls Session.refreshUserCode
 * and, on success, swaps to the merchant view in place using the fragment's current root view. The
 * merchant view shows the ID as text and as a QR code built from QRCodes.merchantLink and
 * QRCodeEncoder. Both paths set the host's selected tab to a title matching the state, and every
 * use of the host is null-checked.
 */
package ie.valdenia.money.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.support.QRCodes;
import ie.valdenia.money.support.ScreenCallbacks;
import ie.valdenia.money.view.ProgressDialogHelper;
import ie.valdenia.moneysdk.Session;
import ie.valdenia.moneysdk.model.Callback;
import ie.valdenia.moneysdk.model.Error;
import ie.valdenia.moneysdk.model.ErrorResponse;
import ie.valdenia.moneysdk.qrcode.QRCodeEncoder;

public class MerchantFragment extends BaseFragment {

    private ScreenCallbacks host = null;
    private ProgressDialog progressDialog;

    public MerchantFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ScreenCallbacks) {
            this.host = (ScreenCallbacks) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View parent = inflater.inflate(R.layout.fragment_consumer_merchant, container, false);

        // Requires getMerchantId to return a non-null string; an empty string selects the request
        // layout.
        if(Session.getInstance().getUserData().getMerchantId().length() > 0) {
            // Already a merchant, show merchant info
            showMerchantView(parent);
        } else {
            parent.findViewById(R.id.consumer_merchant_request).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestMerchant();
                }
            });

            if (host != null) {
                // Tab title for the request state; showMerchantView later switches it to the
                // merchant title.
                host.selectTab(R.string.consumer_merchant_request_title);
            }
        }

        // Needed for onOptionsItemSelected to receive the toolbar's home item.
        setHasOptionsMenu(true);

        return parent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home acts as back; any other item returns false so other handlers can process
                // it.
                getActivity().onBackPressed();
                return true;
        }
        return false;
    }

    private void requestMerchant() {
        progressDialog = ProgressDialogHelper.showProgress(getActivity(), "", getString(R.string.app_loading), true);

        // On success the merchant view reads the ID afresh from the session, so it shows whatever
        // ID the session holds after the refresh.
        Session.getInstance().refreshUserCode(new Callback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Display the merchant view
                View view = getView();
                // getView returns null once the fragment's view is destroyed, so the swap is
                // skipped if the user has left the screen.
                if (view != null) {
                    showMerchantView(view);
                }
            }

            @Override
            public void onError(Error error, ErrorResponse errorResponse) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (host != null && isAdded()) {
                    host.showError(getString(R.string.app_error_unexpected));
                }
            }

            @Override
            public void onTimeout() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (host != null && isAdded()) {
                    host.showError(getString(R.string.app_error_connection));
                }
            }
        });
    }

    private void showMerchantView(View parent) {
        // Hides the request layout and shows the merchant layout within the same inflated view.
        parent.findViewById(R.id.consumer_merchant_view_request).setVisibility(View.GONE);
        parent.findViewById(R.id.consumer_merchant_view).setVisibility(View.VISIBLE);

        TextView merchantId = (TextView) parent.findViewById(R.id.consumer_merchant_id);
        merchantId.setText(Session.getInstance().getUserData().getMerchantId());

        Bitmap bitmap = QRCodeEncoder.encodeToBitmap(QRCodes.merchantLink(Session.getInstance().getUserData().getMerchantId()));
        // If encoding yields no bitmap, the QR image view is left unchanged while the ID text is
        // still shown.
        if(bitmap != null) {
            ImageView merchantQr = (ImageView) parent.findViewById(R.id.consumer_merchant_qr);
            merchantQr.setImageBitmap(bitmap);
        }

        if (host != null) {
            host.selectTab(R.string.consumer_merchant_title);
        }
    }
}
