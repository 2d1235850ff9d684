/*
 * Shows a dialog-style popup that signs the user in through the Kakao SDK. Both login buttons log
 * an analytics event and pass one shared callback to UserApiClient. When a token arrives, the
 * callback shows a progress dialog and hands off to Navigator.completeLogin. On success the popup
 * finishes with RESULT_OK; on either failure path, and on any login error, cleanUp runs. cleanUp
 * and onDestroy both dismiss the progress dialog, so it closes when login fails or the screen goes
 * away.
 */
package com.zalrotix.seoulbus.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zalrotix.seoulbus.R
import com.zalrotix.seoulbus.application.GlobalApplication
import com.zalrotix.seoulbus.common.AnalyticsLogger
import com.zalrotix.seoulbus.common.UserSession
import com.zalrotix.seoulbus.common.base.BaseDialogActivity
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient
import crash.CrashReporter
import dialog.Dialog2
import util.Logger
import util.ToastUtils
import navigation.Navigator
import databinding.LoginPopupBinding

class KakaoLoginPopupActivity : BaseDialogActivity() {

    /**
     * Lazily binds to popup_root, so it must only be read once the layout holding that view has
     * been set.
     */
    private val binding: LoginPopupBinding by lazy { LoginPopupBinding.bind(findViewById(R.id.popup_root)) }
    /**
     * Null until showProgressDialog builds a dialog, and reset to null if building or showing it
     * throws.
     */
    private var progressDialog: Dialog2? = null

    override fun getContentViewResource() = R.layout.activity_kakao_login_popup
    override fun preSetContentView() {}
    override fun getScreenName(): String? = null

    /**
     * Both completeLogin failure callbacks and the error branch call this. It closes the progress
     * dialog and marks the session logged out, leaving the popup open so the user can try again.
     */
    private fun cleanUp() {
        Log.d("[GT]", "[GT] cleanUp")
        dismissProgressDialog()
        UserSession.instance.setLoggedIn(false)
    }

    override fun onInitCreated(savedInstanceState: Bundle?) {
        // Nothing to do
    }

    override fun onNewIntentDelivered(intent: Intent?) {
        // Nothing to do
    }

    private fun showProgressDialog() {
        try {
            val dialogBuilder =
                Dialog2.DialogBuilder(this).apply {
                    setIndeterminate(true, 0)
                    setTitleColor(R.color.red_01)
                    setMessage(R.string.processing)
                    setMessageColor(R.color.gray_07)
                    setCancelable(false)
                }
            progressDialog = dialogBuilder.build()
            progressDialog?.show()
        } catch (e: Exception) {
            // Clearing the field means dismissProgressDialog has nothing to act on after a dialog
            // that failed to show.
            progressDialog = null
        }
    }

    private fun dismissProgressDialog() {
        progressDialog?.let {
            // Both cleanUp and onDestroy call this, so a dialog that is already closed is skipped.
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    override fun onDestroy() {
        dismissProgressDialog()
        super.onDestroy()
    }

    override fun registerView() {
        setListeners()
    }

    private fun setListeners() {
        binding.closeButton.setOnClickListener {
            if (!isFinishing) finish()
        }

        val callback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
            if (token != null) {
                CrashReporter.log("[GT] loginWithKakaoTalk success")
                // The access token is written to the debug log only when the app is not running
                // against the real server.
                if (!GlobalApplication.getInstance().isRealServer) {
                    Logger.debug("AccessToken: ${token.accessToken}")
                }
                showProgressDialog()

                // 로그인 관련 설정을 진행한다.
                Navigator.completeLogin({
                    setResult(Activity.RESULT_OK)
                    finish()
                },
                    { cleanUp() },
                    { cleanUp() })
            } else if (error != null) {
                CrashReporter.logError(error, "[GT] loginWithKakaoTalk fail")
                // A user cancel only cleans up quietly; every other error also shows a failure
                // toast.
                if (error is ClientError && error.reason == ClientErrorCause.Cancelled) {
                    cleanUp()
                } else {
                    ToastUtils.show(R.string.kakao_auth_failed)
                    cleanUp()
                }
            }
        }

        binding.kakaoTalkLoginButton.setOnClickListener {
            sendLoginClickEvent()
            // Prefers login through the KakaoTalk app and falls back to Kakao account login when
            // that is unavailable, using the same callback either way.
            if (UserApiClient.instance.isKakaoTalkLoginAvailable(this)) {
                UserApiClient.instance.loginWithKakaoTalk(this, callback = callback)
            } else {
                UserApiClient.instance.loginWithKakaoAccount(this, callback = callback)
            }
        }
        binding.kakaoAccountLoginButton.setOnClickListener {
            sendLoginClickEvent()
            UserApiClient.instance.loginWithKakaoAccount(this, callback = callback)
        }
    }

    private  fun sendLoginClickEvent() {
        AnalyticsLogger.logEvent("KBE-Login", "Login-Type", "true")
    }
}
