package com.kakao.sdk.common.model

/**
 * Stand-in for the login SDK's approval type (asked by the bundled partner extension): the kind of
 * app approval a login runs under. The stand-in contacts no server, so the type only names itself.
 */
interface ApprovalType {
    companion object
}
