/*
 * Builds one page of the welcome flow from a page number. create stores the number in the fragment
 * arguments, onCreate reads it back, and onCreateView picks the layout for that page. Only page 0
 * gets a tap target that opens an info dialog. startOnlineCheck checks connectivity in the
 * background, then opens the upgrade flow or shows a toast.
 */
package com.talteria.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talteria.android.concurrent.BackgroundExecutor;

public class WelcomeFlowPageFragment extends Fragment {
    public static final String ARG_PAGE = "page";
    private int mPageNumber;
    private String mSubscriptionSku;
    private boolean mIsOnline;
    /**
     * Info dialog of page 0, kept so its own dismiss button can close it.
     */
    private AlertDialog mDialog;

    /**
     * Keeps the page number in the arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static WelcomeFlowPageFragment create(int pageNumber) {
        WelcomeFlowPageFragment fragment = new WelcomeFlowPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments from create; a fragment built another way has none here.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView;

        // Pages 0 to 2 use their own layouts; any other number falls back to the first layout
        // without the info listener.
        switch (mPageNumber) {
            case 0:
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_flow_page_1, container, false);

                TextView tapForInfo = rootView.findViewById(R.id.tap_for_info);
                tapForInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        View dialogView = layoutInflater.inflate(R.layout.talteria_alert_dialog_with_title, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = dialogView.findViewById(R.id.title);
                        title.setText(R.string.good_news);
                        TextView message = dialogView.findViewById(R.id.message);
                        message.setText(R.string.free_syncing_message);
                        TextView dismiss = dialogView.findViewById(R.id.dismiss);
                        dismiss.setText(R.string.got_it);
                        dismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // mDialog is assigned below before the dialog shows, so it is set
                                // whenever this button can be tapped.
                                mDialog.dismiss();
                            }
                        });

                        mDialog = builder.create();
                        // The custom view replaces the default content with zero padding on every
                        // side.
                        mDialog.setView(dialogView, 0, 0, 0, 0);
                        mDialog.show();
                    }
                });
                break;
            case 1:
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_flow_page_2, container, false);
                break;
            case 2:
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_flow_page_3, container, false);
                break;
            default:
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_flow_page_1, container, false);
        }

        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    private void startOnlineCheck() {
        BackgroundExecutor.run(() -> {
            // The check runs off the main thread, using the fragment's activity as context.
            if (Utils.isOnline(getActivity())) {
                return BackgroundExecutor.Result.success(true);
            }
            // The error carries user-facing text that onError shows unchanged.
            return BackgroundExecutor.Result.error(getString(R.string.connect_to_go_pro));
        }, new BackgroundExecutor.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Intent intent = new Intent(getActivity(), UpgradeFlowActivity.class);
                // Tells the upgrade flow it was opened from the welcome pages.
                intent.putExtra("source", "welcome_flow");
                startActivity(intent);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
