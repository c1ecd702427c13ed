/*
 * Supplies a ViewPager with pageCount plain colored pages built on demand. Each page is a bare
 * View that is added to the container, returned as its own key, and removed again when the pager
 * drops it.
 */
package app.ui.cameraroll;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class AlternatingColorPagerAdapter extends PagerAdapter {
	public int pageCount;
	public Context context;

	public AlternatingColorPagerAdapter(Context context, int pageCount) {
		this.context = context;
		this.pageCount = pageCount;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Parity picks the color, so positions 0, 2 and 4 are white and positions 1, 3 and 5 are
		// black.
		int color = position % 2 == 0 ? Color.WHITE : Color.BLACK;
		View view = new View(context);
		view.setBackgroundColor(color);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
