/*
 * Shows a help page built from the screen's bundle info: an optional question, an optional answer
 * and a list of title/content entries drawn through InfoAdapter. initViews sets up the title bar,
 * looks up the three content views and attaches the adapter only when the list has entries.
 * initData then shows or hides the question, answer and list views by whether their data is empty.
 * initData writes to the views that initViews looks up, so initViews has to run first.
 */
package com.cydelor.challenge.help;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class TextActivity extends BaseActivity<TextActivity.ActivityBundleInfo> {
    private TextView questionView;
    private TextView answerView;
    private ListView helpListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_info);
    }

    @Override
    protected void initViews() {
        // The title bar gets the top padding from applyTopPadding only from Marshmallow on.
        if (isMarshmallowOrLater()) {
            applyTopPadding(findViewById(R.id.ll_title_bar));
        }
        ((TextView) findViewById(R.id.tv_title_bar_center)).setText(R.string.sc_text_personal_help);
        (findViewById(R.id.iv_title_bar_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The right-hand title bar icon is hidden, since this screen uses only the back icon.
        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);

        questionView = findViewById(R.id.tv_question_info);
        answerView = findViewById(R.id.tv_answer_info);
        helpListView = findViewById(R.id.lv_help_info);
        // With no entries, no adapter is attached and the list stays empty.
        if (activityInfo != null && !CollectionUtils.isEmpty(activityInfo.infoList)) {
            InfoAdapter infoAdapter = new InfoAdapter(activityInfo.infoList);
            helpListView.setAdapter(infoAdapter);
        }
    }

    @Override
    protected void initData() {
        if (activityInfo != null && !StringUtils.isEmpty(activityInfo.question)) {
            questionView.setText(activityInfo.question);
            questionView.setVisibility(View.VISIBLE);
        } else {
            questionView.setVisibility(View.GONE);
        }
        if (activityInfo != null && !StringUtils.isEmpty(activityInfo.answer)) {
            answerView.setText(activityInfo.answer);
            answerView.setVisibility(View.VISIBLE);
        } else {
            answerView.setVisibility(View.GONE);
        }
        if (activityInfo != null && CollectionUtils.isEmpty(activityInfo.infoList)) {
            helpListView.setVisibility(View.GONE);
        } else {
            helpListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Screen arguments. initViews and initData read every field directly. The empty-string
     * defaults make a missing question or answer count as empty.
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;
        public String question   = "";
        public String answer     = "";
        public List<InfoItem> infoList = null;

        /**
         * Also Serializable, because the item list is serialized along with its parent, and a
         * serialized list needs serializable elements.
         */
        public static class InfoItem implements Serializable {
            private static final long serialVersionUID = 1L;

            public String title = "";
            public String content = "";

            public InfoItem(String title, String content) {
                this.title = title;
                this.content = content;
            }
        }
    }
}
