/*
 * Sign-up step: submit checks the number, the password length and the confirmation in that order,
 * and only the first field that fails shows an error. When all pass, it sends
 * SDMUser.createAccount with a SignUpForm. On code 200, onResponse builds a user from the returned
 * uid and the number and password kept at submit, and hands it to LoginActivity.saveUserAndRoute.
 */
package com.soldelin.sdm.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.R;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.SDMAsyncReceive;
import com.soldelin.sdm.util.view.SDMEditText;

/**
 * Sign-up step: a mobile number and a password (twice). A created account is saved as the
 * sign-up data and the activity goes on to sign in.
 */
public class PhoneFragment extends Fragment implements ResponseListener
{
    private SDMEditText numberField, passwordField, confirmationField;
    private View submitButton;
    /**
     * Set only in submit. onResponse needs them because the response carries only the new uid.
     */
    private String number, password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sdm_login_phone, container, false);
        numberField = (SDMEditText) view.findViewById(R.id.number_field);
        passwordField = (SDMEditText) view.findViewById(R.id.password_field);
        confirmationField = (SDMEditText) view.findViewById(R.id.confirmation_field);
        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(v -> submit());
        return view;
    }

    private void submit()
    {
        String number = numberField.getText().toString();
        String password = passwordField.getText().toString();
        // Error numbers: 5 the number, 3 the password length, 4 a confirmation that doesn't match.
        if (!LoginActivity.isMobileValid(number))
            LoginActivity.showFieldError(numberField, 5);
        else if (!LoginActivity.isPasswordLengthValid(password))
            LoginActivity.showFieldError(passwordField, 3);
        else if (!LoginActivity.isConfirmationMatching(password, confirmationField.getText().toString()))
            LoginActivity.showFieldError(confirmationField, 4);
        else
        {
            // Kept from the accepted submit, not read again from the fields, so later edits don't
            // change what is saved.
            this.number = number;
            this.password = password;
            new SDMAsyncReceive<>(SDMUser.createAccount(new SignUpForm(number, password)), this).start();
        }
    }

    @Override
    public void onPreExecute()
    {
        // onResponse enables it again, so only one request is out at a time.
        submitButton.setEnabled(false);
    }

    @Override
    public void onResponse(Object response)
    {
        // No UI work once the fragment has left its activity.
        if (!isAdded())
            return;
        submitButton.setEnabled(true);
        Response result = (Response) response;
        if (result.getCode() == 200)
        {
            // The new account's uid, with the number as its username, routes to sign in.
            SDMUser user = new SDMUser();
            // result.getObject() holds an Integer uid when the code is 200.
            user.setId((Integer) result.getObject());
            user.setUsername(number);
            user.setPassword(password);
            ((LoginActivity) getActivity()).saveUserAndRoute(user);
        }
        else
            LoginActivity.showResponseError(result, R.string.sdm_sign_up_failed, getActivity());
    }
}
