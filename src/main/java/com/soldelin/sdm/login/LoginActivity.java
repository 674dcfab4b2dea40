package com.soldelin.sdm.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.view.SDMEditText;

/**
 * LoginActivity hosts the sign-up steps and reports back to the login caller
 * when the user leaves the last step.
 */
public class LoginActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdm_login_activity);
        SDMApp.setBlurredBackground(this, (ImageView) findViewById(R.id.login_base_image));
        showInitialScreen();
    }

    public void showInitialScreen()
    {
        // A saved sign-up user with an id above 0 skips the welcome screen and goes straight to
        // sign in.
        if (SDMApp.getUserSignUpData().getId() > 0)
            showSignInStep();
        else
            showWelcome();
    }

    public void showWelcome()
    {
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        // Welcome is the root step, so the back stack is emptied before it replaces the frame.
        clearBackStack();
        replaceFragment(welcomeFragment);
    }

    public void showSignUpStep()
    {
        PhoneFragment phoneFragment = new PhoneFragment();
        replaceWithBackStack(phoneFragment);
    }

    public void showSignInStep()
    {
        SignInFragment signInFragment = new SignInFragment();
        // No back stack entry is added, so back from sign in skips over this step.
        replaceFragment(signInFragment);
    }

    public void saveUserAndRoute(SDMUser user)
    {
        // The data is saved before routing so that a later showInitialScreen also opens sign in.
        SDMApp.saveUserSignUpData(user);
        // Sign in takes the sign-up step's place on the back stack, so back shows Welcome alone.
        getSupportFragmentManager().popBackStack();
        replaceWithBackStack(new SignInFragment());
    }

    public void showRegisterStep()
    {
        RegisterFragment registerFragment = new RegisterFragment();
        replaceWithBackStack(registerFragment);
    }

    public void showMessageFragment(String message, int userId)
    {
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.setMessage(message, userId);
        replaceWithBackStack(messageFragment);
    }

    /**
     * clearBackStack pops all the fragments from backstack to allow one to
     * replace the stack with a new instance.
     */
    private void clearBackStack()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        // Each popBackStack call removes one entry. The count is read once up front, so the loop
        // pops exactly the entries present at the start.
        for (int i = 0; i < backStackEntryCount; i++)
            fragmentManager.popBackStack();
    }

    /**
     * replaceFragment replaces the base view with an instance of the
     * fragment passed without pushing the replaced fragment into backstack.
     */
    private void replaceFragment(Fragment fragment)
    {
        try
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.login_base_frame, fragment).commit();
        }
        catch (IllegalStateException exception)
        {
            // A commit after the state has been saved throws IllegalStateException. It is only
            // logged here, and the screen stays unchanged.
            exception.printStackTrace();
        }
    }

    /**
     * replaceWithBackStack replaces base view with an instance of the fragment,
     * pushing the replaced fragment into stack. The back stack is not modified
     * if the fragment is already added through the fragment manager.
     */
    private void replaceWithBackStack(Fragment fragment)
    {
        try
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (fragment.isAdded())
                transaction.show(fragment).commit();
            else
                transaction.replace(R.id.login_base_frame, fragment).addToBackStack(null).commit();
        }
        catch (IllegalStateException exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        // After the default back handling, an empty back stack means the user has left the first
        // step, so the caller is told with null.
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            SDMApp.reportToLoginCaller(null);
    }

    /**
     * isNameLengthValid checks the given string for name validity.
     */
    public static synchronized boolean isNameLengthValid(String name)
    {
        // Accepts 1 to 64 characters inclusive. A null name throws NullPointerException.
        return name.length() >= 1 && name.length() <= 64;
    }

    /**
     * isEmailValid checks the given string for email validity.
     */
    public static synchronized boolean isEmailValid(String email)
    {
        return JsonHelper.isEmail(email);
    }

    /**
     * isPasswordLengthValid checks the given string for password validity.
     */
    public static synchronized boolean isPasswordLengthValid(String password)
    {
        // Accepts 6 to 32 characters inclusive.
        return password.length() >= 6 && password.length() <= 32;
    }

    /**
     * isConfirmationMatching checks the given string for password matching.
     */
    public static synchronized boolean isConfirmationMatching(String password, String confirmation)
    {
        // An empty password never matches, not even an empty confirmation.
        return password.length() > 0 && password.equals(confirmation);
    }

    /**
     * isMobileValid checks the given string for phone validity. Only 11 digit
     * phone numbers are accepted.
     */
    public static synchronized boolean isMobileValid(String phone)
    {
        // Leading zeros are allowed, since only the parsed value must be above 0. Eleven zeros
        // fail.
        return phone.length() == 11 && JsonHelper.toLong(phone) > 0;
    }

    /**
     * isCodeValid checks the given string for activation code validity.
     */
    public static synchronized boolean isCodeValid(String code)
    {
        // Exactly 6 characters with a parsed value above 0, so "000000" fails.
        return code.length() == 6 && JsonHelper.toLong(code) > 0;
    }

    /**
     * getErrorStringRes returns the string resource code representing
     * given error code.
     */
    public static synchronized int getErrorStringRes(int errorCode)
    {
        // Code 1 and any unlisted code return 0.
        switch (errorCode)
        {
            case 0:
                return R.string.sdm_name_invalid_length;
            case 2:
                return R.string.sdm_format_invalid;
            case 4:
                return R.string.sdm_password_mismatch;
            case 3:
                return R.string.sdm_password_invalid_length;
            case 5:
                return R.string.sdm_mobile_invalid_number;
            case 6:
                return R.string.sdm_code_6_digit;
        }
        return 0;
    }

    /**
     * getIconRes returns the drawable resource code representing
     * given error code.
     */
    public static synchronized int getIconRes(int errorCode)
    {
        // Codes 3 and 4 share the password icon. Codes 1 and 6 and any unlisted code return 0.
        switch (errorCode)
        {
            case 0:
                return R.drawable.sdm_login_name_light;
            case 2:
                return R.drawable.sdm_login_email_light;
            case 4:
            case 3:
                return R.drawable.sdm_login_password_light;
            case 5:
                return R.drawable.sdm_login_phone_light;
        }
        return 0;
    }

    /**
     * showFieldError shows the text and icon of the given error code on a field.
     */
    public static void showFieldError(SDMEditText field, int errorCode)
    {
        field.setError(field.getContext().getString(getErrorStringRes(errorCode)));
        int icon = getIconRes(errorCode);
        if (icon != 0)
            field.setImageResource(icon);
    }

    /**
     * showResponseError shows the server's message of a failed response, or else the text for
     * its code, or else the fallback text.
     */
    public static void showResponseError(Response response, int fallbackRes, Context context)
    {
        Object data = new JsonHelper().parseField(response.getMessage(), "data");
        if (data instanceof String && ((String) data).length() > 0)
            JsonHelper.showToast((String) data);
        else
        {
            int resId = HttpClient.getMessageId(response.getCode());
            JsonHelper.showToast(resId != -1 ? resId : fallbackRes, context);
        }
    }
}
