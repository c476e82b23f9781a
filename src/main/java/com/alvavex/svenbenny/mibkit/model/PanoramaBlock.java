/*
 * Holds a panorama's settings as plain fields set by the setters, carries them through a Parcel,
 * and on the page shows an empty View whose click starts PanoramaActivity with arguments built
 * from this block. The parcel constructor reads the fields in the exact order writeToParcel writes
 * them: the URI, the face paths, the three field-of-view floats, the six rotation and limit ints,
 * then the gyro byte. A field added to one side must be added at the same place on the other, or
 * every later field reads wrong values.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A cubic panorama on a slide: six face images, the field of view, the view limits, the initial
 * rotation and whether the gyroscope turns it.
 */
public class PanoramaBlock extends AbstractBlockItem
{
    /**
     * Starts empty, not null, so getNumAssets and writeStringList work before setImagePaths is
     * called.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private float initFov;
    private float minFov;
    private float maxFov;
    private int rotateX;
    private int rotateY;
    private int upLimit;
    private int downLimit;
    private int leftLimit;
    private int rightLimit;
    private boolean useGyro;

    /**
     * Fields stay zero, false and an empty list until the setters run.
     */
    public PanoramaBlock()
    {
    }

    private PanoramaBlock(Parcel in)
    {
        uri = in.readParcelable(Uri.class.getClassLoader());
        // readStringList fills the list the field initializer has already created.
        in.readStringList(imagePaths);
        initFov = in.readFloat();
        minFov = in.readFloat();
        maxFov = in.readFloat();
        rotateX = in.readInt();
        rotateY = in.readInt();
        upLimit = in.readInt();
        downLimit = in.readInt();
        leftLimit = in.readInt();
        rightLimit = in.readInt();
        // The flag travels as one byte, 1 for true; any positive byte reads back as true.
        useGyro = in.readByte() > 0;
    }

    @Override
    public int describeContents()
    {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeParcelable(uri, flags);
        out.writeStringList(imagePaths);
        out.writeFloat(initFov);
        out.writeFloat(minFov);
        out.writeFloat(maxFov);
        out.writeInt(rotateX);
        out.writeInt(rotateY);
        out.writeInt(upLimit);
        out.writeInt(downLimit);
        out.writeInt(leftLimit);
        out.writeInt(rightLimit);
        out.writeByte((byte) (useGyro ? 1 : 0));
    }

    /**
     * The platform finds this static CREATOR field by name to rebuild blocks from a Parcel.
     */
    public static final Parcelable.Creator<PanoramaBlock> CREATOR = new Parcelable.Creator<PanoramaBlock>()
    {
        @Override
        public PanoramaBlock createFromParcel(Parcel in)
        {
            return new PanoramaBlock(in);
        }

        @Override
        public PanoramaBlock[] newArray(int size)
        {
            return new PanoramaBlock[size];
        }
    };

    /**
     * Counts the paths as set; nothing here fixes it at six.
     */
    public int getNumAssets()
    {
        return imagePaths.size();
    }

    /**
     * The face images in the order the vertical lists them; PanoramaActivity places them on the cube.
     */
    public List<String> getImagePaths()
    {
        return imagePaths;
    }

    public void setImagePaths(List<String> imagePaths)
    {
        // Copies the given list, so later changes to the caller's list do not reach the block.
        this.imagePaths = new ArrayList<>(imagePaths);
    }

    public float getInitFov()
    {
        return initFov;
    }

    public void setInitFov(float initFov)
    {
        this.initFov = initFov;
    }

    public float getMinFov()
    {
        return minFov;
    }

    public void setMinFov(float minFov)
    {
        this.minFov = minFov;
    }

    public float getMaxFov()
    {
        return maxFov;
    }

    public void setMaxFov(float maxFov)
    {
        this.maxFov = maxFov;
    }

    public int getRotateX()
    {
        return rotateX;
    }

    public void setRotateX(int rotateX)
    {
        this.rotateX = rotateX;
    }

    public int getRotateY()
    {
        return rotateY;
    }

    public void setRotateY(int rotateY)
    {
        this.rotateY = rotateY;
    }

    public int getUpLimit()
    {
        return upLimit;
    }

    public void setUpLimit(int upLimit)
    {
        this.upLimit = upLimit;
    }

    public int getDownLimit()
    {
        return downLimit;
    }

    public void setDownLimit(int downLimit)
    {
        this.downLimit = downLimit;
    }

    public int getLeftLimit()
    {
        return leftLimit;
    }

    public void setLeftLimit(int leftLimit)
    {
        this.leftLimit = leftLimit;
    }

    public int getRightLimit()
    {
        return rightLimit;
    }

    public void setRightLimit(int rightLimit)
    {
        this.rightLimit = rightLimit;
    }

    public boolean isUseGyro()
    {
        return useGyro;
    }

    public void setUseGyro(boolean useGyro)
    {
        this.useGyro = useGyro;
    }

    /**
     * The page view is a plain view; clicked, it opens the panorama in PanoramaActivity.
     */
    @Override
    public View createView(Context context)
    {
        // The plain View draws nothing; on the page the block's frame serves only as a click area.
        return startsOnClick(new View(context), PanoramaActivity.class, PanoramaActivity.buildArguments(this));
    }
}
