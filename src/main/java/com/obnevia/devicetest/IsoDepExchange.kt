package com.obnevia.devicetest

import android.nfc.tech.IsoDep
import com.obnevia.wallet.ObneViaApdu
import java.io.ByteArrayOutputStream

// The reader side of the ObneViaApdu exchange, shared by the guest's payment and the terminal's
// reader. strPeer names the other phone in the error: "<strPeer> <status word>."

/** Sends one command and returns its answer's data; any status but 9000 fails. */
internal fun IsoDep.exchange(binCommand: ByteArray, strPeer: String): ByteArray = checkedData(transceive(binCommand), strPeer)

/** Sends binData in intIns chunks, each answered with 9000. */
internal fun IsoDep.sendChunks(intIns: Int, binData: ByteArray, strPeer: String) {
    ObneViaApdu.commandChunks(intIns, binData).forEach { exchange(it, strPeer) }
}

/** Reads intIns chunk by chunk until the peer answers SW_NO_MORE_CHUNKS. */
internal fun IsoDep.readChunks(intIns: Int, strPeer: String): ByteArray {
    val objOut = ByteArrayOutputStream()
    var intIndex = 0
    while (true) {
        val binResponse = transceive(ObneViaApdu.command(intIns, intIndex++, false, ByteArray(0)))
        if (ObneViaApdu.hasStatus(binResponse, ObneViaApdu.SW_NO_MORE_CHUNKS)) {
            return objOut.toByteArray()
        }
        objOut.write(checkedData(binResponse, strPeer))
    }
}

private fun checkedData(binResponse: ByteArray, strPeer: String): ByteArray {
    check(ObneViaApdu.hasStatus(binResponse, ObneViaApdu.SW_OK)) { "$strPeer " + ObneViaApdu.statusWord(binResponse) + "." }
    return ObneViaApdu.stripStatus(binResponse)
}
