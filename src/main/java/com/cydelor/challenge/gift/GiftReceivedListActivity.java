/*
 * Screen listing the gifts another user has received, split into two vertical lists. initViews
 * builds both lists over two member lists and then calls requestGifts. requestGifts shows a
 * loading dialog and asks the server for the target user's gifts. On a 200 code it refills the
 * member lists in place by goods type before notifying both adapters. Every callback first returns
 * if the activity is destroyed, and otherwise dismisses the loading dialog.
 */
package com.cydelor.challenge.gift;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.base.BaseActivity;
import com.cydelor.challenge.base.BaseActivityInfo;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.widget.dialog.LoadingDialog;
import com.cydelor.challenge.widget.recyclerview.ItemSpaceDecoration;
import com.cydelor.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GiftReceivedListActivity extends BaseActivity<GiftReceivedListActivity.ActivityBundleInfo> {

    private LoadingDialog mLoadingDialog;
    private ReceivedGiftAdapter mCharmAdapter;
    private ReceivedGiftAdapter mGiftAdapter;
    private TextView mGroupGiftTitle;

    /**
     * Filled in place by requestGifts and never reassigned, so the adapters created from them in
     * initViews are the ones that get notified.
     */
    private List<GiftBean> mCharmBeans = new ArrayList<>();
    private List<GiftBean> mGiftBeans = new ArrayList<>();

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_gift_received_list);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        findViewById(R.id.iv_title_bar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = findViewById(R.id.tv_title_bar_center);
        title.setText(R.string.sc_text_other_profile_charm_index);

        findViewById(R.id.iv_title_bar_right).setVisibility(View.GONE);

        View toolBar = findViewById(R.id.ll_title_bar);
        if (isMarshmallowOrLater()) {
            applyTopPadding(toolBar);
        }


        // Both lists get the same vertical layout and 16 dp item spacing; only their data differs.
        RecyclerView rcvGiftTypeList = findViewById(R.id.rcv_gift_list);
        mGroupGiftTitle = ((TextView)findViewById(R.id.tv_group_gift));
        RecyclerView rcvCharmTypeList = findViewById(R.id.rcv_charm_list);
        rcvGiftTypeList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,
                false));
        rcvGiftTypeList
                .addItemDecoration(new ItemSpaceDecoration(RecyclerView.VERTICAL, DisplayUtils
                        .dpToPx(this, 16.0f), true));
        // With nested scrolling off, this list does not dispatch nested scroll events to its
        // parent.
        rcvGiftTypeList.setNestedScrollingEnabled(false);

        rcvCharmTypeList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,
                false));
        rcvCharmTypeList
                .addItemDecoration(new ItemSpaceDecoration(RecyclerView.VERTICAL, DisplayUtils
                        .dpToPx(this, 16.0f), true));
        rcvCharmTypeList.setNestedScrollingEnabled(false);

        mCharmAdapter = new ReceivedGiftAdapter(this, mCharmBeans);
        rcvCharmTypeList.setAdapter(mCharmAdapter);
        mGiftAdapter = new ReceivedGiftAdapter(this, mGiftBeans);
        rcvGiftTypeList.setAdapter(mGiftAdapter);

        // Called last, after both adapters are assigned, so the callback never notifies an adapter
        // that is still null.
        requestGifts();
    }

    private void showLoading() {
        // Created lazily on the first show and reused for later requests.
        if (mLoadingDialog == null) mLoadingDialog = new LoadingDialog(this, 0.0f);
        mLoadingDialog.show();
    }

    private void dismissLoading() {
        // A finishing activity skips the dismiss.
        if (isFinishing()) {
            return;
        }
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    private void requestGifts() {
        showLoading();
        // The path carries the current user's uid and then the target uid from the launch info,
        // for example /user/A/gifts/B. The call beside it receives the same two uids, the device
        // language and the current uid again.
        String mUrl = UserManager.buildApiUrl(String
                .format(Locale.ENGLISH, "/user/%s/gifts/%s", UserManager.getInstance()
                                .getCurrentUser().uid,
                        activityInfo.uid));

        ServerApiFactory.getApi().getTargetUserGifts(UserManager.getInstance()
                        .getCurrentUser().uid, activityInfo.uid, Locale.getDefault().getLanguage(),
                UserManager
                        .getInstance().getCurrentUser().uid, mUrl)
                .enqueue(new ResponseCallback<BaseResponseModel<List<GiftBean>>>() {

                    @Override
                    protected void onSuccess(BaseResponseModel<List<GiftBean>> response) {
                        // Returns before touching any views once the activity is destroyed, which
                        // also leaves the dialog as it is.
                        if (AppUtils.isActivityDestroyed(GiftReceivedListActivity.this)) {
                            return;
                        }
                        dismissLoading();
                        // Any other code inside a success response only dismisses the dialog and
                        // leaves the lists unchanged.
                        if (response.code == 200) {
                            // Clearing first means a repeated response replaces the lists rather
                            // than appending to them.
                            mCharmBeans.clear();
                            mGiftBeans.clear();
                            for (GiftBean data : response.data) {
                                // Goods type 4 goes to the gift list; every other type, for
                                // example 1 or 2, goes to the charm list.
                                if (data.isGift()) {
                                    mGiftBeans.add(data);
                                } else {
                                    mCharmBeans.add(data);
                                }
                            }
                            // The group title is only ever hidden here, never shown again, because
                            // nothing else in this class changes its visibility.
                            if (mGiftBeans.isEmpty()) {
                                mGroupGiftTitle.setVisibility(View.GONE);
                            }
                            mCharmAdapter.notifyDataSetChanged();
                            mGiftAdapter.notifyDataSetChanged();

                        }
                    }

                    @Override
                    protected void onOtherCode(BaseResponseModel<List<GiftBean>> response) {
                        if (AppUtils.isActivityDestroyed(GiftReceivedListActivity.this)) {
                            return;
                        }
                        dismissLoading();

                    }

                    @Override
                    protected void onFail(int errorCode, String message) {
                        if (AppUtils.isActivityDestroyed(GiftReceivedListActivity.this)) {
                            return;
                        }
                        dismissLoading();

                    }
                });
    }

    /**
     * 数据传输类
     */
    public static class ActivityBundleInfo extends BaseActivityInfo {
        private static final long serialVersionUID = 1L;
        /**
         * Uid of the user whose received gifts are shown; it fills the second slot of the request
         * path.
         */
        public String uid;
    }
}
