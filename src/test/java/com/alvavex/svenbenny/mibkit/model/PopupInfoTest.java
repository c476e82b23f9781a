/*
 * Checks, under Robolectric, that PopupInfo's static parsers turn popup codes and transition names
 * into enum values or null. It also checks that a PopupInfo written to a real Parcel and read back
 * through CREATOR keeps the fields that were set and leaves unset ones null.
 */
package com.alvavex.svenbenny.mibkit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupInfoTest
{
    @Test
    public void parsesCodesAndTransitionNames()
    {
        // Code "0" maps to STANDARD and "1" to MODAL; any other code, or null, gives null rather
        // than an exception.
        assertEquals(PopupInfo.PopupType.STANDARD, PopupInfo.parsePopupType("0"));
        assertEquals(PopupInfo.PopupType.MODAL, PopupInfo.parsePopupType("1"));
        assertNull(PopupInfo.parsePopupType("2"));
        assertNull(PopupInfo.parsePopupType(null));
        // Transition names match without regard to case, since both "Zoom" and "FLIP" parse, while
        // a name outside the enum gives null.
        assertEquals(PopupInfo.PopupTransitionType.ZOOM, PopupInfo.parseTransitionType("Zoom"));
        assertEquals(PopupInfo.PopupTransitionType.FLIP, PopupInfo.parseTransitionType("FLIP"));
        assertNull(PopupInfo.parseTransitionType("slide"));
    }

    @Test
    public void parcelRoundTripKeepsUnsetEnums()
    {
        PopupInfo info = new PopupInfo();
        info.setTransitionType(PopupInfo.PopupTransitionType.NONE);
        info.setPersistent(true);
        info.setCaption("Caption");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would begin reading at
        // the end of the written data.
        parcel.setDataPosition(0);

        PopupInfo copy = PopupInfo.CREATOR.createFromParcel(parcel);

        // The type was never set, so a null enum has to survive the write and read unchanged.
        assertNull(copy.getType());
        assertEquals(PopupInfo.PopupTransitionType.NONE, copy.getTransitionType());
        assertTrue(copy.isPersistent());
        assertEquals("Caption", copy.getCaption());
        assertNull(copy.getIdentifier());
    }
}
