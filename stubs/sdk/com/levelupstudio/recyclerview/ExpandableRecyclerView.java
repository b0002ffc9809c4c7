// Small working replacement for levelupstudio's ExpandableRecyclerView (1.0.1), which no registry here serves; written
// from its callers. The list shows each group's row and, under an expanded group, that group's child rows.
package com.levelupstudio.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public class ExpandableRecyclerView extends RecyclerView {

	private ExpandableAdapter adapter;

	public ExpandableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpandableAdapter(ExpandableAdapter adapter) {
		this.adapter = adapter;
		setAdapter(adapter);
	}

	/** Expands a group: its children show under it. */
	public void expandGroup(int groupPosition) {
		adapter.expanded.add(groupPosition);
		adapter.notifyDataSetChanged();
	}

	/** Collapses a group. */
	public void collapseGroup(int groupPosition) {
		adapter.expanded.remove(groupPosition);
		adapter.notifyDataSetChanged();
	}

	/** Whether the list takes taps now: not while rows are moving. */
	public boolean acceptsClicks() {
		return !isAnimating();
	}

	public static abstract class ViewHolder extends RecyclerView.ViewHolder {

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	public static abstract class ExpandableAdapter extends RecyclerView.Adapter<ViewHolder> {

		final Set<Integer> expanded = new HashSet<Integer>();

		/** Creates the holder of a row of this view type. */
		public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

		/** Binds a group row. */
		protected abstract void onBindGroupViewHolder(ViewHolder holder, int groupPosition);

		/** Binds a child row. */
		protected abstract void onBindChildViewHolder(ViewHolder holder, int groupPosition, int childPosition);

		/** The number of groups. */
		public abstract int getGroupCount();

		/** The number of children of a group. */
		public abstract int getChildCount(int groupPosition);

		/** The view type of a group row. */
		protected abstract int getGroupItemViewType(int groupPosition);

		/** The view type of a child row. */
		protected abstract int getChildItemViewType(int groupPosition, int childPosition);

		/** The id of a group. */
		public abstract long getGroupId(int groupPosition);

		/** The group and the child (-1 for the group's own row) shown at a list position. */
		private int[] locate(int position) {
			for (int group = 0; group < getGroupCount(); group++) {
				if (position == 0) {
					return new int[] {group, -1};
				}
				position--;
				int children = expanded.contains(group) ? getChildCount(group) : 0;
				if (position < children) {
					return new int[] {group, position};
				}
				position -= children;
			}
			throw new IndexOutOfBoundsException("No row at " + position);
		}

		@Override
		public int getItemCount() {
			int count = 0;
			for (int group = 0; group < getGroupCount(); group++) {
				count += 1 + (expanded.contains(group) ? getChildCount(group) : 0);
			}
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			int[] row = locate(position);
			return row[1] < 0 ? getGroupItemViewType(row[0]) : getChildItemViewType(row[0], row[1]);
		}

		@Override
		public long getItemId(int position) {
			int[] row = locate(position);
			return row[1] < 0 ? getGroupId(row[0]) : NO_ID;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			int[] row = locate(position);
			if (row[1] < 0) {
				onBindGroupViewHolder(holder, row[0]);
			} else {
				onBindChildViewHolder(holder, row[0], row[1]);
			}
		}
	}
}
