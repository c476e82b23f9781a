/*
 * Holds one popup's settings and carries them across Android component boundaries as a Parcelable:
 * its kind, transition, cancel, fullscreen and persist flags, caption and identifier. The two
 * static parsers turn raw strings into enum values, and the setters store them. writeToParcel and
 * readFromParcel must use the same field order: two enums, then three flag bytes, then the caption
 * and identifier strings. CREATOR rebuilds an instance through the private Parcel constructor,
 * which delegates to readFromParcel.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.svenbenny.mibkit.utils.FileUtils2;

public class PopupInfo implements Parcelable
{
    private PopupType type;
    private PopupTransitionType transitionType;
    private boolean cancelable;
    private boolean fullscreen;
    private boolean persistent;
    private String caption;
    private String identifier;
    public enum PopupType
    {
        STANDARD,
        MODAL
    }

    public enum PopupTransitionType
    {
        DEFAULT,
        NONE,
        ZOOM,
        FLIP
    }

    /**
     * Only the exact strings "0" and "1" map to a type. Null, "2", "" or " 1" all give null, so
     * callers must handle a missing type.
     */
    public static PopupType parsePopupType(String popupType)
    {
        if (popupType != null)
        {
            if (popupType.equalsIgnoreCase("0"))
                return PopupType.STANDARD;
            else if (popupType.equalsIgnoreCase("1"))
                return PopupType.MODAL;
        }

        return null;
    }

    /**
     * Matching ignores case, so "Zoom" and "ZOOM" both give ZOOM. Null or any other name gives
     * null, not DEFAULT.
     */
    public static PopupTransitionType parseTransitionType(String transitionType)
    {
        if (transitionType != null)
        {
            if (transitionType.equalsIgnoreCase("default"))
                return PopupTransitionType.DEFAULT;
            else if (transitionType.equalsIgnoreCase("none"))
                return PopupTransitionType.NONE;
            else if (transitionType.equalsIgnoreCase("zoom"))
                return PopupTransitionType.ZOOM;
            else if (transitionType.equalsIgnoreCase("flip"))
                return PopupTransitionType.FLIP;
        }

        return null;
    }

    /**
     * A new instance has no type or transition and all flags false until the setters fill them in.
     */
    public PopupInfo()
    {
        type = null;
        transitionType = null;
        cancelable = false;
        fullscreen = false;
        persistent = false;
        caption = null;
    }

    public PopupType getType()
    {
        return type;
    }

    public void setType(PopupType type)
    {
        this.type = type;
    }

    public PopupTransitionType getTransitionType()
    {
        return transitionType;
    }

    public void setTransitionType(PopupTransitionType transitionType)
    {
        this.transitionType = transitionType;
    }

    public boolean isCancelable()
    {
        return cancelable;
    }

    public void setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
    }

    public boolean isFullscreen()
    {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen)
    {
        this.fullscreen = fullscreen;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest_, int flags)
    {
        // Each enum goes through FileUtils2.writeEnum. readFromParcel expects that layout to be a
        // presence byte above zero followed by the constant's name.
        FileUtils2.writeEnum(type, dest_);
        FileUtils2.writeEnum(transitionType, dest_);
        // Each boolean is stored as one byte, 1 or 0, and read back as true for any byte above
        // zero.
        dest_.writeByte((byte) (cancelable ? 1 : 0));
        dest_.writeByte((byte) (fullscreen ? 1 : 0));
        dest_.writeByte((byte) (persistent ? 1 : 0));
        dest_.writeString(caption);
        dest_.writeString(identifier);
    }

    private void readFromParcel(Parcel src_)
    {
        // The presence byte is read first, so a null enum consumes only that byte. valueOf throws
        // if the stored name matches no constant.
        type = (src_.readByte() > 0) ? PopupType.valueOf(src_.readString()) : null;
        transitionType = (src_.readByte() > 0) ? PopupTransitionType.valueOf(src_.readString()) : null;
        cancelable = (src_.readByte() > 0) ? true : false;
        fullscreen = (src_.readByte() > 0) ? true : false;
        persistent = (src_.readByte() > 0) ? true : false;
        caption = src_.readString();
        identifier = src_.readString();
    }

    /**
     * Android finds this field by name when unparcelling PopupInfo, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<PopupInfo> CREATOR = new Parcelable.Creator<PopupInfo>()
    {
        @Override
        public PopupInfo createFromParcel(Parcel in_)
        {
            return new PopupInfo(in_);
        }

        @Override
        public PopupInfo[] newArray(int size_)
        {
            return new PopupInfo[size_];
        }
    };

    private PopupInfo(Parcel src_)
    {
        readFromParcel(src_);
    }
}
