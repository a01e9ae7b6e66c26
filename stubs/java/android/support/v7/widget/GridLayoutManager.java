// Stand-in for the Android support library's android.support.v7.widget.GridLayoutManager: the number
// of columns a RecyclerView stand-in lays its items out in.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

	private final int spanCount;

	public GridLayoutManager(Context context, int spanCount) {
		// No check here, so 0 divides by zero in refresh; the library throws for a span count
		// below 1.
		this.spanCount = spanCount;
	}

	@Override
	int getSpanCount() {
		return spanCount;
	}
}
