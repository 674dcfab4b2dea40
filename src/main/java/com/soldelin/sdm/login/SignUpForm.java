package com.soldelin.sdm.login;

import java.io.Serializable;

/**
 * The sign-up data sent by SDMUser.createAccount: a mobile number and a password.
 */
public class SignUpForm implements Serializable
{
    public String number;

    public String password;

    public SignUpForm(String number, String password)
    {
        this.number = number;
        this.password = password;
    }
}
