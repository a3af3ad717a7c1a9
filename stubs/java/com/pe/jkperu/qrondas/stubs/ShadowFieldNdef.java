package com.pe.jkperu.qrondas.stubs;

// STAND-IN for reading the tag in the field (see FieldTag): the message is the one the tag
// carries, as the NFC controller would read it.

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(Ndef.class)
public class ShadowFieldNdef extends ShadowBasicTagTechnology {

    @RealObject
    private Ndef realNdef;

    @Implementation
    protected NdefMessage getNdefMessage() {
        return realNdef.getCachedNdefMessage();
    }
}
