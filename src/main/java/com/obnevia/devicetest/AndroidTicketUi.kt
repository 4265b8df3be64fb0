package com.obnevia.devicetest

/**
 * File-private; data equality compares all five fields, payload included.
 */
private data class AndroidTicketUi(
    val strTitle: String,
    val strSubtitle: String,
    val strDate: String,
    val intImageRes: Int,
    val strPayload: String
)
