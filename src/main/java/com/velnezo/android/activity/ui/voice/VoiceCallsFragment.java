/*
 * Shows the stored voice call history as a vertical list. onCreateView inflates the layout and
 * reads the call list from CallDatabaseManager. initView then binds the child views and hands that
 * list to a CallHistoryAdapter. A scroll listener on the list tracks how far down the user has
 * scrolled and clears the loading flag once the last row is on screen. The list must be read
 * before initView runs, because the adapter is built from callsList at that moment.
 */
package com.velnezo.android.activity.ui.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnezo.android.R;
import com.velnezo.android.adapter.CallHistoryAdapter;
import com.velnezo.android.manager.CallDatabaseManager;
import com.velnezo.android.model.ListVoiceCall;

public class VoiceCallsFragment  extends Fragment {

    private View view;
    private CardView card_refreshl_calls_fragment_next;
    private RecyclerView recycle_view_calls_fragment;
    private RelativeLayout relative_layout_calls_f;
    private SwipeRefreshLayout swipe_refreshl_calls_fragment;
    public String id_user;
    private CallHistoryAdapter callsAdapter;
    private LinearLayoutManager linearLayoutManager;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    private Boolean loaded = false;
    /**
     * Starts true. The scroll listener sets it to false the first time the end of the list comes
     * into view, and from then on the end-of-list check is skipped.
     */
    private boolean loading = true;
    /**
     * Stays null until loadVoiceCalls fills it; null means the history has not been read yet.
     */
    private ListVoiceCall callsList = null;
    private String next_call_id = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_voice, container, false);
        // Has to come before initView, because initView passes callsList straight into the adapter
        // constructor.
        loadVoiceCalls();

        initView();
        return view;
    }

    private void initView(){

        relative_layout_calls_f = view.findViewById(R.id.relative_layout_page_f);
        card_refreshl_calls_fragment_next = view.findViewById(R.id.card_refreshl_page_fragment_next);
        recycle_view_calls_fragment = view.findViewById(R.id.recycle_view_page_fragment);
        swipe_refreshl_calls_fragment = view.findViewById(R.id.swipe_refreshl_page_fragment);

        recycle_view_calls_fragment.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is the vertical scroll distance. A positive value means the list moved toward
                // later rows, so scrolls back toward the top never touch the counters.
                if(dy > 0) //check for scroll down
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (loading)
                    {
                        // The rows on screen plus the index of the first visible row reach the
                        // item count once the last row shows. For example, 8 visible rows starting
                        // at position 12 give 20, and with 20 items in total the flag is cleared.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            loading = false;
                        }
                    }
                }
            }
        });

        callsAdapter = new CallHistoryAdapter(callsList, getActivity());
        recycle_view_calls_fragment.setHasFixedSize(true);
        recycle_view_calls_fragment.setAdapter(callsAdapter);
        // The scroll listener reads linearLayoutManager only when a scroll happens. That is after
        // this assignment, so it can be attached earlier in the method.
        linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycle_view_calls_fragment.setLayoutManager(linearLayoutManager);

    }

    private void loadVoiceCalls(){
        // Reads the database only while no list is held. A second onCreateView on the same
        // fragment instance reuses the list it already has.
        if (callsList == null)
            callsList = CallDatabaseManager.getInstance(getContext()).getListCalls();
    }
}
