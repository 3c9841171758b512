/*
 * Lets the user pick a coin package and pay for it through Razorpay Checkout, then credits the
 * coins locally and on the server. onCreateView opens BPackageActivity, fills a ListView from the
 * packages endpoint, and wires row clicks to setOrderValue, which copies that package into the
 * order fields. The pay button calls createRazorPayOrder only when a row is checked.
 * onPaymentSuccess then reads the same order fields to write a credit transaction, update the
 * stored rates and call updatePackageOnServer. Those fields are the only state linking selection,
 * payment and crediting, so a payment uses whichever package was clicked last.
 */
package com.velnezo.android.activity.ui.packages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnezo.android.R;
import com.velnezo.android.activity.BPackageActivity;
import com.velnezo.android.adapter.BPackageAdapter;
import com.velnezo.android.api.apiApp;
import com.velnezo.android.api.e2Client;
import com.velnezo.android.config.Config;
import com.velnezo.android.item.ApiResponse;
import com.velnezo.android.item.BPackage;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.Coins;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PackagesFragment extends Fragment implements PaymentResultListener {
    private static final String TAG = "PACKAGE_LIST";
    private Button btnPayRazorPay;
    private AlertDialog dialog;
    private ListView listView;

    // Progress dialog
    private ProgressDialog pDialog;
    private SharedPreference pref;

    private BPackageAdapter bpackageAdapter;

    /**
     * These defaults hold until a package row is clicked; rechargeAmount is a decimal string in
     * rupees that createRazorPayOrder parses.
     */
    private String rechargeAmount = "0";
    private String package_id = "0";
    private String package_type;
    private String package_name;
    private int call_coins_in_package = 0;
    private int chat_coins_in_package = 0;
    private int call_rate_package = 0;
    private int chat_rate_package = 0;
    private boolean loading = false;

    private List<BPackage> packageLists = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opens BPackageActivity on top each time this view is created, before the list below is
        // built.
        startActivity(new Intent(getContext(),BPackageActivity.class));
        View root = inflater.inflate(R.layout.fragment_package, container, false);
        pref = new SharedPreference(requireContext());
        // Loads Checkout resources ahead of the later checkout.open call.
        Checkout.preload(requireContext());
        btnPayRazorPay = root.findViewById(R.id.btnPayRazorPay);
        listView = root.findViewById(R.id.list_view_package);

        // The adapter holds packageLists itself, so loadPackages refills that list and then only
        // needs to notify.
        bpackageAdapter = new BPackageAdapter(getContext(), packageLists);
        bpackageAdapter.notifyDataSetChanged();
        listView.setAdapter(bpackageAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setMessage("Loading Please Wait...");
        dialog = builder.create();

        // loading list packages
        loadPackages();

        btnPayRazorPay.setOnClickListener(v -> {
            // Check List View
            if (listView.getCheckedItemCount() > 0) {
                createRazorPayOrder();
            } else {
                Toast.makeText(getContext(), "Please Choose a Package to Purchase.", Toast.LENGTH_LONG).show();
            }
        });

        // Action list view
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            BPackage objPackage = (BPackage) parent.getAdapter().getItem(position);
            if (position >= 0) {
                setOrderValue(objPackage.id, objPackage.package_name, objPackage.package_amount, objPackage.chat_coins, objPackage.call_coins, objPackage.call_rate, objPackage.chat_rate);
            }
        });

        return root;
    }

    /**
     * Argument order is chat coins, call coins, call rate, then chat rate, and the call in the
     * item click listener follows it. package_type is CHAT whenever the package has chat coins.
     * For example, 50 chat and 0 call coins give CHAT, 0 chat and 30 call coins give CALL, and 50
     * and 30 still give CHAT.
     */
    public void setOrderValue(String package_id, String package_name, String rechargeAmout, int chat_coins_in_package, int call_coins_in_package, int call_rate_package, int chat_rate_package) {
        this.package_id = package_id;
        this.package_name = package_name;
        this.rechargeAmount = rechargeAmout;
        this.call_coins_in_package = call_coins_in_package;
        this.chat_coins_in_package = chat_coins_in_package;
        this.call_rate_package = call_rate_package;
        this.chat_rate_package = chat_rate_package;
        if (chat_coins_in_package > 0) {
            package_type = "CHAT";
        } else {
            package_type = "CALL";
        }
    }

    private void createRazorPayOrder() {

        FragmentActivity activity = getActivity();

        Checkout checkout = new Checkout();
        try {
            JSONObject options = new JSONObject();
            options.put("name", getString(R.string.app_name));
            options.put("description", "Recharge Account");
            options.put("image", "https://s3.amazonaws.com/rzp-mobile/images/rzp.png");
            options.put("currency", "INR");
            // The amount is sent in the smallest currency unit: "499.99" becomes 49999 after
            // multiplying by 100 and rounding. A non-numeric string throws NumberFormatException,
            // which the catch below shows as a toast.
            options.put("amount", Math.round(Double.parseDouble(rechargeAmount) * 100));
            JSONObject preFill = new JSONObject();
            preFill.put("email", pref.getString(Config.KEY_EMAIL));
            preFill.put("contact", pref.getString(Config.KEY_MOBILE));
            options.put("prefill", preFill);
            // Opens checkout on this activity; onPaymentSuccess and onPaymentError implement
            // PaymentResultListener for the outcome.
            checkout.open(activity, options);
        } catch (Exception e) {
            Toast.makeText(activity, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }

    }

    /**
     * Shows a message dialog whose OK button only dismisses it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton("OK", (dialog, which) -> {

            }
        );
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void loadPackages() {
        Call<List<BPackage>> call = e2Client.getClient().create(apiApp.class).getPackages();

        call.enqueue(new Callback<List<BPackage>>() {
            @Override
            public void onResponse(Call<List<BPackage>> call, Response<List<BPackage>> response) {
                if (response.isSuccessful()) {
                    // Cleared first so a reload replaces the packages instead of appending;
                    // loading ends up true only when the response holds at least one package.
                    packageLists.clear();

                    for (int i = 0; i < response.body().size(); i++) {
                        packageLists.add(response.body().get(i));
                        loading = true;
                    }
                    bpackageAdapter.notifyDataSetChanged();
                }
            }
            // A failed request leaves the list as it was and shows no message.
            @Override
            public void onFailure(Call<List<BPackage>> call, Throwable t) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Setting pDialog to null after dismissing makes a repeated call do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    private void showToast(String message) {

        // Posts the toast to the UI thread so callers off the main thread can use it.
        getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId) {
        // Everything runs in one try block, with the credit recorded under the stored username. If
        // writing the local transaction throws, the rate updates and the server update are skipped
        // and the exception is only logged.
        try {

            // Record the credited coins locally
            Coins coins = new Coins();
            coins.mid = pref.getString(Config.USERNAME);
            coins.call_coins = call_coins_in_package;
            coins.chat_coins = chat_coins_in_package;
            coins.txnType =  Config.CREDIT;
            coins.description = "Recharge: " + razorpayPaymentId;
            coins.txnDatetime = System.currentTimeMillis();

            CoinsDatabaseManager.getInstance(getContext()).addCoinTxn(coins);

            // A rate is replaced only when the package sets a positive one, so a package with a
            // zero rate keeps the rate already stored.
            if (call_rate_package > 0) {
                pref.setCallRate(call_rate_package);
            }

            if (chat_rate_package > 0) {
                pref.setChatRate(chat_rate_package);
            }

            // Update call coins & chat coins on the server
            updatePackageOnServer();


        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentSuccess", e);
        }
    }

    private void updatePackageOnServer() {
        // Sends the username, the chosen package id and the CHAT or CALL type set by
        // setOrderValue.
        Call<ApiResponse> call = e2Client.getClient().create(apiApp.class).updatePackage(pref.getString(Config.USERNAME), package_id
        , package_type);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Retrofit gives a null body for non-2xx responses, which shows the error toast; a
                // body with any code other than 200 shows nothing.
                if (response.body() != null) {
                    if (response.body().getCode() == 200) {
                        Toast.makeText(getContext(),"Success", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(),"Something Went Wrong", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Toast.makeText(getContext(),t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPaymentError(int code, String response) {
        try {
            // Shows the error code and response text from Checkout; an exception while showing the
            // toast is logged, not thrown.
            Toast.makeText(getContext(), "Payment failed: " + code + " " + response, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentError", e);
        }
    }
}
