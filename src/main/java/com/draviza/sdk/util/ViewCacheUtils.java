/*
 * Caches child-view lookups in a SparseArray stored as the parent view's tag.
 */
package com.draviza.sdk.util;

import android.util.SparseArray;
import android.view.View;

public class ViewCacheUtils {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View parentView, int viewId) {
    	// The tag must be unused or an earlier cache, or the cast fails; a lookup that found
    	// nothing is retried next call.
    	SparseArray<View> holder = (SparseArray<View>) parentView.getTag();
    	if (holder == null) {
    		holder = new SparseArray<View>();
    		parentView.setTag(holder);
    	}
    	
    	View childView = holder.get(viewId);
    	if (childView == null) {
    		childView = parentView.findViewById(viewId);
    		holder.put(viewId, childView);
        }
    	
    	return (T) childView;
    }
 }
