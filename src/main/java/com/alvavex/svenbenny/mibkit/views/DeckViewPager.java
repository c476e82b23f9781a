package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.TransitionSpec;
import com.alvavex.svenbenny.mibkit.transitions.SlideTransition;
import com.alvavex.svenbenny.mibkit.utils.FileUtils2;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

/**
 * Vertical pager for the slides of a deck. Routes taps to the content of the current page
 * or to hot zones, posts long press and double tap events, and runs animated slide
 * transitions (see {@link DeckViewPager#computeScroll}).
 */
public class DeckViewPager extends VerticalViewPager {
    private static final String TAG = DeckViewPager.class.getSimpleName();

    /**
     * True until the first layout after being attached to a window
     */
    private boolean firstLayout = true;

    /**
     * Page change listener, cached alongside the one held by VerticalViewPager
     */
    private ViewPager.OnPageChangeListener pageListener;

    /**
     * Handles gestures within the page
     */
    private GestureDetector gestureDetector;

    /**
     * The slide adapter
     */
    private SlideAdapter adapter;

    private DisplayMetrics displayMetrics;

    /**
     * Margin around a page that counts as a "hot zone". See "setHotZoneMargin()"
     */
    private float hotZoneMargin;

    /**
     * Is this page drawn in TOC mode?
     */
    private boolean tocMode = false;

    private int verticalPosition = -1;
    private IssueBorder issueBorder;
    private boolean compact;

    private Scroller transitionScroller;
    private Scroller defaultScroller;
    private int targetPage;
    private int pendingPosition = -1;
    private boolean dispatching = false;

    public DeckViewPager(Context context) {
        super(context);
        init();
    }

    public DeckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        gestureDetector = new GestureDetector(getContext(), new DeckGestureListener());
        displayMetrics = getContext().getResources().getDisplayMetrics();

        // remember the base class scroller
        try {
            // Reads the base pager's private scroller field by name. If the field is absent or
            // unreadable, defaultScroller stays null and startTransition skips aborting the base
            // scroll.
            Field scrollerField = VerticalViewPager.class.getDeclaredField("scroller");
            scrollerField.setAccessible(true);
            defaultScroller = (Scroller) scrollerField.get(this);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        pendingPosition = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Null is allowed and clears the adapter; any other non-SlideAdapter is rejected before
        // the base class sees it.
        if (adapter != null && !SlideAdapter.class.isInstance(adapter)) {
            throw new IllegalArgumentException("Adapter must be a " + SlideAdapter.class.getSimpleName());
        }
        super.setAdapter(adapter);
        this.adapter = (SlideAdapter) adapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // reset first layout for re-attachment
        firstLayout = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        // Kept so computeScroll and onLayout can notify or temporarily detach the listener.
        pageListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // on the first layout, report the first page as selected to the listener
        if (firstLayout && pageListener != null && getCurrentItem() == 0) {
            pageListener.onPageSelected(0);
        }

        // From here on, setCurrentItem no longer records pendingPosition.
        firstLayout = false;
    }

    /**
     * If we touched a WebView, check to see if we also touched an ImageView on top of it
     * in the current page. In that case the event is intercepted by the pager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        WebView touchedWebView = (WebView) FileUtils2.findTouchedView(this, event, WebView.class, 0);
        boolean intercept = false;
        if (touchedWebView != null)
        {
            ImageView touchedImageView = (ImageView) FileUtils2.findTouchedView(this, event, ImageView.class, 0);
            // Looks up the page by the current item index used as a view id, so page views must
            // carry their position as id.
            ViewGroup pageGroup = (ViewGroup) findViewById(getCurrentItem());
            if (pageGroup != null && touchedImageView != null)
            {
                int imageIndex = pageGroup.indexOfChild(touchedImageView);
                int webIndex = pageGroup.indexOfChild(touchedWebView);
                // Intercepts only when both views are direct children of the current page and the
                // image comes later in child order, i.e. is drawn above the web view. Otherwise
                // the base pager decides.
                intercept = (imageIndex != -1 && webIndex != -1 && imageIndex > webIndex);
            }
        }

        return (intercept) ? true : super.onInterceptTouchEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // gestures are detected first, then the pager handles the event unless
        // a direct dispatch is in progress
        gestureDetector.onTouchEvent(event);
        // While dispatchWithoutIntercept is running, the pager's own scrolling ignores the event,
        // but gesture detection still sees it.
        return dispatching ? false : super.onTouchEvent(event);
    }

    /**
     * Dispatches a touch event through the pager while its own touch handling is suppressed.
     */
    boolean dispatchWithoutIntercept(MotionEvent event)
    {
        // The flag is not reset if dispatch throws, which would leave the pager ignoring all later
        // touches.
        dispatching = true;
        boolean result = super.dispatchTouchEvent(event);
        dispatching = false;
        return result;
    }

    //region Touch and Gesture Recognizers

    boolean isInSlideShow(View touchedView)
    {
        // True only when the view's grandparent is a SlideShowViewPager; deeper nesting is not
        // detected.
        ViewParent privateContainer = touchedView.getParent();
        if (privateContainer != null) {
            ViewParent maybeShowView = privateContainer.getParent();
            if (maybeShowView != null && SlideShowViewPager.class.isInstance(maybeShowView)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a tap event on the DeckViewPager by interrogating views in the current page.
     * @return {@code true} if the tap was handled, {@code false} otherwise.
     */
    public boolean handleTap(MotionEvent event)
    {
        // Throws ClassCastException if the view found for the current item id is not a ViewGroup.
        ViewGroup currentPageView = (ViewGroup) findViewById(getCurrentItem());
        ClickableAreaBlock.AreaView touchedView = (ClickableAreaBlock.AreaView) FileUtils2.findTouchedView(currentPageView, event, ClickableAreaBlock.AreaView.class, 0);
        boolean handled = false;

        // a touched clickable area outside a slide show gets the click
        if (touchedView != null && !isInSlideShow(touchedView))
        {
            touchedView.callOnClick();
            handled = true;
        }
        else
        {
            // .. or an inline popup, which receives the touch event itself
            InlinePopupView touchedInlinePopup = (InlinePopupView) FileUtils2.findTouchedView(currentPageView, event, InlinePopupView.class, 0);
            if (touchedInlinePopup != null && !isInSlideShow(touchedInlinePopup))
            {
                touchedInlinePopup.dispatchTouchEvent(event);
                handled = true;
            }
            else
            {
                // Unlike the other views, a hotspot receives the tap even inside a slide show.
                HotspotView touchHotspotView = (HotspotView) FileUtils2.findTouchedView(currentPageView, event, HotspotView.class, 0);
                if (touchHotspotView != null)
                {
                    touchHotspotView.dispatchTouchEvent(event);
                    handled = true;
                }
                else
                {
                    // .. or a video
                    AlvaVexVideoView videoView = (AlvaVexVideoView) FileUtils2.findTouchedView(currentPageView, event, AlvaVexVideoView.class, 0);
                    if (videoView != null && !isInSlideShow(videoView))
                    {
                        videoView.callOnClick();
                        handled = true;
                    }
                    else if (!tocMode)
                    {
                        // .. or a hot zone
                        int hotZone = FileUtils2.computeHotZone(event, displayMetrics, hotZoneMargin, issueBorder, compact);
                        HotZoneEvent hotZoneEvent = new HotZoneEvent();
                        hotZoneEvent.mZone = hotZone;
                        EventBus.getDefault().post(hotZoneEvent);
                        handled = true;
                    }
                }
            }
        }

        return handled;
    }

    private class DeckGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Special handling for a long press event
         */
        @Override
        public void onLongPress(MotionEvent e)
        {
            if (!tocMode)
            {
                Logger.d(TAG, "longPress!");
                EventBus.getDefault().post(new LongPressEvent());
                super.onLongPress(e);
            }
        }

        /**
         * Special handling for a double tap event
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            if (tocMode) { return false; }
            // Double taps on a zoomable image are left to the image and produce no event.
            if (FileUtils2.findTouchedView(DeckViewPager.this, e, TouchImageView.class, 0) != null) {
                return false; // left to the zoomable image
            }
            Logger.d(TAG, "DoubleTap!");
            DoubleTapEvent dte = new DoubleTapEvent();
            // Carries the position last passed to setVerticalPosition, -1 if it was never set.
            dte.mPosition = verticalPosition;
            EventBus.getDefault().post(dte);
            return true;
        }

        /**
         * Singular tap event, can be dispatched to views or hotzones
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            Logger.d(TAG, "singletap!");
            if (FileUtils2.findTouchedView(DeckViewPager.this, e, TouchImageView.class, 0) != null) {
                return false;
            }
            return handleTap(e);
        }

        /**
         * Reports scrolls whose vertical distance exceeds the horizontal one as handled.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Returns false for mostly horizontal or diagonal scrolls with equal distances.
            return (Math.abs(distanceX) < Math.abs(distanceY));
        }
    }

    //endregion

    // region DeckView-Specific Page Swipe Methods

    /**
     * Returns the current slide object
     */
    public Slide getCurrentSlide() {
        return (adapter != null) ? adapter.getSlide(getCurrentItem()) : null;
    }

    /**
     * Animates a page transition to the given page, if there is one, with the transition that
     * leads to its slide
     */
    public void startTransition(int position)
    {
        if (position < getCount()) {
            startTransition(position, adapter.getSlide(position).getTransition());
        }
    }

    /**
     * Animates a page transition to the given page with the provided transition type
     */
    public void startTransition(int position, TransitionSpec transition)
    {
        // Returns early only when the pager is already on the page and no transition is running. A
        // running transition to the same page is restarted.
        if (position == getCurrentItem() && (transitionScroller == null || transitionScroller.isFinished())) {
            return; // already on the desired page and not transitioning
        }

        // if we are in a scroll transition, abort it
        if (transitionScroller != null && !transitionScroller.isFinished()) {
            // forceFinished leaves the scroll where it is. A new scroller is created below, so the
            // old one is discarded.
            transitionScroller.forceFinished(true);
        }
        if (defaultScroller != null && !defaultScroller.isFinished()) {
            defaultScroller.abortAnimation();
        }

        Context context = getContext();
        if (context == null)
        {
            // When there is no context, any running scroll has already been stopped above and no
            // new one is started.
            Logger.w(TAG, "Unable to preform transition, context is null");
        }
        else
        {
            SlideTransition slideTransition = null;
            if (transition != null)
            {
                // Interpolator codes: 0 linear, 1 decelerate, 2 accelerate, any other value
                // accelerate-decelerate.
                switch (transition.getInterpolatorType())
                {
                case 0:
                    transitionScroller = new Scroller(context, new LinearInterpolator());
                    break;
                case 1:
                    transitionScroller = new Scroller(context, new DecelerateInterpolator());
                    break;
                case 2:
                    transitionScroller = new Scroller(context, new AccelerateInterpolator());
                    break;
                default:
                    transitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
                    break;
                }

                // create the Slide Transition object based on type
                switch (transition.getTransitionType())
                {
                // Only transition type 1 installs a page transformer; every other type animates
                // the scroll without one.
                case 1:
                    slideTransition = new SlideTransition();
                    break;
                default:
                    break;
                }
            }
            else
            {
                transitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
            }

            // apply the slide transition as page transformer
            if (slideTransition != null)
            {
                setPageTransformer(false, slideTransition);
            }

            targetPage = position;
            int x = getScrollX();
            int y = getScrollY();
            // Target offset assumes every page is as tall as the current slide, e.g. height 1024
            // and position 3 with scrollY 1024 gives dy = 3072 - 1024 = 2048. Throws if no adapter
            // or current slide is set.
            int dy = (getCurrentSlide().getHeight() * position) - y;
            // The third argument is passed as x again, so horizontal distance equals the current
            // scrollX. It only matters when scrollX is not zero.
            transitionScroller.startScroll(x, y, x, dy, 350 /* ms */);

            // the transition scroll is applied through a fake drag
            if (!isFakeDragging()) {
                // The fake drag is what moves the pages while computeScroll runs; without it the
                // scroller advances but the pager never scrolls.
                beginFakeDrag();
            }

            // Schedules the next animation frame so computeScroll keeps being called until the
            // scroller finishes.
            ViewCompat.postInvalidateOnAnimation(DeckViewPager.this);
        }
    }

    /**
     * Returns true if the page view is transitioning, false if otherwise
     */
    public boolean isTransitioning()
    {
        return (transitionScroller != null && !transitionScroller.isFinished());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void computeScroll()
    {
        if (transitionScroller != null)
        {
            if (transitionScroller.computeScrollOffset())
            {
                if (isFakeDragging()) // if the fake drag is active...
                {
                    // Feeds the scroller's per-frame progress into the fake drag as a delta from
                    // the current scroll position. The drag therefore follows the scroller instead
                    // of moving the view directly.
                    fakeDragBy(getScrollY() - transitionScroller.getCurrY());
                }
                // Requests another frame while the scroller still reports progress.
                ViewCompat.postInvalidateOnAnimation(DeckViewPager.this);
            }

            if (transitionScroller.isFinished())
            {
                Logger.d(TAG, "transition is done");
                // Clearing the scroller hands computeScroll back to the base class on later
                // frames.
                transitionScroller = null;
                if (isFakeDragging())
                {
                    // end the fake drag and settle on the target page without notifying the listener
                    ViewPager.OnPageChangeListener listener = pageListener;
                    // The listener is detached so that ending the drag and jumping to targetPage
                    // fire no intermediate page callbacks. It is restored afterwards and notified
                    // exactly once with the target page.
                    setOnPageChangeListener(null);
                    endFakeDrag();
                    setCurrentItem(targetPage, false);
                    // Removes any SlideTransition transformer installed by startTransition so
                    // normal swipes are not transformed.
                    setPageTransformer(false, null);
                    setOnPageChangeListener(listener);

                    // manually call onPageSelected()
                    if (listener != null) {
                        listener.onPageSelected(targetPage);
                    }
                }
            }
        }
        else
        {
            super.computeScroll();
        }
    }

    /**
     * Returns the current number of adapter items underlying this pager
     */
    public int getCount()
    {
        // Zero when no adapter is set.
        return (adapter == null) ? 0 : adapter.getSlideCount();
    }

    //endregion

    // region View Decorators

    /**
     * Returns true if the touch at the given pointer index hits no clickable area, no web view
     * and no image view that reports the touch inside it.
     */
    public boolean isPassThrough(MotionEvent event, int index)
    {
        View currentPageView = findViewById(getCurrentItem());
        // Pass-through is cleared by a touched image view only if the touch is also inside it, but
        // by any touched web view.
        boolean isPassThrough = (FileUtils2.findTouchedView((ViewGroup) currentPageView, event, ClickableAreaBlock.AreaView.class, index) == null);

        ImageView imageView = (ImageView) FileUtils2.findTouchedView((ViewGroup) currentPageView, event, ImageView.class, index);
        if (imageView != null && FileUtils2.isTouchInside(imageView, event)) {
            isPassThrough = false;
        }
        WebView webView = (WebView) FileUtils2.findTouchedView((ViewGroup) currentPageView, event, WebView.class, index);
        if (webView != null) {
            isPassThrough = false;
        }

        return isPassThrough;
    }

    /**
     * Returns true if the touch hits a slide show, a zoomable image, a hotspot or a web view
     * in the current page.
     */
    public boolean allowsPageSwipe(MotionEvent event)
    {
        View currentPageView = findViewById(getCurrentItem());
        // The HotspotView check appears twice; the second repeats the first.
        return (
               FileUtils2.findTouchedView((ViewGroup) currentPageView, event, SlideShowViewPager.class, 0) != null
            || FileUtils2.findTouchedView((ViewGroup) currentPageView, event, TouchImageView.class, 0) != null
            || FileUtils2.findTouchedView((ViewGroup) currentPageView, event, HotspotView.class, 0) != null
            || FileUtils2.findTouchedView((ViewGroup) currentPageView, event, HotspotView.class, 0) != null
            || FileUtils2.findTouchedView((ViewGroup) currentPageView, event, WebView.class, 0) != null);

    }

    //endregion

    public void setTOC(boolean activeMode) {
        tocMode = activeMode;
    }

    public void setVerticalPosition(int pos) {
        verticalPosition = pos;
    }

    public void setDisplayMetrics(DisplayMetrics dm) {
        displayMetrics = dm;
    }

    public void setHotZoneMargin(float hotZoneMargin) {
        this.hotZoneMargin = hotZoneMargin;
    }

    public void setIssueBorder(IssueBorder issueBorder) {
        this.issueBorder = issueBorder;
    }

    //region State Persistence Support

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable baseState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(baseState);
        // Alpha is persisted in addition to the base pager's state.
        savedState.alpha = this.getAlpha();
        return savedState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not written by this class go to the base class unchanged, and alpha is left as it
        // is.
        if (!SavedState.class.isInstance(state)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;

        // if a position was set before the first layout, keep the current item
        // instead of the saved one
        if (pendingPosition != -1) {
            VerticalViewPager.SavedState vpSavedState = (VerticalViewPager.SavedState) savedState.getSuperState();
            if (vpSavedState != null)
            {
                vpSavedState.position = getCurrentItem();
            }
        }

        super.onRestoreInstanceState(savedState.getSuperState());
        this.setAlpha(savedState.alpha);
    }

    /**
     * Remembers the requested position when it is set before the first layout.
     */
    @Override
    public void setCurrentItem(int item) {
        if (firstLayout) {
            // Recorded so onRestoreInstanceState keeps this position instead of the saved one.
            pendingPosition = item;
        }
        super.setCurrentItem(item);
    }

    /**
     * Remembers the requested position when it is set before the first layout.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (firstLayout) {
            pendingPosition = item;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * Returns whether a layout pass has completed since the pager was attached.
     */
    public boolean hasLaidOut() {
        return !firstLayout;
    }

    /**
     * Simple persistence for state of DeckViewPager.
     */
    public static class SavedState extends VerticalViewPager.SavedState {
        float alpha;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Must be read back in the same order, after the base fields, by the Parcel
            // constructor.
            out.writeFloat(alpha);
        }

        @Override
        public String toString() {
            return "DeckViewPager.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " alpha=" + alpha + "}";
        }

        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            // Reads alpha after the base state, matching writeToParcel.
            alpha = in.readFloat();
        }
    }

    // endregion

}
