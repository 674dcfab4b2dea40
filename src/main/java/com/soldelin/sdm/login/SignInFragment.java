/*
 * Sign-in step: submit checks that the username passes the mobile check and that the password
 * length is valid, then sends SDMUser.login. On code 200 the returned user is logged in and
 * reported to the login caller, then it goes to the name step or the activity closes. Code 103
 * opens the verification step with the uid from the response, and any other code shows an error.
 */
package com.soldelin.sdm.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.SDMAsyncReceive;
import com.soldelin.sdm.util.view.SDMEditText;

/**
 * Sign-in step, prefilled with the sign-up data. A signed-in user becomes the app's user and the
 * activity closes; an account that is not verified yet (code 103) goes on to the verification
 * step with its uid.
 */
public class SignInFragment extends Fragment implements ResponseListener
{
    private SDMEditText usernameField, passwordField;
    private View submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sdm_login_sign_in, container, false);
        usernameField = (SDMEditText) view.findViewById(R.id.username_field);
        passwordField = (SDMEditText) view.findViewById(R.id.password_field);
        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(v -> submit());
        // Prefilled only on first creation, so that text restored after recreation is not
        // overwritten.
        if (savedInstanceState == null)
        {
            SDMUser signUpData = SDMApp.getUserSignUpData();
            usernameField.setText(signUpData.getUsername());
            passwordField.setText(signUpData.getPassword());
        }
        return view;
    }

    private void submit()
    {
        SDMUser user = new SDMUser();
        user.setUsername(usernameField.getText().toString());
        user.setPassword(passwordField.getText().toString());
        // The username must pass the mobile check, because sign-up stores the number as the
        // username.
        if (!LoginActivity.isMobileValid(user.getUsername()))
            LoginActivity.showFieldError(usernameField, 5);
        else if (!LoginActivity.isPasswordLengthValid(user.getPassword()))
            LoginActivity.showFieldError(passwordField, 3);
        else
            new SDMAsyncReceive<>(SDMUser.login(user), this).start();
    }

    @Override
    public void onPreExecute()
    {
        // onResponse enables it again, so only one login request is out at a time.
        submitButton.setEnabled(false);
    }

    @Override
    public void onResponse(Object response)
    {
        // No UI work once the fragment has left its activity; the activity is cast and used below.
        if (!isAdded())
            return;
        submitButton.setEnabled(true);
        Response result = (Response) response;
        LoginActivity activity = (LoginActivity) getActivity();
        // On code 103, result.getObject() holds the uid passed to the verification step.
        if (result.getCode() == 200)
        {
            SDMUser user = (SDMUser) result.getObject();
            // The user is logged in before the caller is told, so the caller sees the user SDMApp
            // already holds.
            SDMApp.login(user);
            SDMApp.reportToLoginCaller(user);
            // An account without a name goes on to the name step, which closes the activity.
            if (user.getFirstName().length() == 0 && user.getLastName().length() == 0)
                activity.showRegisterStep();
            else
                activity.finish();
        }
        else if (result.getCode() == 103)
            activity.showMessageFragment(getString(R.string.sdm_verify_message), (Integer) result.getObject());
        else
            LoginActivity.showResponseError(result, R.string.sdm_sign_in_failed, activity);
    }
}
