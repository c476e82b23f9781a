package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;

public class FileUtils2
{
    /**
     * Writes a presence byte, then the constant's name when it is set; the Parcel readers read
     * the byte and, only when it is positive, the name.
     */
    public static void writeEnum(Enum<?> value, Parcel dest)
    {
        if (value == null)
        {
            dest.writeByte((byte) 0);
        }
        else
        {
            dest.writeByte((byte) 1);
            dest.writeString(value.name());
        }
    }
}
