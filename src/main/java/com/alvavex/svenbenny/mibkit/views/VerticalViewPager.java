/*
 * Lays adapter pages out in one column, each page one pager height tall, and moves between them by
 * scrolling the pager itself, so scrollY divided by the height is the page position.
 * setCurrentItemInternal clamps the target, then jumps or starts the scroller, and computeScroll
 * drives the scroller frame by frame. Every scroll change reaches onScrollChanged, which calls
 * populate to create and destroy pages around curItem and then pageScrolled to inform the listener
 * and the transformer. Real touches go through onInterceptTouchEvent and onTouchEvent into
 * performDrag and then settle. Fake drags use the same performDrag and settle, fed with
 * synthesized events. Saved state carries only curItem, held in restoredCurItem until an adapter
 * arrives.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.AbsSavedState;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A pager whose pages are stacked top to bottom, each as tall as the pager. Pages follow a
 * vertical drag or fake drag and settle on a page through the scroller. The pages from the one
 * above the current page to the one below it, and any page scrolled into view, are kept.
 */
public class VerticalViewPager extends ViewGroup
{
    private PagerAdapter adapter;

    /**
     * The adapter's objects of the kept pages, by position
     */
    private final SparseArray<Object> items = new SparseArray<>();
    private int curItem;
    /**
     * -1 means nothing is pending; onRestoreInstanceState sets it when no adapter is present, and
     * setAdapter consumes it.
     */
    private int restoredCurItem = -1;

    /**
     * Settles the pages; read by subclasses by reflection under this name
     */
    private final Scroller scroller;

    private ViewPager.OnPageChangeListener listener;
    private ViewPager.PageTransformer transformer;
    private boolean reverseDrawingOrder;
    /**
     * Child indices sorted by adapter position. getChildDrawingOrder rebuilds them and reuses them
     * within one draw pass.
     */
    private Integer[] drawingOrder = new Integer[0];
    /**
     * Changed only through setScrollState, so the listener hears each change once.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private VelocityTracker velocityTracker;
    private boolean beingDragged;
    private boolean fakeDragging;
    private long fakeDragStart;
    /**
     * Y where the gesture began. Its difference from the release Y is the distance settle tests
     * against the touch slop.
     */
    private float initialMotionY;
    private float lastMotionX;
    /**
     * Keeps the down position until a drag starts, so before the drag dy is the total travel since
     * ACTION_DOWN; after that performDrag advances it.
     */
    private float lastMotionY;
    /**
     * Pixel thresholds from ViewConfiguration, scaled to the screen density; the velocities are in
     * pixels per second.
     */
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;

    public VerticalViewPager(Context context)
    {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Replaces the adapter; the pager starts at the restored position, or else at the top.
     */
    public void setAdapter(PagerAdapter adapter)
    {
        // The old adapter's pages are destroyed between startUpdate and finishUpdate, the pairing
        // a PagerAdapter expects for a batch of changes.
        if (this.adapter != null)
        {
            this.adapter.startUpdate(this);
            for (int i = 0; i < items.size(); i++)
            {
                this.adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
            }
            this.adapter.finishUpdate(this);
            items.clear();
        }
        this.adapter = adapter;
        // curItem is reset to 0 first, so a restored position of, say, 3 counts as a change and
        // onPageSelected(3) fires, while position 0 fires nothing.
        curItem = 0;
        scroller.abortAnimation();
        scrollTo(0, 0);
        if (adapter != null)
        {
            // Math.max turns the -1 "nothing restored" value into page 0; the jump is immediate,
            // without animation.
            setCurrentItemInternal(Math.max(restoredCurItem, 0), false);
            restoredCurItem = -1;
        }
    }

    public int getCurrentItem()
    {
        return curItem;
    }

    public void setCurrentItem(int item)
    {
        // Animates only once laid out; with a height of 0 every page sits at scrollY 0 anyway.
        setCurrentItemInternal(item, getHeight() > 0);
    }

    public void setCurrentItem(int item, boolean smoothScroll)
    {
        setCurrentItemInternal(item, smoothScroll);
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll)
    {
        if (adapter == null || adapter.getCount() == 0)
        {
            return;
        }
        // Clamps to the adapter's range: with 5 pages, 7 becomes 4 and -2 becomes 0.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean selected = item != curItem;
        curItem = item;
        // Pixels left to travel: with height 1000, scrollY 1500 and item 3, dy is 3000 - 1500 =
        // 1500.
        int dy = item * getHeight() - getScrollY();
        if (smoothScroll && dy != 0)
        {
            // Uses the scroller's default duration; computeScroll applies each step and returns
            // the state to idle at the end.
            scroller.startScroll(0, getScrollY(), 0, dy);
            setScrollState(ViewPager.SCROLL_STATE_SETTLING);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        else
        {
            scroller.abortAnimation();
            scrollTo(0, item * getHeight());
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
        // Runs after curItem is updated so the kept window centres on the new page, and before
        // onPageSelected so that page already exists.
        populate();
        if (selected && listener != null)
        {
            listener.onPageSelected(item);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Sets the transformer called with each page's offset from the top of the pager, in pages,
     * whenever the pages scroll; pages are drawn from the top page down, or the reverse.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, ViewPager.PageTransformer transformer)
    {
        this.reverseDrawingOrder = reverseDrawingOrder;
        this.transformer = transformer;
        // With drawing order enabled, the ViewGroup asks getChildDrawingOrder for each slot;
        // without a transformer, children draw in index order.
        setChildrenDrawingOrderEnabled(transformer != null);
    }

    private void setScrollState(int state)
    {
        if (scrollState != state)
        {
            scrollState = state;
            if (listener != null)
            {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Keeps the pages from the one above the current page to the one below it, and those in view.
     */
    private void populate()
    {
        if (adapter == null)
        {
            return;
        }
        int height = getHeight();
        // Rows at the top and bottom edges of the view. Example: height 1000, scrollY 2500,
        // curItem 3 and 10 pages give top 2, bottom (2500+999)/1000 = 3, first 2 and last 4. In
        // mid-drag at scrollY 500, pages 0 to 4 are kept. With height 0 both rows fall back to
        // curItem.
        int top = height > 0 ? getScrollY() / height : curItem;
        int bottom = height > 0 ? (getScrollY() + height - 1) / height : curItem;
        int first = Math.max(0, Math.min(curItem - 1, top));
        int last = Math.min(adapter.getCount() - 1, Math.max(curItem + 1, bottom));
        adapter.startUpdate(this);
        // Walks backwards because removeAt shifts the later entries down.
        for (int i = items.size() - 1; i >= 0; i--)
        {
            int position = items.keyAt(i);
            if (position < first || position > last)
            {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++)
        {
            // Pages already kept are reused rather than instantiated again.
            if (items.get(position) == null)
            {
                items.put(position, adapter.instantiateItem(this, position));
            }
        }
        adapter.setPrimaryItem(this, curItem, items.get(curItem));
        adapter.finishUpdate(this);
    }

    /**
     * The adapter position of a page view, -1 for any other child
     */
    private int positionOf(View child)
    {
        // A linear scan in which the adapter decides which kept object owns the view. A child that
        // is no page gets -1, so onLayout places it one height above the top page.
        for (int i = 0; i < items.size(); i++)
        {
            if (adapter.isViewFromObject(child, items.valueAt(i)))
            {
                return items.keyAt(i);
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The pager takes its size from the specs, with 0 as the default, and forces every child
        // to exactly that size.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++)
        {
            int position = positionOf(getChildAt(i));
            // Placement follows adapter position, not child index, so page p fills p*height to
            // (p+1)*height; with height 1000, page 2 spans 2000 to 3000.
            getChildAt(i).layout(0, position * height, r - l, (position + 1) * height);
        }
        // Re-aligns only while nothing is moving the pages, so a layout pass during a drag or
        // settle causes no jump. After a resize to height 800 with curItem 2, scrollY becomes
        // 1600.
        if (!beingDragged && !fakeDragging && scroller.isFinished())
        {
            scrollTo(0, curItem * height);
        }
        // A layout can move pages without any scroll change, so the listener and the transformer
        // are informed again.
        pageScrolled();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Drags, the scroller and scrollTo all arrive here, and any of them can bring a new row
        // into view.
        populate();
        pageScrolled();
    }

    /**
     * Tells the listener and the transformer where the pages are
     */
    private void pageScrolled()
    {
        int height = getHeight();
        if (height == 0 || adapter == null)
        {
            return;
        }
        int y = getScrollY();
        if (listener != null)
        {
            // Position, fraction and pixel offset of the top row: with height 1000 and y 2300 this
            // sends 2, 0.3 and 300.
            listener.onPageScrolled(y / height, (y % height) / (float) height, y % height);
        }
        if (transformer != null)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                // 0 when the page's top meets the pager's top, negative above it, positive below:
                // page 3 at y 2300 gets 0.7.
                transformer.transformPage(child, positionOf(child) - y / (float) height);
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i)
    {
        // Rebuilt at the start of each draw pass (i == 0) or when the child count changes, so the
        // sort follows the current pages.
        if (i == 0 || drawingOrder.length != childCount)
        {
            drawingOrder = new Integer[childCount];
            for (int j = 0; j < childCount; j++)
            {
                drawingOrder[j] = j;
            }
            Arrays.sort(drawingOrder, new Comparator<Integer>()
            {
                @Override
                public int compare(Integer a, Integer b)
                {
                    // Children drawn later appear on top, so in normal order lower pages cover
                    // upper ones, and reversed order puts the top page last.
                    int order = Integer.compare(positionOf(getChildAt(a)), positionOf(getChildAt(b)));
                    return reverseDrawingOrder ? -order : order;
                }
            });
        }
        return drawingOrder[i];
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercepted events are tracked too, so the fling velocity includes the moves made before
        // the pager took over.
        trackVelocity(ev);
        switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            lastMotionX = ev.getX();
            initialMotionY = lastMotionY = ev.getY();
            // catch pages that are still settling
            beingDragged = !scroller.isFinished();
            if (beingDragged)
            {
                startDrag();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = ev.getY() - lastMotionY;
            // A drag starts only when vertical travel passes the slop, exceeds the horizontal
            // travel, and no child under the finger can scroll that way. canScroll starts with
            // checkView false, so the pager itself is not asked.
            if (!beingDragged && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - lastMotionX)
                    && !canScroll(this, false, (int) dy, (int) ev.getX(), (int) ev.getY()))
            {
                // Restarting from the current Y stops the slop distance from being applied as a
                // jump.
                lastMotionY = ev.getY();
                startDrag();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }
        // Returning true takes the rest of the gesture away from the children; its later events go
        // to onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // With no adapter or no pages, the touch is declined.
        if (fakeDragging || adapter == null || adapter.getCount() == 0)
        {
            // a fake drag eats real touches
            return fakeDragging;
        }
        // ACTION_DOWN is not handled here; this relies on onInterceptTouchEvent having recorded
        // the down position, and the final true keeps the gesture coming.
        trackVelocity(ev);
        switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_MOVE:
            // No horizontal or child check here, since no child took this touch.
            if (!beingDragged && Math.abs(ev.getY() - lastMotionY) > touchSlop)
            {
                lastMotionY = ev.getY();
                startDrag();
            }
            if (beingDragged)
            {
                // performDrag advances lastMotionY itself.
                performDrag(ev.getY() - lastMotionY);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (beingDragged)
            {
                velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                // A cancel settles with velocity 0, so it goes to the page mostly in view.
                int velocity = ev.getActionMasked() == MotionEvent.ACTION_UP ? (int) velocityTracker.getYVelocity() : 0;
                settle(velocity, ev.getY() - initialMotionY);
            }
            endDrag();
            break;
        }
        return true;
    }

    /**
     * True when a view under (x, y) can itself scroll vertically by dy
     */
    private boolean canScroll(View view, boolean checkView, int dy, int x, int y)
    {
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--)
            {
                View child = group.getChildAt(i);
                // Converts the point into the child's coordinates, including this group's scroll.
                // Children are tried from the top-most index down.
                int childX = x + view.getScrollX() - child.getLeft();
                int childY = y + view.getScrollY() - child.getTop();
                if (childX >= 0 && childX < child.getWidth() && childY >= 0 && childY < child.getHeight()
                        && canScroll(child, true, dy, childX, childY))
                {
                    return true;
                }
            }
        }
        // A finger moving down (dy > 0) would scroll content toward its top, which is the negative
        // direction, hence -dy.
        return checkView && view.canScrollVertically(-dy);
    }

    private void trackVelocity(MotionEvent ev)
    {
        if (velocityTracker == null)
        {
            // Obtained once per gesture and recycled in endDrag.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void startDrag()
    {
        // Aborting leaves the pages where the animation was, so a touch catches a settling page in
        // place.
        scroller.abortAnimation();
        beingDragged = true;
        if (getParent() != null)
        {
            // Keeps ancestors from intercepting the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
    }

    private void endDrag()
    {
        beingDragged = false;
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Moves the pages by dy, within the first and the last page
     */
    private void performDrag(float dy)
    {
        // A finger moving down lowers scrollY and brings upper pages in; the clamp is 0 to (count
        // - 1) * height.
        float y = getScrollY() - dy;
        y = Math.max(0, Math.min(y, (adapter.getCount() - 1) * getHeight()));
        // Unclamped, lastMotionY advances by the distance actually scrolled: at scrollY 100 a dy
        // of 10.4 gives y 89.6, scrolls to 89 and advances 11, so the 0.6 comes back in the next
        // dy.
        lastMotionY += dy + y - (int) y;
        scrollTo(0, (int) y);
    }

    /**
     * Settles on the page a fling goes to, or else on the page mostly in view
     */
    private void settle(int velocity, float distance)
    {
        int height = getHeight();
        int page = getScrollY() / height;
        // Without a fling, rounding picks the nearer row: with height 1000, scrollY 2300 gives
        // page 2 and target 2.
        int target = Math.round(getScrollY() / (float) height);
        if (Math.abs(velocity) > minimumVelocity && Math.abs(distance) > touchSlop)
        {
            // Positive velocity means the finger moved down, so the upper row wins. At scrollY
            // 2300 an upward fling targets 3, and setCurrentItemInternal clamps a target past the
            // last page.
            target = velocity > 0 ? page : page + 1;
        }
        setCurrentItemInternal(target, true);
    }

    @Override
    public void computeScroll()
    {
        if (scroller.computeScrollOffset())
        {
            // scrollTo reaches onScrollChanged, which populates and informs the listener and the
            // transformer at each step.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        }
        else if (scrollState == ViewPager.SCROLL_STATE_SETTLING)
        {
            // Idle is reported once, in the first computeScroll after the settle finishes.
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
    }

    /**
     * Starts moving the pages by fakeDragBy calls, as a drag would; false while a drag is on.
     */
    public boolean beginFakeDrag()
    {
        if (beingDragged)
        {
            return false;
        }
        fakeDragging = true;
        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
        // Fake coordinates start at 0. performDrag then moves lastMotionY, so the synthesized Y
        // follows the total offset.
        initialMotionY = lastMotionY = 0;
        // Down time shared by every synthesized event of this fake drag.
        fakeDragStart = SystemClock.uptimeMillis();
        fakeDragEvent(MotionEvent.ACTION_DOWN);
        return true;
    }

    /**
     * Moves the pages by yOffset pixels: a positive offset moves them down, toward the top page.
     */
    public void fakeDragBy(float yOffset)
    {
        performDrag(yOffset);
        // Records the Y updated by performDrag so the tracker sees the move.
        fakeDragEvent(MotionEvent.ACTION_MOVE);
    }

    /**
     * Ends the fake drag and settles the pages as a released drag would.
     */
    public void endFakeDrag()
    {
        // Velocity in pixels per second from the synthesized events.
        velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
        fakeDragging = false;
        // The distance is the total travel since beginFakeDrag, tested against the slop as for a
        // real release.
        settle((int) velocityTracker.getYVelocity(), lastMotionY - initialMotionY);
        // Recycles the tracker, which the next trackVelocity obtains again.
        endDrag();
    }

    public boolean isFakeDragging()
    {
        return fakeDragging;
    }

    private void fakeDragEvent(int action)
    {
        // x 0, y lastMotionY, no meta state; the tracker reads it before it is recycled.
        MotionEvent ev = MotionEvent.obtain(fakeDragStart, SystemClock.uptimeMillis(), action, 0, lastMotionY, 0);
        trackVelocity(ev);
        ev.recycle();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.position = curItem;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Applied at once when an adapter is set; otherwise setAdapter applies it later.
        if (adapter != null)
        {
            setCurrentItemInternal(savedState.position, false);
        }
        else
        {
            restoredCurItem = savedState.position;
        }
    }

    /**
     * The state of the pager: its current position
     */
    public static class SavedState extends AbsSavedState
    {
        int position;

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        SavedState(Parcel in, ClassLoader loader)
        {
            super(in, loader);
            // Must read in writeToParcel's order: the super state first, then position.
            position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(position);
        }

        /**
         * The ClassLoaderCreator form lets the super state be read with the given loader; the
         * plain form passes null.
         */
        public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader)
            {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in, null);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
