/*
 * Feeds a list view with all non-deleted articles grouped under letter headline rows, and lets the
 * user change how much of each article is on the shopping list. The constructor loads unit names,
 * then the article rows, then the shopping-list entries keyed by article id, and getView joins
 * these three to draw each row. Headline rows are placeholder Article objects with id -100 mixed
 * into the same list as real articles, so code that reads a row must check that id. Amount changes
 * write straight back through the entry's update call and raise the sync flag, while reloadData
 * rebuilds rows and entries from the database.
 */
package de.telnedor.besorger.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.ArticledetailActivity;
import de.telnedor.besorger.R;
import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.models.Article;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.persistence.DataContainer;
import de.telnedor.persistence.DatabaseHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ArticleAdapter extends BaseAdapter implements SectionIndexer{
private List<Section> sections = new ArrayList<Section>();
	
	private LayoutInflater inflater;
	
	private Activity context;
	
	/**
	 * Only loadArticleData adds to this, one per section and one per article; loadArticleDataNew
	 * just resets it to 0.
	 */
	private int count;

	/**
	 * Sorted headline texts handed out by getSections; the index into this array is the section
	 * number passed to getPositionForSection.
	 */
	private String[] sectionArray;
	
	private List<Article> alist = new ArrayList<Article>();
	
	private Button buttonCart;
	/**
	 * Maps a headline text to its row index in alist, headline rows included.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private Button buttonShoppinglist;
	
	/**
	 * Unit id to unit name, read once in the constructor.
	 */
	private HashMap<Integer, String> units;
	/**
	 * Article id to its shopping-list entry, holding only entries not in the cart; a row shows an
	 * amount exactly when its article id is a key here.
	 */
	private HashMap<Integer, ShoppingList> shoppingArticles = new HashMap<Integer, ShoppingList>();
	
	DatabaseHelper dh = null;
	Dao<ShoppingList, Integer> shoppingDao = null;

	public ArticleAdapter(int categoryid, LayoutInflater inflater, Activity context, Button buttonShoppinglist, Button buttonCart){
		this.inflater = inflater;
		this.context = context;
		this.buttonShoppinglist = buttonShoppinglist;
		this.buttonCart = buttonCart;
		this.units = loadUnitData();
		alphaIndexer = new HashMap<String, Integer>();	
		
		dh = DatabaseHelper.createDatabaseHelper(context);
		try{
			shoppingDao = dh.getDao(ShoppingList.class);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		loadArticleDataNew();
		sections = new ArrayList<Section>();
		shoppingArticles = loadShoppingArticle();		
	}
	
	/**
	 * The labels read static counters on DatabaseHelper without refreshing them; updateTabBar
	 * refreshes the counters first.
	 */
	public void updateTabBarListClick() {
		buttonCart.setText("Korb ("+DatabaseHelper.numberCart+")");
		buttonShoppinglist.setText("Liste ("+DatabaseHelper.numberShoppingList+")");
	}

	public void updateTabBar(){
		DatabaseHelper.updateDBStatistics();
		updateTabBarListClick();
	}

	@Override
	public int getCount() {
		return alist.size();
	}


	@Override
	public Object getItem(int pos) {
		return alist.get(pos);
	}


	@Override
	public long getItemId(int pos) {
		// The row index doubles as id, so ids shift whenever alist changes.
		return pos;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final Article article = alist.get(position);
		
		final ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.article_list_item_new,
					null);
			holder = new ViewHolder();
			
			holder.headerlayout = (LinearLayout)convertView.findViewById(R.id.article_header_layout);
			holder.headertext = (TextView)convertView.findViewById(R.id.article_header);
			
			holder.contenlayout = (LinearLayout)convertView.findViewById(R.id.article_content_layout);			
						
			holder.imagecheckBox = (ImageView) convertView
					.findViewById(R.id.articlelist_item_imagecheckbox);
			holder.amountLin = (LinearLayout) convertView
					.findViewById(R.id.articlelist_lin_amount);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.articlelist_name);
			holder.unitView = (TextView) convertView
					.findViewById(R.id.articlelist_unit);
			holder.amountView = (TextView) convertView
					.findViewById(R.id.articlelist_amount);
			holder.amountViewimage = (ImageView) convertView
					.findViewById(R.id.articlelist_amount_checked);
			holder.downView = (ImageView) convertView
					.findViewById(R.id.articlelist_down);
			holder.upView = (ImageView) convertView
					.findViewById(R.id.articlelist_up);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows keep whatever they showed before, so each changing view is reset to the
		// unchecked, no-amount look before this row's data is applied.
		holder.nameView.setText("");
		holder.imagecheckBox.setTag("unchecked");
		holder.imagecheckBox.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox));
		holder.amountViewimage.setVisibility(View.GONE);
		holder.amountView.setVisibility(View.VISIBLE);
		holder.amountLin.setVisibility(View.GONE);
		holder.amountView.setText("");	
		
		// entries with id -100 are section headlines, not real articles
		if(alist.get(position).id == -100){
			holder.contenlayout.setVisibility(View.GONE);
			holder.headerlayout.setVisibility(View.VISIBLE);
			holder.headertext.setText(alist.get(position).name);				
		}else{
			holder.contenlayout.setVisibility(View.VISIBLE);
			holder.headerlayout.setVisibility(View.GONE);
			holder.nameView.setText(alist.get(position).name);
		}
		
		// Highlights the details icon while pressed and clears it on release, cancel, or a drag
		// past its left edge; returning false lets the click listener below still fire.
		convertView.findViewById(R.id.ImageView01).setOnTouchListener(new Button.OnTouchListener()
		{	            
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {
		            	if(event.getAction() == MotionEvent.ACTION_DOWN) {
		            		 v.setBackgroundColor(context.getResources().getColor(R.color.listview_start));
		            	}else
		            	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
		            		v.setBackgroundColor(context.getResources().getColor(R.color.white));
		            	}
		            	if (event.getAction() == MotionEvent.ACTION_MOVE){
		            		if(event.getX() < 0){	
		            			v.setBackgroundColor(context.getResources().getColor(R.color.white));
		            		}
		            	}
		            	return false;
		            }
		});	
		
		View details = convertView.findViewById(R.id.ImageView01);
		if(details != null){
			details.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					// Headline rows are ignored; a real article opens the detail screen with
					// request code 1, so its result comes back to the hosting activity's
					// onActivityResult.
					Object selectedObj = ArticleAdapter.this.getItem(position);
					if(selectedObj instanceof Article){
						Article article = (Article)selectedObj;
						if(article.id != -100){
							Intent intent = new Intent(context,
									ArticledetailActivity.class);
							intent.putExtra("article_id", article.getId());
							intent.putExtra("mode", 1);
							
							intent.putExtra("write_db", 1);
							context.startActivityForResult(intent, 1);			
						}
					}
				}
			});
		}
			
		ShoppingList amount = shoppingArticles.get(article.getId());
		if(amount != null){		
			int am = (int)amount.getAmount();

			// The pattern groups thousands and drops decimals using the default locale's symbols:
			// 1234.0 prints as 1,234 in an English locale, and 2.6 prints as 3 under half-even
			// rounding.
			NumberFormat formatter = new DecimalFormat(",##0");
			String s = formatter.format(amount.getAmount());

			holder.amountView.setText(""+s);
			
			// am is the truncated amount, so any amount below 1, such as 0.4, shows the check
			// image instead of a number.
			if(am == 0){
				holder.amountViewimage.setVisibility(View.VISIBLE);
				holder.amountView.setVisibility(View.GONE);
			}
			
			holder.imagecheckBox.setTag("checked");
			holder.imagecheckBox.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_checked));
			holder.amountLin.setVisibility(View.VISIBLE);
		}
		
		holder.upView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The entry is looked up at click time, so it sees amounts changed by earlier
				// clicks on the same row.
				ShoppingList shList = shoppingArticles.get(article.getId());
				NumberFormat formatter = new DecimalFormat(",##0");
				String s = formatter.format(shList.getAmount()+1);
								
				shList.setAmount(shList.getAmount()+1);
				// The modified stamp is set one past the stored last-sync value, and the sync flag
				// is raised before the entry is written.
				shList.modified = SyncHelper.getLastSync(context)+1;
				holder.amountView.setText(""+s);
				holder.amountViewimage.setVisibility(View.GONE);
				holder.amountView.setVisibility(View.VISIBLE);
				SyncHelper.setNeedToSync(context, true);
				shList.update(context);
				
			}
		});	
		
		holder.downView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShoppingList shList = shoppingArticles.get(article.getId());
				if(shList != null){
					// Amounts never go below zero: at 0 the click does nothing, and reaching 0
					// swaps the number for the check image.
					if(shList.getAmount()>0){
						NumberFormat formatter = new DecimalFormat(",##0");
						String s = formatter.format(shList.getAmount()-1);
						shList.setAmount(shList.getAmount()-1);
						shList.modified = SyncHelper.getLastSync(context)+1;
						holder.amountView.setText(""+s);
						
						if(shList.getAmount() == 0){
							holder.amountViewimage.setVisibility(View.VISIBLE);
							holder.amountView.setVisibility(View.GONE);
						}														
						SyncHelper.setNeedToSync(context, true);
						shList.update(context);
					}
				}
			}
		});	
		
		holder.nameView.setText(article.getName());
		// A unit id missing from the map gives null, which the concatenation shows as the text
		// null.
		String unit =  units.get(article.getUnit());	
		holder.unitView.setText("Einheit: "+unit);
		
		return convertView;
	}

	/**
	 * Walks sections, each taking its article count plus one header row, and returns the offset
	 * inside the section holding pos, where 0 is the header, or -1 once pos runs past the last
	 * section. Example: with sections of 2 and 3 articles, pos 4 skips the first section of size 3
	 * and returns 1, the first article of the second.
	 */
	private int getPosition(int pos) {
		for (Section section : sections) {
			final int size = section.list.size()+1;
			if (pos < size) return pos;
			pos-= size;
		}
		System.out.println("something went wrong, return -1");
		return -1;
	}
	
	/**
	 * Returns the field itself, so changes made through it show up in the rows drawn afterwards.
	 */
	public HashMap<Integer, ShoppingList> getShoppingList() {
		return shoppingArticles;
	}
	@Override
	public int getPositionForSection(int section) {
		// A section number outside sectionArray throws; each letter in the array was a key of
		// alphaIndexer when both were built by the same load.
		final String letter = sectionArray[section];
		return alphaIndexer.get(letter);	
		
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sectionArray;
	}
	
	/**
	 * Rows and entries are replaced, then notifyDataSetChanged redraws the list; unit names keep
	 * the values loaded in the constructor.
	 */
	public void reloadData(){
		loadArticleDataNew();
		shoppingArticles = loadShoppingArticle();
		this.notifyDataSetChanged();
	}
	

	
	/**
	 * Builds Section objects instead of flat rows, limited to one category unless categoryid is
	 * -1. An umlaut name is appended to each already built section headed by its base vowel, and
	 * is dropped when none exists yet. alphaIndexer here maps a letter to the index of its first
	 * article in the query result, headlines not counted.
	 */
	private List<Section> loadArticleData(int categoryid){
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
							
		List<Section> sections = new Vector<Section>();
		count = 0;	
		
		try {
			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			QueryBuilder<Article, Integer> queryBuilder = articleDao.queryBuilder(); 
			queryBuilder.orderBy("name", true);	
			List<Article> articles; 
			
			if(categoryid == -1){
				queryBuilder.where().eq("isDeleted", false);
				articles = articleDao.query(queryBuilder.prepare());
			}else{
				queryBuilder.where().eq("category", categoryid).and().eq("isDeleted", false);
				articles = articleDao.query(queryBuilder.prepare());
			}

			String lastChar = null;
			List<Article> articleList = null; 
			int i = 0;
		    
			for (Article tmp : articles){
				if(tmp.getVersion() > 0){
					Log.d("StatusRequestHandler", "ARTS:: "+tmp.getVersion());
				}	
				// A null or empty name is filed as if it started with A.
				String firstChar = "A";
				if(tmp.getName()!=null && tmp.getName().length()>0)	
					firstChar = tmp.getName().substring(0, 1);

				if (firstChar.equalsIgnoreCase("Ä")){
					for(Section secTmp: sections){
						if(secTmp.headline.equalsIgnoreCase("A")){
							secTmp.list.add(tmp);
						}
					}
				}else if (firstChar.equalsIgnoreCase("Ö")){
					for(Section secTmp: sections){
						if(secTmp.headline.equalsIgnoreCase("O")){
							secTmp.list.add(tmp);
						}
					}
				}else if (firstChar.equalsIgnoreCase("Ü")){
					for(Section secTmp: sections){
						if(secTmp.headline.equalsIgnoreCase("U")){
							secTmp.list.add(tmp);
						}
					}
				}else if (!firstChar.equalsIgnoreCase(lastChar)){
					lastChar = firstChar;
					articleList = new Vector<Article>();
					articleList.add(tmp);
					final Section section = new Section(lastChar,articleList);					
					sections.add(section);
					count++;
					alphaIndexer.put(firstChar, i);
				}else{
					articleList.add(tmp);
				}
				count++;
				i++;				
			}
			
			Set<String> keys = alphaIndexer.keySet();
		    
		    Iterator<String> it = keys.iterator();
		    ArrayList<String> keyList = new ArrayList<String>();
		    while(it.hasNext()){
		      String key = it.next();
		      keyList.add(key);
		    }
			
			Collections.sort(keyList);
			
			sectionArray = new String[keyList.size()];
			keyList.toArray(sectionArray);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return sections;
	}
	
		
	/**
	 * Rebuilds alist as one flat list: a headline row before each new first letter, then its
	 * articles in the query's name order. Null or empty names are skipped and counted in
	 * nullCount. A name starting with Ä, Ö or Ü goes to the end of the A, O or U block if a later
	 * letter already closed that block; otherwise it is handled like any other letter and may get
	 * its own headline.
	 */
	private void loadArticleDataNew(){
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
							
		count = 0;	
		try {
			Dao<Article, Integer> articleDao = dh.getDao(Article.class);
			QueryBuilder<Article, Integer> queryBuilder = articleDao.queryBuilder(); 
			queryBuilder.where().eq("isDeleted", false);
			queryBuilder.orderBy("name", true);	
			
			List<Article> articles = articleDao.query(queryBuilder.prepare());
			
			
			String lastChar = "";
			alist.clear();			
			alphaIndexer.clear();
			
			int countheadlines = 0;
			// posA, posO and posU are the alist indexes just after the A, O and U blocks, where
			// the next umlaut article is inserted.
			int posA = 0;int posO = 0;int posU = 0;
			Boolean jaA = false;Boolean jaO = false;Boolean jaU = false;
			
			int nullCount = 0;
			
			for(int i = 0 ; i < articles.size() ; i++){
				Article tmp = articles.get(i);
				if(tmp.name != null && tmp.name.length() > 0){
				
					String firstChar = tmp.name.substring(0, 1);						
					
					// articles starting with an umlaut are inserted at the end of the section of their base vowel
					if(firstChar.equalsIgnoreCase("Ä") && jaA){
						alist.remove(tmp);
						alist.add(posA,tmp);
						// Inserting into the A block pushes every later block down by one, so the
						// O and U insert points move too; an O insert moves only U, and a U insert
						// moves nothing.
						posA++;posO++;posU++;						
					}else if(firstChar.equalsIgnoreCase("Ö") && jaO){
						alist.remove(tmp);
						alist.add(posO,tmp);
						posO++;posU++;						
					}else if(firstChar.equalsIgnoreCase("Ü") && jaU){
						alist.remove(tmp);
						alist.add(posU,tmp);
						posU++;						
					}else if(!firstChar.equals(lastChar)){
						if(lastChar.equalsIgnoreCase("A")){
							jaA = true;
							// When a block ends, its insert point is the current alist size,
							// articles placed so far (i minus nullCount) plus headlines. Example:
							// after Apfel at i 0, meeting Birne at i 1 gives posA = 1 + 1 - 0 = 2,
							// where the B headline is about to go, right after Apfel.
							posA = i+countheadlines-nullCount;							
						}else if(lastChar.equalsIgnoreCase("O")){
							jaO = true;
							posO = i+countheadlines-nullCount;							
						}else if(lastChar.equalsIgnoreCase("U")){
							jaU = true;
							posU = i+countheadlines-nullCount;							
						}						
						Article headline = new Article();
						headline.id = -100;
						headline.name = firstChar;
						alist.add(headline);
						// This index ignores skipped names and later umlaut inserts, so the loop
						// below overwrites it.
						alphaIndexer.put(firstChar,i+countheadlines);
						countheadlines++;	
						alist.add(tmp);
						lastChar = firstChar;
					}else{
						alist.add(tmp);
						lastChar = firstChar;
					}					
					
				}else{
					nullCount++;
				}				
			}
			
			// Skipped names and umlaut rows inserted above shift the later headers, so their
			// positions are taken now.
			for(int pos = 0 ; pos < alist.size() ; pos++){
				if(alist.get(pos).id == -100)
					alphaIndexer.put(alist.get(pos).name, pos);
			}
			
			Set<String> keys = alphaIndexer.keySet();
		    
		    Iterator<String> it = keys.iterator();
		    ArrayList<String> keyList = new ArrayList<String>();
		    while(it.hasNext()){
		      String key = it.next();
		      keyList.add(key);
		    }
			
			// Natural String order puts uppercase before lowercase and letters such as Ä after Z.
			Collections.sort(keyList);
			
			sectionArray = new String[keyList.size()];
			keyList.toArray(sectionArray);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}			
	}
	
	
	/**
	 * Yields an empty map when there are no units; a repeated id keeps the last name.
	 */
	private HashMap<Integer, String> loadUnitData(){
		HashMap<Integer, String> units = new HashMap<Integer, String>();
		List<Unit> unitList = DataContainer.getUnits(context);
		for(Unit tmp: unitList){
			units.put(tmp.getId(), tmp.getName());
		}
		return units;
	}
	
	/**
	 * Only entries with isInCart equal to 0 are kept, each marked as stored in the database; when
	 * two entries share an article id, the later one in the query result wins. A failed query is
	 * printed and yields whatever was collected, possibly nothing.
	 */
	private HashMap<Integer, ShoppingList> loadShoppingArticle(){
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		HashMap<Integer, ShoppingList> shoppingData = new HashMap<Integer, ShoppingList>(); 

		try {
			Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);
			List<ShoppingList> shoppingList = shoppingDao.queryForAll(); 
			
			for(ShoppingList tmp: shoppingList){
				if(tmp.isInCart() == 0){
					tmp.setInDb(true);
					shoppingData.put(tmp.getArticleId(),tmp);	
				}				
			}				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return shoppingData;
	}
	
	/**
	 * Removes the row from the database only; shoppingArticles still holds the entry until
	 * reloadData runs.
	 */
	public void deleteShoppingListEntry(ShoppingList shoppingList){
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);
			shoppingDao.delete(shoppingList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Removes the row from the shown list only, leaving the database, its headline row and
	 * alphaIndexer unchanged.
	 */
	public void deleteArticle(Article article){
		alist.remove(article);
		notifyDataSetChanged();
	}

	/**
	 * Inflates a fresh header on every call; convertView, index and parent are not used.
	 */
	protected View getHeaderView(final String caption, final int index, View convertView,
			final ViewGroup parent) {
		final TextView header = (TextView) inflater.inflate(
				R.layout.article_list_header, null);
		header.setText(caption);
		return header;
	}
	
	/**
	 * Per-row cache of child views, stored as the row's tag so findViewById runs only when a row
	 * is first inflated.
	 */
	public class ViewHolder {
		public LinearLayout amountLin;
		TextView nameView;
		TextView unitView;
		public TextView amountView;
		public ImageView amountViewimage;
		ImageView downView;
		ImageView upView;
		public ImageView imagecheckBox;
		LinearLayout headerlayout;
		LinearLayout contenlayout;
		TextView headertext;
	}

	/**
	 * One headline and its articles, as built by loadArticleData and walked by getPosition.
	 */
	class Section {
		String headline;
		List<Article> list;
		
		Section(String headline, List<Article> list) {
			this.headline = headline;
			this.list = list;
		}
	}

	
}
