package com.teltario.story.storylist;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller for the hover card's ViewPager: every page turn takes a fixed, longer time, so the
 * automatic paging of the previews is slow and smooth.
 */
public class AirViewScroller extends Scroller {
  private static final int SCROLL_DURATION = 800;

  public AirViewScroller(Context context, Interpolator interpolator) {
    super(context, interpolator);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy) {
    super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
  }
}
