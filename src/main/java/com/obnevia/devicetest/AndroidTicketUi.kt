package com.obnevia.devicetest

/**
 * Data equality compares all five fields, payload included.
 */
internal data class AndroidTicketUi(
    val strTitle: String,
    val strSubtitle: String,
    val strDate: String,
    val intImageRes: Int,
    val strPayload: String
)
