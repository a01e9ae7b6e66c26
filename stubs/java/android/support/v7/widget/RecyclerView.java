// Stand-in for the Android support library's android.support.v7.widget.RecyclerView: it shows every
// item of its adapter at once, in the rows and columns of its GridLayoutManager. No recycling.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

	private LayoutManager layoutManager;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		refresh();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		refresh();
	}

	@SuppressWarnings("unchecked")
	void refresh() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		// With no layout manager, this stub lays out one column; the real RecyclerView skips
		// layout and shows nothing until a layout manager is set.
		int columns = layoutManager == null ? 1 : layoutManager.getSpanCount();
		LinearLayout row = null;
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			ViewHolder holder = adapter.onCreateViewHolder(row, 0);
			adapter.onBindViewHolder(holder, i);
			row.addView(holder.itemView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public abstract static class LayoutManager {
		int getSpanCount() {
			return 1;
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.refresh();
			}
		}
	}
}
