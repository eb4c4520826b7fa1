/*
 * Shows the in-app login dialog with a terms title that itself contains the word "and". It then
 * checks that the agreement line carries two PrivacyPolicySpan links, covering the whole title and
 * the policy name.
 */
package com.cydelor.challenge.login;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app login dialog links the terms and the privacy policy in its agreement line. */
@RunWith(RobolectricTestRunner.class)
public class LoginInMenuDialogTest {

    @Test
    public void aTermsTitleHoldingAndIsLinkedWholeOnANarrowScreen() {
        TestBackend.start();
        AppProcess.fresh();
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        // The empty callback is enough here, since the test only inspects the dialog's text.
        LoginInMenuDialog dialog = new LoginInMenuDialog(app.top(), () -> { });
        dialog.setTermsOfUseText("Terms and Conditions");
        dialog.show();

        Spanned line = (Spanned) ((TextView) dialog.findViewById(R.id.tv_privacy)).getText();
        // Span order follows the line: the first span covers the whole terms title, the second
        // covers "Privacy Policy".
        PrivacyPolicySpan[] links = line.getSpans(0, line.length(), PrivacyPolicySpan.class);
        assertEquals("Terms and Conditions", line.subSequence(line.getSpanStart(links[0]), line.getSpanEnd(links[0])).toString());
        assertEquals("Privacy Policy", line.subSequence(line.getSpanStart(links[1]), line.getSpanEnd(links[1])).toString());
    }
}
