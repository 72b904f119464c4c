/*
 * A RelativeLayout whose own clicks toggle its height between 60 dp and 140 dp, always at full
 * parent width, by swapping two prebuilt LinearLayout.LayoutParams; it is meant to sit inside a
 * LinearLayout parent.
 */
package cz.elvafen.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ExpandableView extends RelativeLayout {

	private LinearLayout.LayoutParams expandedParams;
	private LinearLayout.LayoutParams collapsedParams;

	private boolean isExpanded = false;

	// set click
	private final OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Chooses the params from the current flag and then flips it. The flag starts false,
			// so the first click applies the expanded height whatever height the view was inflated
			// with.
			setLayoutParams(isExpanded ? collapsedParams : expandedParams);
			isExpanded = !isExpanded;
			requestLayout();
		}
	};
	
	public ExpandableView(Context context) {
		super(context);
		setupParams();
		setOnClickListener(onClickListener);
	}

	public ExpandableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupParams();
		setOnClickListener(onClickListener);
	}

	public static int convertDpToPixel(Resources resources, float dp) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Converts dp to px by scaling with densityDpi / 160 and truncating. For example, at 320
		// dpi, 60 dp becomes 120 px and 140 dp becomes 280 px.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	private void setupParams() {
		final int collapsedHeight = convertDpToPixel(getResources(), 60);
		final int expandedHeight = convertDpToPixel(getResources(), 140);
		collapsedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, collapsedHeight);
		expandedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, expandedHeight);
	}
 }
