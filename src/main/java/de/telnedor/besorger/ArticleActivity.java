/*
 * Hosts a pager of article lists that starts with three tabs (all articles, a list built with
 * category id 16, and the theme list) and grows deeper pages when a theme or its edit view is
 * opened. The fragments vector feeds the pager. openThemenArtikel and openEditThemenArtikel push a
 * copy of it onto oldFragments, insert a fragment after the current page, attach a new adapter and
 * scroll there. onPageSelected and onCreateOptionsMenu both choose the action bar setup and the
 * menu by checking the current fragment's type first and its position second. Typing in the search
 * field drives onTextChanged, and the search image button opens article details prefilled with the
 * typed text.
 */
package de.telnedor.besorger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategory;
import de.telnedor.persistence.DatabaseAccess;

import java.util.List;
import java.util.Vector;

/**
 * Acts as TextWatcher for the search field and as click listener for the search image button, so
 * both callbacks below depend on which page is current.
 */
public class ArticleActivity extends AbstractBesorgerActivity implements TextWatcher, View.OnClickListener {

    /**
     * Static, so it is shared by every instance and outlives the activity. initialisePaging
     * scrolls to it, and onCreate resets it to 0, so a value set before launch applies to one
     * creation only.
     */
    public static int startTab = 0;
    /**
     * The theme opened at page 3. openThemenArtikel sets it, and the page 3 and 4 captions, menu
     * actions and the new-article button read it, so it is null until a theme has been opened.
     */
    BuyCategory buycat;

    @Override
    public void initialisePaging() {
        // Pages are built only once. Later calls that find fragments already filled keep the
        // existing pager untouched.
        if (fragments == null || fragments.size() <= 0) {
            this.fragments = new Vector<Fragment>();
            fragments.add((AbstractBesorgerListFragment) Fragment.instantiate(this, SearchFragment.class.getName()));
            Bundle extras = new Bundle();
            // The second tab is another SearchFragment given buycatid 16, the same id that the
            // Favoriten branches below pass to showArticleDetails and openEditThemenArtikel.
            extras.putInt("buycatid", 16);
            fragments.add((AbstractBesorgerListFragment) Fragment.instantiate(this, SearchFragment.class.getName(), extras));
            fragments.add((AbstractBesorgerListFragment) Fragment.instantiate(this, ThemenListeFragment.class.getName()));

            ((TextView) findViewById(R.id.fragment1text)).setText(R.string.alle);
            ((TextView) findViewById(R.id.fragment2text)).setText(R.string.favoriten);
            ((TextView) findViewById(R.id.fragment3text)).setText(R.string.themen);

            // Shows the second divider and the third tab label, which this three-tab setup uses.
            findViewById(R.id.splitview2).setVisibility(View.VISIBLE);
            findViewById(R.id.fragment3text).setVisibility(View.VISIBLE);

            findViewById(R.id.sucheEditImg).setOnClickListener(this);

            this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager());

            ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
            // The pager is detached from any previous adapter before the new one is attached, the
            // same pattern used when pages are inserted.
            pager.setAdapter(null);
            pager.setAdapter(this.mPagerAdapter);
            pager.setOnPageChangeListener(this);
            // false jumps without animation, so the start tab appears directly.
            pager.setCurrentItem(startTab, false);
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainCaption = getString(R.string.artikel);

        // The introduction help is offered only when the activity starts on the first tab.
        if (startTab == 0)
            showHelpBox("Einführung", this.getResources().getString(R.string.hilfe_app_alleartikel), "hilfe_app_alleartikel", true);
        startTab = 0;

        addSearchTextListener(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
        MenuInflater inflater = getMenuInflater();

        // Type is tested before position because detail, image and suggestion pages can sit at any
        // index once pages are inserted. Only when none of them matches does the position select
        // the tab menu.
        if (fragments.get(pager.getCurrentItem()) instanceof ArticleDetailFragment) {
            ArticleDetailFragment adf = (ArticleDetailFragment) fragments.get(pager.getCurrentItem());
            if (adf.inFav)
                inflater.inflate(R.menu.menu_articledetails_isfav, menu);
            else
                inflater.inflate(R.menu.menu_articledetails, menu);
        } else if (fragments.get(pager.getCurrentItem()) instanceof ImageEditFragment) {
            ImageEditFragment ief = (ImageEditFragment) fragments.get(pager.getCurrentItem());
            if (ief.hasImage)
                inflater.inflate(R.menu.menu_edit_image, menu);
        } else if (fragments.get(pager.getCurrentItem()) instanceof SearchFragment && ((SearchFragment) fragments.get(pager.getCurrentItem())).vorschlagEdit)
            inflater.inflate(R.menu.menu_vorschlag, menu);
        else if (pager.getCurrentItem() == 0) //Tab: Alle
            inflater.inflate(R.menu.menu_neuer_artikel, menu);
        else if (pager.getCurrentItem() == 1) //Tab: Favoriten
            inflater.inflate(R.menu.menu_favoriten, menu);
        else if (pager.getCurrentItem() == 2) { //Tab: Themen
            // Index 2 holds the theme list unless openEditThemenArtikel was called from page 1.
            // That call removes everything after index 1 and puts the edit fragment at index 2,
            // which then gets the edit menu.
            if (fragments.get(2) instanceof ThemenListeFragment)
                inflater.inflate(R.menu.menu_themen, menu); //Themen
            else
                inflater.inflate(R.menu.menu_favoriten_bearbeiten, menu); //Bearbeiten
        } else if (pager.getCurrentItem() == 3) //Artikel in einem Thema
            inflater.inflate(R.menu.menu_artikelthemen, menu);
        else if (pager.getCurrentItem() == 4) //Thema bearbeiten
            inflater.inflate(R.menu.menu_themabearbeiten, menu);

        // Returning true shows the inflated menu, which stays empty when an image page has no
        // image.
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // Uses the same order of checks as onCreateOptionsMenu. Each branch decides whether the
        // search field shows and whether the action bar uses list navigation, the custom view or a
        // plain title.
        if (fragments.get(position) instanceof ArticleDetailFragment) {
            findViewById(R.id.sucheEditTextLayout).setVisibility(View.GONE);
            // Detail and edit pages use standard navigation with the custom view. Tabs 0 and 1
            // switch to list navigation.
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // With the mask TITLE|CUSTOM, this turns the custom view on and the title off. The
            // other branches pass 0 to hide both, or TITLE to show only the title.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            setFertigBtn(false, "");
        } else if (fragments.get(position) instanceof ImageEditFragment) {
            findViewById(R.id.sucheEditTextLayout).setVisibility(View.GONE);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            setFertigBtn(false, "");
        } else if (fragments.get(position) instanceof SearchFragment && ((SearchFragment) fragments.get(position)).vorschlagEdit) {
            findViewById(R.id.sucheEditTextLayout).setVisibility(View.VISIBLE);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            setFertigBtn(true, "");
        } else {

            //Alle
            if (position == 0) {
                // The two top tabs use list navigation. mainCaption is changed before adapt is
                // notified, so the redraw picks up the new caption.
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                mainCaption = getString(R.string.artikel);
                adapt.notifyDataSetChanged();
                findViewById(R.id.sucheEditTextLayout).setVisibility(View.GONE);
            }

            //Favorites
            if (position == 1) {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                mainCaption = getString(R.string.favoriten);
                adapt.notifyDataSetChanged();
                findViewById(R.id.sucheEditTextLayout).setVisibility(View.GONE);
            }

            //Themen
            if (position == 2) {
                // Same test as the menu. The theme list shows its help and a plain title. An edit
                // fragment inserted at index 2 instead gets the custom view and a visible search
                // field.
                if (fragments.get(position) instanceof ThemenListeFragment) {
                    showHelpBox("Einführung", this.getResources().getString(R.string.hilfe_app_themen), "hilfe_app_themen", true);
                    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    getSupportActionBar().setTitle(R.string.themen);
                    setActionbarTitleSize();
                    findViewById(R.id.sucheEditTextLayout).setVisibility(View.GONE);
                } else {
                    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    setFertigBtn(false, "");
                    findViewById(R.id.sucheEditTextLayout).setVisibility(View.VISIBLE);
                }
            }

            //Artikel in einem bestimmten Thema
            if (position == 3) {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                // buycat was set by openThemenArtikel before page 3 existed, and its name becomes
                // both the caption and the done button text.
                mainCaption = buycat.name;
                adapt.notifyDataSetChanged();
                findViewById(R.id.sucheEditTextLayout).setVisibility(View.GONE);
                setFertigBtn(true, buycat.name);
            }

            //Artikel in neuem Thema auswählen
            if (position == 4) {
                // Page 4 is the edit fragment that openEditThemenArtikel inserts when called from
                // page 3. The search field stays visible so the user can filter articles while
                // toggling them.
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                setFertigBtn(false, getString(R.string.bearbeiten));
                findViewById(R.id.sucheEditTextLayout).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);

        // ret starts true, so every branch handled here reports the item as consumed. action_edit
        // and unknown items take the base class's result.
        boolean ret = true;
        if (item.getItemId() == R.id.action_edit) {
            ret = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_suche) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_new_article) {
            //Alle
            if (pager.getCurrentItem() == 0) {
                // The second argument is the category for the new article: 0 on the all tab, 16 on
                // the second tab, and the open theme's id on pages 3 and 4. On page 2 nothing
                // happens.
                showArticleDetails(0, 0);
            } else if (pager.getCurrentItem() == 1) { //Favoriten
                showArticleDetails(0, 16);
            } else if (pager.getCurrentItem() == 3 || pager.getCurrentItem() == 4) { //In einem bestimmten thema
                showArticleDetails(0, buycat.id);
            }
        } else if (item.getItemId() == R.id.action_edit_articles) {

            // The two checks are independent, but the current item can match at most one of them.
            if (pager.getCurrentItem() == 1) { //Favoriten
                openEditThemenArtikel("Favoriten", 16);
            }

            if (pager.getCurrentItem() == 3) { //Artikel in einem Thema
                openEditThemenArtikel(buycat.name, buycat.id);
            }

        } else if (item.getItemId() == R.id.action_new_buycat) {
            neuesThema();
        } else if (item.getItemId() == R.id.action_add_all) {
            addAll();
        } else if (item.getItemId() == R.id.action_rename) {
            renameThema();
        } else if (item.getItemId() == R.id.action_deleteThema) {
            deleteThema();
        } else if (item.getItemId() == R.id.action_new_favorit) {
            showArticleDetails(0, 16);
        } else ret = super.onOptionsItemSelected(item);

        return ret;
    }

    /**
     * Asks for confirmation, then adds each article of the current list that is not yet on the
     * shopping list, and reloads that list.
     */
    void addAll() {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
        dialogbuilder.setTitle(R.string.alle_artikel_zur_einkaufsliste);
        dialogbuilder.setMessage(R.string.moechten_sie_alle_artikel_zu_ihrer_einkaufsliste_hinzufuegen)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        List<Article> articles;

                        // With fewer than four pages no theme page is open, so the second tab's
                        // list is used. Otherwise index 3 is taken as the theme's SearchFragment.
                        // Example: openThemenArtikel from page 2 gives four pages with the theme
                        // list at index 3. openEditThemenArtikel from page 1 gives three pages, so
                        // index 1 is used.
                        if (fragments.size() < 4) {
                            articles = ((SearchFragment) fragments.get(1)).artList;
                            AnalyticsHelper.trackEvent("AllesAufListe", "Favoriten", "Favoriten", 0, ArticleActivity.this);
                        } else {
                            articles = ((SearchFragment) fragments.get(3)).artList;
                            // The theme name is looked up from the fragment's thema id only to
                            // label the tracking event.
                            String bcname = DatabaseAccess.getBuycatName(((SearchFragment) fragments.get(3)).thema, ArticleActivity.this);
                            AnalyticsHelper.trackEvent("AllesAufListe", bcname, bcname, 0, ArticleActivity.this);
                        }

                        // Articles that already have a shopping list entry are skipped, so
                        // repeating the action inserts no second entry.
                        for (int i = 0; i < articles.size(); i++) {
                            if (articles.get(i).getExistingShoppingListEntry(ArticleActivity.this) == null)
                                articles.get(i).toShlEntry().insert(ArticleActivity.this);
                        }

                        // Reloads the same fragment whose list was read, so its rows reflect the
                        // new entries.
                        if (fragments.size() < 4)
                            ((SearchFragment) fragments.get(1)).reload();
                        else
                            ((SearchFragment) fragments.get(3)).reload();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    void deleteThema() {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
        dialogbuilder.setTitle(R.string.delete_theme);
        dialogbuilder.setMessage(R.string.moechten_sie_dieses_thema_loeschen)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Runs in this order: delete the open theme, call onBackPressed, then
                        // reload the fragment at index 3.
                        buycat.delete(ArticleActivity.this);
                        ArticleActivity.this.onBackPressed();
                        ((SearchFragment) fragments.get(3)).reload();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    void renameThema() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View textEntryView = inflater.inflate(R.layout.category_new, null);

        final EditText et = (EditText) textEntryView.findViewById(R.id.category_edit);
        // Prefilled with mainCaption, which onPageSelected sets to the open theme's name on page
        // 3.
        et.setText(mainCaption);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.thema_umbenennen)
                .setView(textEntryView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = et.getText().toString();
                        // Blank or whitespace-only input returns without saving, and the button
                        // still closes the dialog.
                        if (name.trim().length() == 0)
                            return;
                        // Only the first character is uppercased, for example "fruit" becomes
                        // "Fruit". The trim applied only to the check, so a leading space stays
                        // and nothing gets capitalised.
                        name = name.substring(0, 1).toUpperCase() + name.substring(1);
                        buycat.name = name;
                        buycat.update(ArticleActivity.this);

                        ((ThemenListeFragment)fragments.get(2)).loadData();

                        // Caption and done button are updated here directly, because
                        // onPageSelected sets them only when page 3 is selected again.
                        mainCaption = name;
                        setFertigBtn(true, name);
                        return;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dialog.show();
    }

    void neuesThema() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View textEntryView = inflater.inflate(R.layout.category_new, null);

        final EditText et = (EditText) textEntryView.findViewById(R.id.category_edit);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.neues_thema_erstellen)
                .setView(textEntryView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = et.getText().toString();
                        if (name.trim().length() == 0)
                            return;
                        // Same blank check and first-letter capitalisation as renameThema.
                        name = name.substring(0, 1).toUpperCase() + name.substring(1);
                        // A local BuyCategory, separate from the buycat field, so creating a theme
                        // leaves the open theme unchanged.
                        BuyCategory buycat = new BuyCategory();
                        buycat.name = name;
                        // After the insert, the theme list at index 2 reloads so the new theme
                        // appears.
                        buycat.insert(ArticleActivity.this);

                        ((ThemenListeFragment)fragments.get(2)).loadData();
                        return;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dialog.show();
    }


    /**
     * Inserts a SearchFragment for the given theme directly after the current page, hides the tab
     * bar and scrolls to the new page.
     */
    public void openThemenArtikel(BuyCategory buycat) {
        this.currentActivityState = 1;

        final ViewPager pager = (ViewPager) this.findViewById(R.id.viewpager);
        final int pagerItem = pager.getCurrentItem();
        // The adapter is detached while fragments is changed and a new one is attached afterwards,
        // so the pager is not bound during the change.
        pager.setAdapter(null);

        // A copy of the page list as it was before the insert goes onto the oldFragments stack.
        this.oldFragments.push(new Vector<Fragment>(fragments));

        this.buycat = buycat;

        Bundle extras = new Bundle();
        extras.putInt("buycatid", buycat.id);
        extras.putString("buycatname", buycat.name);
        extras.putBoolean("hideTabbar", true);
        // Pages after the current one are kept and shifted back. Example: from page 2 of [all,
        // second, themes], the list becomes [all, second, themes, theme articles].
        fragments.add(pagerItem + 1, (AbstractBesorgerListFragment) Fragment.instantiate(this, SearchFragment.class.getName(), extras));

        this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
        pager.setAdapter(this.mPagerAdapter);

        System.out.println("mache unsichtbar");
        // Inserted pages have no tab, so the bar is hidden, and the fragment also receives
        // hideTabbar.
        findViewById(R.id.tabbar).setVisibility(View.GONE);

        // The flag is true only around the jump back to the unchanged current page, so that
        // re-selection after the adapter swap is not tracked as a page view.
        this.dontTrackNextPageView = true;
        pager.setCurrentItem(pagerItem, false);
        this.dontTrackNextPageView = false;

        // The animated scroll is posted so it runs after the pager has taken the new adapter.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(pagerItem + 1, true);
            }
        });
    }

    public void openEditThemenArtikel(String name, int themaId) {
        this.currentActivityState = 1;

        TextView txtvsuche = (TextView) findViewById(R.id.sucheEditText);
        // The listeners ignore the clearing, so emptying the field does not start a search on the
        // old page.
        txtvsuche.removeTextChangedListener(this);
        clearSearchField();
        txtvsuche.addTextChangedListener(this);

        final ViewPager pager = (ViewPager) this.findViewById(R.id.viewpager);
        final int pagerItem = pager.getCurrentItem();
        pager.setAdapter(null);

        this.oldFragments.push(new Vector<Fragment>(fragments));
        // Unlike openThemenArtikel, every page after the current one is dropped first, so the edit
        // page ends up last. Example: from page 1, the themes page at index 2 goes and the edit
        // fragment takes index 2.
        while (fragments.size() > pagerItem + 1)
            fragments.remove(pagerItem + 1);

        Bundle extras = new Bundle();
        extras.putInt("buycatid", themaId);
        extras.putString("buycatname", name);
        extras.putBoolean("hideTabbar", true);

        fragments.add(pagerItem + 1, (AbstractBesorgerListFragment) Fragment.instantiate(this, ArticleEditFragment.class.getName(), extras));

        this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
        pager.setAdapter(this.mPagerAdapter);

        System.out.println("mache unsichtbar");
        findViewById(R.id.tabbar).setVisibility(View.GONE);

        this.dontTrackNextPageView = true;
        pager.setCurrentItem(pagerItem, false);
        this.dontTrackNextPageView = false;

        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(pagerItem + 1, true);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ignoreTextChange lets text set by code skip the search. The current page is cast to
        // SearchFragment, so this relies on the field being editable only on SearchFragment pages.
        if (!ignoreTextChange) {
            String suchstr = s.toString().trim();

            ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
            ((SearchFragment) fragments.get(pager.getCurrentItem())).search(suchstr);

        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        EditText searchText = ((EditText) findViewById(R.id.sucheEditText));
        int artid = 0;

        // If the first hit in the all-articles list matches the typed text ignoring case, its id
        // is passed so that article opens. Otherwise the id stays 0 and only the typed text goes
        // along.
        if (((SearchFragment) fragments.get(0)).artList.size() > 0)
            if (((SearchFragment) fragments.get(0)).artList.get(0).name.equalsIgnoreCase(searchText.getText().toString()))
                artid = ((SearchFragment) fragments.get(0)).artList.get(0).id;

        ViewPager pager = (ViewPager) this.findViewById(R.id.viewpager);
        //Alle
        if (pager.getCurrentItem() == 0) {
            // The category follows the same mapping as action_new_article: 0, 16 or the open
            // theme's id, and page 2 does nothing.
            showArticleDetails(artid, 0, searchText.getText().toString());
        } else if (pager.getCurrentItem() == 1) { //Favoriten
            showArticleDetails(artid, 16, searchText.getText().toString());
        } else if (pager.getCurrentItem() == 3 || pager.getCurrentItem() == 4) { //In einem bestimmten thema
            showArticleDetails(artid, buycat.id, searchText.getText().toString());
        }
    }
}
