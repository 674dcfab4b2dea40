/*
 * Name step: ProfileEditListener checks the two fields and sends the names for SDMApp.getUser(),
 * with this fragment as the listener. onPreExecute disables submit, onResponse enables it again,
 * and the activity closes only when applyResult reports success.
 */
package com.soldelin.sdm.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.user.ProfileEditListener;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.view.SDMEditText;

/**
 * Name step, opened after the first sign-in of an account without a name: the first and last
 * name are stored on the profile, then the activity closes.
 */
public class RegisterFragment extends Fragment implements ResponseListener
{
    private SDMEditText firstNameField, lastNameField;
    private View submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sdm_login_register, container, false);
        firstNameField = (SDMEditText) view.findViewById(R.id.first_name_field);
        lastNameField = (SDMEditText) view.findViewById(R.id.last_name_field);
        submitButton = view.findViewById(R.id.submit_button);
        // When checkNames fails nothing is sent; sendNames passes this fragment as the listener,
        // so both callbacks below come back here.
        submitButton.setOnClickListener(v -> {
            if (ProfileEditListener.checkNames(firstNameField, lastNameField))
                ProfileEditListener.sendNames(SDMApp.getUser(), firstNameField.getText().toString(),
                        lastNameField.getText().toString(), this);
        });
        return view;
    }

    @Override
    public void onPreExecute()
    {
        submitButton.setEnabled(false);
    }

    @Override
    public void onResponse(Object response)
    {
        // The response can arrive after the fragment has left its activity, and getActivity() is
        // needed below.
        if (!isAdded())
            return;
        submitButton.setEnabled(true);
        // On failure the activity stays open, so the names can be sent again.
        if (ProfileEditListener.applyResult((Response) response, getActivity()))
            getActivity().finish();
    }
}
