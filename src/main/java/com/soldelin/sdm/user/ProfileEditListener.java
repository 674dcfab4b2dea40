package com.soldelin.sdm.user;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.login.LoginActivity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.SDMAsyncReceive;
import com.soldelin.sdm.util.view.SDMEditText;

/**
 * The profile's edit button: a dialog that edits the user's first and last name and stores them
 * through SDMUser.updateProfile. The name step of LoginActivity sends its names the same way.
 */
public class ProfileEditListener implements View.OnClickListener, ResponseListener
{
    private final SDMUser user;
    private final Context context;
    private AlertDialog dialog;

    private ProfileEditListener(SDMUser user, Context context)
    {
        this.user = user;
        this.context = context;
    }

    public static View.OnClickListener create(SDMUser user, Context context)
    {
        return new ProfileEditListener(user, context);
    }

    @Override
    public void onClick(View view)
    {
        View form = LayoutInflater.from(context).inflate(R.layout.sdm_profile_edit, null);
        final SDMEditText firstNameField = (SDMEditText) form.findViewById(R.id.first_name_field);
        final SDMEditText lastNameField = (SDMEditText) form.findViewById(R.id.last_name_field);
        firstNameField.setText(user.getFirstName());
        lastNameField.setText(user.getLastName());
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.sdm_profile_edit)
                .setView(form)
                .setPositiveButton(R.string.sdm_save, null)
                .setNegativeButton(R.string.sdm_cancel, null)
                .show();
        // Set after show, so that a name that fails keeps the dialog open with its error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (checkNames(firstNameField, lastNameField))
                sendNames(user, firstNameField.getText().toString(), lastNameField.getText().toString(), this);
        });
    }

    @Override
    public void onPreExecute()
    {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void onResponse(Object response)
    {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        if (applyResult((Response) response, context))
            dialog.dismiss();
    }

    /**
     * checkNames checks both name fields with LoginActivity's rule and shows the error on a field
     * that fails.
     */
    public static boolean checkNames(SDMEditText firstNameField, SDMEditText lastNameField)
    {
        if (!LoginActivity.isNameLengthValid(firstNameField.getText().toString()))
            LoginActivity.showFieldError(firstNameField, 0);
        else if (!LoginActivity.isNameLengthValid(lastNameField.getText().toString()))
            LoginActivity.showFieldError(lastNameField, 0);
        else
            return true;
        return false;
    }

    /**
     * sendNames sends the names with the user's token. The update carries no picture, so it goes
     * as a plain form.
     */
    public static void sendNames(SDMUser user, String firstName, String lastName, ResponseListener listener)
    {
        SDMUser update = new SDMUser();
        update.setId(user.getId());
        update.setFirstName(firstName);
        update.setLastName(lastName);
        update.setToken(user.getToken());
        new SDMAsyncReceive<>(SDMUser.updateProfile(update), listener).start();
    }

    /**
     * applyResult makes the updated user the app's user, or shows why the update failed.
     *
     * @return whether the update succeeded
     */
    public static boolean applyResult(Response result, Context context)
    {
        if (result.getCode() == 200)
        {
            SDMApp.login((SDMUser) result.getObject());
            JsonHelper.showToast(R.string.sdm_profile_saved, context);
            return true;
        }
        int resId = HttpClient.getMessageId(result.getCode());
        JsonHelper.showToast(resId != -1 ? resId : R.string.sdm_profile_update_failed, context);
        return false;
    }
}
