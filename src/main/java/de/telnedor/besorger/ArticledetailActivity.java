/*
 * Shows one shopping article in a form, either empty for adding (mode 0) or filled from the
 * database for editing (any other mode), and writes the result back when the save button calls
 * saave. onCreate reads the intent extras and loads units, vendors and categories into the lists
 * behind the spinners and the store field. In edit mode it also fills the fields from the Article
 * row and from its ShoppingList row that is not in the cart. The favourite button and the quantity
 * controls keep their state in isInFav and amount, which saave reads to create or update Article,
 * Vendor, BuyCategoryXArticle and ShoppingList rows. saave returns the article id and amount to
 * the caller as the activity result.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.Category;
import de.telnedor.models.Currency;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.models.Vendor;
import de.telnedor.persistence.ButtonLoader;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen keeps its state in plain fields that onCreate sets from the intent and the database,
 * the click handlers change, and saave reads. Nothing is saved into the instance state bundle, so
 * a recreated activity starts again from the intent extras.
 */
public class ArticledetailActivity extends Activity {

    private EditText nameEdit;
    private EditText priceEdit;
    private Spinner categorySpinner;
    private Spinner unitSpinner;
    private EditText notesEdit;
    private AutoCompleteTextView storeEdit;
    private EditText amountEdit;
    private LinearLayout amountLayout;
    private CheckBox amountCheck;
    private ImageView amountUp;
    private ImageView amountDown;
    private TextView amountHeader;

    /**
     * Units offered in the unit spinner, in query order, without the ids that getUnits excludes. A
     * spinner position indexes this list.
     */
    private List<Unit> units = new ArrayList<Unit>();
    /**
     * Categories that are not deleted and have an id of 0 or more, sorted by ordering. The
     * category spinner's position indexes this list directly, both when selecting in onCreate and
     * when saave reads the chosen id.
     */
    private List<Category> categories;
    /**
     * Every vendor row, used as the store field's suggestions and by saave to decide whether the
     * typed store is new.
     */
    private List<Vendor> stores = new ArrayList<Vendor>();

    private int activity_mode = 0; // 0 = add, 1 = update
    private int write_db = 0; // 0 = nein, 1 = ja
    private int article_id = 0;
    /**
     * Chosen quantity: -1 means no quantity is set, and 0 or more means the quantity box is
     * checked. saave uses this sign to decide whether to create or delete the list row, and it is
     * also returned to the caller as new_amount.
     */
    private int amount = -1;
    /**
     * -1000 means no buycategory extra was passed. Any other value makes saave link a newly added
     * article to that category.
     */
    private int buyCategoryId = -1000;
    /**
     * Set in edit mode when a ShoppingList row with isInCart = 0 exists for the article when the
     * screen loads. saave compares it with amount to decide between creating and deleting that
     * row.
     */
    private boolean isInCart = false;

    /**
     * True when no active link with catid 16 exists, so the button offers "Favorit +". A click
     * then adds the link (in add mode saave does, once the article exists) and flips the flag to
     * false.
     */
    private boolean isInFav;


    /**
     * Page name sent to analytics in onResume.
     */
    String TAG = "Artikeldetails";

    /**
     * Does nothing when the without-ads setting is on. Otherwise SettingsHelper loads the ad into
     * this activity.
     */
    private void showAdMobAd() {
        if (SettingsHelper.getWithOutAds(this)) {
            return;
        }
        SettingsHelper.getAdMobAd(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, including the ones inside
        // initTabbar and initButtons.
        this.setContentView(R.layout.articledetails_anzeigen);

        initTabbar();


        TextView tv = (TextView) findViewById(R.id.header_text);
        tv.setText("Artikeldetails");

        nameEdit = (EditText) findViewById(R.id.articledetails_text_name);
        priceEdit = (EditText) findViewById(R.id.articledetails_text_price);
        categorySpinner = (Spinner) findViewById(R.id.articledetails_spinner_type);
        unitSpinner = (Spinner) findViewById(R.id.articledetails_spinner_unit);
        notesEdit = (EditText) findViewById(R.id.articledetails_text_notes);
        storeEdit = (AutoCompleteTextView) findViewById(R.id.articledetails_text_store);
        amountEdit = (EditText) findViewById(R.id.articledetails_edit_amount);
        amountLayout = (LinearLayout) findViewById(R.id.articledetails_layout_amount);
        amountCheck = (CheckBox) findViewById(R.id.articledetails_check_amount);
        amountHeader = (TextView) findViewById(R.id.articledetails_text_amountheader);
        amountUp = (ImageView) findViewById(R.id.articledetails_button_up);
        amountDown = (ImageView) findViewById(R.id.articledetails_button_down);

        // Missing extras keep the field defaults: article 0, add mode, no list write and no buy
        // category.
        Bundle parameter = getIntent().getExtras();

        if (parameter != null && parameter.containsKey("article_id")) {
            article_id = parameter.getInt("article_id");
        }

        if (parameter != null && parameter.containsKey("mode")) {
            activity_mode = parameter.getInt("mode");
        }

        if (parameter != null && parameter.containsKey("write_db")) {
            write_db = parameter.getInt("write_db");
        }

        if (parameter != null && parameter.containsKey("buycategory")) {
            buyCategoryId = parameter.getInt("buycategory");
        }

        // Starts with no quantity. In edit mode the ShoppingList lookup below may replace this
        // value.
        amount = -1;

        // Runs after article_id is read, because the favourite lookup in initButtons queries by
        // that id.
        initButtons();


        // Units and stores are loaded before their adapters are built, since both adapters take
        // these lists.
        getUnits();
        getStores();


        ArrayAdapter<Vendor> stores_adapter = new ArrayAdapter<Vendor>(this, android.R.layout.simple_dropdown_item_1line, stores);
        storeEdit.setAdapter(stores_adapter);

        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this);

        categories = new ArrayList<Category>();
        try {
            Dao<Category, Integer> categoryDao = dh.getDao(Category.class);

            QueryBuilder<Category, Integer> queryBuilder = categoryDao.queryBuilder();
            queryBuilder.where().ge("id", 0).and().eq("isDeleted", false);
            queryBuilder.orderBy("ordering", true);

            categories.addAll(categoryDao.query(queryBuilder.prepare()));
        } catch (SQLException e2) {
            e2.printStackTrace();
        }

        // Category adapter built directly on the categories list. getItem returns null, so callers
        // work with positions and categories.get instead of getSelectedItem.
        BaseAdapter spinneradapter = new BaseAdapter() {


            @Override
            public int getCount() {
                return categories.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A new row is inflated on every call and convertView is ignored.
                LinearLayout lin = (LinearLayout) getLayoutInflater().inflate(R.layout.spinner_item, null);

                ImageView imageview = (ImageView) lin.findViewById(R.id.imageView1);

                imageview.setVisibility(View.VISIBLE);

                Category cat = categories.get(position);
                System.out.println(cat.getName() + " " + cat.getImage());
                if (cat.getImage() != null) {
                    // Looks up a drawable whose name is the category's image text. getIdentifier
                    // returns 0 when no drawable has that name, and that case is logged.
                    int resId = getResources().getIdentifier(cat.getImage(), "drawable", getApplicationContext().getPackageName());
                    if (0 == resId) {
                        Log.e("CategoryAdapter", "No resource-id was found under: " + cat.getImage());
                    }
                    imageview.setImageResource(resId);
                }

                TextView nameView = (TextView) lin.findViewById(R.id.category_name);
                nameView.setText(cat.getName());

                return lin;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                LinearLayout lin;

                // Unlike getView, the dropdown reuses convertView when the spinner hands one in.
                if (convertView == null) {
                    lin = (LinearLayout) getLayoutInflater().inflate(R.layout.spinner_item_dropdown, null);
                } else {
                    lin = (LinearLayout) convertView;
                }

                ImageView imageview = (ImageView) lin.findViewById(R.id.imageView1);

                imageview.setVisibility(View.VISIBLE);

                Category cat = categories.get(position);
                System.out.println(cat.getName() + " " + cat.getImage());
                if (cat.getImage() != null) {
                    int resId = getResources().getIdentifier(cat.getImage(), "drawable", getApplicationContext().getPackageName());
                    if (0 == resId) {
                        Log.e("CategoryAdapter", "No resource-id was found under: " + cat.getImage());
                    }
                    imageview.setImageResource(resId);
                }

                TextView nameView = (TextView) lin.findViewById(R.id.category_name);
                nameView.setText(cat.getName());

                return lin;
            }


        };

        categorySpinner.setAdapter(spinneradapter);

        // Unit names are shown with two leading spaces. saave trims the selected text before
        // matching it against unit names.
        ArrayAdapter<String> units_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.category_name);
        for (int i = 0; i < units.size(); i++) {
            units_adapter.add("  " + units.get(i).getName());
        }
        units_adapter.notifyDataSetChanged();
        units_adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        unitSpinner.setAdapter(units_adapter);

        int category_id = 0;
        int unitpos = 0;

        // Edit mode: show the quantity section and fill every field from the stored article.
        if (activity_mode != 0) {
            nameEdit.setEnabled(true);
            unitSpinner.setEnabled(true);

            amountEdit.setVisibility(View.VISIBLE);
            amountUp.setVisibility(View.VISIBLE);
            amountDown.setVisibility(View.VISIBLE);

            amountLayout.setVisibility(View.VISIBLE);
            amountHeader.setVisibility(View.VISIBLE);

            try {
                Dao<Article, Integer> articleDao = dh.getDao(Article.class);
                QueryBuilder<Article, Integer> queryBuilder = articleDao.queryBuilder();
                queryBuilder.where().idEq(article_id);
                List<Article> articleList = articleDao.query(queryBuilder.prepare());

                if (articleList.size() > 0) {

                    nameEdit.setText(articleList.get(0).getName());

                    // A price of 0 shows as an empty field. Other prices get two decimals in the
                    // default locale's format, without grouping, so saving reads them back.
                    if (articleList.get(0).getPrice() == 0) {
                        priceEdit.setText("");
                    } else {
                        DecimalFormat formatter = new DecimalFormat("0.00");

                        String s = formatter.format(articleList.get(0).getPrice());
                        priceEdit.setText(s);
                    }


                    // If no article row matches, category_id and unitpos stay 0, so both spinners
                    // select their first entry.
                    category_id = articleList.get(0).getCategory();
                    int unit_id = articleList.get(0).getUnit();

                    // Picks the last unit whose id matches. When none matches, the position stays
                    // 0.
                    for (int j = 0; j < units.size(); j++) {
                        if (units.get(j).getId() == unit_id) {
                            unitpos = j;
                        }
                    }

                    // A null note, or one holding the literal text "null", shows as an empty
                    // field. The store field below follows the same rule.
                    if (articleList.get(0).getNote() == null || articleList.get(0).getNote().trim().equals("null")) {
                        notesEdit.setText("");
                    } else {
                        notesEdit.setText(articleList.get(0).getNote());
                    }

                    if (articleList.get(0).getStore() == null || articleList.get(0).getStore().trim().equals("null")) {
                        storeEdit.setText("");
                    } else {
                        storeEdit.setText(articleList.get(0).getStore());
                    }


                    Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);

                    QueryBuilder<ShoppingList, Integer> queryBuilderS = shoppingDao.queryBuilder();
                    // Only rows still on the list (isInCart = 0) count. If several exist, the
                    // first returned row decides the quantity shown.
                    queryBuilderS.where().eq("articleId", article_id).and().eq("isInCart", 0);
                    List<ShoppingList> shoppingList = shoppingDao.query(queryBuilderS.prepare());

                    if (shoppingList.size() > 0) {

                        // A stored amount of 0 still checks the box, with an empty field and
                        // amount 0. It is never shown as "0".
                        if (shoppingList.get(0).getAmount() == 0) {
                            amountCheck.setChecked(true);
                            amountEdit.setText("");
                            amount = 0;
                        } else {
                            amountCheck.setChecked(true);
                            DecimalFormat formatter = new DecimalFormat("0");
                            // Whole amounts show without decimals, others with two, and without
                            // grouping. For example, 3.0 shows "3", 1000.0 "1000" and 1.5 shows
                            // "1.50". The amount field keeps only the int part, so 2.5 stores 2.
                            if ((shoppingList.get(0).getAmount() - (int) shoppingList.get(0).getAmount()) > 0) {
                                formatter = new DecimalFormat("0.00");
                            }

                            String s = formatter.format(shoppingList.get(0).getAmount());
                            amountEdit.setText(s);
                            amount = (int) shoppingList.get(0).getAmount();
                        }

                        isInCart = true;

                    } else {
                        // No list row: the box is unchecked, the quantity controls are hidden and
                        // amount is -1, so saave will only create a row if the user checks the
                        // box.
                        amountCheck.setChecked(false);
                        amountEdit.setVisibility(View.GONE);
                        amountUp.setVisibility(View.GONE);
                        amountDown.setVisibility(View.GONE);

                        isInCart = false;
                        amount = -1;
                    }


                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            int catpos = 0;

            // Same last-match rule as the unit lookup. An unknown category falls back to position
            // 0.
            for (int j = 0; j < categories.size(); j++) {
                if (categories.get(j).getId() == category_id) {
                    catpos = j;
                }
            }

            categorySpinner.setSelection(catpos);
            unitSpinner.setSelection(unitpos);

            // Registered only in edit mode, after setChecked above, so loading the stored state
            // does not reset amount. Checking sets amount to 0 with an empty field. Unchecking
            // sets it to -1.
            amountCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        amount = 0;
                        amountEdit.setVisibility(View.VISIBLE);
                        amountEdit.setText("");
                        amountUp.setVisibility(View.VISIBLE);
                        amountDown.setVisibility(View.VISIBLE);
                    } else {
                        amount = -1;
                        amountEdit.setVisibility(View.GONE);
                        amountEdit.setText("");
                        amountUp.setVisibility(View.GONE);
                        amountDown.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            // Add mode: empty fields, first category and unit, and no quantity section. The
            // quantity listener is not registered here, so amount stays -1.
            nameEdit.setText("");
            nameEdit.setEnabled(true);
            unitSpinner.setEnabled(true);

            categorySpinner.setSelection(0);
            unitSpinner.setSelection(0);

            priceEdit.setText("");
            notesEdit.setText("");
            storeEdit.setText("");

            amountCheck.setChecked(false);
            amountLayout.setVisibility(View.GONE);
            amountHeader.setVisibility(View.GONE);

            isInCart = false;
        }

        final View activityRootView = findViewById(R.id.activityRoot);
        ViewTreeObserver vto = activityRootView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {

                // Hide tab bar and ad while the soft keyboard takes up the screen
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                final View tabbar = findViewById(R.id.tabbar);
                final View adview = findViewById(R.id.adLayout);

                // Returning false cancels the current frame so it is drawn again with the new
                // visibility. When nothing changes, returning true lets drawing go ahead, which
                // keeps this listener from looping.
                if (heightDiff > 100) {
                    if (tabbar.getVisibility() != View.GONE) {
                        tabbar.setVisibility(View.GONE);
                        adview.setVisibility(View.GONE);
                    } else {
                        return true;
                    }
                } else {
                    if (tabbar.getVisibility() != View.VISIBLE) {
                        tabbar.setVisibility(View.VISIBLE);
                        adview.setVisibility(View.VISIBLE);
                    } else {
                        return true;
                    }
                }

                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        // Static flag that this activity's quit menu entry sets. Each activity that resumes while
        // it is set finishes itself.
        if (StartActivity.shouldFinish) {
            super.onResume();
            finish();
        } else {
            // With ads disabled, the ad view is removed. Otherwise an ad is requested.
            if (SettingsHelper.getWithOutAds(this)) {
                SettingsHelper.removeAd(this);
            } else {
                showAdMobAd();
            }
            AnalyticsHelper.trackPage(TAG, getApplicationContext());
            // Keeps the soft keyboard closed when the screen appears.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


            TextView txtv = (TextView) findViewById(R.id.articledetails_text_pricelabel);
            // The price label shows the selected currency from Currency.values, indexed by the
            // current currency setting, followed by " je".
            txtv.setText(Currency.values[SettingsHelper.setting_currency] + " je");


            super.onResume();
        }
    }

    /**
     * Adds one to the whole number in the field. An empty field counts as 0, so the first tap
     * shows 1. Text that is not an int, such as "1.50", fails to parse and also counts as 0. For
     * example, "4" becomes 5 and updates both amount and the field.
     */
    public void amount_up(View v) {

        int amount_new = 0;

        if (amountEdit.getText().toString().equals("")) {
            amount_new = 0;
        } else {
            try {
                amount_new = Integer.parseInt(amountEdit.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        DecimalFormat formatter = new DecimalFormat("0");
        String s = formatter.format(amount_new + 1);

        amount = amount_new + 1;

        // Reached only when the parsed value was -1. A result of 0 shows as an empty field, as
        // elsewhere on this screen.
        if (amount == 0) {
            amountEdit.setText("");
        } else {
            amountEdit.setText("" + s);
        }
    }

    /**
     * Lowers the whole number in the field by one, but only while it is above 0. For example, "1"
     * becomes 0 and clears the field. An empty or unparseable field leaves amount unchanged, and
     * the field then shows amount again, or stays empty when amount is 0.
     */
    public void amount_down(View v) {

        int amount_new = 0;

        if (amountEdit.getText().toString().equals("")) {
            amount_new = 0;
        } else {
            try {
                amount_new = Integer.parseInt(amountEdit.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (amount_new > 0) {
            amount = amount_new - 1;
        }

        if (amount == 0) {
            amountEdit.setText("");
        } else {
            amountEdit.setText("" + amount);
        }
    }

    /**
     * Labels the two tab buttons with the static cart and list counts that DatabaseHelper keeps.
     * saave changes the list count, so labels built earlier can lag behind it.
     */
    private void initTabbar() {
        ButtonLoader bloader = new ButtonLoader();
        bloader.setButton1(this, (Button) findViewById(R.id.tabbar_element_1), false, false);
        bloader.setButton2(this, (Button) findViewById(R.id.tabbar_element_2), false, false);

        Button buttonShoppinglist = (Button) findViewById(R.id.tabbar_element_1);
        Button buttonCart = (Button) findViewById(R.id.tabbar_element_2);

        buttonCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
        buttonShoppinglist.setText("Liste (" + DatabaseHelper.numberShoppingList + ")");
    }

    private void initButtons() {

        Button backbutton = (Button) findViewById(R.id.header_button_back);
        backbutton.setVisibility(View.VISIBLE);
        // Opens MenuActivity on top of this screen. This activity is not finished and sets no
        // result.
        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                startActivity(intent);
            }
        });


        final Button favbutton = (Button) findViewById(R.id.articledetails_button_add_favorit);
        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this);

        try {
            Dao<BuyCategoryXArticle, Integer> bcxaDao = dh.getDao(BuyCategoryXArticle.class);
            QueryBuilder<BuyCategoryXArticle, Integer> queryBuilder = bcxaDao.queryBuilder();
            // Only links that are not soft-deleted count as favourites. In add mode article_id is
            // normally 0 here, so the button usually starts at "Favorit +".
            queryBuilder.where().eq("articleid", article_id).and().eq("catid", 16).and().eq("isDeleted", false);
            List<BuyCategoryXArticle> favLinks = bcxaDao.query(queryBuilder.prepare());

            if (favLinks.size() > 0) {
                isInFav = false;
                favbutton.setText("Favorit -");
            } else {
                isInFav = true;
                favbutton.setText("Favorit +");
            }

        } catch (Exception e) {
            Log.d("bsg", "EXCEPTION");
            e.printStackTrace();
        }

        favbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // In add mode the article does not exist yet: the choice is only noted, and saave
                // links the new article.
                if (activity_mode == 0) {
                    isInFav = !isInFav;
                    favbutton.setText(isInFav ? "Favorit +" : "Favorit -");
                    return;
                }

                List<BuyCategoryXArticle> favLinks = new ArrayList<BuyCategoryXArticle>();
                DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(ArticledetailActivity.this);

                try {
                    Dao<BuyCategoryXArticle, Integer> bcxaDao = dh.getDao(BuyCategoryXArticle.class);
                    QueryBuilder<BuyCategoryXArticle, Integer> queryBuilder = bcxaDao.queryBuilder();
                    // This query also returns soft-deleted links, so a removed favourite is
                    // revived below instead of getting a duplicate row.
                    queryBuilder.where().eq("articleid", article_id).and().eq("catid", 16);
                    favLinks.addAll(bcxaDao.query(queryBuilder.prepare()));

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                BuyCategoryXArticle fav = null;

                if (favLinks.size() > 0) {
                    fav = favLinks.get(0);
                }

                // isInFav true means "add": the button flips to "Favorit -", and the link is
                // either created or undeleted.
                if (isInFav) {
                    favbutton.setText("Favorit -");
                    isInFav = false;

                    if (fav == null) {
                        try {
                            Dao<BuyCategoryXArticle, Integer> bcxaDao = dh.getDao(BuyCategoryXArticle.class);

                            BuyCategoryXArticle bcxa = new BuyCategoryXArticle();
                            bcxa.isDeleted = false;
                            bcxa.catid = 16;
                            bcxa.articleid = article_id;
                            bcxaDao.create(bcxa);

                            // New link ids below 50000000 are moved up by 50000000, so a created
                            // id 7 becomes 50000007. saave shifts its new links the same way.
                            if (bcxa.id < 50000000) {
                                bcxaDao.updateId(bcxa, bcxa.id + 50000000);
                            }

                            Log.d("bsg", "VALUE # " + bcxa.id + " aid- " + bcxa.catid);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Dao<BuyCategoryXArticle, Integer> bcxaDao = dh.getDao(BuyCategoryXArticle.class);
                            fav.isDeleted = false;
                            bcxaDao.update(fav);
                            Log.d("bsg", "VALUE # " + fav.id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    favbutton.setText("Favorit +");
                    isInFav = true;

                    try {

                        Dao<BuyCategoryXArticle, Integer> bcxaDao = dh.getDao(BuyCategoryXArticle.class);
                        fav.isDeleted = true;
                        bcxaDao.update(fav);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    /**
     * Handler for the save button. It resolves the chosen unit and category, stops with a toast
     * when the name is blank, creates a vendor for an unknown store, then inserts or updates the
     * article and its links or list row. It finishes with RESULT_OK.
     */
    public void saave(View view) {

        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this);
        int saveUnit = 0;

        // Matches the trimmed spinner text against unit names and takes the first equal one. With
        // no match, saveUnit stays 0.
        for (int i = 0; i < this.units.size(); i++) {
            if (unitSpinner.getSelectedItem().toString().trim().equals(this.units.get(i).getName())) {
                saveUnit = this.units.get(i).getId();
                break;
            }
        }


        // The spinner position indexes categories directly, since its adapter's getItem returns
        // null.
        int saveCat = categories.get(categorySpinner.getSelectedItemPosition()).getId();

        if (nameEdit.getText().toString().trim().length() < 1) {
            Toast.makeText(getBaseContext(), "Name ist zu kurz", Toast.LENGTH_SHORT).show();

        } else {


            // The typed store is compared exactly, without trimming, against each vendor's
            // toString. Any text not found there is saved as a new vendor exactly as typed.
            if (!storeEdit.getText().toString().trim().equals("")) {
                boolean newVendor = true;
                for (int i = 0; i < stores.size(); i++) {
                    if (storeEdit.getText().toString().equals(stores.get(i).toString())) {
                        newVendor = false;
                        break;
                    }
                }

                if (newVendor) {
                    try {

                        Dao<Vendor, Integer> vendorDao = dh.getDao(Vendor.class);

                        Vendor vendor = new Vendor();
                        vendor.name = storeEdit.getText().toString();
                        vendorDao.create(vendor);

                        // New vendor ids below 5000000 are moved up by 5000000, so id 12 becomes
                        // 5000012.
                        if (vendor.id < 5000000) {
                            int value = vendor.id + 5000000;

                            vendorDao.updateId(vendor, value);
                        }

                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }

                }
            }

            if (activity_mode == 0) {
                try {

                    dh.getDao(Article.class);
                    Article article = new Article();

                    String name = nameEdit.getText().toString().trim();
                    // Capitalises only the first character, so "milch" becomes "Milch". The length
                    // check above guarantees at least one character after trimming.
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    article.setName(name);
                    article.setNote(notesEdit.getText().toString().trim());

                    double price_new = 0;

                    try {
                        // A comma is read as the decimal point, so "1,99" saves as 1.99. An empty
                        // or invalid price stays 0, which onCreate later shows as an empty field.
                        price_new = Double.parseDouble(priceEdit.getText().toString().trim().replace(",", "."));
                    } catch (Exception e) {
                    }

                    article.setPrice(price_new);
                    article.setStore(storeEdit.getText().toString().trim());
                    article.setUnit(saveUnit);
                    article.setCategory(saveCat);
                    article.setVersion(SettingsHelper.getSyncVersion(this));
                    article.insert(ArticledetailActivity.this);

                    // Links the new article to the buy category passed in by the caller, using the
                    // id the article holds after insert and the same id shift as the favourite
                    // links.
                    if (buyCategoryId != -1000) {

                        Dao<BuyCategoryXArticle, Integer> bcxaDao = dh.getDao(BuyCategoryXArticle.class);
                        BuyCategoryXArticle bcxa = new BuyCategoryXArticle();
                        bcxa.isDeleted = false;
                        bcxa.catid = buyCategoryId;
                        bcxa.articleid = article.getId();
                        bcxaDao.create(bcxa);

                        if (bcxa.id < 50000000) {
                            bcxaDao.updateId(bcxa, bcxa.id + 50000000);
                        }
                    }

                    // The favourite button was set to "Favorit -" before the article existed.
                    if (!isInFav) {
                        Dao<BuyCategoryXArticle, Integer> favDao = dh.getDao(BuyCategoryXArticle.class);
                        BuyCategoryXArticle fav = new BuyCategoryXArticle();
                        fav.isDeleted = false;
                        fav.catid = 16;
                        fav.articleid = article.getId();
                        favDao.create(fav);

                        if (fav.id < 50000000) {
                            favDao.updateId(fav, fav.id + 50000000);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {


                try {

                    Log.d("StatusRequestHandler", "SAVE WITH VERSION: " + SettingsHelper.getSyncVersion(ArticledetailActivity.this));

                    dh.getDao(Article.class);

                    // Builds a fresh Article carrying article_id and the form values, and lets
                    // update write it over the stored row.
                    Article article = new Article();
                    article.setId(article_id);

                    String name = nameEdit.getText().toString().trim();
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    article.setName(name);
                    article.setNote(notesEdit.getText().toString().trim());

                    double price_new = 0;

                    try {
                        // An empty price field saves as 0. Invalid text also leaves 0.
                        if (priceEdit.getText().toString().length() > 0) {
                            price_new = Double.parseDouble(priceEdit.getText().toString().trim().replace(",", "."));
                        }
                    } catch (Exception e) {
                    }

                    article.setPrice(price_new);
                    article.setStore(storeEdit.getText().toString().trim());
                    article.setUnit(saveUnit);
                    article.setCategory(saveCat);
                    article.setVersion(SettingsHelper.getSyncVersion(ArticledetailActivity.this));
                    article.update(ArticledetailActivity.this);

                    // Quantity to store: -1 when the box is unchecked, 0 when checked with an
                    // empty field, otherwise the field's number with a comma read as a decimal
                    // point, so "2,5" becomes 2.5.
                    double amount_save = -1;
                    if (amountCheck.isChecked()) {
                        amount_save = 0;
                        try {
                            if (amountEdit.getText().toString().length() > 0) {
                                amount_save = Double.parseDouble(amountEdit.getText().toString().trim().replace(",", "."));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    dh.getDao(ShoppingList.class);
                    Dao<ShoppingList, Integer> shoppingDao = dh.getDao(ShoppingList.class);

                    try {

                        // Copies the article's values into every list row for this article that is
                        // not in the cart. Store, note and name are passed as bound parameters,
                        // while the numbers are joined into the SQL text. modified is set one past
                        // the last sync value, and the sync-needed flag is then raised.
                        String update = "UPDATE ShoppingList set price = " + article.getPrice()
                                + ", unitId = " + article.getUnit() + ", store = ?"
                                + ", note = ?, modified = " + (SyncHelper.getLastSync(ArticledetailActivity.this) + 1)
                                + ", name = ?"
                                + ", amount = " + amount_save + ", categoryId = " + article.getCategory()
                                + " WHERE isInCart = 0 AND articleId = " + article.getId();
                        shoppingDao.updateRaw(update, article.getStore(), article.getNote(), article.getName());
                        SyncHelper.setNeedToSync(ArticledetailActivity.this, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // List rows are created or removed only when the caller passed write_db = 1.
                    // Otherwise only the existing rows are updated above.
                    if (write_db == 1) {

                        // A list row is created only when none exists yet and a quantity was
                        // chosen (amount 0 or more). It gets amount_save, the quantity the field
                        // shows, typed or stepped. The static list counter is kept in step.
                        if (!isInCart && amount >= 0) {

                            ShoppingList sl = new ShoppingList();
                            sl.setAmount(amount_save);
                            sl.setArticleId(article.getId());
                            sl.setCategoryId(article.getCategory());
                            sl.setFromUserName("");
                            sl.setInCart(0);
                            sl.setInDb(true);
                            sl.setName(article.getName());
                            sl.setNote(article.getNote());
                            sl.setPrice(article.getPrice());
                            sl.setStore(article.getStore());
                            sl.setUnitId(article.getUnit());
                            // created and modified are set to 0 on new list rows, unlike the raw
                            // update above, which stamps modified.
                            sl.created = 0;
                            sl.modified = 0;

                            SyncHelper.setNeedToSync(ArticledetailActivity.this, true);
                            shoppingDao.create(sl);
                            AnalyticsHelper.trackEvent("AiL", "Art_" + article.getName(), "AiL_Details", 0, getApplicationContext());

                            DatabaseHelper.numberShoppingList += 1;
                        }

                        // Unchecking the quantity on an article that was on the list removes it.
                        // Like the update above, this DELETE touches only rows still on the list
                        // (isInCart = 0), so the article's cart rows stay. The counter drops by
                        // exactly one.
                        if (isInCart && amount < 0) {
                            String update = "DELETE FROM ShoppingList WHERE isInCart = 0 AND articleId = " + article.getId();
                            shoppingDao.updateRaw(update);

                            DatabaseHelper.numberShoppingList -= 1;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // In add mode, article_id here is still the extra or 0, not the new article's id.
            // new_amount is amount, where -1 means no quantity.
            Bundle bundle = new Bundle();
            bundle.putInt("article_id", article_id);
            bundle.putInt("new_amount", amount);

            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }

    /**
     * Closes without saving, reporting RESULT_CANCELED to the caller.
     */
    public void cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns every category row, deleted ones included, unlike the filtered query in onCreate.
     * Returns null when the query fails.
     */
    private List<Category> loadCategoriesFromDB() {
        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(getApplicationContext());
        List<Category> categoryList = null;

        try {
            categoryList = dh.getDao(Category.class).queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return categoryList;
    }

    /**
     * Returns every unit row without the exclusions getUnits applies. Returns null when the query
     * fails.
     */
    private List<Unit> loadUnitsFromDB() {
        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(getApplicationContext());
        List<Unit> unitList = null;

        try {
            unitList = dh.getDao(Unit.class).queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return unitList;
    }

    /**
     * Ids of the two options-menu entries added in onCreateOptionsMenu.
     */
    public static final int MENU1 = Menu.FIRST;
    public static final int MENU2 = Menu.FIRST + 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU1, 0, "Impressum");
        menu.add(0, MENU2, 0, "Beenden");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent in;

        switch (item.getItemId()) {
            case MENU1:
                in = new Intent(this, ImpressumActivity.class);
                // SINGLE_TOP reuses an ImpressumActivity already at the top instead of stacking
                // another.
                in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(in);
                break;

            case MENU2:
                // Sets the shared quit flag so each activity that resumes afterwards finishes
                // itself, then closes this one.
                StartActivity.shouldFinish = true;
                finish();

                break;

            default:

                break;

        }

        // Each selection, handled or not, is passed on to the superclass afterwards.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refills units from all unit rows, leaving out those whose id is in the fixed exclusion list
     * below. The order of the query is kept, and that order sets the spinner order.
     */
    private void getUnits() {
        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this);

        List<Unit> unitList = null;

        try {
            unitList = dh.getDao(Unit.class).queryForAll();
        } catch (java.sql.SQLException e2) {
            e2.printStackTrace();
        }


        // Cleared first so a repeated call does not add duplicate entries.
        units.clear();
        for (Unit unit : unitList) {
            if (unit.getId() != 5 && unit.getId() != 6 && unit.getId() != 8 && unit.getId() != 11 && unit.getId() != 13 && unit.getId() != 14 && unit.getId() != 16 && unit.getId() != 18 && unit.getId() != 23 && unit.getId() != 25 && unit.getId() != 27 && unit.getId() != 31 && unit.getId() != 40 && unit.getId() != 44 && unit.getId() != 47 && unit.getId() != 49 && unit.getId() != 50 && unit.getId() != 53 && unit.getId() != 58 && unit.getId() != 59 && unit.getId() != 63)
                units.add(unit);
        }

    }

    /**
     * Replaces stores with the full vendor list. If the query fails, the earlier list, initially
     * empty, is kept.
     */
    private void getStores() {

        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this);
        try {

            Dao<Vendor, Integer> vendorDao = dh.getDao(Vendor.class);
            stores = vendorDao.queryForAll();

        } catch (java.sql.SQLException e2) {
            e2.printStackTrace();
        }
    }

}
