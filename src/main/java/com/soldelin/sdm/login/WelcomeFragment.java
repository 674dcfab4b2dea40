/*
 * Root step of LoginActivity: its two buttons call the activity's showSignUpStep and
 * showSignInStep, and the activity routes from there.
 */
package com.soldelin.sdm.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;

/**
 * The root step of LoginActivity: sign up or sign in.
 */
public class WelcomeFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sdm_login_welcome, container, false);
        // The cast means this fragment works only inside a LoginActivity.
        view.findViewById(R.id.sign_up_button).setOnClickListener(v -> ((LoginActivity) getActivity()).showSignUpStep());
        view.findViewById(R.id.sign_in_button).setOnClickListener(v -> ((LoginActivity) getActivity()).showSignInStep());
        return view;
    }
}
