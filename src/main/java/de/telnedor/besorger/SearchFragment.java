/*
 * Lists articles, either from a text search or from one buy category, and lets the user toggle
 * each one on or off the shopping list, set its amount, choose it as a suggestion target, or
 * delete it with a long press. onCreateView reads the mode from the fragment arguments.
 * onActivityCreated then creates SearchAdapter, whose constructor calls loadData to fill artList,
 * shlist and categories from DatabaseAccess and to build the section index. onClick changes the
 * shared row state in openMenge, visibleVorschlagButton and currentShlEdited, and the database,
 * then calls reDisplay, and getView redraws rows from that state. onPause writes back shopping
 * list entries whose dirty flag is set.
 */
package de.telnedor.besorger;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.Category;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.models.Vorschlag;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.SettingsHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SearchFragment extends AbstractBesorgerListFragment implements AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Last query passed to search; loadData reuses it when thema is 0, even if the search ran
	 * while no view existed.
	 */
	String searchString = "";
	/**
	 * Articles shown, indexed by adapter position; in search view getCount adds one extra trailing
	 * row past its end.
	 */
	public List<Article> artList;
	/**
	 * Categories keyed by category id, used to tint each row's arrow; loadData fetches them only
	 * while this is null.
	 */
	HashMap<Integer, Category> categories;
	
	/**
	 * Article id to buy-category link; getView reads it only when shlist is null, to choose grey
	 * or black text.
	 */
	HashMap<Integer, BuyCategoryXArticle> artsInThema;
	/**
	 * Shopping list entries keyed by article id; an article is on the list exactly when it has an
	 * entry here. loadData does not load it in suggestion-edit mode.
	 */
	HashMap<Integer, ShoppingList> shlist;
	/**
	 * Set by showFavOnly; the next search clears it and resets thema to 0.
	 */
	boolean favOnly;
	/**
	 * Buy category shown: 0 selects a text search in loadData, and 16 is the value showFavOnly
	 * sets for favourites.
	 */
	public int thema;
	/**
	 * Adapter position whose amount panel is expanded, or -1; onClick keeps at most one panel open
	 * by collapsing the previous one.
	 */
	int openMenge = -1;
	/**
	 * Position whose suggestion button is showing, or -1; getView restores the button on rebind
	 * and the delayed hide runnable checks it.
	 */
	int visibleVorschlagButton = -1;

	/**
	 * Closes any open amount panel and drops the edited entry before querying, so no panel stays
	 * bound to a row the new result moves.
	 */
	public void search(String searchstr) {
		if(favOnly) {
			favOnly = false;
			thema = 0;
		}

		openMenge = -1;
		currentShlEdited = null;
		
		searchString = searchstr;
		// Without a view only searchString is updated; a later loadData picks it up.
		if(getView()==null || getActivity() == null)
			return;
		artList = DatabaseAccess.searchArticles(getActivity(), searchstr);
		reDisplay();
		
		View emptyView = getView().findViewById(android.R.id.empty);
		if(emptyView!=null) {
			if(artList.size()==0)
				emptyView.setVisibility(View.VISIBLE);
			else
				emptyView.findViewById(android.R.id.empty).setVisibility(View.GONE);
		}
			
	}

	/**
	 * Fragments need a public no-argument constructor so the platform can re-create them.
	 */
	public SearchFragment() {
		System.out.println("cnstr");
	}
	
	/**
	 * First letter to index of its first article, filled by initSections and read by
	 * getPositionForSection.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>() ;
	/**
	 * Sorted first letters returned by getSections as fast-scroll labels.
	 */
	private String[] sectionArray;
	
	/**
	 * Records the index of the first article for each leading character. artList must be sorted by
	 * name so each character forms one run; otherwise a later run overwrites the index. Example:
	 * Apfel, Birne, Brot gives A→0, B→1. An empty name would make substring throw. Letters of an
	 * earlier list are dropped first.
	 */
	public void initSections() {
		alphaIndexer.clear();
		String lastChar = "";
		for(int i=0; i<artList.size(); i++) {
			String firstChar = artList.get(i).name.substring(0,1);
			if(!firstChar.equals(lastChar)) {
				alphaIndexer.put(firstChar, i);
				lastChar = firstChar;
			}
		}
		Set<String> keys = alphaIndexer.keySet();
		// create an iterator
		Iterator<String> it = keys.iterator();

		// holds the keys
		ArrayList<String> keyList = new ArrayList<String>();

		// add keys to the ArrayList
		while(it.hasNext()){
		  String key = it.next();
		  keyList.add(key);
		}

		// String order compares char values, so uppercase letters sort before lowercase ones and
		// umlauts sort after Z.
		Collections.sort(keyList);

		// returning array of letters to Indexer
		sectionArray = new String[keyList.size()];
		keyList.toArray(sectionArray);
	}
	


	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is created only here, after onCreateView has read the arguments, so loadData
		// already sees vorschlagEdit and thema.
		super.onActivityCreated(savedInstanceState);
		
		setListAdapter(new SearchAdapter());
		
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setDivider(null);
		getListView().setOnItemClickListener(this);
		
		// Reset because the instance can outlive its view; a stale openMenge would expand a panel
		// in the new list.
		openMenge = -1;
		currentShlEdited = null;
		
		// SearchActivity gets no empty view because getCount's trailing emptysearch row shows the
		// not-found hint itself. Category 16 uses the layout's own text, any other non-zero
		// category gets a "no article yet" text, and category 0 outside SearchActivity gets none;
		// ArticleEditFragment never gets one.
		if(getActivity() instanceof SearchActivity) {
			
		} else {
			if(thema==16 && !(this instanceof de.telnedor.besorger.ArticleEditFragment)) {
				
				LayoutInflater infl = this.getActivity().getLayoutInflater();
				// Added to the list's parent so that setEmptyView can swap it with the ListView
				// when the adapter is empty.
				View emptyView = infl.inflate(R.layout.emptytext, null, false);
				((ViewGroup)this.getListView().getParent()).addView(emptyView);
				this.getListView().setEmptyView(emptyView);	
			} else {
				if(thema!=0 && !(this instanceof de.telnedor.besorger.ArticleEditFragment)) {
					LayoutInflater infl = this.getActivity().getLayoutInflater();
					View emptyView = infl.inflate(R.layout.emptytext, null, false);
					((TextView)emptyView.findViewById(R.id.hilfetext)).setText(R.string.noch_kein_artikel_vorhanden);
					((ViewGroup)this.getListView().getParent()).addView(emptyView);
					this.getListView().setEmptyView(emptyView);
				}
			}
		}
		
		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fast scroll uses SearchAdapter's SectionIndexer; it is only switched on outside search
		// view.
		if(!isSearchView)
			getListView().setFastScrollEnabled(true);
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		
		getView();
	    
	    System.out.println("onresume fragment");
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		System.out.println("hidden: " + hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The amount buttons and the row TextWatcher call setAmount without update, so saving
		// depends on this loop over the dirty entries.
		if(shlist!=null) {
			Iterator<ShoppingList> iterator = shlist.values().iterator();
		    while (iterator.hasNext()) {
		       ShoppingList shl = iterator.next();
		       if(shl.dirty)
		    	   shl.update(getActivity());
		    }
		}
	}

	/**
	 * Row taps go to the listclick view through onClick, so list item clicks are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
					
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		if(v.getId()==R.id.detailsClickTarget) {
			Article art = (Article)v.getTag();
			((AbstractBesorgerActivity)getActivity()).showArticleDetails(art.id, 0);
			
		} else if(v.getId()==R.id.articlelist_down) {
			
			// The amount field shares a parent with the up and down buttons, and the row itself is
			// one level higher, where the summary views live.
			TextView txtv = (TextView)((View)v.getParent()).findViewById(R.id.articlelist_amount);
			String s = txtv.getText().toString().trim();
			if(!s.equals("")) {
				// A comma is accepted as decimal separator: "2,5" is read as 2.5. An empty field
				// is left untouched. Down stops at zero, and reaching zero clears the field.
				double val = Double.parseDouble(s.replace(",", "."));
				// Traced: 2.5 becomes 1.5, shown as "1.50"; 1 or 0.5 becomes 0 and clears the
				// field.
				if(val>1)
					val --;
				else
					val = 0;
				if(val==0)
					txtv.setText("");
				else {
					// Whole amounts are shown without decimals and fractional ones with two, with no
					// grouping, so 1000 is not read back as 1. Example: 3.0 is shown as 3, 2.5 with
					// two decimals.
					NumberFormat formatter = new DecimalFormat("##0");  
					if(val-(int)val>0) {
						formatter = new DecimalFormat("##0.00");  
					}
					String st = formatter.format(val);
					if(val==0)
						st = "";
					// DecimalFormat uses the default locale's separator, for example "," in
					// German, so it is turned into "." for Double.parseDouble in the row
					// TextWatcher.
					txtv.setText(st.replace(",", "."));
				}
				// currentShlEdited is the entry inserted by the last tap on a row, so the buttons
				// only change amounts while that row's panel is open.
				if(currentShlEdited != null) {
					currentShlEdited.setAmount(val);
					TextView textView = (TextView)((View)v.getParent().getParent()).findViewById(R.id.articlemengeview);
					textView.setText(currentShlEdited.getAmountWithUnit(getActivity()));
					if(SettingsHelper.listLod == 2) {
						TextView vendorView = (TextView)((View)v.getParent().getParent()).findViewById(R.id.articlevendorprice);
						vendorView.setText(currentShlEdited.getVendorWithPrice(getActivity()));
					}
				}
				
			}
		} else if(v.getId()==R.id.articlelist_up) {
			TextView txtv = (TextView)((View)v.getParent()).findViewById(R.id.articlelist_amount);
			String s = txtv.getText().toString().trim();
			double val;
			// An empty field counts as 0, so up gives 1. Traced: 1.5 gives "2.50" and 2 gives "3".
			if(s.equals("")) {
				txtv.setText("1");
				val = 1;
			} else {
				val = Double.parseDouble(s.replace(",", "."));
				val ++;
				
				NumberFormat formatter = new DecimalFormat("##0");  
				if(val-(int)val>0) {
					formatter = new DecimalFormat("##0.00");  
				}
				String st = formatter.format(val);
				if(val==0)
					st = "";
				txtv.setText(st.replace(",", "."));
					
			}
			// Because txtv is the row's amount EditText, the setText above can also run the row
			// TextWatcher with the same value; the amount and summary are also set here directly.
			if(currentShlEdited != null) {
				currentShlEdited.setAmount(val);
				TextView textView = (TextView)((View)v.getParent().getParent()).findViewById(R.id.articlemengeview);
				textView.setText(currentShlEdited.getAmountWithUnit(getActivity()));
				if(SettingsHelper.listLod == 2) {
					TextView vendorView = (TextView)((View)v.getParent().getParent()).findViewById(R.id.articlevendorprice);
					vendorView.setText(currentShlEdited.getVendorWithPrice(getActivity()));
				}
			}
		} else if(v.getId()==R.id.listclick) {
			// The search text is cleared first, so a later search starts empty.
			if(getActivity() instanceof SearchActivity) {
				SearchActivity activity = (SearchActivity) getActivity();
				activity.clearSearchField();
			}
			final int position = (Integer)v.getTag();
			final ListView listview = getListView();
			final View cell = (View)v.getParent();
			
			Article article = artList.get(position);
			// In suggestion-edit mode the tapped article becomes the suggestion for
			// vorschlagArticleId. vorschlagId 0 means no record exists yet, so one is inserted
			// instead of loaded and updated; then the screen closes.
			if(vorschlagEdit) {
				Vorschlag vorschlag;
				if(vorschlagId == 0) {
					vorschlag = new Vorschlag();
					vorschlag.articleid = vorschlagArticleId;
				} else
					vorschlag = DatabaseAccess.getSuggestion(getActivity(), vorschlagId);
				vorschlag.vorschlag = article.id;
				if(vorschlagId == 0)
					vorschlag.insert(getActivity());
				else
					vorschlag.update(getActivity());
				getActivity().onBackPressed();				
			} else {
				// No entry means the tap adds the article to the list; an existing entry means the
				// tap removes it.
				ShoppingList shl = shlist.get(article.id);
				if(shl==null) {
					ViewGroup tvgroup = null;
					// An article with suggestions gets a suggestion button in place of its details
					// arrow for 3 seconds. visibleVorschlagButton records the position so that
					// getView can restore the button if the row is rebound meanwhile.
					if(SettingsHelper.setting_vorschlaege) {
						List<Vorschlag> suggestions = DatabaseAccess.getSuggestions(getActivity(), article.id);
						if(suggestions!=null && suggestions.size()>0) {
							visibleVorschlagButton = position;
							
							// From Honeycomb on, the button fades in over 500 ms and the arrow
							// fades out; it is hidden only when its animation ends, so it stays
							// visible during the fade.
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
								final View vv = cell.findViewById(R.id.showVorschlag);
								vv.setVisibility(View.VISIBLE);
								AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
								aa.setDuration(500);
								vv.startAnimation(aa);
								ImageView arrow = (ImageView)cell.findViewById(R.id.detailsArrow);
								
								aa = new AlphaAnimation(1.0f, 0.0f);
								aa.setDuration(500);
								final ImageView arrow1 = arrow;
								arrow.startAnimation(aa);
								aa.setAnimationListener(new Animation.AnimationListener() {
									@Override public void onAnimationStart(Animation animation) {}
									@Override public void onAnimationRepeat(Animation animation) {}
									@Override public void onAnimationEnd(Animation animation) {
										arrow1.setVisibility(View.INVISIBLE);
									}
								});
							} else {
								final View vv = cell.findViewById(R.id.showVorschlag);
								vv.setVisibility(View.VISIBLE);
								ImageView arrow = (ImageView)cell.findViewById(R.id.detailsArrow);
								arrow.setVisibility(View.INVISIBLE);
							}
							
							// Hide the suggestion button again after a few seconds
							cell.postDelayed(new Runnable() {
								public void run() {
									// The cell may have been recycled by now, so it is animated
									// back only if this position still owns the button and the
									// cell's holder still shows it. On a recycled cell only the
									// flag is reset, because that cell now shows another article.
									try {
										final View vv = cell.findViewById(R.id.showVorschlag);
										if(visibleVorschlagButton == position && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
											visibleVorschlagButton = -1;
											ImageView arrow;
											int visP = ((SearchAdapter.ViewHolder)cell.getTag()).position;
											if(visP==position) {
												AlphaAnimation aa;
												aa = new AlphaAnimation(1.0f, 0.0f);
											
												aa.setDuration(500);
												aa.setAnimationListener(new Animation.AnimationListener() {
													@Override public void onAnimationStart(Animation animation) {}
													@Override public void onAnimationRepeat(Animation animation) {}
													@Override public void onAnimationEnd(Animation animation) {
														vv.setVisibility(View.INVISIBLE);
													}
												});
												vv.startAnimation(aa);
												arrow = (ImageView)cell.findViewById(R.id.detailsArrow);
												arrow.setVisibility(View.VISIBLE);
												aa = new AlphaAnimation(0.0f, 1.0f);
												aa.setDuration(500);
												arrow.startAnimation(aa);						
											}
										} else {
											// Used when a later tap took over the button, or below
											// Honeycomb: the arrow is restored without animation.
											vv.setVisibility(View.GONE);
											ImageView arrow = (ImageView)cell.findViewById(R.id.detailsArrow);
											arrow.setVisibility(View.VISIBLE);
										}
									} catch(Exception ex) {
										ex.printStackTrace();
									}
								}
							}, 3000);
						} else {
							visibleVorschlagButton = -1;
						}
					}
					
					// Collapses the previously open panel if its row is on screen. The child index
					// is the position minus the first visible position, less any headers: with
					// openMenge 7 and first visible 4 it is child 3. An off-screen row is
					// collapsed by getView when it is next bound, since openMenge changes.
					if(openMenge!=position && openMenge!=-1) {
						int firstPosition = listview.getFirstVisiblePosition() - listview.getHeaderViewsCount();
						int wantedChild = openMenge - firstPosition;
						if (wantedChild >= 0 && wantedChild < listview.getChildCount()) {
						   View wantedView = listview.getChildAt(wantedChild);
						   if(wantedView!=null) {
							   tvgroup = (ViewGroup)wantedView.findViewById(R.id.mengeplaceholder);
							   final View dtc = wantedView.findViewById(R.id.detailsArrow);
							   dtc.setVisibility(View.VISIBLE);
							   final View visv = wantedView.findViewById(R.id.showVorschlag);
							   visv.setVisibility(View.GONE);
						   }
						}

					}
					final ViewGroup tvgroupCollapse = tvgroup;
					ViewGroup tvgroup1 = (ViewGroup)cell.findViewById(R.id.mengeplaceholder);
					// measure(0,0) passes UNSPECIFIED for both sides, so the result is the panel's
					// natural height, the end value of the animation.
					tvgroup1.measure(0,0);
					final int mh = tvgroup1.getMeasuredHeight();
					
					// Panels only open when listLod is above 0; at level 0 the article is added
					// without an amount field.
					if(SettingsHelper.listLod>0) {
						// Wenn Listenoption erweitert, dann mengenpanel oeffnen
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
							ValueAnimator anim;
							final ViewGroup tvg = tvgroup1;
							// The height grows from 1 to mh over 300 ms, and a collapsing panel
							// gets mh minus the value, so the two heights add up to mh. With mh
							// 120 and value 40, they are 40 and 80. Only every second frame and
							// the final one are applied, which halves the layout passes.
							anim = ValueAnimator.ofInt(1, tvgroup1.getMeasuredHeight());
							
							anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							    int cnt = 0;		
							    @Override
							    public void onAnimationUpdate(ValueAnimator valueAnimator) {
							    	int val = (Integer) valueAnimator.getAnimatedValue();
							    	System.out.println("Ani value: " + val);
							    	cnt++;
							    	if(tvgroupCollapse==null) {
							    		if((cnt&1)==0 || val==mh) {
								    		android.view.ViewGroup.LayoutParams layoutParams = tvg.getLayoutParams();
								    		layoutParams.height = val;
								    		tvg.setLayoutParams(layoutParams);
								    	}
							    	} else {
							    		if(tvgroupCollapse!=null && ((cnt&1)==0 || val==mh)) {
							    			android.view.ViewGroup.LayoutParams layoutParams = tvgroupCollapse.getLayoutParams();
							    			layoutParams.height = mh-val;
							    			tvgroupCollapse.setLayoutParams(layoutParams);
							    			
							    			layoutParams = tvg.getLayoutParams();
							    			layoutParams.height = val;
							    			tvg.setLayoutParams(layoutParams);
								    	}
							    	}
							      }
							});
							anim.setDuration(300);
							anim.start();
						} else {
							
							// Below Honeycomb the heights are set at once: full height for the new
							// panel, 0 for the old one.
							final ViewGroup tvg = tvgroup1;
							android.view.ViewGroup.LayoutParams layoutParams = tvg.getLayoutParams();
							layoutParams.height = tvg.getMeasuredHeight();
							tvg.setLayoutParams(layoutParams);
							if(tvgroupCollapse!=null) {
								layoutParams = tvgroupCollapse.getLayoutParams();
								layoutParams.height = 0;
								
								tvgroupCollapse.setLayoutParams(layoutParams);
							}
						}
						
						// The field is cleared before the entry exists; an empty text is ignored
						// by the row TextWatcher, so nothing is set on the previous entry.
						EditText article_amount = (EditText)tvgroup1.findViewById(R.id.articlelist_amount);
						article_amount.setText("");
						openMenge = position;
					}
					
					// neu einfuegen
					shl = article.toShlEntry();
					
					// The entry is stored at once and put into shlist, so the redraw below shows
					// the row in black. It becomes currentShlEdited so that the buttons and the
					// TextWatcher change its amount.
					shl.insert(getActivity());
					shlist.put(shl.articleId, shl);
					
					currentShlEdited = shl;
					 
					tvgroup1.findViewById(R.id.articlelist_amount).setTag(shl);
					
					
				} else {
					// On removal a visible suggestion button fades back to the arrow. The flag is
					// cleared whenever suggestions are enabled, even if another row owned it.
					if(SettingsHelper.setting_vorschlaege) {
						List<Vorschlag> suggestions = DatabaseAccess.getSuggestions(getActivity(), article.id);
						if(suggestions!=null && suggestions.size()>0) {
							View v1 = cell.findViewById(R.id.showVorschlag);
							if(visibleVorschlagButton == position && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
								final View vv = v1;
								AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
								aa.setDuration(500);
								aa.setAnimationListener(new Animation.AnimationListener() {
									@Override public void onAnimationStart(Animation animation) {}
									@Override public void onAnimationRepeat(Animation animation) {}
									@Override public void onAnimationEnd(Animation animation) {
										vv.setVisibility(View.INVISIBLE);
									}
								});
								v1.startAnimation(aa);
								ImageView arrow = (ImageView)cell.findViewById(R.id.detailsArrow);
								arrow.setVisibility(View.VISIBLE);
								aa = new AlphaAnimation(0.0f, 1.0f);
								aa.setDuration(500);
								arrow.startAnimation(aa);
							} else {
								v1.setVisibility(View.GONE);
								ImageView arrow = (ImageView)cell.findViewById(R.id.detailsArrow);
								arrow.setVisibility(View.VISIBLE);
							}
						}
						visibleVorschlagButton = -1;
						
					}	
					
					
					// Removing any article closes the open panel, whether it belongs to this row
					// or to another visible row. An off-screen panel is left to getView, since
					// openMenge becomes -1.
					if(openMenge!=-1 && SettingsHelper.listLod>0) {
						ViewGroup tvgroup;
						if(openMenge==position)
							tvgroup = (ViewGroup)cell.findViewById(R.id.mengeplaceholder);
						else {
							int firstPosition = listview.getFirstVisiblePosition() - listview.getHeaderViewsCount();
							int wantedChild = openMenge - firstPosition;
							if (wantedChild >= 0 && wantedChild < listview.getChildCount()) {
							   View wantedView = listview.getChildAt(wantedChild);
							   if(wantedView!=null) {
								   tvgroup = (ViewGroup)wantedView.findViewById(R.id.mengeplaceholder);
							   } else
								   tvgroup= null;
							} else
								   tvgroup= null;
						}
						
						if(tvgroup!=null) {
							tvgroup.measure(0,0);
							tvgroup.getMeasuredHeight();
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
								ValueAnimator anim;
								final ViewGroup tvg = tvgroup;
								anim = ValueAnimator.ofInt(tvgroup.getMeasuredHeight(), 0);
								
								anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								    int cnt = 0;		
								    @Override
								    public void onAnimationUpdate(ValueAnimator valueAnimator) {
								    	cnt++;
								    	int val = (Integer) valueAnimator.getAnimatedValue();
								    	System.out.println("Ani value: " + val);
							    		android.view.ViewGroup.LayoutParams layoutParams = tvg.getLayoutParams();
							    		layoutParams.height = val;
							    		tvg.setLayoutParams(layoutParams);
							    	}
								});
								anim.setDuration(300);
								anim.start();
							} else {
								android.view.ViewGroup.LayoutParams layoutParams = tvgroup.getLayoutParams();
					    		layoutParams.height = 0;
					    		tvgroup.setLayoutParams(layoutParams);
							}
	
						} 
						currentShlEdited = null;
						openMenge = -1;
					}
					
					// The entry is removed from the database and from shlist before reDisplay, so
					// the row turns grey.
					shl.delete(getActivity());
					shlist.remove(shl.articleId);
				}
				// Den MainScreen mussen wir als aktualisierungs-reif kennzeichnen
				((AbstractBesorgerActivity)getActivity()).needsRefresh = true;
				
				// The list count in SearchActivity follows every add and remove.
				if(shlist!=null && getActivity() instanceof SearchActivity)
					((SearchActivity)getActivity()).setAnzahl(shlist.size());
				reDisplay();
			}
		} else if(v.getId()==R.id.showVorschlag) {
			// The tag is the Article bound by getView; its suggestions are handed to the activity
			// to show.
			Article art = (Article)v.getTag();
			List<Vorschlag> suggestions = DatabaseAccess.getSuggestions(getActivity(), art.id);
			((AbstractBesorgerActivity)getActivity()).animateVorschlag(suggestions);
		}
		
	}
	
	/**
	 * Entry whose amount panel is open, set only when a tap adds an article; search, a removal and
	 * onActivityCreated reset it to null.
	 */
	ShoppingList currentShlEdited = null;
	
	/**
	 * Adapts artList to rows and serves as SectionIndexer for fast scroll, using the letters built
	 * by initSections.
	 */
	class SearchAdapter extends AbstractBesorgerAdapter implements SectionIndexer {
		
		public SearchAdapter() {
			
			super();
			// Data is loaded only when no list exists yet, so a list kept by the instance is
			// reused when the view is rebuilt.
			if(artList==null) loadData();
			
		}
		

		
		@Override public int getCount() {
			if(artList==null)
				return 0;
			// Search view, outside suggestion editing, adds one trailing row for the not-found
			// hint. For example, 3 results give 4 rows and no results give 1.
			return artList.size() + (isSearchView&&!vorschlagEdit?1:0);
		}

		@Override public Object getItem(int position) {
			// Rows get their article and position from view tags, so neither item nor id lookups
			// are used.
			return null;
		}

		@Override public long getItemId(int position) {
			return 0;
		}

		
		/**
		 * Caches the views of one row. position is the adapter position last bound, so getView can
		 * tell when the view was recycled. oldTextWatcher is kept so it can be removed before the
		 * view is bound to another article; otherwise watchers would pile up and change several
		 * entries.
		 */
		class ViewHolder {

			View mengePlaceholder;
			TextView mengeview;
			TextView noteView;
			ImageView kochmützeView;
			TextView vendorPriceView;
			ImageView imageview;
			TextView nameView;
			View detailsClickTarget;
			View showVorschlag;
			View listClick;
			int position;
			Article article;
			EditText edt;
			TextWatcher oldTextWatcher;
		}

		
		@Override @SuppressWarnings("deprecation")
		public View getView(final int position, View convertView,
				ViewGroup parent) {
	
			// In suggestion-edit mode every row uses the simple layout with only a name and a
			// click target, so any recycled view can be reused.
			if(vorschlagEdit) {
				ViewHolder holder;
				if(convertView == null) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					convertView = inflater.inflate(R.layout.simplelistentry, null);
					
					holder = new ViewHolder();
					holder.nameView = (TextView)convertView.findViewById(R.id.articlenameview);
					View arrow = convertView.findViewById(R.id.detailsArrow);
					arrow.setVisibility(View.GONE);
					holder.listClick = convertView.findViewById(R.id.listclick);
					holder.listClick.setVisibility(View.VISIBLE);
					
					holder.listClick.setOnClickListener(SearchFragment.this);
					 
					TypedValue outValue = new TypedValue();
					getActivity().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
					holder.listClick.setBackgroundResource(outValue.resourceId);
					
					View meneView = convertView.findViewById(R.id.articlemengeview);
					meneView.setVisibility(View.GONE);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				holder.listClick.setTag(position);
				holder.nameView.setText(artList.get(position).name);
				
			} else {
				boolean needDetail = SettingsHelper.listLod>1;
				// The trailing row is inflated fresh each time and never kept in a holder, so
				// later rows do not reuse it.
				if(position == artList.size()) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					convertView = inflater.inflate(R.layout.emptysearch, null);
					if(position == 0) 
						convertView.findViewById(R.id.nichgefunden).setVisibility(View.VISIBLE);
					else
						convertView.findViewById(R.id.nichgefunden).setVisibility(View.GONE);
				} else {
					ViewHolder holder;
					// A new row is inflated when there is nothing to reuse, when the view is the
					// trailing row, or when its layout does not match the detail setting.
					// needDetail true with a simple view gives true == true; needDetail false with
					// a detail view gives false == false.
					if(convertView == null  || convertView.getId()==R.id.emptysearch || 
							(needDetail == (convertView.getId()==R.id.simpelistview))
							) {
						holder = new ViewHolder();
						LayoutInflater inflater = getActivity().getLayoutInflater();
						
						if(needDetail) {
							convertView = inflater.inflate(R.layout.detaillistentry, null);
							holder.vendorPriceView = (TextView)convertView.findViewById(R.id.articlevendorprice);
							holder.kochmützeView = (ImageView)convertView.findViewById(R.id.kochmuetze);
							holder.kochmützeView.setVisibility(View.GONE);
							holder.noteView = (TextView)convertView.findViewById(R.id.articlenote);
						} else {
							convertView = inflater.inflate(R.layout.simplelistentry, null);
						}
						holder.nameView = (TextView)convertView.findViewById(R.id.articlenameview);
						holder.mengeview = (TextView)convertView.findViewById(R.id.articlemengeview);
						holder.imageview = (ImageView)convertView.findViewById(R.id.detailsArrow);
						holder.showVorschlag = convertView.findViewById(R.id.showVorschlag);
						holder.detailsClickTarget = convertView.findViewById(R.id.detailsClickTarget);
						holder.mengePlaceholder = convertView.findViewById(R.id.mengeplaceholder);
						holder.listClick = convertView.findViewById(R.id.listclick);
						 
						// The theme's selectableItemBackground gives the click target its touch
						// feedback.
						TypedValue outValue = new TypedValue();
						getActivity().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
						holder.listClick.setBackgroundResource(outValue.resourceId);
						
						View v = convertView.findViewById(R.id.articlelist_down);
						v.setOnClickListener(SearchFragment.this);
						
						v = convertView.findViewById(R.id.articlelist_up);
						v.setOnClickListener(SearchFragment.this);
						
						holder.edt = (EditText)convertView.findViewById(R.id.articlelist_amount);
						holder.edt.setImeOptions(EditorInfo.IME_ACTION_DONE);
						
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder)convertView.getTag();
					}
					
					// The old watcher is removed before the field is filled further down and the
					// new one is added last, so binding never writes an amount.
					if(holder.oldTextWatcher!=null) {
						holder.edt.removeTextChangedListener(holder.oldTextWatcher);
					}

					
					final TextView mv = holder.mengeview;
					final TextView vpv = holder.vendorPriceView;
					
					holder.oldTextWatcher = new TextWatcher() {
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {}
						
						public void afterTextChanged(Editable s) {				
							
							if(currentShlEdited != null) {
								if(s.toString().trim().length()>0 && !s.toString().trim().endsWith(".")) {
									try {
										double d = Double.parseDouble(s.toString().trim());
										System.out.println("mengetextchanged: " + currentShlEdited.name + " " + s.toString());
										currentShlEdited.setAmount(d);
										
										mv.setText(currentShlEdited.getAmountWithUnit(getActivity()));
										if(SettingsHelper.listLod == 2) {
											vpv.setText(currentShlEdited.getVendorWithPrice(getActivity()));
										}
									} catch(Exception ex) {
									}
								}
							}
						}
					};
					
					// A changed position means the view was recycled, and with no open panel every
					// row is reset. The panel is expanded only for openMenge, and the arrow
					// replaces the suggestion button.
					if(holder.position != position || openMenge==-1) {
						// Wir wurden geschoben
						System.out.println("Old position: " + holder.position + " new Position: " + position);
						android.view.ViewGroup.LayoutParams layoutParams = holder.mengePlaceholder.getLayoutParams();
						if(position==openMenge)
							layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						else
							layoutParams.height = 0;
						holder.mengePlaceholder.setLayoutParams(layoutParams);
						holder.position = position;
						holder.imageview.setVisibility(View.VISIBLE);
						holder.showVorschlag.setVisibility(View.GONE);
					}
					
					// Restores the suggestion button on a row rebound within its 3-second window.
					if(position == visibleVorschlagButton) {
						holder.imageview.setVisibility(View.INVISIBLE);
						holder.showVorschlag.setVisibility(View.VISIBLE);
						System.out.println("Match: " + position + " " +artList.get(position).name);
					}
						
					holder.article = artList.get(position);
					holder.nameView.setText(artList.get(position).name);
					
					// With listLod above 0, the unit name of the article is shown first and is
					// replaced by the amount with unit if the article is on the list with a
					// non-zero amount.
					if(SettingsHelper.listLod>0)
						holder.mengeview.setText(Unit.getUnits(getActivity()).get(artList.get(position).unit));
					else
						holder.mengeview.setText("");
					boolean bright = false;
					
					ShoppingList sh = null;
					// Textfarbe und VendorPrice bearbeiten
					if(shlist!=null) {
						sh = shlist.get(artList.get(position).id);
						if(sh==null) {
							holder.nameView.setTextColor(Color.GRAY);
							holder.mengeview.setTextColor(Color.GRAY);
							bright = true;
							if(needDetail)
								holder.vendorPriceView.setTextColor(Color.GRAY);
							
						} else {
							holder.nameView.setTextColor(Color.BLACK);
							holder.mengeview.setTextColor(Color.BLACK);
							if(SettingsHelper.listLod>0 && sh.getAmount() != 0)
								holder.mengeview.setText(sh.getAmountWithUnit(getActivity()));
							
							// Formatted as in onClick: 3.0 gives "3", 2.5 gives "2.50" and 0 gives
							// an empty field.
							NumberFormat formatter = new DecimalFormat("##0");  
							if(sh.getAmount()-(int)sh.getAmount()>0) {
								formatter = new DecimalFormat("##0.00");  
							}
							String s = formatter.format(sh.getAmount());
							if(sh.getAmount()==0)
								s = "";
							holder.edt.setText(s.replace(",", "."));
							if(needDetail)
								holder.vendorPriceView.setTextColor(Color.BLACK);
						}
					} else {
						holder.imageview.setVisibility(View.VISIBLE);
						BuyCategoryXArticle art = artsInThema.get(artList.get(position).id);
						if(art==null) {
							holder.nameView.setTextColor(Color.GRAY);
							holder.mengeview.setTextColor(Color.GRAY);
							bright = true;
							if(needDetail) {
								holder.vendorPriceView.setTextColor(Color.GRAY);
								
							}
						} else {
							holder.nameView.setTextColor(Color.BLACK);
							holder.mengeview.setTextColor(Color.BLACK);
							if(needDetail)
								holder.vendorPriceView.setTextColor(Color.BLACK);
						}
					}
	
					
					if(needDetail) {
						if(sh==null)
							holder.vendorPriceView.setText(artList.get(position).getVendorWithPrice(getActivity()));
						else
							holder.vendorPriceView.setText(sh.getVendorWithPrice(getActivity()));
						String note = artList.get(position).note;
						// Notes stored as the strings "null" or "(null)" are shown as empty.
						if(note==null || note.equals("null") || note.equals("(null)"))
							holder.noteView.setText("");
						else
							holder.noteView.setText(note);
					}
					if(categories==null || artList==null) 
						System.out.println("hm = null");
					Category cat = categories.get(artList.get(position).category);
					if(cat!=null) {
						// Paler colour for off-list rows: halving each channel and ORing in
						// 0x808080 turns 0x00FF0000 into 0xFFFF8080. The full alpha is set in both
						// cases before the colour is multiplied onto the arrow image.
						int od = cat.color >> 1;
						int catcolor;
						if(bright)
							catcolor = 0xFF808080 | od;
						else
							catcolor = cat.color;
						
						holder.imageview.setColorFilter(0xFF000000 | catcolor, PorterDuff.Mode.MULTIPLY);
					}
					
					// These tags are how onClick and onLongClick find the article or position of a
					// tapped view.
					holder.detailsClickTarget.setTag(artList.get(position));	
					holder.detailsClickTarget.setOnClickListener(SearchFragment.this);
	
					holder.showVorschlag.setTag(artList.get(position));	
					holder.showVorschlag.setOnClickListener(SearchFragment.this);
					
					holder.listClick.setTag(position);	
					holder.listClick.setOnClickListener(SearchFragment.this);
					holder.listClick.setOnLongClickListener(SearchFragment.this);
					
					holder.edt.addTextChangedListener(holder.oldTextWatcher);
				}
			}
			return convertView;
		}

		@Override public int getPositionForSection(int section) {
			int retval = 0;
	        // A section past the end maps to the last row. With sections A and B at 0 and 1,
	        // section 1 gives 1 and section 5 gives the last index.
	        if (section >= sectionArray.length) 
	        {
	            retval = artList.size()-1;
	        }
	        else 
	        {
	            String theLetter = sectionArray[section];
	            retval = alphaIndexer.get(theLetter);
	        }
	    return retval;
	}

	@Override public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	@Override public Object[] getSections() {
		return sectionArray;
	}}






	@Override
	void loadData() {
		// Suggestion-edit mode skips the shopping list, so shlist stays as it was, null if never
		// loaded.
		if(!vorschlagEdit) {
			shlist = DatabaseAccess.getShoppingListHashmap(getActivity(), false);
			if(shlist!=null && getActivity() instanceof SearchActivity) {
				if(!vorschlagEdit)
					((SearchActivity)getActivity()).setAnzahl(shlist.size());
			}
		}
			
		// thema 0 runs the stored text search, and any other value loads the articles of that buy
		// category.
		if(thema==0) 
			artList = DatabaseAccess.searchArticles(getActivity(), searchString);
		else
			artList = DatabaseAccess.getArticlesInBuycat(getActivity(), thema);
		
		if(categories==null) {
			categories = DatabaseAccess.getCategoriesAsHashmap(getActivity());
		}
		
		// initSections depends on the order of the list just loaded; a run of one letter split by
		// another letter overwrites the first run's index.
		initSections();
	}
	int edittextid;
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// The arguments choose the mode; without arguments the fields keep their current values.
		Bundle extras = getArguments();
		
		if(extras!=null) {
			vorschlagEdit = extras.getBoolean("vorschlagEdit");
			vorschlagId = extras.getInt("vorschlagId");
			isSearchView = extras.getBoolean("isSearchView");
			vorschlagArticleId = extras.getInt("vorschlagArticleId");
			thema = extras.getInt("buycatid");
		}
		
		// isSearchView is checked before vorschlagEdit and thema, so a search view gets its tag
		// whatever the other arguments are.
		if(isSearchView)
			TAG = "Artikelsuche";
		else if(vorschlagEdit) {
			TAG = "VorschlagEdit";
		} else if(thema==0)
			TAG = "Artikelliste";
		else if(thema==16) {
			if(this instanceof ArticleEditFragment)
				TAG = "FavoritenBearbeiten";
			else
				TAG = "Artikelfavoriten";
		} else {
			if(this instanceof ArticleEditFragment)
				TAG = "ThemaBearbeiten";
			else
				TAG = "ThemaArtikelliste";
		}

		EditText edittext = new EditText(getActivity());
		edittext.setVisibility(View.GONE);
		edittextid = 12345;

		edittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		edittext.addTextChangedListener(this);
	
		return view;
	}
	
	/**
	 * When true the list serves to pick the article for a suggestion instead of changing the
	 * shopping list.
	 */
	boolean vorschlagEdit;
	/**
	 * Id of the suggestion being edited; 0 means it is not stored yet.
	 */
	int vorschlagId;
	boolean isSearchView;
	/**
	 * Article the edited suggestion belongs to; set on a new suggestion before its insert.
	 */
	int vorschlagArticleId;
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	public void delete_suggestion() {
		// A suggestion with id 0 was never saved, so there is nothing to delete and the screen
		// just closes.
		if(vorschlagId==0)
			// Das Vorschlag wurde gar nicht gespeichert
			getActivity().onBackPressed();
		else {
			Vorschlag vorschlag;
			vorschlag = DatabaseAccess.getSuggestion(getActivity(), vorschlagId);
			vorschlag.delete(getActivity());
			getActivity().onBackPressed();				
		}
	}





	/**
	 * favOnly makes the next search leave favourites mode again.
	 */
	public void showFavOnly() {
		favOnly = true;
		thema = 16;
		// loadData reloads shlist and the articles of category 16 before the list is redrawn.
		loadData();
		reDisplay();
	}
	
	@Override
	public boolean onLongClick(View v) {
		// The tag holds the position bound by getView, taken when the press happens.
		final int position = (Integer)v.getTag();	
		
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.delete_art);
		adb.setMessage(R.string.realy_delete_art);
		adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Article article = artList.get(position);
				// The shopping list entry is deleted first and the count updated, then the article
				// itself is deleted and removed from artList.
				if(shlist!=null) {
					ShoppingList shl = shlist.get(article.id);
					if(shl!=null) {
						shl.delete(getActivity());
						shlist.remove(article.id);
						if(getActivity() instanceof SearchActivity) 
							((SearchActivity)getActivity()).setAnzahl(shlist.size());
					}					
				}
				article.delete(getActivity());
				artList.remove(article);
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
		});
		adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		adb.show();
		
		// Consumed, so the press does not also put the article on the list as a tap.
		return true;
	}

	public void addToShl(ShoppingList shl) {
		// Stores the entry by article id, the same key getView uses, so the row turns black on the
		// redraw.
		shlist.put(shl.articleId, shl);
		reDisplay();
		if(shlist!=null && getActivity() instanceof SearchActivity) 
			((SearchActivity)getActivity()).setAnzahl(shlist.size());
		
	}

}
