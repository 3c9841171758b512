/*
 * Shows members in a two-column grid and keeps their online status refreshed. onCreateView builds
 * the RecyclerView around membersList, an object it shares with MembersAdapter, then calls
 * loadMembers to fetch members for the user type stored in SharedPreference. A successful response
 * refills that list in place, notifies the adapter and calls detectFriendOnline, which starts a
 * repeating timer that sends status updates through FireChatUtilService. onDestroyView cancels
 * that timer and removes the adapter's listeners.
 */
package com.velnezo.android.activity.ui.home;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.R;
import com.velnezo.android.adapter.MembersAdapter;
import com.velnezo.android.api.apiApp;
import com.velnezo.android.api.e2Client;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.ListMembers;
import com.velnezo.android.services.FireChatUtilService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private RecyclerView recycler;
    private RecyclerView.LayoutManager layoutManager;
    private SharedPreference pref;
    MembersAdapter membersAdapter;

    private boolean loading = false;
    private int lastVisiblesItems, visibleItemCount, totalItemCount;

    /**
     * Passed by reference to MembersAdapter, so the fetch below must clear and refill this same
     * object rather than replace it for the grid to show new members.
     */
    ListMembers membersList = new ListMembers();
    private ArrayList<String> listMemberID = null;

    // Detect Friend Onlin
    private CountDownTimer detectFriendOnline;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_home, container, false);
        pref = new SharedPreference(getContext());

        // init list view
        recycler = root.findViewById(R.id.recycle_view_members_list);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        membersAdapter = new MembersAdapter(getActivity(), membersList, this);
        recycler.setAdapter(membersAdapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls (positive dy) are checked; the "End" toast also needs
                // loading to be true and the layout manager to report that it cannot scroll
                // vertically.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    if (loading == true) {
                        if (!layoutManager.canScrollVertically()) {
                            Toast.makeText(getContext(), "End", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        //load members
        loadMembers();
        return  root;
    }

    /**
     * Requests the member list with the saved user type as an argument; enqueue runs the HTTP call
     * asynchronously and hands the result to the Callback.
     */
    private void loadMembers() {
        new Thread(() -> {
            Call<ArrayList<ChatMember>> call = e2Client.getClient().create(apiApp.class).getMembers("YOUR_API_KEY", pref.getUserType());

            call.enqueue(new Callback<ArrayList<ChatMember>>() {
                @Override
                public void onResponse(Call<ArrayList<ChatMember>> call, Response<ArrayList<ChatMember>> response) {
                    if (response.isSuccessful()) {
                        // Cleared first so a repeated load replaces the members instead of
                        // appending duplicates; an unsuccessful response skips this block and
                        // leaves the previous list as it was.
                        membersList.getListMember().clear();

                        for (int i = 0; i < response.body().size(); i++) {
                            membersList.getListMember().add(response.body().get(i));
                        }

                        // Notified once after the whole copy; the status timer starts only after
                        // the list is filled, because detectFriendOnline starts nothing while the
                        // list is empty.
                        membersAdapter.notifyDataSetChanged();

                        //detectFriendOnline
                        detectFriendOnline();

                    }
                }
                @Override
                public void onFailure(Call<ArrayList<ChatMember>> call, Throwable t) {
                    // Skips the toast when the fragment is no longer attached to an activity.
                    if (getActivity() != null) {
                        Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }).start();

    }

    /**
     * The timer's total length is the current epoch time in milliseconds, so it keeps ticking
     * every Config.TIME_TO_REFRESH milliseconds until cancelled. Each tick, while the fragment is
     * attached, makes one status call with membersList and one with only the context.
     */
    final void detectFriendOnline() {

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

        if (membersList != null) {

            // The timer starts only when at least one member was loaded; listMemberID collects
            // each member's id in list order.
            if (membersList.getListMember().size() > 0) {

                listMemberID = new ArrayList<String>() ;
                for (ChatMember m : membersList.getListMember()) {
                    listMemberID.add(m.id);
                }
                detectFriendOnline.start();
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view destroyed before any successful load created the timer.
        if (detectFriendOnline != null) {
            detectFriendOnline.cancel();
        }
        membersAdapter.removeListeners();
    }
}
