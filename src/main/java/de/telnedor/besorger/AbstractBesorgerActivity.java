/*
 * Runs a screen whose pages sit in a ViewPager under a navigation drawer, with a view-type spinner
 * in the action bar, a tab bar with a sliding indicator and an optional ad banner. Subclasses fill
 * the fragments list in initialisePaging, and the PagerAdapter serves that live list by position.
 * Detail pages (article details, the image editor, the suggestion editor) are pushed by saving a
 * copy of the list on oldFragments, cutting the list after the current page, inserting the new
 * page and sliding to it. When the pager goes idle on the page below a pushed one,
 * onPageScrollStateChanged saves that page and pops the saved list. Camera and gallery results
 * come back through onActivityResult into the ImageEditFragment on the current page, and the push
 * state is rebuilt from the saved bundle if the activity is recreated meanwhile.
 */
package de.telnedor.besorger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.tappx.TAPPXAdBanner;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Article;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Vorschlag;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Stack;

/**
 * Acts as its own page-change listener, which attachPager registers, and as a pre-draw listener
 * that shows or hides the ad layout.
 */
public abstract class AbstractBesorgerActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener, ViewTreeObserver.OnPreDrawListener{
	/**
	 * The adapter supplying the fragments shown in the view pager
	 **/
	FragmentStatePagerAdapter mPagerAdapter;

	/**
	 * Holds one page list per push, and the top entry is the list to go back to when the newest
	 * pushed page is left. showArticleDetails, addImage and edit_suggestions each push once,
	 * restoreImageEditPages pushes twice, and each pop in onPageScrollStateChanged takes one
	 * entry.
	 */
	Stack<List<Fragment>> oldFragments=new Stack<List<Fragment>>();

	/**
	 * The live page list. The adapter reads it on every getItem and getCount, so after changing it
	 * the pager must get its adapter set again. A pop replaces the whole list object, so a
	 * reference held from before the pop points at the old list.
	 */
	List<Fragment> fragments;

	/**
	 * Set to 1 by showArticleDetails, addImage and the restore path. The idle handler only checks
	 * for a page to pop while it is 1.
	 */
	int currentActivityState;

	/**
	 * Raised around programmatic setCurrentItem calls while a page list is rebuilt. setCurrentItem
	 * calls onPageSelected synchronously, so trackCurrentView skips only that jump and not the
	 * animated move that follows.
	 */
	boolean dontTrackNextPageView;

	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	/**
	 * Created in onCreate; onPostCreate calls syncState on it, so it must exist by then.
	 */
	ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Kept apart from GALERIE_REQUEST_CODE so onActivityResult can tell a camera result from a
	 * gallery result.
	 */
	private static final int REQUEST_IMAGE_CAPTURE=12321;



	/**
	 * Reads the navigation mode and display options from the action bar after any restore has run.
	 * This overwrites the values onCreate took from the bundle, so onDrawerClosed always has a
	 * state to go back to, even if the drawer was never opened.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		navMode=getSupportActionBar().getNavigationMode();
		displayOptions=getSupportActionBar().getDisplayOptions();
		mDrawerToggle.syncState();
	}

	
	/**
	 * Acts only on API 18. There the theme's windowContentOverlay drawable is set as the
	 * foreground of the content FrameLayout; every other version gets no change.
	 */
	private void setWindowContentOverlayCompat() {
	    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        View contentView = findViewById(android.R.id.content);
	        if (contentView instanceof FrameLayout) {
	            TypedValue tv = new TypedValue();

	            if (getTheme().resolveAttribute(android.R.attr.windowContentOverlay, tv, true)) {
	                // A resourceId of 0 means the attribute did not resolve to a resource, so no
	                // drawable is set.
	                if (tv.resourceId != 0) {
	                    ((FrameLayout)contentView).setForeground(
	                            getResources().getDrawable(tv.resourceId));
	                }
	            }
	        }
	    }
	}

	
	
	/**
	 * Dispatches on the item id and returns true for every item, handled or not, so super is never
	 * consulted. The favorite items only flip inFav on the current ArticleDetailFragment;
	 * invalidating the menu then lets inflatePushedPageMenu choose the other menu variant.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The pager is looked up on each call, and the delete dialog's button callback captures
		// this local.
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		System.out.println(item.getItemId());
		if(item.getItemId() == R.id.action_toFav)
		{
			if(fragments.get(pager.getCurrentItem()) instanceof ArticleDetailFragment)
				((ArticleDetailFragment)fragments.get(pager.getCurrentItem())).inFav=true;
			this.supportInvalidateOptionsMenu();

		}
		else if(item.getItemId() == R.id.action_removeFromFav)
		{
			if(fragments.get(pager.getCurrentItem()) instanceof ArticleDetailFragment)
				((ArticleDetailFragment)fragments.get(pager.getCurrentItem())).inFav=false;
			this.supportInvalidateOptionsMenu();
			
		}else if (item.getItemId() == android.R.id.home) 
		{
			// The home button opens or closes the drawer itself; the drawer toggle is not asked to
			// handle the item.
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		}
		else if(item.getItemId() == R.id.action_camera)
		{
			// Passing null works because starteFoto and starteGalerie also serve as layout click
			// handlers and ignore their view.
			starteFoto(null);
		}
		else if(item.getItemId() == R.id.action_galerie)
		{
			starteGalerie(null);
		}
		else if(item.getItemId() == R.id.action_delete_image)
		{
			starteDeleteImage();
		}else if(item.getItemId() == R.id.action_discard_suggestion)
		{
			((SearchFragment)fragments.get(pager.getCurrentItem())).delete_suggestion();
			
		}else if(item.getItemId() == R.id.action_deleteArticle)
		{
			// After confirmation the article on the current page is deleted and the pager slides
			// one page back. Once the pager is idle there, the deleted page lies right after the
			// current one, so onPageScrollStateChanged saves it and pops the saved list.
			new AlertDialog.Builder(this)
					.setTitle(R.string.delete_art)
					.setMessage(R.string.realy_delete_art)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The page is looked up when the button is pressed, not when the
							// dialog opened.
							ArticleDetailFragment adf = (ArticleDetailFragment) fragments.get(pager.getCurrentItem());

							adf.delete();

							dialog.dismiss();

							pager.setCurrentItem(pager.getCurrentItem() - 1, true);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		}
		// Returning true for unknown ids also ends the dispatch for items this switch does not
		// name.
		return true;
	};

	/**
	 * Order matters here: settings load before the language check and locale change, the locale is
	 * set before setContentView inflates the layout, the drawer and spinner are built before
	 * initialisePaging, and realFragmentCnt is read after initialisePaging.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		AnalyticsHelper.initTracker(this.getApplication());
		SettingsHelper.getSettings(this);
		// The resource string lang reflects the current configuration. With no language chosen in
		// the app, the last stored system language code must match it (1 with de, 2 with en, 3
		// with engb); otherwise StartActivity is started with the language hint and this activity
		// finishes.
		String lang = this.getResources().getString(R.string.lang);
		if (SettingsHelper.langSelected == false) {
			if (!(
					(
							(SettingsHelper.lastSystemLang == 1 && lang.equals("de"))
							|| (SettingsHelper.lastSystemLang == 2 && lang.equals("en"))
							|| (SettingsHelper.lastSystemLang == 3 && lang.equals("engb"))
							)
					))

			{
				StartActivity.showLanguageHintScreen=true;
				DatabaseHelper.resetDbHelper();
				Intent intent = new Intent(this, StartActivity.class);
				this.startActivity(intent);
				// finish() does not return early, so the rest of onCreate still runs before the
				// activity closes.
				finish();
			}


		} else 
		{
			// Set the default locale to the one selected by the app
			if (SettingsHelper.language == 2) {

				// Language 2 maps to Locale.US, 3 to Locale.UK and 1 to Locale.GERMAN; any other
				// value keeps the system configuration. updateConfiguration changes the shared
				// Resources, so strings loaded from here on use that locale.
				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = Locale.US;
				res.updateConfiguration(conf, dm);
			} else if (SettingsHelper.language == 3) {

				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = Locale.UK;
				res.updateConfiguration(conf, dm);
			} else if (SettingsHelper.language == 1) {

				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = Locale.GERMAN;
				res.updateConfiguration(conf, dm);
			}	

		}

		// The title and action bar state come back from onSaveInstanceState. onPostCreate later
		// replaces navMode and displayOptions with what the action bar actually shows.
		if (savedInstanceState != null) {
			title=savedInstanceState.getString("title");
			this.displayOptions=savedInstanceState.getInt("displayOptions");
			this.navMode=savedInstanceState.getInt("navMode");
		}

		setContentView(R.layout.listwithmenu);

		// A banner is only set up when ads are not disabled and this ad network is selected.
		// adBanner then stays non-null for resume, pause and destroy.
		if(!SettingsHelper.getWithOutAds(this))
		{
			if(SettingsHelper.getShowTappX(this))
				adBanner=TAPPXAdBanner.ConfigureAndShowInLinearLayoutAtPosition(this, R.id.adLayout, adBanner, TAPPX_KEY, 1);
		}
		// Pixels per dp, used for the drawer divider and the tab indicator's extra width and
		// offset.
		displayDensity=this.getResources().getDisplayMetrics().density;

		tabbar=this.findViewById(R.id.tabbar);

		TypedValue outValue = new TypedValue();
		// The theme's selectableItemBackground is resolved once and given to the three tab labels
		// so they show touch feedback.
		this.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
		tabbar.findViewById(R.id.fragment1text).setBackgroundResource(outValue.resourceId);
		tabbar.findViewById(R.id.fragment2text).setBackgroundResource(outValue.resourceId);
		tabbar.findViewById(R.id.fragment3text).setBackgroundResource(outValue.resourceId);

		ActionBar actionBar=getSupportActionBar();


		// The title is hidden because list navigation mode shows the adapt spinner in its place,
		// and the caption is drawn inside that spinner.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerList.setDivider(new ColorDrawable(getResources().getColor(R.color.orange)));
		// (int)(density+0.5) rounds one dp to whole pixels, so a density of 1.5 gives a 2 px
		// divider.
		mDrawerList.setDividerHeight((int) (displayDensity+0.5));

		// Builds a new TextView on each getView call without reusing convertView. It has 20sp
		// text, 10 dp left padding and 8 dp top and bottom padding.
		mDrawerList.setAdapter(new BaseAdapter() {
			DisplayMetrics displaymetrics = AbstractBesorgerActivity.this.getResources().getDisplayMetrics();

			String[] menuEntries=AbstractBesorgerActivity.this.getResources().getStringArray(R.array.menuentries);
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				TextView txtv=new TextView(AbstractBesorgerActivity.this);
				txtv.setText(menuEntries[position]);
				txtv.setTextSize(20f);
				txtv.setPadding((int) (10*displaymetrics.density), (int) (8*displaymetrics.density), 0, (int) (8*displaymetrics.density));
				return txtv;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return menuEntries.length;
			}
		});
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Outside the German resources, positions above 2 move up by one, so case 3 is
				// never reached there. For example, tapping index 3 opens AccountActivity.
				if(!getString(R.string.lang).equals("de"))
				{
					if(position>2)
						position++;
				}
				if(position==0)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, ShoppingListNewActivity.class);
					startActivity(intent);
				}
				if(position==1)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, ArticleActivity.class);
					startActivity(intent);
				}
				if(position==2)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, CategoryActivity.class);
					startActivity(intent);
				}
				if(position==3)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, RezepteNewActivity.class);
					startActivity(intent);
				}
				if(position==4)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, AccountActivity.class);
					startActivity(intent);
				}
				if(position==5)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, SyncsettingsNewActivity.class);
					startActivity(intent);
				}
				if(position==6)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, SettingsNewActivity.class);
					startActivity(intent);
				}
				if(position==7)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, ZwillingsspielActivity.class);
					startActivity(intent);
				}
				if(position==8)
				{
					AbstractBesorgerActivity.this.starteBewertungSchreibendialog();
				}
				if(position==9)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, HilfeActivity.class);
					startActivity(intent);
				}
				if(position==10)
				{
					Intent intent = new Intent(AbstractBesorgerActivity.this, ImpressumActivity.class);
					startActivity(intent);
				}
				if(position==11)
				{
					// CLEAR_TOP clears the activities above an existing BeendenActivity in the
					// task, and this activity also finishes.
					Intent i=new Intent(AbstractBesorgerActivity.this,BeendenActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}

			}
		});

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
				R.string.drawer_close  /* "close drawer" description for accessibility */
				) {
			// Puts back the navigation mode, display options and title that onDrawerOpened saved,
			// and applies the 24 dp title size again.
			@Override
			public void onDrawerClosed(View view) {
				AbstractBesorgerActivity.this.getSupportActionBar().setNavigationMode(navMode);
				AbstractBesorgerActivity.this.getSupportActionBar().setDisplayOptions(displayOptions);
				setActionbarTitleSize();

				AbstractBesorgerActivity.this.getSupportActionBar().setTitle(title);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Saves the action bar state and then switches to a plain title while the drawer
				// is open. The title is null while the action bar hides it.
				navMode=AbstractBesorgerActivity.this.getSupportActionBar().getNavigationMode();
				displayOptions=AbstractBesorgerActivity.this.getSupportActionBar().getDisplayOptions();
				title = Objects.toString(AbstractBesorgerActivity.this.getSupportActionBar().getTitle(), null);
				AbstractBesorgerActivity.this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				AbstractBesorgerActivity.this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
				setActionbarTitleSize();
				// Uses the actionBar local captured from onCreate, which is the same support
				// action bar.
				actionBar.setTitle( "  Besorger");
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The spinner adapter. The closed view shows mainCaption above the selected view type, and
		// the dropdown shows only the type names from shlviewtypes.
		adapt=new BaseAdapter() {
			String[] viewTypes=AbstractBesorgerActivity.this.getResources().getStringArray(R.array.shlviewtypes);
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout lin=(LinearLayout) AbstractBesorgerActivity.this.getLayoutInflater().inflate(R.layout.modeselected, parent, false);
				TextView txtv=(TextView) lin.findViewById(R.id.textview2);
				txtv.setText(viewTypes[position]);

				TextView txtv1=(TextView) lin.findViewById(R.id.textview1);
				// mainCaption is read on every getView call, so a new value shows the next time
				// the spinner redraws.
				txtv1.setText(mainCaption);

				return lin;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return viewTypes.length;
			}
			@Override

			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {

				// Reuses convertView when there is one, otherwise inflates a platform one-line
				// list item.
				TextView daView=(TextView) ((convertView!=null)? convertView:AbstractBesorgerActivity.this.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));

				daView.setText(viewTypes[position]);
				return daView;
			}
		};

		// Choosing a view type stores its index as listLod, saves the settings and redisplays
		// every list fragment in the current page list.
		getSupportActionBar().setListNavigationCallbacks(adapt, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long arg1) {
				SettingsHelper.listLod=itemPosition;
				SettingsHelper.setSettings(AbstractBesorgerActivity.this);
				for(int i=0;i<fragments.size();i++)
				{
					if(fragments.get(i) instanceof AbstractBesorgerListFragment)
						((AbstractBesorgerListFragment)fragments.get(i)).reDisplay();
				}
				return true;
			}
		});
		// The spinner starts on the stored view type; the callback is installed first, so the
		// listener is already in place when this runs.
		getSupportActionBar().setSelectedNavigationItem(SettingsHelper.listLod);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		// initialisePaging must leave fragments non-null, because its size is read next.
		// realFragmentCnt is taken before any page is pushed, so it counts only the base tabs that
		// the indicator width is divided by.
		this.initialisePaging();

		realFragmentCnt=fragments.size();
		this.hideAdsWhenKeyboardOpen();

		this.setWindowContentOverlayCompat();
	}

	/**
	 * The image state is written only while gettingPicture is set, meaning a camera or gallery
	 * activity is open and this activity may be destroyed meanwhile. restoreImageEditPages uses
	 * these keys to rebuild the detail and image pages.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("title", title);
		outState.putInt("navMode", this.navMode);
		outState.putInt("displayOptions", this.displayOptions);
		if(gettingPicture)
		{
			outState.putInt("articleId", this.articleId);
			outState.putInt("themaId", this.themaId);
			outState.putString("artname", this.artname);
			outState.putBoolean("gettingPicture", gettingPicture);
			// The index of the page showing when the picture was requested, which
			// restoreImageEditPages treats as the image editor.
			outState.putInt("pagerPosition", ((ViewPager)this.findViewById(R.id.viewpager)).getCurrentItem());
			outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);

		}
		System.out.println("Save instance");
	}

	/**
	 * The static flag is true only while super.onStart starts the attached fragments, and is
	 * cleared right after.
	 */
	@Override
	public void onStart()
	{
		ArticleDetailFragment.mustRefresh=true;
		super.onStart();
		ArticleDetailFragment.mustRefresh=false;
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreImageEditPages(savedInstanceState);
	}
	boolean gettingPicture;

	/**
	 * Acts only when the bundle says a picture was pending. Paging is switched off, the restored
	 * ArticleDetailFragment and ImageEditFragment are found among the manager's fragments (the
	 * last of each type wins), and both pushes are replayed. For example, pagerPosition 2 gives
	 * pagerItem 0: [A,B,C] is pushed, cut to [A], the detail goes in to give [A,D], that is
	 * pushed, and the image editor is appended to give [A,D,I]. If either fragment is missing,
	 * nothing is rebuilt.
	 */
	public void restoreImageEditPages(Bundle savedInstanceState) {
		if (savedInstanceState != null) {


			gettingPicture=savedInstanceState.getBoolean("gettingPicture");
			ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);

			if(gettingPicture)
			{
				((SwitchableViewPager)pager).setPagingEnabled(false);

				mCurrentPhotoPath=savedInstanceState.getString("mCurrentPhotoPath");

				FragmentManager fm=this.getSupportFragmentManager();

				List<Fragment> activeFragments=fm.getFragments();

				System.out.println(activeFragments.size());

				ArticleDetailFragment adf=null;
				ImageEditFragment ief=null;

				for (int i=0;i<activeFragments.size();i++) {

					if(activeFragments.get(i) instanceof ArticleDetailFragment)
						adf=(ArticleDetailFragment) activeFragments.get(i);
					if(activeFragments.get(i) instanceof ImageEditFragment)
						ief=(ImageEditFragment) activeFragments.get(i);
				}

				if(adf!=null && ief!=null)
				{

					// The base page directly below the detail page.
					int pagerItem=savedInstanceState.getInt("pagerPosition")-2;

					oldFragments.push(new ArrayList<Fragment>(fragments));

					while(fragments.size()>pagerItem+1)
						fragments.remove(pagerItem+1);

					fragments.add(pagerItem+1,adf);

					oldFragments.push(new ArrayList<Fragment>(fragments));

					fragments.add(ief);

					currentActivityState=1;
					mPagerAdapter.notifyDataSetChanged();


					// Ends on the image editor with the detail page beneath it, matching the two
					// stack entries, so leaving each page pops one entry.
					pager.setCurrentItem(savedInstanceState.getInt("pagerPosition")-1, false);
					pager.setCurrentItem(savedInstanceState.getInt("pagerPosition"), false);

				}
			}

		}
	}	

	/**
	 * Resumes the banner, applies the app locale again with the same mapping as onCreate, and
	 * updates tracking and the spinner. An exception from the page lookup, such as an empty list,
	 * is printed and ignored. Then the ad setting is applied and every list is reloaded.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(adBanner!=null)
			TAPPXAdBanner.Resume(adBanner);
		
		if (SettingsHelper.langSelected) 
		{
			// Set the default locale to the one selected by the app
			if (SettingsHelper.language == 2) 
			{

				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = Locale.US;
				res.updateConfiguration(conf, dm);
			} 
			else if (SettingsHelper.language == 3) 
			{
				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = Locale.UK;
				res.updateConfiguration(conf, dm);
			} 
			else if (SettingsHelper.language == 1)
			{
				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				conf.locale = Locale.GERMAN;
				res.updateConfiguration(conf, dm);
			}
		}

		try {
			ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);

			// A list page only gets trackThisView set here, while an article detail page is
			// tracked directly.
			if(fragments.get(pager.getCurrentItem()) instanceof AbstractBesorgerListFragment)
				((AbstractBesorgerListFragment)fragments.get(pager.getCurrentItem())).trackThisView=true;
			if(fragments.get(pager.getCurrentItem()) instanceof ArticleDetailFragment)
				AnalyticsHelper.trackPage("Artikeldetails", this);
			getSupportActionBar().setSelectedNavigationItem(SettingsHelper.listLod);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(SettingsHelper.getWithOutAds(this))
			SettingsHelper.removeAd(this);
		else
			SettingsHelper.getAdMobAd(this);


		// Every list fragment reloads on each resume, including the hidden one handled in
		// reloadAll.
		this.reloadAll();
	}

	public void onPause()
	{
		// The banner is paused before super.onPause, and onDestroy likewise destroys it before
		// super.
		if(adBanner!=null)
			TAPPXAdBanner.Pause(adBanner);
		super.onPause();
		

	}

	@Override
	protected void onDestroy() {
		if(adBanner!=null)
			TAPPXAdBanner.Destroy(adBanner);
		super.onDestroy();
	}

	/**
	 * Sends the TAG of the current list fragment as a page view unless dontTrackNextPageView is
	 * set. Non-list pages and a null TAG send nothing, and lookup errors are printed and
	 * swallowed.
	 */
	public void trackCurrentView() {
		if (!dontTrackNextPageView) {

			try {

				ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);

				if(fragments.get(pager.getCurrentItem()) instanceof AbstractBesorgerListFragment)
				{
					String s=((AbstractBesorgerListFragment)fragments.get(pager.getCurrentItem())).TAG;
					if (s != null) 
					{	

						AnalyticsHelper.trackPage(s, this);
					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * On API 11 and later the platform's action_bar_title id is looked up by name, and earlier
	 * versions use the support library's id. An id of 0 means no such view exists, and a null view
	 * covers the case where no title view is currently in the layout.
	 */
	public void setActionbarTitleSize()
	{
		try {
			int titleId=0;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				titleId = getResources().getIdentifier("action_bar_title", "id", "android");

			} else {
				titleId = R.id.action_bar_title;
			}

			if (titleId > 0) 
			{
				TextView titleView = (TextView) findViewById(titleId);

				if (titleView != null) {
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
				}

			}		
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Expects a ProgressBar with id loadingbar in the layout; both methods only toggle its
	 * visibility.
	 */
	public void hideProgressBar() {
		( (ProgressBar) this.findViewById(R.id.loadingbar)).setVisibility(View.GONE);
	}

	public void showProgressBar() {
		( (ProgressBar) this.findViewById(R.id.loadingbar)).setVisibility(View.VISIBLE);
	}

	/**
	 * Feedback / Bewertungsdialog
	 */
	private void starteBewertungSchreibendialog() {
		// A title-less dialog that closes on outside touch. Send reads the typed text, dismisses
		// the dialog and opens a chooser for an ACTION_SEND mail whose subject includes the app
		// name.
		final Dialog dialog = new Dialog(AbstractBesorgerActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.sendfeedback_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		Button sendenbutton = (Button) dialog.findViewById(R.id.feedback_sendenbutton);
		sendenbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				final EditText ettext = (EditText) dialog.findViewById(R.id.feedback_edittext_text);
				String text = ettext.getText().toString();

				dialog.dismiss();
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@shopping.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback - "+AbstractBesorgerActivity.this.getString(R.string.app_name));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Feedback: \n\n" + text);
				AbstractBesorgerActivity.this.startActivity(Intent.createChooser(emailIntent, "E-mail verschicken:"));
			}
		});

		Button abbrechenbutton = (Button) dialog.findViewById(R.id.feedback_abbrechenbutton);
		abbrechenbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Becomes true once the header animation in animateVorschlag ends. clearAnimateVorschlag does
	 * nothing while it is false and sets it false again.
	 */
	boolean vorschlagVisible;


	/**
	 * Slides the tab indicator with the swipe. The width is set once, as the tab bar width divided
	 * by the base tab count plus 2 dp, and the left margin follows the scroll position less 1 dp.
	 * For example, a 900 px bar, 3 tabs and density 2 give a width of round(300+4)=304, and
	 * position 1 with offset 0.5 gives round(900*1.5/3-2)=448.
	 */
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if(tabIndicator==null)
			tabIndicator=(findViewById(R.id.tabindicator));
		if(tabbar==null)
			tabbar=findViewById(R.id.tabbar);

		RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
		// While the bar is not yet laid out its width is 0, so tabWith stays 0 and the width is
		// tried again on the next scroll.
		if(tabWith==0)
		{
			tabWith=tabbar.getWidth();
			params.width=Math.round(tabWith/realFragmentCnt+displayDensity*2);
		}
		float pos=(position+positionOffset);
		params.leftMargin=Math.round((tabWith*pos)/realFragmentCnt-displayDensity); 

		tabIndicator.setLayoutParams(params);
		tabbar.requestLayout();
	}

	View tabIndicator;
	View tabbar;
	/**
	 * The tab bar width in pixels, cached once it is non-zero.
	 */
	int tabWith=0;

	/**
	 * Layout click targets for the three tab labels; each animates the pager to a fixed page
	 * index.
	 */
	public void openFragment1(View view)
	{
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		pager.setCurrentItem(0, true);
	}
	public void openFragment2(View view)
	{
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		pager.setCurrentItem(1, true);
	}
	public void openFragment3(View view)
	{
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		pager.setCurrentItem(2, true);
	}

	/**
	 * Reloads every list fragment in the live list. If exactly one list is saved, holds three
	 * pages and its page 1 is a list, that page also reloads. For example, after a push from page
	 * 0 the live list is [A,D] and the saved list [A,B,C], so B is reloaded here while C is not.
	 */
	public void reloadAll() 
	{
		for(int i=0;i<fragments.size();i++)
		{
			if(fragments.get(i) instanceof AbstractBesorgerListFragment)
				((AbstractBesorgerListFragment)fragments.get(i)).reload();
		}
		if(oldFragments!=null && oldFragments.size()==1 && oldFragments.get(0).size()==3 && (oldFragments.get(0).get(1) instanceof AbstractBesorgerListFragment))
			((AbstractBesorgerListFragment)oldFragments.get(0).get(1)).reload();
	}

	/**
	 * The view-type spinner adapter built in onCreate.
	 */
	BaseAdapter adapt;
	String mainCaption="Einkaufen";

	float displayDensity;
	/**
	 * The number of base pages, set once after initialisePaging; the tab indicator divides by it.
	 */
	int realFragmentCnt;

	public void onPageScrollStateChanged(int state) {

		// When the pager is idle, the keyboard is requested visible in both cases, but a search
		// page pans the window while other pages resize it.
		if(state==ViewPager.SCROLL_STATE_IDLE)
		{
			ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
			if(fragments.get(pager.getCurrentItem()) instanceof SearchFragment)
				this.getWindow().setSoftInputMode(
					      WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			else
				this.getWindow().setSoftInputMode(
					      WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		
		if(state==ViewPager.SCROLL_STATE_IDLE
				&& currentActivityState==1)
		{
			ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);



			int pagerItem=pager.getCurrentItem();


			// The page right after the current one is a pushed page, so the user has swiped back
			// past it. It is saved and the previous page list is popped. Every page at pagerItem+1
			// must be a detail page, an image editor, a recipe or an AbstractBesorgerListFragment,
			// or the cast throws.
			if(fragments.size()>pagerItem+1 &&(fragments.get(pagerItem+1) instanceof ArticleDetailFragment||
					fragments.get(pagerItem+1) instanceof ImageEditFragment || 
					fragments.get(pagerItem+1) instanceof RezeptDetailFragment ||
					((AbstractBesorgerListFragment)fragments.get(pagerItem+1)).hideTabbar)) 
					{
				// The pushed page is saved before the pop, because afterwards it is no longer in
				// the list the adapter serves.
				if(fragments.get(pagerItem+1) instanceof ArticleDetailFragment)
					((ArticleDetailFragment)fragments.get(pagerItem+1)).save();
				if(fragments.get(pagerItem+1) instanceof ImageEditFragment)
				{
					((ImageEditFragment)fragments.get(pagerItem+1)).save();
					((SwitchableViewPager)pager).setPagingEnabled(true);
				}
				// Goes back to the list saved at that page's push. With [A,D,I] and the stack
				// [[A,B,C],[A,D]], idling on D pops to [A,D], and idling on A then pops to
				// [A,B,C].
				fragments=oldFragments.pop();
				mPagerAdapter.notifyDataSetChanged();
				
				// Setting the adapter again makes the pager drop its pages and request them from
				// the restored list. The following jump keeps the same page index without counting
				// as a page view.
				pager.setAdapter(mPagerAdapter);
				this.dontTrackNextPageView=true;
				pager.setCurrentItem(pagerItem, false);
				this.dontTrackNextPageView=false;

				// The layout request is posted, so the tab bar measures again after the current
				// layout pass.
				tabbar.post(new Runnable() {
					@Override
					public void run() {
						System.out.println("req layout");
						tabbar.requestLayout();
						System.out.println("req layout done");
					}
				});


			}
		}

		// A requested reload waits until the pager is idle, so lists are not rebuilt during a
		// swipe.
		if(needsRefresh && state==ViewPager.SCROLL_STATE_IDLE)
		{
			this.reloadAll();
			needsRefresh=false;
		}
	}

	/**
	 * Set from outside; the next idle scroll state reloads every list and clears the flag.
	 */
	public boolean needsRefresh;

	/**
	 * A page pushed over a list: article details, the image editor, a recipe, or a list page that
	 * hides the tab bar.
	 */
	boolean isPushedPage(Fragment f) {
		// The same page types as the idle handler's test, but any other fragment type simply
		// yields false here.
		return f instanceof ArticleDetailFragment || f instanceof ImageEditFragment || f instanceof RezeptDetailFragment
				|| (f instanceof AbstractBesorgerListFragment && ((AbstractBesorgerListFragment) f).hideTabbar);
	}

	public void onPageSelected(int position) {
		// The tab bar is hidden on pushed pages. The menu is invalidated so it is rebuilt for the
		// newly shown page.
		findViewById(R.id.tabbar).setVisibility(isPushedPage(fragments.get(position)) ? View.GONE : View.VISIBLE);
		trackCurrentView();
		supportInvalidateOptionsMenu();
	}

	/**
	 * Sets up the action bar for a pushed detail, image or suggestion page, as ArticleActivity
	 * does; false for any other page.
	 */
	boolean selectPushedPage(int position) {
		// A suggestion page is a SearchFragment in vorschlagEdit mode. Only that page keeps the
		// search field and gets the back-style button. All three kinds switch the action bar to
		// standard mode with just the custom view, which is the button installed by setFertigBtn.
		Fragment f=fragments.get(position);
		boolean suggestion=f instanceof SearchFragment && ((SearchFragment) f).vorschlagEdit;
		if(!(f instanceof ArticleDetailFragment || f instanceof ImageEditFragment || suggestion))
			return false;
		findViewById(R.id.sucheEditTextLayout).setVisibility(suggestion ? View.VISIBLE : View.GONE);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		setFertigBtn(suggestion, "");
		return true;
	}

	/**
	 * The menu of the pushed page that is showing, if any.
	 */
	void inflatePushedPageMenu(Menu menu) {
		// The article menu variant follows inFav, so the add-to and remove-from-favorites items
		// swap. The image menu appears only when the editor holds an image, and other pages add no
		// items.
		Fragment f=fragments.get(((ViewPager) findViewById(R.id.viewpager)).getCurrentItem());
		if(f instanceof ArticleDetailFragment)
			getMenuInflater().inflate(((ArticleDetailFragment) f).inFav ? R.menu.menu_articledetails_isfav : R.menu.menu_articledetails, menu);
		else if(f instanceof ImageEditFragment && ((ImageEditFragment) f).hasImage)
			getMenuInflater().inflate(R.menu.menu_edit_image, menu);
		else if(f instanceof SearchFragment && ((SearchFragment) f).vorschlagEdit)
			getMenuInflater().inflate(R.menu.menu_vorschlag, menu);
	}

	/**
	 * On a pushed page, back slides to the page below it, which the idle handler then pops.
	 */
	@Override
	public void onBackPressed() {
		// The index check guards the list lookup. On the first page or a base page, the default
		// back behavior runs.
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		int cur=pager.getCurrentItem();
		if(cur>0 && cur<fragments.size() && isPushedPage(fragments.get(cur)))
			pager.setCurrentItem(cur-1, true);
		else
			super.onBackPressed();
	}

	/**
	 * True only while clearSearchField empties the field, so that change starts no search.
	 */
	boolean ignoreTextChange;
	/**
	 * The keyboard shows Go as its action, and listLod values 0 and 1 get 24 dp text. Each call
	 * registers one more watcher on the field.
	 */
	public void addSearchTextListener(boolean focus) {
		final EditText searchText=(EditText) this.findViewById(R.id.sucheEditText);
		if(focus)
			searchText.requestFocus();
		searchText.setImeOptions(EditorInfo.IME_ACTION_GO);
		if(SettingsHelper.listLod<2)
			searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

		searchText.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				// The query is trimmed, so text of only spaces counts as empty and shows in the
				// regular typeface. Non-empty text is bold, and the query goes only to a
				// SearchFragment on the current page.
				String suchstr = s.toString().trim();

				EditText searchText=(EditText) AbstractBesorgerActivity.this.findViewById(R.id.sucheEditText);

				if(suchstr.length()==0)
				{


					searchText.setTypeface(Typeface.DEFAULT);
				}
				else 
					searchText.setTypeface(Typeface.DEFAULT_BOLD);

				if(!ignoreTextChange)
				{
					ViewPager pager=(ViewPager) AbstractBesorgerActivity.this.findViewById(R.id.viewpager);

					if(fragments.get(pager.getCurrentItem()) instanceof SearchFragment)
					{
						((SearchFragment)fragments.get(pager.getCurrentItem())).search(suchstr);

					}
				}
			}
		});
	}

	public void clearSearchField() {
		// setText notifies the text watchers before it returns, so the flag must be raised around
		// it.
		ignoreTextChange = true;
		((EditText) findViewById(R.id.sucheEditText)).setText("");
		ignoreTextChange = false;
	}

	public void setFertigBtn(boolean zurueck,String caption) {
		// Inflating with the action bar's themed context gives the button the action bar's
		// styling.
		ViewGroup fertigBtnLayout = (ViewGroup) ((LayoutInflater) this.getSupportActionBar().getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fertigbutton, null);

		Button fertigBtn=(Button) fertigBtnLayout.findViewById(R.id.fertigbutton);


		// Back mode swaps the icon and label. In either mode a click calls onBackPressed, so the
		// button leaves a pushed page the same way the back key does.
		if(zurueck)
		{
			fertigBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_back, 0, 0, 0);
			fertigBtn.setText(R.string.back);
		}

		TextView txtv=(TextView) fertigBtnLayout.findViewById(R.id.fertigViewCaption);
		// Two spaces are prefixed, so an empty caption shows as blank space.
		txtv.setText("  "+caption);

		TypedValue outValue = new TypedValue();
		this.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
		fertigBtn.setBackgroundResource(outValue.resourceId);

		fertigBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AbstractBesorgerActivity.this.onBackPressed();
			}
		});

		this.getSupportActionBar().setCustomView(fertigBtnLayout);

	}
	
	private void hideAdsWhenKeyboardOpen() 
	{
	}

	/**
	 * Removes this activity's onPreDraw from the drawer root's tree observer, so the ad layout's
	 * visibility stops following the window height.
	 */
	private void neverHideAds()
	{
		View activityRootView = this.findViewById(R.id.drawer_layout);

		activityRootView.getViewTreeObserver().removeOnPreDrawListener(this);
	}

	/**
	 * Compares the drawer layout's height with its root view's height. A difference above 170
	 * pixels, not scaled by density, hides the ad layout; otherwise it is shown. For example, a
	 * 1920 px root over a 1180 px drawer gives 740 and hides it. When the visibility already
	 * matches, drawing goes on.
	 */
	@Override
	public boolean onPreDraw() {
		if(!SettingsHelper.getWithOutAds(this))
		{
			View activityRootView = this.findViewById(R.id.drawer_layout);
			int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
			View adview=this.findViewById(R.id.adLayout);
			if(adview!=null)
			{
				if(heightDiff>170)
				{
					if(adview.getVisibility()==View.GONE)
						return true;
					adview.setVisibility(View.GONE);
				}
				else
				{
					if(adview.getVisibility()==View.VISIBLE)
						return true;
					adview.setVisibility(View.VISIBLE);
				}
				// Skip this frame, the layout changed
				return false;
			}
		}
		return true;
	}

	/**
	 * Which suggestion view clearAnimateVorschlag is animating out: 3, 2 or 1, or 0 for the
	 * header. The slide-in listener in animateVorschlag keeps its own counter of the same name.
	 */
	int currentAni;
	/**
	 * Together with displayOptions and title, holds the action bar state saved while the drawer is
	 * open; it is also written to the bundle.
	 */
	int navMode;
	int displayOptions;
	String title;
	/**
	 * Stays null unless onCreate set up a banner, which is why the lifecycle methods check it.
	 */
	private PublisherAdView adBanner=null;

	/**
	 * The box shows only if neither this messageId nor the global showNothing flag has been
	 * stored. Image tags in the help text become drawables looked up by name and drawn at half
	 * size. The buttons carry the dialog as their tag so the layout click handlers below can close
	 * it.
	 */
	public void showHelpBox(String caption,String helpmessage,String messageId,boolean hideShowNothing) 
	{
		if(!SettingsHelper.getBoolean(this,messageId))
			if(!SettingsHelper.getBoolean(this, "showNothing"))
		{
			this.messageId=messageId;
			final Dialog d=new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 

			View infoView = inflater.inflate(R.layout.show_help_overlay, null);

			TextView captionTextview=(TextView)infoView.findViewById(R.id.infobox_caption);
			captionTextview.setText(caption);

			TextView messageTextview=(TextView)infoView.findViewById(R.id.infobox_text);
			Html.ImageGetter imgg = new Html.ImageGetter() 
			{
			    @Override  
			    public Drawable getDrawable(String source) 
			    {  
			    	// For example, an image tag whose source is ic_x loads drawable ic_x with
			    	// bounds of half its intrinsic width and height.
			    	int resID=  AbstractBesorgerActivity.this.getResources().getIdentifier("@drawable/"+source, "drawable", AbstractBesorgerActivity.this.getPackageName());
			    	Drawable d=  AbstractBesorgerActivity.this.getResources().getDrawable(resID);
			        d.setBounds(0,0,d.getIntrinsicWidth()/2, d.getIntrinsicHeight()/2);
			        return d;  
			    }
			};
			messageTextview.setText(Html.fromHtml(helpmessage,imgg,null));

			TextView wiederfinden=(TextView)infoView.findViewById(R.id.infobox_wiederfinden);
			wiederfinden.setVisibility(View.VISIBLE);
			String wf=this.getResources().getString(R.string.hilfe_app_wiederfinden);
			wiederfinden.setText(Html.fromHtml(wf,imgg,null));

			d.setContentView(infoView);

			infoView.findViewById(R.id.button_ok).setTag(d);
			infoView.findViewById(R.id.button_showNever).setTag(d);
			// When hideShowNothing is set, that button is hidden and gets no tag.
			if(!hideShowNothing)
				infoView.findViewById(R.id.button_showNothing).setTag(d);
			else
				infoView.findViewById(R.id.button_showNothing).setVisibility(View.GONE);

			d.show();
		}
	}

	/**
	 * The id of the last help box shown, which showNever stores as never to show again.
	 */
	String messageId;

	public void closeHelp(View view) {
		((Dialog)view.getTag()).dismiss();
	}
	/**
	 * Each handler expects the tag set in showHelpBox. showNever stores the current messageId,
	 * while showNothing stores the global flag that blocks every later box.
	 */
	public void showNever(View view) {
		((Dialog)view.getTag()).dismiss();
		SettingsHelper.setBoolean(AbstractBesorgerActivity.this,messageId);
	}
	public void showNothing(View view) {
		((Dialog)view.getTag()).dismiss();
		SettingsHelper.setBoolean(AbstractBesorgerActivity.this,"showNothing");
	}

	/**
	 * Pushes a suggestion editor like showArticleDetails pushes a detail page. The view's tag must
	 * be an Object[] of an Integer id and a Boolean: true passes the id as vorschlagId, false as
	 * vorschlagArticleId. The search field is cleared first without starting a search.
	 */
	public void edit_suggestions(View view)
	{
		clearSearchField();
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		int pagerItem=pager.getCurrentItem();

		// The adapter is detached while the list changes, so the pager never reads a half-edited
		// list.
		pager.setAdapter(null);


		oldFragments.push(new ArrayList<Fragment>(fragments));

		while(fragments.size()>pagerItem+1)
			fragments.remove(pagerItem+1);
		Object[] t=(Object[]) view.getTag();

		Bundle extras=new Bundle();
		extras.putBoolean("vorschlagEdit", true);
		extras.putBoolean("hideTabbar",true);

		if((Boolean)t[1])
			extras.putInt("vorschlagId", (Integer)t[0]);
		else
			extras.putInt("vorschlagArticleId", (Integer)t[0]);

		SearchFragment f= (SearchFragment) Fragment.instantiate(this, SearchFragment.class.getName(),extras);
		fragments.add(pagerItem+1,f);

		pager.setAdapter(mPagerAdapter);
		this.dontTrackNextPageView=true;
		pager.setCurrentItem(pagerItem,false);

		this.dontTrackNextPageView=false;
		// The animated move is posted so it runs after the pager has laid out its pages from the
		// newly set adapter.
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(pagerItem+1, true);			
			}
		}
				);


	}

	/**
	 * Valid only while an ArticleDetailFragment is the current page, because of the cast.
	 */
	public void show_suggestions(View view) 
	{
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		((ArticleDetailFragment)fragments.get(pager.getCurrentItem())).show_suggestions();

	}

	/**
	 * Targets the page one below the current one, which must be an ArticleDetailFragment, such as
	 * the page under a suggestion editor pushed from it.
	 */
	public void add_temp_suggestion(int id)
	{
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		((ArticleDetailFragment)fragments.get(pager.getCurrentItem()-1)).add_temp_suggestion(id);
	}

	/**
	 * articleId, themaId and artname are set by showArticleDetails and written to the bundle while
	 * a picture is pending.
	 */
	int articleId;
	int themaId;
	String artname;

	/**
	 * Pushes an article detail page after the current one. For example, on page 1 of [A,B,C] the
	 * list is saved, cut to [A,B], and D is added to give [A,B,D]. The pager jumps to page 1
	 * without tracking, then a posted call slides it to D. The tab bar is hidden here rather than
	 * waiting for onPageSelected.
	 */
	public void showArticleDetails(final int articleId,final int themaId,String artname) {		
		AnalyticsHelper.trackPage("Artikeldetails", this);

		this.articleId=articleId;
		this.themaId=themaId;
		this.artname=artname;

		final ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);

		currentActivityState=1;
		final int pagerItem=pager.getCurrentItem();

		pager.setAdapter(null);
		
		oldFragments.push(new ArrayList<Fragment>(fragments));

		while(fragments.size()>pagerItem+1)
			fragments.remove(pagerItem+1);

		Bundle extras=new Bundle();
		extras.putInt("articleId", articleId);
		extras.putInt("themaId", themaId);
		if(artname!=null)
			extras.putString("name", artname);

		// Set before the fragment is created, so the new detail page sees it.
		ArticleDetailFragment.mustRefresh=true;
		fragments.add(pagerItem+1,Fragment.instantiate(this, ArticleDetailFragment.class.getName(),extras));

		pager.setAdapter(mPagerAdapter);
		System.out.println("mache unsichtbar");
		this.findViewById(R.id.tabbar).setVisibility(View.GONE);

		this.dontTrackNextPageView=true;
		pager.setCurrentItem(pagerItem,false);
		this.dontTrackNextPageView=false;
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(pagerItem+1, true);			
			}
		}
				);
	}

	/**
	 * A null name means the fragment gets no name extra.
	 */
	public void showArticleDetails(int articleId,int themaId) {
		this.showArticleDetails(articleId, themaId, null);
	}

	public void setRealImageEditFragment(ImageEditFragment imageEditFragment) {
		realImageEditFragment=imageEditFragment;

	}

	/**
	 * Called once from onCreate after the drawer and spinner are built. It must set fragments and
	 * can call attachPager to connect the pager.
	 */
	public abstract void initialisePaging();

	/**
	 * Shows the pages of fragments in the pager, with this activity listening to its page changes.
	 */
	void attachPager() {
		// Each call makes a new adapter and makes this activity the pager's page-change listener,
		// so onPageScrolled, onPageSelected and the idle handler run.
		mPagerAdapter=new PagerAdapter(getSupportFragmentManager());
		ViewPager pager=(ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(mPagerAdapter);
		pager.setOnPageChangeListener(this);
	}

	/**
	 * Returns the existing instances from the live list rather than new fragments. getItemPosition
	 * is not overridden, so notifyDataSetChanged alone keeps the pages the pager already holds;
	 * the push and pop code therefore sets the adapter again.
	 */
	class PagerAdapter extends FragmentStatePagerAdapter {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	ImageEditFragment realImageEditFragment;

	/**
	 * Pushes the image editor over the current ArticleDetailFragment, whose image it loads. Paging
	 * is locked so the editor cannot be swiped away, and the idle handler unlocks it when the
	 * editor is saved. A static ImageEditFragment.currentImageEditFragment, if set, is reused
	 * instead of making a new one.
	 */
	public void addImage(View view)
	{
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);

		((SwitchableViewPager)pager).setPagingEnabled(false);

		int pagerItem=pager.getCurrentItem();

		Bitmap bmp=((ArticleDetailFragment)fragments.get(pagerItem)).getArticleImage();

		currentActivityState=1;

		pager.setAdapter(null);
		
		oldFragments.push(new ArrayList<Fragment>(fragments));

		while(fragments.size()>pagerItem+1)
			fragments.remove(pagerItem+1);

		ImageEditFragment fragment;

		if(ImageEditFragment.currentImageEditFragment==null)
			fragment=(ImageEditFragment)Fragment.instantiate(this, ImageEditFragment.class.getName());
		else
			fragment=ImageEditFragment.currentImageEditFragment;
		fragment.setArticleImage(bmp,null,true);
		fragments.add(pagerItem+1,fragment);
		
		pager.setAdapter(mPagerAdapter);
		System.out.println("mache unsichtbar");
		this.findViewById(R.id.tabbar).setVisibility(View.GONE);
		this.dontTrackNextPageView=true;
		pager.setCurrentItem(pagerItem,false);
		this.dontTrackNextPageView=false;
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(pagerItem+1, true);			
			}
		}
				);
	}
	
	private static final int GALERIE_REQUEST_CODE=32123;
	/**
	 * gettingPicture makes onSaveInstanceState keep the push state while the picker is open.
	 * CATEGORY_OPENABLE asks for content that can be opened as a stream, which onActivityResult
	 * then reads.
	 */
	public void starteGalerie(View view) {
		gettingPicture=true;

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent,GALERIE_REQUEST_CODE);
	}
	public void starteFoto(View view) 
	{
		// The flag is set even if dispatchTakePictureIntent finds no camera app or cannot create
		// the file, in which case it stays set.
		gettingPicture=true;
		dispatchTakePictureIntent();
	}

	/**
	 * Clears the picture in the ImageEditFragment on the current page.
	 */
	private void starteDeleteImage() {
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		((ImageEditFragment)fragments.get(pager.getCurrentItem())).setArticleImage(null,null,false);
		
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The pending-picture flag clears for both request codes whatever the result, so a
		// cancelled pick also ends it.
		if (requestCode == GALERIE_REQUEST_CODE || requestCode== REQUEST_IMAGE_CAPTURE)
		{
			gettingPicture=false;
		}
		if (requestCode == GALERIE_REQUEST_CODE && resultCode == RESULT_OK) 
		{	
			InputStream stream;
			try {


				if(bitmap!=null)
					bitmap.recycle();

				// The stream is opened twice because the bounds-only decode consumes the first
				// one.
				stream = getContentResolver().openInputStream(data.getData());


				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, bmOptions);
				stream.close();

				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;

				int scaleFactor = 1;
				// Smallest power of two (the decoder rounds inSampleSize down to one) that brings
				// both sides to 2048 or less. Example: 5000×3000 needs 4 (1250×750), because 2 still
				// leaves 2500. A failed bounds decode leaves the sizes at -1, so the factor stays 1.
				while(photoW/scaleFactor>2048||photoH/scaleFactor>2048)
					scaleFactor*=2;

				bmOptions.inJustDecodeBounds = false;
				bmOptions.inSampleSize = scaleFactor;
				bmOptions.inPurgeable = true;
				stream= getContentResolver().openInputStream(data.getData());


				Bitmap imageBitmap = BitmapFactory.decodeStream(stream,null, bmOptions);
				
				ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
				((ImageEditFragment)fragments.get(pager.getCurrentItem())).setArticleImage(imageBitmap,null,false);

				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			// mCurrentPhotoPath comes from createImageFile, or from the bundle if the activity was
			// recreated while the camera ran.
			BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
			

			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			int scaleFactor = 1;
			// Same power-of-two rule as for gallery images. For example, 4160×3120 needs 4,
			// because 2 still leaves 2080; it decodes to 1040×780.
			while(photoW/scaleFactor>2048||photoH/scaleFactor>2048)
				scaleFactor*=2;

			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap imageBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

			ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
			((ImageEditFragment)fragments.get(pager.getCurrentItem())).setArticleImage(imageBitmap,null,false);
		}
		
		
		// super runs last, so fragments still receive results for other request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Bitmap bitmap;
	/**
	 * The absolute path of the file the camera writes into, kept across recreation through the
	 * bundle.
	 */
	String mCurrentPhotoPath;

	public void zeigeBild(View view)
	{
	}


	/**
	 * Hands the edited bitmap to the ArticleDetailFragment on the current page; any other page
	 * type fails the cast.
	 */
	public void donePicture(Bitmap bmp)
	{
		ViewPager pager=(ViewPager) this.findViewById(R.id.viewpager);
		int pagerItem=pager.getCurrentItem();
		((ArticleDetailFragment)fragments.get(pagerItem)).setArticleImage(bmp);


	}

	/**
	 * Names the file JPEG_, then the yyyyMMdd_HHmmss time, an underscore, the random part from
	 * createTempFile and .jpg, in the app's external pictures folder.
	 */
	@SuppressLint("SimpleDateFormat") 
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
				);

		// Remember the path to decode the photo once the camera returns
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
	/**
	 * Launches only if some activity can handle image capture. EXTRA_OUTPUT makes the camera write
	 * the full-size photo to the file rather than return a thumbnail. If the file cannot be
	 * created, nothing is launched.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			}
		}
	}

	/**
	 * The list must hold at least one suggestion. The bottom panel is moved to the vertical
	 * center, the overlay fades to 0.8 alpha and stays there, and up to three views are filled.
	 * One slide-in animation is reused in a chain: the header enters from the left, and each end
	 * starts the next view. With two suggestions the ends run header, then view 1, then view 2,
	 * and the third end starts nothing.
	 */
	public void animateVorschlag(final List<Vorschlag> suggestions) {   
		View view=findViewById(R.id.vorschlag_bottom);
		RelativeLayout.LayoutParams lparams=(android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
		lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		lparams.addRule(RelativeLayout.CENTER_VERTICAL);
		view.setLayoutParams(lparams);

		final View whiteView=findViewById(R.id.touchThingy);

		AlphaAnimation aa=new AlphaAnimation(0f, 0.8f);
		aa.setDuration(600);
		aa.setFillAfter(true);

		whiteView.setVisibility(View.VISIBLE);
		whiteView.startAnimation(aa);

		final View auchbenoetigt=findViewById(R.id.auchbenoetigt);
		final TextView vorschlag1=(TextView) findViewById(R.id.vorschlag1);
		final TextView vorschlag2=(TextView) findViewById(R.id.vorschlag2);
		final TextView vorschlag3=(TextView) findViewById(R.id.vorschlag3);


		// Adds the tapped article to the shopping list unless it already has an entry, and shows a
		// toast either way. The view then slides out to the left with an overshoot and is hidden
		// at the end.
		final View.OnClickListener vorschlagOnClick=new View.OnClickListener() {
			@Override
			public void onClick(final View v) 
			{
				Article art=(Article) v.getTag();

				ShoppingList shl=art.getExistingShoppingListEntry(AbstractBesorgerActivity.this);

				if(shl==null)
				{
					shl=art.toShlEntry();

					shl.insert(AbstractBesorgerActivity.this);
					ViewPager pager=(ViewPager) AbstractBesorgerActivity.this.findViewById(R.id.viewpager);
					((SearchFragment)fragments.get(pager.getCurrentItem())).addToShl(shl);

					Toast.makeText(AbstractBesorgerActivity.this, shl.name+" "+getString(R.string.hinzugefuegt), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(AbstractBesorgerActivity.this, shl.name+" "+getString(R.string.bereits_in_einkaufsliste_vorhanden), Toast.LENGTH_SHORT).show();
				}

				TranslateAnimation anm=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.075f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,0f);
				anm.setDuration(500);
				anm.setInterpolator(new AnticipateInterpolator());
				anm.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						v.setVisibility(View.GONE);
					}
				});
				v.startAnimation(anm);

			}

		};
		auchbenoetigt.setVisibility(View.VISIBLE);
		vorschlag1.setVisibility(View.INVISIBLE);
		vorschlag1.setText(suggestions.get(0).article.name);
		vorschlag1.setTag(suggestions.get(0).article);
		vorschlag1.setOnClickListener(vorschlagOnClick);

		if(suggestions.size()>1)
		{
			vorschlag2.setVisibility(View.INVISIBLE);
			vorschlag2.setText(suggestions.get(1).article.name);
			vorschlag2.setTag(suggestions.get(1).article);
			vorschlag2.setOnClickListener(vorschlagOnClick);
		}
		if(suggestions.size()>2)
		{
			vorschlag3.setVisibility(View.INVISIBLE);
			vorschlag3.setText(suggestions.get(2).article.name);
			vorschlag3.setTag(suggestions.get(2).article);
			vorschlag3.setOnClickListener(vorschlagOnClick);
		}


		TranslateAnimation anm=new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.075f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,0f);
		anm.setDuration(300);
		anm.setInterpolator(new LinearInterpolator());

		anm.setAnimationListener(new Animation.AnimationListener() {
			int currentAni;
			@Override
			public void onAnimationStart(Animation animation) {
				System.out.println("animation start");

			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(final Animation animation) {
				if(currentAni==0)
				{
					vorschlagVisible=true;
					auchbenoetigt.clearAnimation();

					vorschlag1.setVisibility(View.VISIBLE);
					System.out.println("Animate Vorschlag 1");
					vorschlag1.startAnimation(animation);
				}
				if(currentAni==1&&suggestions.size()>1)
				{
					vorschlag1.clearAnimation();

					vorschlag2.setVisibility(View.VISIBLE);
					System.out.println("Animate Vorschlag 2");
					vorschlag2.startAnimation(animation);

				}
				if(currentAni==2&&suggestions.size()>2)
				{
					vorschlag2.clearAnimation();

					vorschlag3.setVisibility(View.VISIBLE);
					System.out.println("Animate Vorschlag 3");
					vorschlag3.startAnimation(animation);

				}
				currentAni++;
			}
		});

		auchbenoetigt.startAnimation(anm);



	}
	
	
	/**
	 * Which suggestion views were visible and still need to slide out in clearAnimateVorschlag.
	 */
	boolean startV3=false,	startV2=false,startV1=false;



	/**
	 * Fades the overlay out and hides it, then slides the views out one after another from the
	 * bottom: view 3, 2, 1 and last the header, reusing one animation. currentAni names the view
	 * that just finished. With all three visible the ends run 3, 2, 1, then the header with
	 * currentAni 0, whose end finds no flag set and hides the header. Each restart is posted so it
	 * begins after the current callback returns.
	 */
	public void clearAnimateVorschlag(View view) {
		if(vorschlagVisible)
		{
			final View auchbenoetigt=findViewById(R.id.auchbenoetigt);
			final TextView vorschlag1=(TextView) findViewById(R.id.vorschlag1);
			final TextView vorschlag2=(TextView) findViewById(R.id.vorschlag2);
			final TextView vorschlag3=(TextView) findViewById(R.id.vorschlag3);

			final View whiteView=findViewById(R.id.touchThingy);

			AlphaAnimation aa=new AlphaAnimation(0.8f, 0f);
			aa.setDuration(600);
			aa.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					whiteView.setVisibility(View.GONE);
				}
			});

			whiteView.startAnimation(aa);


			if(vorschlag3.getVisibility()==View.VISIBLE)
				startV3=true;
			if(vorschlag2.getVisibility()==View.VISIBLE)
				startV2=true;
			if(vorschlag1.getVisibility()==View.VISIBLE)
				startV1=true;

			TranslateAnimation anm=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.075f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,0f);
			anm.setDuration(300);
			anm.setInterpolator(new LinearInterpolator());
			anm.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					System.out.println("animation start");
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(final Animation animation) {
					if(currentAni==3)
					{
						vorschlag3.setVisibility(View.GONE);
						vorschlag3.clearAnimation();
						startV3=false;
					}
					if(currentAni==2)
					{
						vorschlag2.setVisibility(View.GONE);
						vorschlag2.clearAnimation();
						startV2=false;
					}
					if(currentAni==1)
					{
						vorschlag1.setVisibility(View.GONE);
						vorschlag1.clearAnimation();
						startV1=false;
					}

					if(startV2)
					{
						currentAni=2;
						vorschlag2.post(new Runnable() {
							@Override
							public void run() {
								vorschlag2.startAnimation(animation);
							}
						});
					}
					else if(startV1)
					{
						currentAni=1;
						vorschlag1.post(new Runnable() {
							@Override
							public void run() {
								vorschlag1.startAnimation(animation);
							}
						});
					}
					else if(currentAni>0)
					{
						currentAni=0;
						auchbenoetigt.post(new Runnable() {
							@Override
							public void run() {
								auchbenoetigt.startAnimation(animation);
							}
						});
					}
					else
					{
						auchbenoetigt.setVisibility(View.GONE);
					}

				}
			});
			// Fill-after keeps each view at its slid-out offset until it is hidden and its
			// animation cleared.
			anm.setFillAfter(true);
			System.out.println("didsetfillaftertrue!");
			if(startV3)
			{
				startV3=false;
				currentAni=3;
				vorschlag3.startAnimation(anm);
			}
			else if(startV2)
			{
				startV2=false;
				currentAni=2;
				vorschlag2.startAnimation(anm);
			}
			else if(startV1)
			{
				startV1=false;
				currentAni=1;
				vorschlag1.startAnimation(anm);
			}
			else
			{
				currentAni=0;
				auchbenoetigt.startAnimation(anm);
			}
			vorschlagVisible=false;

		}

	}
	
 	/**
 	 * The ad unit key passed to the banner setup in onCreate.
 	 */
 	private final String TAPPX_KEY = "YOUR_TAPPX_AD_UNIT_ID";
}
