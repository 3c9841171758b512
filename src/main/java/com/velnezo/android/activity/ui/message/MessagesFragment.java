/*
 * Lists chat conversations from the local chat database and keeps members' online status
 * refreshed. onCreateView first calls detectFriendOnline, which loads membersList from
 * ChatDatabaseManager and starts the status timer. It then calls initView, which hands that same
 * list to MessageListAdapter and registers a receiver that removes a friend on
 * ACTION_DELETE_FRIEND. Pull-to-refresh reloads the list in place from the database, and a result
 * from a started chat clears that member's mark in the adapter. onDestroyView unregisters the
 * receiver, cancels the timer and removes the adapter's listeners.
 */
package com.velnezo.android.activity.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnezo.android.R;
import com.velnezo.android.adapter.MessageListAdapter;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.ChatDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.ListMembers;
import com.velnezo.android.services.FireChatUtilService;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

public class MessagesFragment extends Fragment {
    /**
     * Broadcast action whose intent carries the friend's id in the "idFriend" extra; it is handled
     * by the receiver registered in initView.
     */
    public static final String ACTION_DELETE_FRIEND = "com.velnezo.android.DELETE_FRIEND";

    private LinearLayoutManager linearLayoutManager;

    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Starts as true and is switched to false by the scroll listener once the last item comes into
     * view.
     */
    private boolean loading = true;

    //method call back chat start
    public static int ACTION_START_CHAT = 1;
    private SwipeRefreshLayout swipe_refreshl_message_fragment;
    private RecyclerView recycle_view_message_fragment;
    private CardView card_refreshl_message_fragment_next;
    private RelativeLayout relative_layout_message_f;

    // Preference user

    private MessageListAdapter mMessageAdapter;

    private SharedPreference pref;
    private View root;

    /**
     * Stays null until detectFriendOnline loads it; the adapter and the receiver both work on this
     * object, so it is refilled in place rather than replaced.
     */
    private ListMembers membersList = null;
    private ArrayList<String> listMemberID = null;

    // Detect Friend Onlin
    private CountDownTimer detectFriendOnline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_message, container, false);
        pref = new SharedPreference(this.getContext());

        // Must run before initView: it fills membersList, which initView passes to the adapter, so
        // swapping the two would build the adapter around null.
        detectFriendOnline();
        initView();

        // action
        initAction();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void detectFriendOnline() {

        // The timer's length is the current epoch time in milliseconds, so it keeps ticking every
        // Config.TIME_TO_REFRESH milliseconds until it is cancelled in onDestroyView.
        detectFriendOnline = new CountDownTimer(System.currentTimeMillis(), Config.TIME_TO_REFRESH) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (getActivity() != null) {
                    FireChatUtilService.updateUserStatus(getContext(), membersList);
                    FireChatUtilService.updateUserStatus(getContext());
                }
            }
            @Override
            public void onFinish() {
            }
        };
        // Members are loaded only on the first call; when the list already exists, a new timer is
        // created but not started. The timer also starts only if the database returned at least
        // one member.
        if (membersList == null) {

            membersList = ChatDatabaseManager.getInstance(getContext()).getListMembers();
            if (membersList.getListMember().size() > 0) {

                listMemberID = new ArrayList<String>() ;
                for (ChatMember m : membersList.getListMember()) {
                    listMemberID.add(m.id);
                }

                detectFriendOnline.start();
            }

        }
    }

    private void initView() {
        DatabaseReference data = FirebaseDatabase.getInstance().getReference().child("chats").child(pref.getString(Config.USERNAME));
        // keepSynced makes the Firebase client keep this user's chats node and the users node
        // cached and updated, even without active listeners.
        data.keepSynced(true);
        DatabaseReference data1 = FirebaseDatabase.getInstance().getReference().child("users");
        data1.keepSynced(true);

        relative_layout_message_f = root.findViewById(R.id.relative_layout_message_f);
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        card_refreshl_message_fragment_next = root.findViewById(R.id.card_refreshl_message_fragment_next);
        recycle_view_message_fragment = root.findViewById(R.id.recycle_view_message_fragment);
        swipe_refreshl_message_fragment = root.findViewById(R.id.swipe_refreshl_message_fragment);
        recycle_view_message_fragment.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(dy > 0)
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();
                    if (loading == true) {
                        // Example: 8 children are visible, the first visible position is 12 and
                        // there are 20 items; 8 + 12 >= 20, so loading becomes false.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount ) {
                            loading = false;
                        }
                    }
                }
            }
        });

        mMessageAdapter = new MessageListAdapter(this.getContext(), membersList, this);
        recycle_view_message_fragment.setHasFixedSize(true);
        recycle_view_message_fragment.setAdapter(mMessageAdapter);
        recycle_view_message_fragment.setLayoutManager(linearLayoutManager);

        // method delete friend
        deleteFriendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String idFriend = intent.getExtras().getString("idFriend");
                // Removes only the first member with a matching id. The break right after remove
                // is required, because continuing the for-each over the modified list would throw
                // ConcurrentModificationException.
                for(ChatMember m : membersList.getListMember()) {
                    if (idFriend.equals(m.id)) {
                        membersList.getListMember().remove(m);
                        break;
                    }
                }
                mMessageAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_DELETE_FRIEND);
        // Registered once per view creation and unregistered in onDestroyView, so registrations
        // stay paired.
        getContext().registerReceiver(deleteFriendReceiver, filter);
    }

    private BroadcastReceiver deleteFriendReceiver;

    private void initAction() {
        swipe_refreshl_message_fragment.setOnRefreshListener(() -> readMessages());
    }

    /**
     * Reloads from the database into the existing list object so the adapter and the receiver keep
     * referring to it, then stops the swipe spinner.
     */
    private void readMessages() {
        membersList.getListMember().clear();
        membersList.getListMember().addAll(ChatDatabaseManager.getInstance(getContext()).getListMembers().getListMember());
        mMessageAdapter.notifyDataSetChanged();
        swipe_refreshl_message_fragment.setRefreshing(false);
    }


    //method call back chat start
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for ACTION_START_CHAT that carry data update the adapter's static mapMark,
        // setting the entry for the "idMember" extra to false.
        if (ACTION_START_CHAT == requestCode) {
            if (data != null) {
                if (MessageListAdapter.mapMark != null) {
                    MessageListAdapter.mapMark.put(data.getStringExtra("idMember"), false);
                    mMessageAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases what setup acquired: the receiver registered in initView and the timer created
        // in detectFriendOnline.
        getContext().unregisterReceiver(deleteFriendReceiver);
        detectFriendOnline.cancel();
        mMessageAdapter.removeListeners();
    }

}
