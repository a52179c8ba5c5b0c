/*
 * A TextView that always reports itself as focused and passes only focus gains to TextView.
 * Focus-dependent behaviour such as marquee scrolling therefore keeps running after the view or
 * its window loses focus.
 */
package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
  public ScrollingTextView(Context context) {
    super(context);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused() {
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // Focus losses are dropped, so TextView never reacts to losing focus.
    if (focused)
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    // Window-focus losses are dropped for the same reason.
    if (focused)
      super.onWindowFocusChanged(focused);
  }
}
