/*
 * Draws a selection bar and vertical separators over a row of child tab views. onPageScrolled
 * stores the current page and scroll fraction. onDraw places the bar under that tab, sliding it
 * and blending its color toward the next tab as the fraction grows. Colors come from the custom
 * TabColorizer when one is set, and otherwise from a built-in colorizer filled by
 * setIndicatorColors and setDividerColors, which drop any custom one. Pixel sizes are fixed once
 * in the constructor from the screen density.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabIndicatorView extends LinearLayout {

  private static final int BASE_LINE_THICKNESS_DIPS = 1;
  private static final byte LINE_ALPHA = (byte) 0x26;
  private static final int INDICATOR_THICKNESS_DIPS = 2;
  private static final int ACCENT_COLOR = 0xFF33B5E5;
  private static final int DIVIDER_THICKNESS_DIPS = 1;
  /**
   * Alpha given to the theme foreground color for the built-in separator color, while LINE_ALPHA
   * does the same for dividerColor.
   */
  private static final byte INACTIVE_ALPHA = 0x20;

  /**
   * Fraction of the view height a separator spans, clamped to 0..1 in onDraw.
   */
  private static final float DEFAULT_HEIGHT_RATIO = 0.5f;

  private final int indicatorHeight;

  private final Paint dividerPaint;
  private final Paint indicatorPaint;
  private final Paint baseLinePaint;

  private final float heightRatio;

  private final int dividerWidth;
  private final int dividerColor;

  private final SimpleTabColorizer defaultColorizer;

  /**
   * Page index from onPageScrolled, and in the next field its 0..1 scroll fraction toward the
   * following page; fraction 0 means the page sits exactly on this tab.
   */
  private int selectedPosition;
  private float positionOffset;
  /**
   * Pixels trimmed from each end of the bar, so 10 on a tab spanning 0..100 draws 10..90; its
   * setter does not invalidate, so a change shows on the next redraw.
   */
  private float indicatorOffset = 0f;

  private SlidingTabLayout.TabColorizer tabColorizer;

  TabIndicatorView(final Context context) {
    this(context, null);
  }

  TabIndicatorView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // LinearLayout skips onDraw by default when it has no background, so drawing must be enabled
    // for the bar and separators to appear.
    setWillNotDraw(false);

    final float density = getResources().getDisplayMetrics().density;

    final TypedValue outValue = new TypedValue();
    context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
    // Raw foreground color of the theme; only its RGB is kept, and withAlpha applies a new alpha
    // to it.
    final int themeForegroundColor = outValue.data;

    dividerColor = withAlpha(themeForegroundColor, LINE_ALPHA);

    defaultColorizer = new SimpleTabColorizer();
    defaultColorizer.setIndicatorColors(ACCENT_COLOR);
    defaultColorizer.setDividerColors(withAlpha(themeForegroundColor, INACTIVE_ALPHA));

    // Pixel sizes truncate toward zero: at density 2.75 this gives 2 px, and the 2-dip indicator
    // height below gives 5 px.
    dividerWidth = (int) (1 * density);

    baseLinePaint = new Paint();
    baseLinePaint.setColor(dividerColor);

    indicatorHeight = (int) (2 * density);
    indicatorPaint = new Paint();

    heightRatio = DEFAULT_HEIGHT_RATIO;

    dividerPaint = new Paint();
    dividerPaint.setStrokeWidth((int) (1 * density));
  }

  void setTabColorizer(final SlidingTabLayout.TabColorizer colorizer) {
    tabColorizer = colorizer;
    invalidate();
  }

  /**
   * Clears any custom colorizer so these colors take effect; colors cycle by tab index and at
   * least one is needed, since the lookup takes the index modulo the array length.
   */
  void setIndicatorColors(final int... colors) {
    tabColorizer = null;
    defaultColorizer.setIndicatorColors(colors);
    invalidate();
  }

  void setDividerColors(final int... colors) {
    tabColorizer = null;
    defaultColorizer.setDividerColors(colors);
    invalidate();
  }

  /**
   * Receives the page at the left and the fraction scrolled toward the next one; invalidate makes
   * onDraw recompute the bar from both.
   */
  void onPageScrolled(final int position, final float positionOffset) {
    selectedPosition = position;
    this.positionOffset = positionOffset;
    invalidate();
  }

  void setIndicatorOffset(final float offset) {
    indicatorOffset = offset;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    final int height = getHeight();
    final int childCount = getChildCount();
    // Clamped ratio times height: with 0.5 and height 48 this is 24, so separators run from 12 to
    // 36.
    final int dividerHeightPx =
        (int) (Math.min(Math.max(0f, heightRatio), 1f) * height);
    int indicatorLeft = 0;
    int indicatorRight = -1;
    int indicatorColor = 0;

    final SlidingTabLayout.TabColorizer customTabColorizer = tabColorizer;
    final SimpleTabColorizer defaultTabColorizer = defaultColorizer;
    // Chosen once per draw so the bar and the separators take their colors from the same
    // colorizer.
    final SlidingTabLayout.TabColorizer tabColorizer =
        customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

    if (childCount > 0) {
      final View selectedTitle = getChildAt(selectedPosition);
      indicatorLeft = (selectedTitle.getLeft());
      indicatorRight = (selectedTitle.getRight());
      indicatorColor = tabColorizer.getIndicatorColor(selectedPosition);

      // The bar moves toward a next tab only once scrolling has begun and a next tab exists; on
      // the last tab it stays put.
      if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
        final int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
        if (indicatorColor != nextColor) {
          // The weight positionOffset goes to the next color: at 0.25, a red of 200 on the next
          // tab and 0 on the current one gives 50.
          indicatorColor = blendColors(nextColor, indicatorColor, positionOffset);
        }

        // 计算next的目标位置
        final View nextTitle = getChildAt(selectedPosition + 1);
        // Edges are interpolated linearly: current 0..100 and next 100..220 at offset 0.25 give
        // 25..130.
        indicatorLeft = (int) (positionOffset * nextTitle.getLeft() +
            (1.0f - positionOffset) * indicatorLeft);
        indicatorRight = (int) (positionOffset * nextTitle.getRight() +
            (1.0f - positionOffset) * indicatorRight);
      }
      // Draw the selection indicator
      indicatorPaint.setColor(indicatorColor);
      // The bar fills the bottom indicatorHeight pixels, inset by indicatorOffset on both sides.
      canvas.drawRect(indicatorLeft + indicatorOffset, height - indicatorHeight,
          indicatorRight - indicatorOffset, height, indicatorPaint);
    }

    // Vertical separators between the titles
    final int separatorTop = (height - dividerHeightPx) / 2;
    // One separator sits at the right edge of every child but the last, so n tabs get n-1 lines,
    // each colored by its index.
    for (int i = 0; i < childCount - 1; i++) {
      final View child = getChildAt(i);
      dividerPaint.setColor(tabColorizer.getDividerColor(i));
      canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
          separatorTop + dividerHeightPx, dividerPaint);
    }
  }

  /**
   * Set the alpha value of the {@code color} to be the given {@code alpha} value.
   */
  private static int withAlpha(final int color, final byte alpha) {
    // Only alpha changes; the byte alpha widens to int for argb.
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * Blend {@code color1} and {@code color2} using the given ratio.
   *
   * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
   * 0.0 will return {@code color2}.
   */
  private static int blendColors(final int color1, final int color2, final float ratio) {
    final float inverseRatio = 1f - ratio;
    final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
    final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
    final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
    // Channels truncate rather than round, and the result is fully opaque because rgb sets alpha
    // to 255.
    return Color.rgb((int) r, (int) g, (int) b);
  }

  /**
   * Cycles its arrays by position, so with two indicator colors tab 3 uses index 1; arrays are
   * stored as passed.
   */
  private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
    private int[] indicatorColors;
    private int[] dividerColors;

    @Override
    public final int getIndicatorColor(final int position) {
      return indicatorColors[position % indicatorColors.length];
    }

    @Override
    public final int getDividerColor(final int position) {
      return dividerColors[position % dividerColors.length];
    }

    void setIndicatorColors(final int... colors) {
      indicatorColors = colors;
    }

    void setDividerColors(final int... colors) {
      dividerColors = colors;
    }
  }
}
