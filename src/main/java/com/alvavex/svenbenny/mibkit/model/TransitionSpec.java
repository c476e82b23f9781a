package com.alvavex.svenbenny.mibkit.model;

/**
 * How a deck moves to a slide: the transition type (1 slides the lower page over the upper one,
 * any other type scrolls the pages) and the interpolator (0 linear, 1 decelerate, 2 accelerate,
 * any other value accelerate-decelerate).
 */
public class TransitionSpec
{
    /**
     * Both values are stored as given and not checked; VerticalParser reads an absent interpolator
     * attribute as 0, linear.
     */
    private final int transitionType;
    private final int interpolatorType;

    public TransitionSpec(int transitionType, int interpolatorType)
    {
        this.transitionType = transitionType;
        this.interpolatorType = interpolatorType;
    }

    public int getTransitionType()
    {
        return transitionType;
    }

    public int getInterpolatorType()
    {
        return interpolatorType;
    }
}
