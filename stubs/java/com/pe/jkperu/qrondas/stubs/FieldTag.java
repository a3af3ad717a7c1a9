package com.pe.jkperu.qrondas.stubs;

// STAND-IN for the NFC tag in the field at a control point. Robolectric plays the phone's NFC
// adapter but has no tag to read: this makes the Tag that the adapter hands to the app (one NDEF
// record whose payload is the point's code, or no NDEF message at all), and ShadowFieldNdef answers
// Ndef.getNdefMessage() with the message the tag carries.

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public final class FieldTag {

    private FieldTag() {
    }

    /** The intent the adapter delivers when a tag is read; null code: a tag with no NDEF message. */
    public static Intent discovered(String code) {
        Bundle extras = new Bundle();
        if (code != null) {
            NdefRecord record = NdefRecord.createMime("text/plain", code.getBytes(StandardCharsets.UTF_8));
            extras.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(record));
        }
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 144);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[]{4, 1, 2, 3, 4, 5, 6}, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 0L);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }
}
