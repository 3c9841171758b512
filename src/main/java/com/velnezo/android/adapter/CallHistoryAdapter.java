/*
 * Binds call history rows, each showing the other party, the duration and the date-time, and lets
 * each row start a new call. Tapping a row's button reads the available call coins and compares
 * them with the call rate from SharedPreference. With enough coins, it makes sure the Sinch client
 * reached through MainActivity is running, places the call and opens OutgoingCallActivity with the
 * call id. Otherwise it offers to open BPackageActivity. The context passed in must be a
 * MainActivity, since the handler casts it to reach the Sinch service.
 */
package com.velnezo.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.R;
import com.velnezo.android.activity.BPackageActivity;
import com.velnezo.android.activity.MainActivity;
import com.velnezo.android.activity.OutgoingCallActivity;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ListVoiceCall;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.calling.Call;

/**
 * RecyclerView adapter for call history rows; each row's button places a Sinch call to that
 * entry's other party, sender_name_number.
 */
public class CallHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The rows are backed by the inner list of this object. The object itself must not be null,
     * because getItemCount dereferences it directly.
     */
    private ListVoiceCall voiceCalls;
    private Context context;
    /**
     * Supplies the call rate that the coin balance is checked against on each tap.
     */
    private SharedPreference pref;

    public CallHistoryAdapter(ListVoiceCall listVoiceCall, Context context){
        this.voiceCalls = listVoiceCall;
        this.context = context;
        pref = new SharedPreference(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_call_item, parent, false);
        return new CallViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final CallViewHolder callViewHolder = (CallViewHolder)holder;
        // The call goes to the other party shown in the row, sender_name_number, which for an
        // incoming call is the caller and for an outgoing one the callee.
        final String name_num = voiceCalls.getListVoiceCall().get(position).sender_name_number;

        // Each get(position) here reads the same entry that name_num was taken from.
        callViewHolder.name.setText(voiceCalls.getListVoiceCall().get(position).sender_name_number);
        callViewHolder.call_duration.setText(voiceCalls.getListVoiceCall().get(position).call_duration);
        callViewHolder.datetime.setText(voiceCalls.getListVoiceCall().get(position).datetime);

        callViewHolder.callButton.setOnClickListener(v -> {
            // Coins are read when the button is tapped, not when the row is bound, so coins bought
            // after the list was shown are counted.
            long availCoins = CoinsDatabaseManager.getInstance(context).getAvailCallCoins();
            // The comparison is strictly greater. With a call rate of 10, a balance of 10 is
            // refused and 11 is accepted.
            if(availCoins > pref.getCallRate()) {
                // The client is started here if needed, but isStarted is checked again below. A
                // client that is not yet running after this call therefore leads to the "Unable To
                // Place Call" toast, not a call.
                if (!((MainActivity)context).getSinchServiceInterface().isStarted()) {
                    ((MainActivity)context).getSinchServiceInterface().startSinchClient();
                }

                // The empty check comes after the start attempt, so tapping an entry with no
                // number can still start the client before the toast appears.
                if (name_num.isEmpty()) {
                    Toast.makeText(context, "Please enter a user to call", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    if (((MainActivity)context).getSinchServiceInterface().isStarted()) {
                        Call call = ((MainActivity)context).getSinchServiceInterface().callUser(name_num);
                        // A null call ends the tap with a toast, and no outgoing call screen is
                        // opened.
                        if (call == null) {
                            Toast.makeText(context,"Service is not started. Try stopping the service and starting it again before placing a call.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The id travels as the CALL_ID extra so OutgoingCallActivity can refer to
                        // this same call.
                        String callId = call.getCallId();

                        Intent outgoingCall = new Intent(context, OutgoingCallActivity.class);
                        outgoingCall.putExtra("CALL_ID", callId);
                        context.startActivity(outgoingCall);
                    } else {
                        Toast.makeText(context, "Unable To Place Call", Toast.LENGTH_SHORT).show();
                    }
                } catch (MissingPermissionException e) {
                    // The exception names the single permission it needs, which is requested with
                    // request code 0 from the activity holding the clicked view. The call is not
                    // retried afterwards, so the user has to tap again.
                    ActivityCompat.requestPermissions((Activity) v.getContext(), new String[]{e.getRequiredPermission()}, 0);
                }
            }else{
                // When there are not enough coins, OK in the dialog opens the package screen and
                // Cancel only closes the dialog.
                showMessageOKCancel((dialog, which) -> {
                    context.startActivity(new Intent(context, BPackageActivity.class));
                });
            }

        });

    }

    /**
     * Shows the "no coins" message; only the positive button runs okListener.
     */
    private void showMessageOKCancel(DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.coins_not_avail_message)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public int getItemCount() {
        // A null inner list gives zero rows instead of an exception.
        return voiceCalls.getListVoiceCall() != null ? voiceCalls.getListVoiceCall().size() : 0;
    }

//-----------------------------Call View Holder-------------------------------------------------
    class CallViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView call_duration;
        public TextView datetime;
        public ImageButton callButton;

        /**
         * The row's views are looked up once, when the holder is created, so binding only has to
         * set text and the click listener.
         */
        public CallViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.voice_name_number);
            call_duration = itemView.findViewById(R.id.voice_duration);
            datetime = itemView.findViewById(R.id.voice_datetime);
            callButton = itemView.findViewById(R.id.btn_call_history);

        }


    }

}
