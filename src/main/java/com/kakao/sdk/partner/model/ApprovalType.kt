/*
 * Extends ApprovalType's companion with a factory for project approval.
 */
package com.kakao.sdk.partner.model

import com.kakao.sdk.common.model.ApprovalType

/**
 * Each call constructs a new ProjectApprovalType instance.
 */
fun ApprovalType.Companion.project(): ApprovalType = ProjectApprovalType()
