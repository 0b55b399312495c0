package com.melsato.button.model

import kotlinx.serialization.Serializable

/**
 * One button configured inside a profile.
 */
@Serializable
data class ProfileButton(
    val btn_id: String,
    val btn_pid: String,
    val btn_tag: String,
    val btn_name: String,
    val btn_image: String,
    val btn_last: String,
)
