/*
 * Shows categories in a drag-sortable list: the visible ones first, then, when any are hidden
 * (isDeleted), a header row followed by the hidden ones. loadCategoryData splits the query result
 * into the two lists and renumbers visible orderings to match positions, saving any change. drop
 * reorders the visible list in memory, rewrites the affected orderings and flags them, and
 * writeBackToDb later saves only the flagged ones. SectionController keeps the dragged row on its
 * own side of the header row.
 */
package de.telnedor.besorger.adapter;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import de.telnedor.besorger.CategoryActivity;
import de.telnedor.besorger.R;
import de.telnedor.models.Category;
import de.telnedor.persistence.DatabaseHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CategoryAdapter extends BaseAdapter implements DragSortListView.DropListener
{
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Visible categories, in display order; position equals ordering after a load or a drop.
	 */
	public List<Category> categories = new Vector<>();
	public List<Category> hiddenCats = new Vector<>();
	private int currentParent;
	/**
	 * Set by any real drop and cleared by writeBackToDb, so the write-back is skipped when nothing
	 * moved.
	 */
	boolean didReorder;

	public CategoryAdapter(LayoutInflater inflater, Context context, DragSortListView dslv)
	{
		this.inflater = inflater;
		this.context = context;

		// init the drag controller
		SectionController c = new SectionController(dslv);
		dslv.setFloatViewManager(c);

		//load the category data
		loadCategoryData();

	}

	@Override
	public int getCount()
	{
		// add one for the hidden category header
		if(hiddenCats.size() == 0)
		{
			// The header row exists only when something is hidden: 5 visible and 2 hidden give 8
			// rows, 5 visible and none hidden give 5.
			return categories.size();
		}
		return categories.size() + hiddenCats.size() + 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	@Override
	public int getItemViewType(int position)
	{

		// Type 0 is a visible row, 1 the header, 2 a hidden row, matching the three types declared
		// above so a recycled convertView always has the right layout.
		if(position < categories.size())
		{
			return 0;
		}
		if(position == categories.size())
		{
			return 1;
		}

		// otherwise, it is one of the hidden categories
		return 2;

	}

	@Override
	public Object getItem(int pos)
	{
		if(pos < categories.size())
		{
			return this.categories.get(pos);
		}
		if(pos == categories.size())
		{
			return null;
		}
		else
		{
			// Hidden rows start one past the header: with 5 visible categories, position 6 maps to
			// hiddenCats.get(0).
			return hiddenCats.get(pos - categories.size() - 1);
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result;
		if(position < categories.size())
		{
			if(convertView == null)
			{
				result = (ViewGroup) inflater.inflate(R.layout.simplelistentry, null);
			}
			else
			{
				result = convertView;
			}

			result.findViewById(R.id.articlelist_amount).setFocusable(false);
			result.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			//hide the amount textview
			result.findViewById(R.id.articlemengeview).setVisibility(View.GONE);

			//show the draghandle
			result.findViewById(R.id.dragview).setVisibility(View.VISIBLE);

			ImageView iconView = (ImageView) result.findViewById(R.id.detailsArrow);
			TextView categorynameview = (TextView) result.findViewById(R.id.articlenameview);

			Category category;
			if(position < categories.size())
			{
				category = categories.get(position);
			}
			else
			{
				category = null;
			}

			// Outside reorder mode the detail icon is tinted with the category colour, forced
			// opaque by OR-ing in 0xFF000000 (0x3366CC becomes 0xFF3366CC); otherwise the sort
			// icon is shown untinted.
			if(context instanceof CategoryActivity && !((CategoryActivity) context).isReordering)
			{
				iconView.setImageResource(R.drawable.colored_detail);
				iconView.setColorFilter(category.color | 0xFF000000, PorterDuff.Mode.MULTIPLY);
			}
			else
			{
				iconView.setImageResource(R.drawable.ic_action_sort_by_size);
				iconView.setColorFilter(null);
			}

			categorynameview.setText(category.getName());

			return result;
		}
		else if(position == categories.size())
		{
			if(convertView == null)
			{
				result = (LinearLayout) inflater.inflate(R.layout.sectionheader, null);
			}
			else
			{
				result = convertView;
			}
			((TextView) result.findViewById(R.id.header_text)).setText("Ausgeblendete Abteilungen");
			return result;
		}
		else
		{
			if(convertView == null)
			{
				result = (ViewGroup) inflater.inflate(R.layout.simplelistentry, null);
			}
			else
			{
				result = convertView;
			}

			result.findViewById(R.id.articlelist_amount).setFocusable(false);
			result.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			//hide the amount textview
			result.findViewById(R.id.articlemengeview).setVisibility(View.GONE);

			//hide the draghandle
			ImageView iconView = (ImageView) result.findViewById(R.id.detailsArrow);
			// Hidden rows get no drag handle.
			result.findViewById(R.id.dragview).setVisibility(View.GONE);

			Category category = hiddenCats.get(position - categories.size() - 1);
			TextView categorynameview = (TextView) result.findViewById(R.id.articlenameview);

			categorynameview.setText(category.getName());
			return result;
		}
	}

	public int loadCategoryData()
	{

		// Sorted by ordering, then isDeleted. Hidden categories move to hiddenCats and out of the
		// visible list; visible orderings are renumbered from 0 without gaps, e.g. 0, 2, 5 become
		// 0, 1, 2 with the last two saved. If the query throws, the old visible list stays. Always
		// returns 1.
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		hiddenCats.clear();
		try
		{
			Dao<Category, Integer> categoryDao = dh.getDao(Category.class);
			QueryBuilder<Category, Integer> query = categoryDao.queryBuilder();
			// Each visible category's ordering is kept equal to its position, which drop relies on.
			query.where().ge("id", 0);
			query.orderBy("ordering", true).orderBy("isDeleted", true);
			PreparedQuery<Category> preparedQuery = query.prepare();

			List<Category> categoriesTmp = categoryDao.query(preparedQuery);
			Iterator<Category> iterator = categoriesTmp.iterator();

			int lastCount = -1;
			while(iterator.hasNext())
			{
				Category category = iterator.next();

				if(category.isDeleted())
				{
					hiddenCats.add(category);
					iterator.remove();

					continue;
				}

				//Handle old categories with wrong ordering numbers
				if(category.ordering != lastCount + 1)
				{
					System.out.println("update ordering" + lastCount);
					category.ordering = lastCount + 1;
					category.update(context);
				}
				lastCount = category.ordering;

			}

			this.categories = categoriesTmp;

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		notifyDataSetChanged();

		return 1;
	}

	public int getCurrentParent()
	{
		return this.currentParent;
	}

	@Override
	public void drop(int from, int to)
	{
		// from and to are visible positions. From 1 to 3, rows 2 and 3 shift up to 1 and 2 with
		// those orderings and the moved row gets 3; from 3 to 1, rows 2 and 1 shift down to 3 and
		// 2.
		System.out.println("drop from " + from + " to " + to);
		if(from != to)
		{

			didReorder = true;
			Category tmp = categories.get(from);

			if(from > to)
			{
				Category cat;
				//shift the categories in between
				for(int i = from; i > to; i--)
				{
					cat = categories.get(i - 1);
					cat.ordering = i;
					cat.didReorder = true;
					categories.set(i, cat);
				}
			}
			else
			{
				Category cat;
				for(int i = from; i < to; i++)
				{

					cat = categories.get(i + 1);
					cat.ordering = i;
					cat.didReorder = true;
					categories.set(i, cat);
				}
			}

			tmp.ordering = to;
			tmp.didReorder = true;
			categories.set(to, tmp);
			notifyDataSetChanged();
		}
	}

	public void writeBackToDb()
	{
		// Saves only categories flagged by drop, clearing each flag as it goes.
		if(didReorder)
		{
			didReorder = false;
			for(int i = 0; i < categories.size(); i++)
			{
				Category category = categories.get(i);
				if(category.didReorder)
				{
					category.didReorder = false;
					category.update(context);
				}
			}
		}
	}

	/**
	 * Remembers which row started the drag so the float view can be clamped against the header
	 * row.
	 */
	private class SectionController extends DragSortController
	{
		DragSortListView mDslv;
		private int mPos;
		private int origHeight = -1;

		public SectionController(DragSortListView dslv)
		{
			super(dslv);
			mDslv = dslv;
			setBackgroundColor(0xFFDDDDDD);
		}

		@Override
		public void onDestroyFloatView(View floatView)
		{

		}

		@Override
		public View onCreateFloatView(int position)
		{
			mPos = position;
			return super.onCreateFloatView(position);
		}

		@Override
		public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint)
		{
			final int first = mDslv.getFirstVisiblePosition();
			final int lvDivHeight = mDslv.getDividerHeight();

			if(origHeight == -1)
			{
				origHeight = floatView.getHeight();
			}

			// the header row separating visible and hidden categories
			View div = mDslv.getChildAt(categories.size() - first);

			if(div != null)
			{
				// A hidden row (past the header) is held below the header's bottom plus the
				// divider; a visible row's top is held at most the header's top minus the divider
				// and its own height, so its bottom stays above the header.
				if(mPos > categories.size())
				{
					System.out.println("dont allow view to go above");
					//don't allow floating View to go above section divider
					final int limit = div.getBottom() + lvDivHeight;
					if(floatPoint.y < limit)
					{
						floatPoint.y = limit;
					}
				}
				else
				{
					System.out.println("dont allow view to go below");
					// don't allow floating View to go below section divider

					final int limit = div.getTop() - lvDivHeight - floatView.getHeight();
					if(floatPoint.y > limit)
					{
						floatPoint.y = limit;
					}
				}
			}
		}
	}
}
