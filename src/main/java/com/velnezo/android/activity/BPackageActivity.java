/*
 * Fetches the list of recharge packages from the server and shows it. It lets the user pick one,
 * then charges its price through Razorpay Checkout. On success it records the coin credit and the
 * purchase in local databases, updates the stored call and chat rates, and reports the package to
 * the server. The selected package lives in fields that setOrderValue fills when a row is tapped.
 * createRazorPayOrder and onPaymentSuccess read those fields later, so a row must be tapped before
 * paying. Razorpay reports the payment result back through the PaymentResultListener callbacks
 * onPaymentSuccess and onPaymentError.
 */
package com.velnezo.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velnezo.android.R;
import com.velnezo.android.adapter.BPackageAdapter;
import com.velnezo.android.api.apiApp;
import com.velnezo.android.api.e2Client;
import com.velnezo.android.config.Config;
import com.velnezo.android.item.ApiResponse;
import com.velnezo.android.item.BPackage;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.PurchaseDatabaseManager;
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

public class BPackageActivity extends AppCompatActivity implements PaymentResultListener {
    private static final String TAG = "PACKAGE_LIST";
    private SharedPreference pref;
    private Button btnPayRazorPay;
    /**
     * Holds the price in rupees as decimal text, parsed only when checkout opens. It stays "0"
     * until a row is tapped.
     */
    private String rechargeAmount = "0";
    private String package_id = "0";
    private String package_name;
    /**
     * Set only by setOrderValue to "CHAT" or "CALL". It is stored with the purchase and sent to
     * the server.
     */
    private String package_type;

    /**
     * These counts and rates are copied from the tapped package and stay zero until a selection is
     * made.
     */
    private int call_coins_in_package = 0;

    private int chat_coins_in_package = 0;
    private int call_rate_package = 0;
    private int chat_rate_package = 0;

    private ListView listView;

    //Adapter
    private BPackageAdapter bpackageAdapter;

    // Progress dialog
    private ProgressDialog pDialog;

    // set once packages have been loaded
    private boolean loading = false;

    // Store all Loaded packages
    private List<BPackage> packageLists = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);

        // Preloading prepares Razorpay's checkout resources ahead of time, so opening checkout
        // later is quicker.
        Checkout.preload(getApplicationContext());
        pref = new SharedPreference(getApplicationContext());
        btnPayRazorPay = findViewById(R.id.btnPayRazorPay);
        listView = findViewById(R.id.list_view_package);


        // The adapter wraps the same list instance that loadPackages refills, so calling
        // notifyDataSetChanged after a refill is enough to redraw the rows.
        bpackageAdapter = new BPackageAdapter(this, packageLists);
        bpackageAdapter.notifyDataSetChanged();
        listView.setAdapter(bpackageAdapter);

        loadPackages();

        btnPayRazorPay.setOnClickListener(view -> {
            // Payment starts only when the list reports a checked row. The amount and package
            // details come from the fields set by the item click listener below.
            if (listView.getCheckedItemCount() > 0) {

                createRazorPayOrder();
            } else {
                Toast.makeText(BPackageActivity.this, "Please Choose a Package to Purchase.", Toast.LENGTH_LONG).show();
            }

        });

        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            BPackage item = (BPackage) parent.getAdapter().getItem(position);
            if (position >= 0) {
                // Copies the tapped package's values into the activity's fields, so they survive
                // until the payment callback arrives.
                setOrderValue(item.id, item.package_name, item.package_amount, item.chat_coins, item.call_coins, item.call_rate, item.chat_rate);
            }

        });

    }

    /**
     * The package type is chosen from the chat coins alone. For example, 50 chat coins and 100
     * call coins gives CHAT, while 0 chat coins gives CALL whatever the call coins are.
     */
    public void setOrderValue(String package_id, String package_name, String rechargeAmount, int chat_coins_in_package, int call_coins_in_package, int call_rate_package, int chat_rate_package) {
        this.package_id = package_id;
        this.package_name = package_name;
        this.rechargeAmount = rechargeAmount;
        this.call_coins_in_package = call_coins_in_package;
        this.chat_coins_in_package = chat_coins_in_package;
        this.call_rate_package = call_rate_package;
        this.chat_rate_package = chat_rate_package;

        if (chat_coins_in_package > 0) {
            this.package_type = "CHAT";
        } else {
            this.package_type = "CALL";
        }
    }

    /**
     * Builds the checkout options and opens Razorpay with this activity. The outcome arrives later
     * through onPaymentSuccess or onPaymentError, not through a return value.
     */
    private void createRazorPayOrder() {
        /**
         * You need to pass current activity in order to let Razorpay create CheckoutActivity
         */
        final Activity activity = this;

        final Checkout co = new Checkout();

        try {
            JSONObject options = new JSONObject();
            options.put("name", this.getString(R.string.app_name));
            options.put("description", "Recharge Account");
            options.put("image", "https://s3.amazonaws.com/rzp-mobile/images/rzp.png");
            options.put("currency", "INR");

            //put the amount in paise, 100 paise = 1 Rupee
            options.put("amount", Math.round(Double.parseDouble(rechargeAmount) * 100));

            JSONObject preFill = new JSONObject();
            // The payer's email and mobile number are read from stored preferences so the checkout
            // form starts filled in.
            preFill.put("email", pref.getString(Config.KEY_EMAIL));
            preFill.put("contact", pref.getString(Config.KEY_MOBILE));

            options.put("prefill", preFill);

            co.open(activity, options);
        } catch (Exception e) {
            Toast.makeText(activity, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }
    }


    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BPackageActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", (dialog, which) -> {
        });
        builder.create().show();
    }

    /**
     * Shows a blocking progress dialog, then requests the packages asynchronously. The dialog is
     * hidden on a successful reply, on an HTTP error and on a network failure alike.
     */
    private void loadPackages() {
        showLoadingDialog();

        Call<List<BPackage>> call = e2Client.getClient().create(apiApp.class).getPackages();
        call.enqueue(new Callback<List<BPackage>>() {
            @Override
            public void onResponse(Call<List<BPackage>> call, Response<List<BPackage>> response) {
                if (response.isSuccessful()) {

                    // Clearing first means each load replaces the rows instead of appending
                    // duplicates.
                    packageLists.clear();

                    for (int i = 0; i < response.body().size(); i++) {
                        packageLists.add(response.body().get(i));
                        loading = true;
                    }

                    bpackageAdapter.notifyDataSetChanged();
                }
                hidePDialog();


            }

            @Override
            public void onFailure(Call<List<BPackage>> call, Throwable t) {
                hidePDialog();
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    private void showLoadingDialog() {
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("VelneZo");
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            // Setting the field to null makes repeated calls harmless, because a second call skips
            // the dismiss.
            pDialog = null;
        }
    }

    private void showToast(final String message) {
        runOnUiThread(() -> Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId) {
        try {


            Coins coins = new Coins();
            coins.mid = pref.getString(Config.USERNAME);
            coins.call_coins = this.call_coins_in_package;
            coins.chat_coins = this.chat_coins_in_package;
            coins.txnType = Config.CREDIT;
            coins.description = "Recharge: " + razorpayPaymentId;
            coins.txnDatetime = System.currentTimeMillis();
            CoinsDatabaseManager.getInstance(this).addCoinTxn(coins);

            BPackage bp = new BPackage();
            bp.id = package_id;
            bp.package_name = package_name;
            bp.call_coins = call_coins_in_package;
            bp.chat_coins = chat_coins_in_package;
            bp.call_rate = call_rate_package;
            bp.chat_rate = chat_rate_package;
            bp.package_info = package_type;
            bp.package_amount = this.rechargeAmount;
            bp.purchase_date = System.currentTimeMillis();

            PurchaseDatabaseManager.getInstance(this).addPurchaseTxn(bp);

            // Rates are stored only when positive. A package with call_rate 0 therefore leaves the
            // user's current call rate unchanged.
            if (call_rate_package > 0) {
                pref.setCallRate(call_rate_package);
            }
            if (chat_rate_package > 0) {
                pref.setChatRate(chat_rate_package);
            }

            updatePackageOnServer();


        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentSuccess", e);
        }
    }

    /**
     * Sends the username, package id and package type. "Success" is shown only when the body's
     * code is 200. A null body, which Retrofit returns for unsuccessful HTTP responses, gives the
     * error toast instead.
     */
    private void updatePackageOnServer() {

        apiApp service = e2Client.getClient().create(apiApp.class);
        Call<ApiResponse> call = service.updatePackage(pref.getString(Config.USERNAME), package_id, package_type);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.body() != null) {
                    if (response.body().getCode() == 200) {
                        Toast.makeText(BPackageActivity.this, "Success", Toast.LENGTH_LONG).show();

                    }
                } else {
                    Toast.makeText(BPackageActivity.this, "Something Went Wrong", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Toast.makeText(BPackageActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPaymentError(int code, String response) {
        try {
            Toast.makeText(this, "Payment failed: " + code + " " + response, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentError", e);
        }
    }
}
