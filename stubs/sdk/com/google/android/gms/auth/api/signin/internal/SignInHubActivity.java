// Stand-in for Google Sign-In's sign-in screen: signs in with the account in the sign-in settings file, or cancels without one.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";
    /** Asked for (boolean) in the request, the address (string) in the result. */
    public static final String EXTRA_EMAIL = "email";
    /** Asked for (boolean) in the request, the display name (string) in the result. */
    public static final String EXTRA_PROFILE = "profile";
    public static final String EXTRA_PHOTO = "photo";

    /**
     * Gives the account's id and only the data the options asked for: the id token for a server
     * client id, the address for email, name and photo for profile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Properties account = readAccount();
        if (account == null) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }
        Intent request = getIntent();
        Intent data = new Intent();
        data.putExtra(EXTRA_ID, account.getProperty("id"));
        if (request.getStringExtra(EXTRA_SERVER_CLIENT_ID) != null) {
            data.putExtra(EXTRA_ID_TOKEN, account.getProperty("token", ""));
        }
        if (request.getBooleanExtra(EXTRA_EMAIL, false) && !account.getProperty("email", "").isEmpty()) {
            data.putExtra(EXTRA_EMAIL, account.getProperty("email"));
        }
        if (request.getBooleanExtra(EXTRA_PROFILE, false)) {
            data.putExtra(EXTRA_PROFILE, account.getProperty("name", ""));
            if (!account.getProperty("photo", "").isEmpty()) {
                data.putExtra(EXTRA_PHOTO, account.getProperty("photo"));
            }
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The account of the sign-in settings file (system property signin.properties, else
     * stubs/signin.properties); null when there is none or it has no id.
     */
    private static Properties readAccount() {
        String path = System.getProperty("signin.properties", "stubs/signin.properties");
        Properties account = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            account.load(in);
        } catch (IOException e) {
            return null;
        }
        return account.getProperty("id", "").trim().isEmpty() ? null : account;
    }
}
