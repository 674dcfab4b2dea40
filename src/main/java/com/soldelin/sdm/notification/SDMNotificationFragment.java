/*
 * Shows stored notifications in a RecyclerView, with a toggle that enables or disables
 * notifications and a button that deletes them all after confirmation. The view is inflated once
 * and kept in rootView; later onCreateView calls reuse it and only tell the adapter to refresh. A
 * NotificationController must be supplied through setNotificationManager before the toggle or the
 * delete button is clicked, since both call it directly. isClosed follows attach and detach, and
 * detaching also unregisters the fragment from the controller under fragmentClosedKey.
 */
package com.soldelin.sdm.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.util.JsonHelper;

import java.io.Serializable;

public class SDMNotificationFragment extends Fragment implements Serializable {
    /**
     * Kept across view recreation, so the list, the adapter and the listeners are built only once.
     */
    private View rootView;
    NotificationAdapter notificationAdapter;
    NotificationController notificationManager;

    /**
     * Key passed to unregisterFragment on detach.
     */
    public static String fragmentClosedKey ="fragmentClosed";

    /**
     * True before the first attach; onAttach clears it and onDetach sets it again.
     */
    private boolean isClosed =true;
    RecyclerView notificationList = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call; after that the cached view is returned once
        // the adapter has been told to refresh.
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.sdm_notifications, container, false);
            SDMApp.setBlurredBackground(getContext(), (ImageView)rootView.findViewById(R.id.blurred_image));
            notificationList = (RecyclerView) rootView.findViewById(R.id.notification_list);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            notificationList.setHasFixedSize(true);

            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            notificationList.setLayoutManager(layoutManager);

            // The adapter is fed the list from SDMApp's notification manager, not from the
            // controller set through setNotificationManager.
            notificationAdapter = new NotificationAdapter(SDMApp.getNotificationManager().getNotifications(), getActivity());

            // set adapter
            notificationList.setAdapter(notificationAdapter);

            final CheckBox toggleButton = (CheckBox)rootView.findViewById(R.id.toggle_button);
            // The starting state comes from user settings; each click writes the new state both to
            // the settings and to the controller.
            toggleButton.setChecked(SDMApp.getUserSettings().isNotificationsEnabled());
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SDMApp.getUserSettings().setNotificationsEnabled(toggleButton.isChecked());
                    notificationManager.setEnabled(toggleButton.isChecked());
                }
            });

            rootView.findViewById(R.id.delete_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty list shows a toast instead of the dialog.
                    if (notificationManager.getNotifications().size()==0)
                        JsonHelper.showToast(getContext().getString(R.string.sdm_notification_is_empty));
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getContext().getString(R.string.sdm_notification_delete_all_question))
                                .setCancelable(true)
                                .setPositiveButton(SDMApp.getContext().getString(R.string.sdm_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Clears the controller's list in place and refreshes the
                                        // adapter, then removes this fragment through the host
                                        // activity, which must be an SDMMainActivity.
                                        notificationManager.getNotifications().clear();
                                        refresh();
                                        ((SDMMainActivity) getActivity()).removeFragment(SDMNotificationFragment.this);
                                    }
                                })
                                .setNegativeButton(SDMApp.getContext().getString(R.string.sdm_resign), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });

                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }
        else
            // notification list is changed
            notificationAdapter.notifyChanged();
        return rootView;
    }

    /**
     * Does nothing until the view has first been created, because the adapter is only set up then.
     */
    public void refresh(){
        if (notificationAdapter!=null)
            notificationAdapter.notifyChanged();
    }

    public void setNotificationManager(NotificationController notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isClosed=false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isClosed =true;
        // The null check lets the fragment detach when no controller was ever set.
        if (notificationManager!=null)
            notificationManager.unregisterFragment(fragmentClosedKey);
    }

    public boolean isClosed() {
        return isClosed;
    }
}
