package com.kakao.sdk.user.model

/** Stand-in for the login SDK's user, made on the device from the login token. */
class User(val id: Long?, val kakaoAccount: Account?)

/** Stand-in for the login SDK's account of a user. */
class Account(val profile: Profile?)

/** Stand-in for the login SDK's profile: a name and no picture. */
class Profile(val nickname: String?, val profileImageUrl: String?)
