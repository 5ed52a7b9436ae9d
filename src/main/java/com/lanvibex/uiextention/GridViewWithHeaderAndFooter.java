package com.lanvibex.uiextention;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with full-width header rows above the items. Each header takes a whole row: its
 * first cell holds the header, stretched over the grid's width, and the other cells are empty
 * spacers of the same height. Headers must be added before setAdapter. The positions handed to
 * the OnItemClickListener count the adapter's items only, headers not included.
 */
public class GridViewWithHeaderAndFooter extends GridView {

	private ArrayList<FrameLayout> headers = new ArrayList<FrameLayout>();
	private HeaderGridAdapter headerAdapter;

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		FrameLayout holder = new FullWidthLayout(getContext());
		holder.addView(v);
		headers.add(holder);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		headerAdapter = new HeaderGridAdapter(adapter);
		super.setAdapter(headerAdapter);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int itemPosition = position - headerAdapter.getHeaderCellCount();
				if (itemPosition >= 0) {
					listener.onItemClick(parent, view, itemPosition, id);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is known only after measuring; the header rows follow it.
		if (headerAdapter != null && getNumColumns() > 0) {
			headerAdapter.setNumColumns(getNumColumns());
		}
	}

	/**
	 * Holds a header and measures it across the whole grid, not just one column.
	 */
	private class FullWidthLayout extends FrameLayout {

		public FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
					- GridViewWithHeaderAndFooter.this.getPaddingLeft()
					- GridViewWithHeaderAndFooter.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/**
	 * Fills the rest of a header row, as tall as its header.
	 */
	private class Spacer extends View {

		private View header;

		public Spacer(Context context, View header) {
			super(context);
			this.header = header;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	/**
	 * Puts numColumns header cells per header in front of the wrapped adapter's items.
	 */
	private class HeaderGridAdapter extends BaseAdapter {

		private ListAdapter adapter;
		private int numColumns = 1;

		public HeaderGridAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		public void setNumColumns(int numColumns) {
			if (this.numColumns != numColumns) {
				this.numColumns = numColumns;
				notifyDataSetChanged();
			}
		}

		public int getHeaderCellCount() {
			return headers.size() * numColumns;
		}

		@Override
		public int getCount() {
			return getHeaderCellCount() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			int itemPosition = position - getHeaderCellCount();
			return itemPosition < 0 ? null : adapter.getItem(itemPosition);
		}

		@Override
		public long getItemId(int position) {
			int itemPosition = position - getHeaderCellCount();
			return itemPosition < 0 ? -1 : adapter.getItemId(itemPosition);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int itemPosition = position - getHeaderCellCount();
			return itemPosition >= 0 && adapter.isEnabled(itemPosition);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			int itemPosition = position - getHeaderCellCount();
			// Header cells are kept out of the grid's recycler, as ListView does with its headers.
			return itemPosition < 0 ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(itemPosition);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int itemPosition = position - getHeaderCellCount();
			if (itemPosition >= 0) {
				return adapter.getView(itemPosition, convertView, parent);
			}
			FrameLayout header = headers.get(position / numColumns);
			if (position % numColumns == 0) {
				return header;
			}
			return new Spacer(getContext(), header);
		}
	}
}
