package com.obnevia.devicetest;

import android.nfc.Tag;
import android.nfc.cardemulation.HostApduService;
import android.nfc.tech.IsoDep;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the other phone's NFC: every IsoDep that the app opens talks to objPeer, an
 * ObneViaHceService built by Robolectric, which gets each command APDU as Android's NFC stack
 * would hand it over. Both phones share this app's one store here, so the peer's lab role
 * (strPeerRole) is set around each APDU. Closing the tag is the phone moving away.
 */
// Extends ShadowIsoDep for its constructor and the BasicTagTechnology shadows (connect, close).
@Implements(IsoDep.class)
public class NfcPeerShadow extends ShadowIsoDep {
    static HostApduService objPeer;
    static String strPeerRole = "terminal";

    @Implementation
    protected static IsoDep get(Tag objTag) {
        return ShadowIsoDep.newInstance();
    }

    @Implementation
    protected void connect() {
    }

    @Implementation
    protected boolean isConnected() {
        return true;
    }

    @Implementation
    protected void setTimeout(int intTimeoutMillis) {
    }

    @Implementation
    protected byte[] transceive(byte[] binCommandApdu) {
        DeviceStore objStore = new DeviceStore(RuntimeEnvironment.getApplication());
        String strOwnRole = objStore.getLabRole();
        objStore.setLabRole(strPeerRole);
        try {
            return objPeer.processCommandApdu(binCommandApdu, null);
        } finally {
            objStore.setLabRole(strOwnRole);
        }
    }

    @Implementation
    protected void close() {
        DeviceStore objStore = new DeviceStore(RuntimeEnvironment.getApplication());
        String strOwnRole = objStore.getLabRole();
        objStore.setLabRole(strPeerRole);
        objPeer.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        objStore.setLabRole(strOwnRole);
    }
}
