package com.alvavex.svenbenny.mibkit.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a vertical: its height, the transition that leads to it and its blocks, each with
 * its frame on the page in pixels.
 */
public class Slide
{
    private final int height;
    private final TransitionSpec transition;
    private final List<AbstractBlockItem> blocks = new ArrayList<>();
    /**
     * Parallel to blocks: the frame at index i belongs to the block at index i, so both lists grow
     * only together, in addBlock.
     */
    private final List<Rect> frames = new ArrayList<>();

    public Slide(int height, TransitionSpec transition)
    {
        this.height = height;
        this.transition = transition;
    }

    public int getHeight()
    {
        return height;
    }

    public TransitionSpec getTransition()
    {
        return transition;
    }

    /**
     * Adds a block on top of the blocks added before it.
     */
    public void addBlock(AbstractBlockItem block, Rect frame)
    {
        blocks.add(block);
        frames.add(frame);
    }

    public List<AbstractBlockItem> getBlocks()
    {
        // The live list, bottom block first; adding to it directly leaves a block with no frame
        // for getFrame.
        return blocks;
    }

    public Rect getFrame(int index)
    {
        return frames.get(index);
    }
}
