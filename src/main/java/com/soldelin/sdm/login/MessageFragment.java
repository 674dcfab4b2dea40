/*
 * Verification step for the account whose uid setMessage gives: the code typed is checked locally,
 * then sent with SDMUser.verify through SDMAsyncReceive with this fragment as listener. The
 * listener calls come in order: onPreExecute disables submit, and onResponse enables it again and
 * acts on the code.
 */
package com.soldelin.sdm.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.SDMAsyncReceive;
import com.soldelin.sdm.util.view.SDMEditText;

/**
 * Verification step: shows a message and takes the 6-digit code sent for the account of userId.
 * A verified account goes back to sign in.
 */
public class MessageFragment extends Fragment implements ResponseListener
{
    /**
     * Both values are saved in onSaveInstanceState and restored in onCreate, so they outlive
     * recreation. They stay "" and -1 until setMessage runs.
     */
    private String message = "";
    private int userId = -1;
    private SDMEditText codeField;
    private View submitButton;

    /**
     * Call before the view is created: onCreateView reads message once, so a later call doesn't
     * change the text on screen.
     */
    public void setMessage(String message, int userId)
    {
        this.message = message;
        this.userId = userId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated fragment is a new instance, so this restores the pair that setMessage gave
        // the one before.
        if (savedInstanceState != null)
            setMessage(savedInstanceState.getString("message"), savedInstanceState.getInt("userId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sdm_login_message, container, false);
        ((TextView) view.findViewById(R.id.message_text)).setText(message);
        codeField = (SDMEditText) view.findViewById(R.id.code_field);
        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(v -> submit());
        return view;
    }

    private void submit()
    {
        String code = codeField.getText().toString();
        // A rejected code marks the field with error 6 and sends nothing.
        if (!LoginActivity.isCodeValid(code))
            LoginActivity.showFieldError(codeField, 6);
        else
        {
            SDMUser user = new SDMUser();
            user.setId(userId);
            user.setVerificationCode((int) JsonHelper.toLong(code));
            new SDMAsyncReceive<>(SDMUser.verify(user), this).start();
        }
    }

    @Override
    public void onPreExecute()
    {
        // Stops another tap from sending a second request while one is out; onResponse enables it
        // again.
        submitButton.setEnabled(false);
    }

    @Override
    public void onResponse(Object response)
    {
        // The response can arrive after the fragment has left its activity; nothing is touched
        // then, and the button stays disabled.
        if (!isAdded())
            return;
        submitButton.setEnabled(true);
        Response result = (Response) response;
        if (result.getCode() == 200)
        {
            JsonHelper.showToast(R.string.sdm_verified, getActivity());
            // Back to the sign-in step this one was opened from.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        else
            LoginActivity.showResponseError(result, R.string.sdm_verify_failed, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
        outState.putInt("userId", userId);
    }
}
