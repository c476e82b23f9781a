/*
 * A CardView subclass with no behaviour of its own; its three constructors forward to CardView so
 * it can be created in code or inflated from XML.
 */
package com.alvavex.designd.library.view

import android.content.Context
import android.support.v7.widget.CardView
import android.util.AttributeSet

class LibraryItemView : CardView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
