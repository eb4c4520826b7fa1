/*
 * Shows two switches backed by NotifyConfig: one for new-message notifications and one for the
 * notification center. Their states are loaded in initViews before the listeners are bound. Each
 * toggle then writes the new value back through NotifyConfig and logs an analytics event carrying
 * the checked state.
 */
package com.cydelor.challenge.setting;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.push.NotifyConfig;

import java.util.HashMap;
import java.util.Map;

public class NotificationSettingActivity extends BaseActivity {
    private ImageView backButton;
    private Switch newMessageSwitch, notifyCenterSwitch;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_notification_setting);
    }

    @Override
    protected void initViews() {
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        backButton = findViewById(R.id.iv_title_bar_left);
        ((TextView) findViewById(R.id.tv_title_bar_center)).setText(R.string.sc_text_setting_notification_message_message);
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);
        newMessageSwitch = findViewById(R.id.sw_new_message);
        notifyCenterSwitch = findViewById(R.id.sc_switch_notify_center);
        // The states are set before bindListeners, so loading them neither writes back to
        // NotifyConfig nor logs an event.
        newMessageSwitch.setChecked(NotifyConfig.isMessageSwitchOn(this));
        notifyCenterSwitch.setChecked(NotifyConfig.isCenterSwitchOn(this));
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        newMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved through the application context. The event key differs per switch, and its
                // only entry, "checked", holds the new state as "true" or "false".
                NotifyConfig.setMessageSwitchOn(getApplicationContext(), isChecked);
                Map<String, String> eventMap = new HashMap<>(1);
                eventMap.put("checked", String.valueOf(isChecked));
                ChallengeSdk.trackEventMap("setting_show_new_message_click", eventMap);
            }
        });
        notifyCenterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotifyConfig.setCenterSwitchOn(getApplicationContext(), isChecked);
                Map<String, String> eventMap = new HashMap<>(1);
                eventMap.put("checked", String.valueOf(isChecked));
                ChallengeSdk.trackEventMap("setting_show_preview_click", eventMap);
            }
        });
    }

    @Override
    protected void initData() {

    }
}
