// Stand-in for the Facebook SDK's login screen: signs in with the account in the sign-in settings file, or cancels without one.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Properties account = readAccount();
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("id", account.getProperty("id"));
            data.putExtra("token", account.getProperty("token", ""));
            data.putExtra("name", account.getProperty("name", ""));
            data.putExtra("photo", account.getProperty("photo", ""));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * The account of the sign-in settings file (system property signin.properties, else
     * stubs/signin.properties); null when there is none or it has no id.
     */
    static Properties readAccount() {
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
