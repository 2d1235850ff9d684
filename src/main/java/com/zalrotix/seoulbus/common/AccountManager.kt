package com.zalrotix.seoulbus.common

/**
 * Keeps the login session fresh for screens that come back after a long pause.
 */
class AccountManager {
    companion object {
        fun refreshToken() {
            val session = UserSession.instance
            if (session.isLoggedIn()) {
                session.refreshSession()
            }
        }
    }
}
