/*
 * A horizontal scroll view with a single TabIndicatorView row as its child. setViewPager fills
 * that row with one inflated tab per adapter page and attaches a PageListener. Clicking a tab
 * moves the pager. The pager's scroll and selection callbacks move the indicator, update each
 * tab's selected state and scroll the strip to the chosen tab. setTabViewIds and
 * setDistributeEvenly must be called before setViewPager, because the tabs are built there from
 * those values.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The customer service tab strip: one tab per page of the pager, the selected one following it.
 */
public class SlidingTabLayout extends HorizontalScrollView {

  /**
   * Chooses the colours of the indicator and the dividers per tab position.
   */
  public interface TabColorizer {

    int getIndicatorColor(int position);

    int getDividerColor(int position);
  }

  /**
   * The scroll view's only child. Tabs are added in page order, so a child index equals a page
   * position.
   */
  private final TabIndicatorView tabStrip;
  private int tabViewLayoutId;
  private int tabViewTextViewId;
  private boolean distributeEvenly;
  private ViewPager viewPager;

  public SlidingTabLayout(Context context) {
    this(context, null);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    // Stretches the strip to at least this view's width, which lets evenly distributed tabs share
    // the full width.
    setFillViewport(true);
    tabStrip = new TabIndicatorView(context);
    addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  }

  public void setDistributeEvenly(boolean distributeEvenly) {
    this.distributeEvenly = distributeEvenly;
  }

  public void setSelectedIndicatorColors(int... colors) {
    tabStrip.setIndicatorColors(colors);
  }

  public void setDividerColors(int... colors) {
    tabStrip.setDividerColors(colors);
  }

  /**
   * The layout each tab is inflated from and the text view in it that shows the title.
   */
  public void setTabViewIds(int layoutId, int textViewId) {
    tabViewLayoutId = layoutId;
    tabViewTextViewId = textViewId;
  }

  /**
   * Insets the indicator from both edges of the selected tab.
   */
  public void setIndicatorLeftRightMargin(float margin) {
    tabStrip.setIndicatorOffset(margin);
  }

  /**
   * Builds one tab per page and follows the pager from now on.
   */
  public void setViewPager(ViewPager viewPager) {
    // Old tabs go first, so a second call rebuilds the row instead of appending to it.
    tabStrip.removeAllViews();
    this.viewPager = viewPager;
    // A null pager leaves the strip empty.
    if (viewPager != null) {
      viewPager.addOnPageChangeListener(new PageListener());
      populateTabStrip();
    }
  }

  private void populateTabStrip() {
    final PagerAdapter adapter = viewPager.getAdapter();
    // The tabs match the adapter's page count at this moment; pages added later get no tab until
    // setViewPager runs again.
    for (int i = 0; i < adapter.getCount(); i++) {
      // Inflated against the strip without being attached, so the view gets LinearLayout params,
      // which the cast below relies on.
      View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
      TextView tabTitle = (TextView) tabView.findViewById(tabViewTextViewId);
      if (distributeEvenly) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
        // Width 0 with weight 1 splits the width equally; three tabs in a 900 px strip get 300 px
        // each.
        params.width = 0;
        params.weight = 1;
      }
      tabTitle.setText(adapter.getPageTitle(i));
      // Copied to a final local because the click listener captures it, while i keeps changing.
      final int position = i;
      tabView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          viewPager.setCurrentItem(position);
        }
      });
      // Marks the pager's current page when the tabs are built; from then on PageListener keeps
      // the selection in step.
      tabView.setSelected(i == viewPager.getCurrentItem());
      tabStrip.addView(tabView);
    }
  }

  private class PageListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // position is the left page of the scroll and positionOffset is the fraction toward the next
      // one, so halfway from page 1 to 2 gives 1 and 0.5. The check skips positions that have no
      // tab.
      if (position < tabStrip.getChildCount()) {
        tabStrip.onPageScrolled(position, positionOffset);
      }
    }

    @Override
    public void onPageSelected(int position) {
      // An offset of 0 snaps the indicator onto the selected tab, which also covers selections
      // that arrive without scroll callbacks.
      tabStrip.onPageScrolled(position, 0f);
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        tabStrip.getChildAt(i).setSelected(i == position);
      }
      // getChildAt returns null for an index out of range, which the check below handles.
      View selected = tabStrip.getChildAt(position);
      if (selected != null) {
        // Scrolls until the tab's left edge meets the view's left edge, as far as the content
        // allows.
        smoothScrollTo(selected.getLeft(), 0);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  }
}
