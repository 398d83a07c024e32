/*
 * Supplies one page of the upgrade tour. create stores the page index in the fragment's arguments,
 * onCreate reads it back, and onCreateView inflates the layout that matches it.
 */
package com.talteria.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class UpgradeFlowPageFragment extends Fragment {

    public static final String ARG_PAGE = "page";

    private int mPageNumber;

    /**
     * The index travels in the arguments bundle, not a constructor, so a fragment the framework
     * rebuilds on state restore gets the same page back.
     */
    public static UpgradeFlowPageFragment create(int pageNumber) {
        UpgradeFlowPageFragment fragment = new UpgradeFlowPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is set only by create. A fragment built with the bare constructor would
        // have no arguments here.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView;
        // Index i inflates page layout i+1, so index 0 gives upgrade_flow_page1. Any index outside
        // 0 to 6 falls back to the first page's layout.
        switch (mPageNumber) {
            case 0:
                rootView = (ViewGroup) inflater.inflate(R.layout.upgrade_flow_page1, container, false);
                break;
            case 1:
                rootView = (ViewGroup) inflater.inflate(R.layout.upgrade_flow_page2, container, false);
                break;
            case 2:
                rootView = (ViewGroup) inflater.inflate(R.layout.upgrade_flow_page3, container, false);
                break;
            case 3:
                rootView = (ViewGroup) inflater.inflate(R.layout.upgrade_flow_page4, container, false);
                break;
            case 4:
                rootView = (ViewGroup) inflater.inflate(R.layout.upgrade_flow_page5, container, false);
                break;
            case 5:
                rootView = (ViewGroup) inflater.inflate(R.layout.upgrade_flow_page6, container, false);
                break;
            case 6:
                rootView = (ViewGroup) inflater.inflate(R.layout.upgrade_flow_page7, container, false);
                break;
            default:
                rootView = (ViewGroup) inflater.inflate(R.layout.upgrade_flow_page1, container, false);
                break;
        }
        return rootView;
    }

    /**
     * Returns the index read in onCreate. Before onCreate runs it is still 0.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
