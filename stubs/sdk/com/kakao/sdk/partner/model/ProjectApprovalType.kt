package com.kakao.sdk.partner.model

import com.kakao.sdk.common.model.ApprovalType

/**
 * Stand-in for the partner SDK's project approval type (made by the bundled ApprovalType.project()).
 */
class ProjectApprovalType : ApprovalType
