/*
 * Shows doze records in a grid of one or two columns, in the reverse of the order
 * DozeHelper.getDozeRecords returns them. Creating the view starts a worker thread whose result
 * replaces the records field and builds the adapter on the UI thread. Swipe-to-refresh reloads on
 * another worker and refills that same list in place. The floating button belongs to the host
 * activity: it is looked up at creation and hidden, with its click handler cleared, whenever this
 * page becomes visible.
 */
package com.jalbelio.hebfpro.ui.doze;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbelio.hebfpro.R;
import com.jalbelio.hebfpro.adapters.DozeSummaryAdapter;
import com.jalbelio.hebfpro.fragments.BaseFragment;
import com.jalbelio.hebfpro.model.DozeRecord;
import com.jalbelio.hebfpro.util.DozeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DozeSummaryFragment extends BaseFragment {

    RecyclerView recyclerView;
    /**
     * Taken from the host activity's layout, not this fragment's, so it stays null if there was no
     * activity when the view was created.
     */
    FloatingActionButton fab;
    RecyclerView.Adapter adapter;
    /**
     * Replaced once by the first load; every later refresh changes this object rather than
     * reassigning the field.
     */
    private List<DozeRecord> records;

    // Two columns on tablets or in landscape, one otherwise
    private int getSpanCount() {
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);
        return (isTablet || isLandscape) ? 2 : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_doze_summary, container, false);
        // Placeholder only: the first-load thread assigns the field a new list from DozeHelper.
        records = new ArrayList<>();

        recyclerView = layout.findViewById(R.id.doze_record_recycler_view);
        final SwipeRefreshLayout swipeRefresh = layout.findViewById(R.id.doze_swipe_to_refresh_summary);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Refresh reads the records on a worker thread, then refills the existing list in place on
        // the UI thread. The adapter built at first load holds that same object, so
        // notifyDataSetChanged is enough to show the new data.
        swipeRefresh.setOnRefreshListener(() -> {
            new Thread(() -> {
                List<DozeRecord> fresh = DozeHelper.getDozeRecords();
                // Reversed on the worker, so the UI thread only has to copy.
                Collections.reverse(fresh);

                // A detached fragment has no activity, so the reloaded data is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        records.clear();
                        records.addAll(fresh);
                        swipeRefresh.setRefreshing(false);
                        adapter.notifyDataSetChanged();
                    });
                }
            }).start();
        });
        // The spinner runs until the first load below clears it.
        swipeRefresh.setRefreshing(true);

        if (getActivity() != null) {
            FloatingActionButton fab = getActivity().findViewById(R.id.doze_fab);
            this.fab = fab;
        }

        new Thread(() -> {
            this.records = DozeHelper.getDozeRecords();
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    swipeRefresh.setRefreshing(false);
                    Collections.reverse(records);
                    adapter = new DozeSummaryAdapter(getContext(), records);
                    // The column count is read when the adapter is first attached, from the
                    // resources current at that moment.
                    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                });
        }).start();

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Failures here are swallowed, such as fab still being null when getActivity() was null during
        // onCreateView.
        if (isVisibleToUser) {
            try {
                fab.hide();
                fab.setOnClickListener(null);
            } catch (Exception ignored) {
            }
        }
    }

}
