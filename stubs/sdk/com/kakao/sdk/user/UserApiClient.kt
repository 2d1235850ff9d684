package com.kakao.sdk.user

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.kakao.sdk.auth.TokenManagerProvider
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.user.model.Account
import com.kakao.sdk.user.model.Profile
import com.kakao.sdk.user.model.User
import java.util.UUID

/**
 * Stand-in for the login SDK's user client: no network; either login stores and hands back, on the main thread, a
 * token made on the spot, and the user is made from that token, so the app's own session code runs on.
 */
class UserApiClient private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    /** The stand-in has no app-to-app login; account login gives the same token. */
    fun isKakaoTalkLoginAvailable(context: Context): Boolean = false

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) = issueToken(callback)

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) = issueToken(callback)

    /** The signed-in user: its id is a positive number taken from the token. */
    fun me(callback: (user: User?, error: Throwable?) -> Unit) {
        val token = TokenManagerProvider.instance.manager.getToken()
        handler.post {
            if (token == null) {
                callback(null, IllegalStateException("not logged in"))
            } else {
                val id = token.accessToken.substring(0, 12).toLong(16)
                callback(User(id, Account(Profile("사용자" + id % 10000, null))), null)
            }
        }
    }

    private fun issueToken(callback: (OAuthToken?, Throwable?) -> Unit) {
        val token = OAuthToken(UUID.randomUUID().toString().replace("-", ""))
        TokenManagerProvider.instance.manager.setToken(token)
        handler.post { callback(token, null) }
    }

    companion object {
        @JvmStatic
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
