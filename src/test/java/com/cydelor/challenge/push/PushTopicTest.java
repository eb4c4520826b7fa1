package com.cydelor.challenge.push;

import static org.junit.Assert.assertTrue;

import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.LoginResult;
import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Once logged in, the next screen (BaseActivity.onResume -> loginAndInit -> onUserReady)
 * asks the server for the push config (area id, age buckets) and subscribes to the topic built
 * from it and the user: type_version_area_ageBucket_gender_userType.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTopicTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Test
    public void theTopicFollowsTheServerConfigAndTheUser() {
        AppProcess.fresh();
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        LoginResult login = new LoginResult();
        UserManager.loginIfNeeded(app.top(), login);
        app.until(login::done);
        AppRunner next = AppRunner.launch(MainActivity.class);
        next.until(() -> !ChallengePrefs.getPushTopic(RuntimeEnvironment.getApplication()).isEmpty());

        // version 1.0, area 1 (the seed's id for the device's country, US), age unknown (1000: "50-1001"),
        // gender unknown (0), neither name nor photo (3)
        String topic = ChallengePrefs.getPushTopic(RuntimeEnvironment.getApplication());
        assertTrue(topic, topic.matches("\\d+_1\\.0_1_50-1001_0_3"));
    }
}
