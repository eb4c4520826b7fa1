/*
 * Holds the package-visible activity that the provider login classes use.
 */
package com.cydelor.login.thirdLogin;

import android.app.Activity;

public abstract class ThirdLoginBase {

    Activity activity;

}
