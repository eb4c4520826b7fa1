package com.cydelor.challenge.login;

import com.cydelor.challenge.user.UserBaseInfo;

/**
 * 用于登录流程回调
 */

public interface LoginView {

    /**
     * 登录成功
     * @param baseInfo 用户基本信息
     */
    void onLoginSuccess(UserBaseInfo baseInfo);

    /**
     * 设置条款&隐私合并文案
     * @param combinedText 条款&隐私合并文案
     */
    void setCombinedText(String combinedText);

    /**
     * 设置条款文案
     * @param text 条款文案
     */
    void setTermsOfUseText(String text);

    /**
     * 设置条款URL
     * @param termsOfUseUrl 条款URL
     */
    void setTermsOfUseUrl(String termsOfUseUrl);

    /**
     * 设置隐私政策文案
     * @param privacyPolicyText 隐私政策文案
     */
    void setPrivacyPolicyText(String privacyPolicyText);

    /**
     * 设置隐私政策URL
     * @param privacyPolicyUrl 隐私政策URl
     */
    void setPrivacyPolicyUrl(String privacyPolicyUrl);

    /**
     * 返回源名称
     * @return 源名称
     */
    String getSourceName();

    /**
     * 是否登录成功后关闭登录对话框
     */
    boolean isDismissOnLogin();

    /**
     * 关闭对话框
     */
    void closeDialog();
}
