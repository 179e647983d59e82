package de.telnedor.besorger;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.persistence.SettingsHelper;

import java.util.Vector;

/**
 * Settings screen for synchronisation with account pages in a pager. Page 0 (sync settings) always
 * stays in fragments. A login page (index 1) and a new-account or forgotten-password page (index 2)
 * are appended on demand and dropped again when the user returns to the page before them.
 */
public class SyncsettingsNewActivity extends AbstractBesorgerActivity
{

	@Override
	public void initialisePaging(){
		// Builds the pager only while there are no pages yet, so a repeated call keeps existing
		// pages and their state.
		if ((fragments==null) || (fragments.size()<=0)){
			fragments = new Vector<Fragment>();
			fragments.add(Fragment.instantiate(this, SyncSettingsFragment.class.getName()));
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
			ViewPager pager = (ViewPager)super.findViewById(R.id.viewpager);
			// Detaching first makes the pager drop pages from any earlier adapter before the new
			// one is attached.
			pager.setAdapter(null);
			pager.setAdapter(this.mPagerAdapter);
			// Routes page and scroll events to this activity, which keeps the title and the
			// appended pages in step.
			pager.setOnPageChangeListener(this);
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		//support action bar compatibility
		//ActionBar -start--------------
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.synchronisieren);
		//ActionBar -end----------------
		findViewById(R.id.tabbar).setVisibility(View.GONE);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		setActionbarTitleSize();
	}
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Page name reported to analytics; changing it splits the page's statistics.
    	AnalyticsHelper.trackPage("Synchronisierungseinstellungen", this);
    }
    
    /**
     * Expects pages 0 and 1 to exist, so the appended page lands at index 2, the index shown next.
     */
    public void openAccountSettings()
    {
		ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		fragments.add(Fragment.instantiate(this, AccountNewAccountFragment.class.getName()));
		// The adapter must learn of the added page before setCurrentItem, or the pager still
		// counts the old number of pages.
		this.mPagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(2, true);
		getSupportActionBar().setTitle(R.string.neues_konto);
    }
    
    /**
     * Click handler bound from the layout, hence public with a View parameter; forwards to the
     * page at index 1.
     */
    public void check_data(View v)
    {
    	((AccountLoginFragment)fragments.get(1)).check_data();
    }
	public void password_remindme(View v)
	{
		((AccountVergessenFragment)fragments.get(2)).password_remindme();
	}
    public void delete_data(View v)
    {
    	((AccountLoginFragment)fragments.get(1)).delete_data();
    }

    /**
     * Same steps as openAccountSettings, but sets a literal title instead of the string resource.
     */
    public void new_account(View v)
    {
    	// switch to the new account panel
    	ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		fragments.add(Fragment.instantiate(this, AccountNewAccountFragment.class.getName()));
		this.mPagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(2, true);
		getSupportActionBar().setTitle("Neues Konto");
    }
    
    /**
     * Opens the forgotten-password page from the login page, at index 2 as new_account does.
     */
    public void password_vergessen(View v)
    {
    	ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		fragments.add(Fragment.instantiate(this, AccountVergessenFragment.class.getName()));
		this.mPagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(2, true);
		getSupportActionBar().setTitle(R.string.passwort_vergessen);
    }

    public void create_new_account(View v)
    {
    	((AccountNewAccountFragment)fragments.get(2)).create_new_account();
    }
    
    /**
     * Expects only page 0 to be present, so the login page becomes index 1.
     */
    public void config_account(View v)
    {
    	//switch to config account panel
    	ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		fragments.add(Fragment.instantiate(this, AccountLoginFragment.class.getName()));
		this.mPagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(1, true);
		getSupportActionBar().setTitle("Konto");
    }

    
    /**
     * Handler for the sync checkbox. Without a username, the sync options are never enabled.
     */
    public void sync_active(View v)
    {
    	// check if user data filled
    	if (SettingsHelper.setting_sUsername.length()==0){
    		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
            // Not cancelable, so one of the two buttons must be chosen. OK unchecks the box. Login
            // opens AccountActivity and leaves the box as it is.
            dialogbuilder.setCancelable(false)
                .setMessage(R.string.need_login)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    dialog.dismiss();
	                    Intent intent = new Intent(SyncsettingsNewActivity.this, AccountActivity.class);
	                    SyncsettingsNewActivity.this.startActivity(intent);
	                }
	            })
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        ((CheckBox)v).setChecked(false);
                    }
                })
                .show();
    	}else{
    		// get the CheckBox
    		boolean isEn = ((CompoundButton)v).isChecked();
    		// enable/disable other components
    		CheckBox checkbox = (CheckBox)findViewById(R.id.settings_autosync);
    		// With sync off, the dependent boxes are disabled and unchecked, so none can stay on
    		// without sync. Turning sync back on enables them but does not restore their former
    		// checks.
    		checkbox.setEnabled(isEn);
    		TextView txtv2 = (TextView)findViewById(R.id.settings_text_autosync);
    		TextView txtv3 = (TextView)findViewById(R.id.settings_text_show_notification);
    		TextView txtv4 = (TextView)findViewById(R.id.settings_text_sync_onlywlan);
    		if (isEn == false){
    			checkbox.setChecked(false);
        		// Opaque grey for inactive captions; black (0xff000000) below for active ones.
        		txtv2.setTextColor(0xff808080);
        		txtv3.setTextColor(0xff808080);
        		txtv4.setTextColor(0xff808080);
    		}else{
        		txtv2.setTextColor(Color.BLACK);
        		txtv3.setTextColor(Color.BLACK);
        		txtv4.setTextColor(Color.BLACK);
    		}
    		checkbox = (CheckBox)findViewById(R.id.settings_show_notification);
    		checkbox.setEnabled(isEn);
    		if (isEn == false){
    			checkbox.setChecked(false);
    		}
    		checkbox = (CheckBox)findViewById(R.id.settings_sync_onlywlan);
    		checkbox.setEnabled(isEn);
    		if (isEn == false){
    			checkbox.setChecked(false);
    		}
    	}
    }

	/**
	 * Once scrolling settles on page 0, every page after it is removed; once it settles on page 1,
	 * page 2 is removed. The adapter is detached around the removal so the pager does not keep showing the
	 * removed page; that puts the pager on page 0, so it is moved back to the login page.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// let's check if we need to recreate the first available tab
		if (state == ViewPager.SCROLL_STATE_IDLE){
			ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
			//if the first page is currently displayed we'd like to check if we have to create the 2nd empty page
			if ((pager.getCurrentItem()==0) && (fragments.size()>1)){
				//if the first page is currently displayed AND we have fragment 2 remove fragment 2 and any after it as they will be recreated
				pager.setAdapter(null);
				while (fragments.size()>1)
					fragments.remove(1);
				pager.setAdapter(this.mPagerAdapter);
			}else{
				if ((pager.getCurrentItem()==1) && (fragments.size()>2)){
					//if we have fragment 3 remove fragment 3 as this will be recreated
					pager.setAdapter(null);
					fragments.remove(2);
					pager.setAdapter(this.mPagerAdapter);			
					pager.setCurrentItem(1, false);
				}
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Titles for pages 1 and 2 carry two leading spaces. Any other position keeps the current
		// title.
		setActionbarTitleSize();
		// set the according title of the actionbar
		if (position==0){
			getSupportActionBar().setTitle(R.string.synchronisieren);
		}else{
			if (position==1){
				getSupportActionBar().setTitle("  Konto");
			}else{
				if (position==2){
					getSupportActionBar().setTitle("  Neues Konto");
				}
			}
		}
	}

	/*
     * show a MessageBox as context help for the Synchronisation
     * This can be called by click on infoicon at clicking on the caption of
     * a setting.
     */
    public void synchilfe1(View v){
    	// The four synchilfe handlers differ only in the string resource shown.
    	// requestWindowFeature must run before setContentView.
    	Dialog d = new Dialog(SyncsettingsNewActivity.this);
    	d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View infoView = li.inflate(R.layout.show_help_overlay, null);
    	// set a caption for this
    	((TextView)infoView.findViewById(R.id.infobox_caption)).setText(R.string.hinweis);
    	// set the message of the textview with the string resource
    	TextView messageTextview = (TextView)infoView.findViewById(R.id.infobox_text);
    	// The string resource holds HTML markup, so it is parsed rather than shown as plain text.
    	messageTextview.setText(Html.fromHtml(getString(R.string.synctext)));
        d.setContentView(infoView);
        // set the tag to enable "this"
        infoView.findViewById(R.id.button_ok).setTag(d);
        // we hide the ShowNeverButton
        infoView.findViewById(R.id.button_showNever).setVisibility(View.GONE);
        // we hide the ShowNevertTextButton
        infoView.findViewById(R.id.button_showNothing).setVisibility(View.GONE);
        // show the dialog
        d.show();    	
    }

    /*
     * show a MessageBox as context help for the Synchronisation
     * This can be called by click on infoicon at clicking on the caption of
     * a setting.
     */
    public void synchilfe2(View v){
    	Dialog d = new Dialog(SyncsettingsNewActivity.this);
    	d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View infoView = li.inflate(R.layout.show_help_overlay, null);
    	// set a caption for this
    	((TextView)infoView.findViewById(R.id.infobox_caption)).setText(R.string.hinweis);
    	// set the message of the textview with the string resource
    	TextView messageTextview = (TextView)infoView.findViewById(R.id.infobox_text);
    	// Help text for the WLAN-only option.
    	messageTextview.setText(Html.fromHtml(getString(R.string.onlywlantext)));
        d.setContentView(infoView);
        // set the tag to enable "this"
        infoView.findViewById(R.id.button_ok).setTag(d);
        // we hide the ShowNeverButton
        infoView.findViewById(R.id.button_showNever).setVisibility(View.GONE);
        // we hide the ShowNevertTextButton
        infoView.findViewById(R.id.button_showNothing).setVisibility(View.GONE);
        // show the dialog
        d.show();    	
    }

    /*
     * show a MessageBox as context help for the Synchronisation
     * This can be called by click on infoicon at clicking on the caption of
     * a setting.
     */
    public void synchilfe3(View v){
    	Dialog d = new Dialog(SyncsettingsNewActivity.this);
    	d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View infoView = li.inflate(R.layout.show_help_overlay, null);
    	// set a caption for this
    	((TextView)infoView.findViewById(R.id.infobox_caption)).setText(R.string.hinweis);
    	// set the message of the textview with the string resource
    	TextView messageTextview = (TextView)infoView.findViewById(R.id.infobox_text);
    	// Help text for automatic synchronisation.
    	messageTextview.setText(Html.fromHtml(getString(R.string.syncautomatictext)));
        d.setContentView(infoView);
        // set the tag to enable "this"
        infoView.findViewById(R.id.button_ok).setTag(d);
        // we hide the ShowNeverButton
        infoView.findViewById(R.id.button_showNever).setVisibility(View.GONE);
        // we hide the ShowNevertTextButton
        infoView.findViewById(R.id.button_showNothing).setVisibility(View.GONE);
        // show the dialog
        d.show();    	
    }

    /*
     * show a MessageBox as context help for the Synchronisation
     * This can be called by click on infoicon at clicking on the caption of
     * a setting.
     */
    public void synchilfe4(View v){
    	Dialog d = new Dialog(SyncsettingsNewActivity.this);
    	d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View infoView = li.inflate(R.layout.show_help_overlay, null);
    	// set a caption for this
    	((TextView)infoView.findViewById(R.id.infobox_caption)).setText(R.string.hinweis);
    	// set the message of the textview with the string resource
    	TextView messageTextview = (TextView)infoView.findViewById(R.id.infobox_text);
    	// Help text for the sync notification.
    	messageTextview.setText(Html.fromHtml(getString(R.string.syncnotifytext)));
        d.setContentView(infoView);
        // set the tag to enable "this"
        infoView.findViewById(R.id.button_ok).setTag(d);
        // we hide the ShowNeverButton
        infoView.findViewById(R.id.button_showNever).setVisibility(View.GONE);
        // we hide the ShowNevertTextButton
        infoView.findViewById(R.id.button_showNothing).setVisibility(View.GONE);
        // show the dialog
        d.show();    	
    }

}
