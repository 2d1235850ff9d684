package navigation

import android.content.Intent
import com.kakao.sdk.auth.TokenManagerProvider
import com.kakao.sdk.user.UserApiClient
import com.zalrotix.seoulbus.application.GlobalApplication
import com.zalrotix.seoulbus.common.UserSession
import com.zalrotix.seoulbus.http.task.SessionOpenHttpTask
import com.zalrotix.seoulbus.main.MainActivity
import com.zalrotix.seoulbus.model.api.ApiError
import callback.ArrivalCallback
import util.JsonUtil

/**
 * App-wide moves between screens: finishing a login, returning to the main screen, leaving the app.
 */
class Navigator private constructor() {

    /** Opens the main screen over the current task; processAll also runs its start-up checks. */
    fun navigateToMain(processAll: Boolean) {
        val app = GlobalApplication.getInstance()
        app.startActivity(
            Intent(app, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("from_splash", processAll)
        )
    }

    /** Closes every screen of the app's task. */
    fun exitApp() {
        GlobalApplication.getInstance().currentActivity?.finishAffinity()
    }

    companion object {
        @JvmStatic
        val instance = Navigator()

        /**
         * After the login SDK has issued its token: reads the user, opens the bus session on the
         * API server and stores it in UserSession. onCancel runs when there is no token to use.
         */
        @JvmStatic
        fun completeLogin(onOk: () -> Unit, onFail: () -> Unit, onCancel: () -> Unit) {
            val accessToken = TokenManagerProvider.instance.manager.getToken()?.accessToken ?: return onCancel()
            UserApiClient.instance.me { user, error ->
                val userId = user?.id
                if (error != null || userId == null) return@me onFail()
                val profile = user.kakaoAccount?.profile
                SessionOpenHttpTask(object : ArrivalCallback() {
                    override fun onSuccess(body: String) {
                        val authToken = try {
                            JsonUtil.fromJson(body, SessionOpenHttpTask.OpenSessionResult::class.java)?.authToken
                        } catch (e: Exception) {
                            null
                        }
                        if (authToken == null) return onFail()
                        UserSession.instance.open(authToken, userId, profile?.nickname, profile?.profileImageUrl)
                        onOk()
                    }

                    override fun onError(error: ApiError?) {
                        onFail()
                    }
                }, accessToken, userId).execute()
            }
        }
    }
}
