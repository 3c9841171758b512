/*
 * Lists members with photo, name, age, location and an online indicator. Each row has a call
 * button, a chat button and a row tap that opens the member's profile. Binding a row fetches the
 * profile picture from Firebase Storage. The first time a member id is bound, it also attaches a
 * Realtime Database listener on that member's status node, which writes isOnline into the member
 * list and refreshes the whole list. Those listeners stay in the two maps until removeListeners
 * detaches them. The call button uses the same coin check and Sinch call flow as the call history
 * rows.
 */
package com.velnezo.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.R;
import com.velnezo.android.activity.BPackageActivity;
import com.velnezo.android.activity.ChatActivity;
import com.velnezo.android.activity.MainActivity;
import com.velnezo.android.activity.OutgoingCallActivity;
import com.velnezo.android.activity.ProfileDetailsActivity;
import com.velnezo.android.activity.ui.home.HomeFragment;
import com.velnezo.android.activity.ui.message.MessagesFragment;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ListMembers;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.calling.Call;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberViewHolder> {

    private ListMembers memberList;
    private Context context;
    /**
     * Profile and chat screens are started through this fragment, so the chat result returns to
     * HomeFragment.
     */
    private HomeFragment fragment;
    private SharedPreference pref;
    /**
     * The status listeners of this adapter, by member id, until removeListeners detaches them.
     */
    private Map<String, DatabaseReference> mapQueryOnline;
    /**
     * Filled and cleared together with mapQueryOnline under the same member id, so each status
     * reference has exactly one listener here.
     */
    private Map<String, ChildEventListener> mapChildListenerOnline;

    public MembersAdapter(Context context, ListMembers memberList, HomeFragment fragment) {
        this.memberList = memberList;
        this.context = context;
        this.fragment = fragment;
        pref = new SharedPreference(context);
        mapQueryOnline = new HashMap<>();
        mapChildListenerOnline = new HashMap<>();
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.members_layout, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MemberViewHolder holder, final int position) {
        final String name = memberList.getListMember().get(position).name;
        final String memberId = memberList.getListMember().get(position).id;
        final String location = memberList.getListMember().get(position).location;
        final String age = memberList.getListMember().get(position).age;

        // This load is superseded by the status load at the end of the method, because Picasso
        // keeps only the latest request for an ImageView.
        Picasso.with(context).load(R.drawable.ic_online).placeholder(R.drawable.ic_offline).into(holder.onlineStatus);

        // The picture lives at the member id folder, under the name held in Config.PROFILE_PIC.
        final StorageReference pathReference = FirebaseStorage.getInstance().getReference().child(memberId).child(Config.PROFILE_PIC);
        // The download URL arrives asynchronously. On success, the picture loads with a user icon
        // as placeholder; on failure, the user icon is set directly.
        pathReference.getDownloadUrl().addOnSuccessListener(uri -> Picasso.with(context)
                .load(uri).placeholder(R.drawable.ic_user)
                .into(holder.memberProfile)).addOnFailureListener(e -> holder.memberProfile.setImageResource(R.drawable.ic_user));


        holder.memberName.setText(name);
        // The age is shown with an "Age: " prefix; the location is shown as stored.
        holder.memberAge.setText("Age: " + age);
        holder.memberLocation.setText(location);

        holder.btnCall.setOnClickListener(v -> {
            long availCoins = CoinsDatabaseManager.getInstance(context).getAvailCallCoins();
            // The balance must exceed the call rate. With a rate of 5, a balance of 5 opens the
            // purchase dialog.
            if(availCoins > pref.getCallRate()) {
                if (!((MainActivity)context).getSinchServiceInterface().isStarted()) {
                    ((MainActivity)context).getSinchServiceInterface().startSinchClient();
                }

                // The id is checked after the start attempt, so a member with an empty id still
                // triggers a client start before the toast.
                if (memberId.isEmpty()) {
                    Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    if (((MainActivity)context).getSinchServiceInterface().isStarted()) {
                        // The member id is what identifies the callee to the Sinch service.
                        Call call = ((MainActivity)context).getSinchServiceInterface().callUser(memberId);
                        if (call == null) {
                            Toast.makeText(context,"Service is not started. Try stopping the service and starting it again before placing a call.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        String callId = call.getCallId();

                        Intent outgoingCall = new Intent(context, OutgoingCallActivity.class);
                        outgoingCall.putExtra("CALL_ID", callId);
                        context.startActivity(outgoingCall);
                    } else {
                        Toast.makeText(context, "Unable To Place Call", Toast.LENGTH_SHORT).show();
                    }
                } catch (MissingPermissionException e) {
                    // The call is not placed after the permission request, so the user must tap
                    // again once the permission is granted.
                    ActivityCompat.requestPermissions((Activity) v.getContext(), new String[]{e.getRequiredPermission()}, 0);
                }

            }else{
                showMessageOKCancel((dialog, which) -> {
                    context.startActivity(new Intent(context, BPackageActivity.class));
                });
            }
        });

        // A row tap opens the profile, passing the member's id and name as extras.
        holder.itemView.setOnClickListener(v -> {
            //member view
            Intent intent = new Intent(context, ProfileDetailsActivity.class);
            intent.putExtra("memberId", memberId);
            intent.putExtra("memberName", name);
            fragment.startActivity(intent);
        });

        holder.btnChat.setOnClickListener(v -> {
            //One One Chat Activity
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra(Config.INTENT_KEY_CHAT_FRIEND, name);
            // Chat ids go as a CharSequence list, here holding only this member for a one-to-one
            // chat.
            ArrayList<CharSequence> idList = new ArrayList<>();
            idList.add(memberId);
            intent.putCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID, idList);
            // Started through the fragment so the result, tagged with ACTION_START_CHAT, comes
            // back to HomeFragment.
            fragment.startActivityForResult(intent, MessagesFragment.ACTION_START_CHAT);

        });

        // A listener is attached only once per member id. Rebinding the same member, for example
        // after scrolling back, reuses the existing listener instead of adding another.
        if (mapQueryOnline.get(memberId) == null && mapChildListenerOnline.get(memberId) == null) {
            // Points at the users/<memberId>/status node.
            mapQueryOnline.put(memberId, FirebaseDatabase.getInstance().getReference().child("users").child(memberId).child("status"));

            mapChildListenerOnline.put(memberId, new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                    // Only a non-null isOnline child is used; any other child of status is
                    // ignored. The stored value must be a boolean for the cast to work.
                    if (dataSnapshot.getValue() != null && dataSnapshot.getKey().equals("isOnline")) {
                        Log.d("MessageFragment add " + memberId, "" + (boolean) dataSnapshot.getValue());
                        // The position captured at first bind is used to find the member.
                        // notifyDataSetChanged then rebinds every row, which is how the new value
                        // reaches the icon set at the end of onBindViewHolder.
                        memberList.getListMember().get(position).status.isOnline = (boolean) dataSnapshot.getValue();
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    // Same handling as onChildAdded, for later changes to the isOnline value.
                    if (dataSnapshot.getValue() != null && dataSnapshot.getKey().equals("isOnline")) {
                        Log.d("MessageFragment change " + memberId, "" + (boolean) dataSnapshot.getValue());
                        memberList.getListMember().get(position).status.isOnline = (boolean) dataSnapshot.getValue();
                        notifyDataSetChanged();
                    }
                }

                // Removals and moves are ignored, so if isOnline is deleted the member keeps the
                // last value received.
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            // Adding a ChildEventListener first delivers onChildAdded for each existing child. The
            // current isOnline value therefore arrives without a separate read.
            mapQueryOnline.get(memberId).addChildEventListener(mapChildListenerOnline.get(memberId));

        }


        // The icon follows the status stored in the list; ic_away shows while the drawable loads.
        if (memberList.getListMember().get(position).status.isOnline) {
            Picasso.with(context).load(R.drawable.ic_online).placeholder(R.drawable.ic_away).into(holder.onlineStatus);
        } else {
            Picasso.with(context).load(R.drawable.ic_offline).placeholder(R.drawable.ic_away).into(holder.onlineStatus);
        }

    }

    /**
     * Detaches every status listener that onBindViewHolder registered; HomeFragment calls it when
     * its view goes.
     */
    public void removeListeners() {
        // Every id in mapQueryOnline has its listener under the same id in mapChildListenerOnline,
        // because onBindViewHolder puts both together.
        for (String id : mapQueryOnline.keySet()) {
            mapQueryOnline.get(id).removeEventListener(mapChildListenerOnline.get(id));
        }
        // Emptying both maps lets a later bind attach fresh listeners for the same members.
        mapQueryOnline.clear();
        mapChildListenerOnline.clear();
    }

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
        return memberList.getListMember() != null ? memberList.getListMember().size() : 0;
    }

//-----------------------------Member View Holder-------------------------------------------------
     public static class MemberViewHolder extends RecyclerView.ViewHolder {

         ImageView memberProfile;
         ImageView onlineStatus;
         TextView memberName;
         TextView memberAge;
         TextView memberLocation;
        ImageButton btnCall;
        ImageButton btnChat;

        /**
         * The row's views are looked up once, when the holder is created, so onBindViewHolder only
         * fills them and sets listeners.
         */
        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            memberProfile = itemView.findViewById(R.id.member_profile_pic);
            onlineStatus = itemView.findViewById(R.id.member_status);
            memberName = itemView.findViewById(R.id.member_name);
            memberAge = itemView.findViewById(R.id.member_age);
            memberLocation = itemView.findViewById(R.id.member_location);
            btnCall = itemView.findViewById(R.id.btn_call_user);
            btnChat = itemView.findViewById(R.id.btn_chat_user);
        }
    }

}
