/*
 * Feeds a ListView with the shopping-list entries that are not yet in the cart, plus a leading
 * sync-status row, and handles checking an entry off into the cart. The reload methods query
 * ShoppingList and Category rows through ORMLite and flatten them into sList, inserting header
 * pseudo-entries with negative ids that getView draws as section headers. The active loader
 * depends on the sort mode stored by reloadData. The running price total is recomputed on each
 * load and reduced as items are checked. reloadData and checkItem both finish by refreshing the
 * empty-state view and the sync status, so the adapter relies on the Activity's layout containing
 * those views.
 */
package de.telnedor.besorger.adapter;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.ArticledetailActivity;
import de.telnedor.besorger.R;
import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.besorger.sync.SyncNew;
import de.telnedor.models.Category;
import de.telnedor.models.Currency;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.persistence.DataContainer;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ShoppingListAdapter extends BaseAdapter {

    /**
     * Store name given to entries with a null or empty store in vendor mode; it serves as their
     * group key and as the text of their store header.
     */
    private final String KEINEFILIALE = "Keine Filiale zugeordnet";

    private LayoutInflater inflater;
    private Activity context;
    private int count;
    /**
     * Sort mode last passed to reloadData: 0 or 1 groups by category, 2 by store, 3
     * alphabetically. Mode 2 also hides the " - bei store" suffix in getView, because store
     * headers already show the store.
     */
    private int currentSort = 0;
    /**
     * Sum of price times amount, or the bare price when amount is 0, over the unchecked entries
     * from the last load; checkItem subtracts the checked entry.
     */
    private double price = 0;
    /**
     * When true, vendor mode expands every store group regardless of showlist.
     */
    public boolean allVendors;
    private int trackcounter = 0;

    private Handler slistHandler;
    private Handler refreshStatusHandler = null;

    private HashMap<Integer, String> units;
    /**
     * Flat display list: real entries mixed with header pseudo-entries whose id is -100
     * (category), -101 (store) or -200 (category within a store). Adapter position p maps to index
     * p - 1 because row 0 is the sync cell.
     */
    List<ShoppingList> sList = new ArrayList<ShoppingList>();
    /**
     * Stores whose groups are expanded in vendor mode; setShowListStore toggles membership.
     */
    private List<String> showlist = new ArrayList<String>();

    private Button buttonShoppinglist;
    private Button buttonCart;

    public ShoppingListAdapter(LayoutInflater inflater, Activity context,
                               Handler slistHandler, Button buttonShoppinglist, Button buttonCart) {
        this.inflater = inflater;
        this.context = context;
        this.buttonShoppinglist = buttonShoppinglist;
        this.buttonCart = buttonCart;
        this.slistHandler = slistHandler;
        // Unit names are cached once here, so units added later are not seen until a new adapter
        // is built.
        units = loadUnitData();
    }

    /**
     * Refreshes the counts held in DatabaseHelper's static fields before writing them into the two
     * tab button labels. It then shows the cart layout only while the cart holds at least one
     * item.
     */
    public void updateTabBar() {
        DatabaseHelper.updateDBStatistics();
        buttonCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
        buttonShoppinglist.setText("Liste (" + DatabaseHelper.numberShoppingList + ")");

        LinearLayout layout = (LinearLayout)context.findViewById(R.id.einkaufsliste_cartlayout_leereliste);

        if (DatabaseHelper.numberCart > 0)
            layout.setVisibility(View.VISIBLE);
        else
            layout.setVisibility(View.GONE);
    }

    /**
     * One extra row for the sync-status cell at position 0, so an empty list still reports a count
     * of 1; refreshEmpty relies on that.
     */
    public int getCount() {

        return sList.size() + 1;
    }


    /**
     * Indexes sList directly, without the position-0 offset that getView applies; callers passing
     * an adapter position must subtract 1 first, as checkItem does.
     */
    public Object getItem(int pos) {
        return sList.get(pos);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds the German status line for the sync cell. Later checks overwrite earlier ones: the
     * timestamp text is replaced when a server push is pending, and any of the negative error
     * codes replaces everything else.
     */
    public static String getSyncStatus(Context context) {

        String status = "Zum Synchronisieren herunterziehen";
        // Statuses 1, 2 and 10 count as a sync in progress; updateStatusTexts uses the same set to
        // start the spinner.
        if (SyncNew.syncStatus == 1 ||
                SyncNew.syncStatus == 2 || SyncNew.syncStatus == 10) {
            status = "Synchronisierung läuft...";
        }
        // A time text is shown after a finished sync (3), or when idle (0) and a previous sync
        // time has been stored.
        if (SyncNew.syncStatus == 3
                || (SyncNew.syncStatus == 0 && SyncHelper.getLastSync(context) != 0)) {
            if (SyncHelper.getNeedToSync(context)) {
                status = "Änderungen Synchronisieren";
            } else {
                Calendar timeNow = Calendar.getInstance();
                Calendar lastSync = Calendar.getInstance();
                lastSync.setTimeInMillis(SyncHelper.getLastSync(context));

                // Compares calendar fields rather than elapsed time. A sync on Dec 31 viewed on
                // Jan 1 differs in YEAR, so it reads "letztes Jahr" rather than "gestern".
                if (timeNow.get(Calendar.YEAR) != lastSync.get(Calendar.YEAR)) {
                    status = "Sync: letztes Jahr";
                } else if (timeNow.get(Calendar.DAY_OF_YEAR) == lastSync.get(Calendar.DAY_OF_YEAR)) {
                    // Only minutes are zero-padded: a sync at 9:05 gives "Sync: 9:05 Uhr", while
                    // the hour stays unpadded.
                    if (lastSync.get(Calendar.MINUTE) < 10) {
                        status = "Sync: " + lastSync.get(Calendar.HOUR_OF_DAY) + ":0" + lastSync.get(Calendar.MINUTE) + " Uhr";
                    } else {
                        status = "Sync: " + lastSync.get(Calendar.HOUR_OF_DAY) + ":" + lastSync.get(Calendar.MINUTE) + " Uhr";
                    }
                } else if (timeNow.get(Calendar.DAY_OF_YEAR) - 1 == lastSync.get(Calendar.DAY_OF_YEAR)) {
                    if (lastSync.get(Calendar.MINUTE) < 10) {
                        status = "Sync: gestern " + lastSync.get(Calendar.HOUR_OF_DAY) + ":0" + lastSync.get(Calendar.MINUTE) + " Uhr";
                    } else {
                        status = "Sync: gestern " + lastSync.get(Calendar.HOUR_OF_DAY) + ":" + lastSync.get(Calendar.MINUTE) + " Uhr";
                    }
                } else {
                    // Day-of-year difference within the same year, e.g. today day 40 and last sync
                    // day 35 gives "vor 5 Tagen".
                    status = "Sync: vor " + (timeNow.get(Calendar.DAY_OF_YEAR) - lastSync.get(Calendar.DAY_OF_YEAR)) + " Tagen";
                }
            }
        }

        // A pending server push overrides the timestamp text but not the error texts below.
        if (SettingsHelper.pushFromServer)
            status = "Synchronisierung erforderlich";

        if (SyncNew.syncStatus == -1) {
            status = "Verbindungsfehler";
        }
        if (SyncNew.syncStatus == -2) {
            status = "Login fehlgeschlagen";
        }
        if (SyncNew.syncStatus == -3) {
            status = "Serverfehler";
        }
        if (SyncNew.syncStatus == -4) {
            status = "Serverfehler";
        }
        if (SyncNew.syncStatus == -6) {
            status = "Sync-fehler";
        }
        if (SyncNew.syncStatus == -7) {
            status = "Sync abgebrochen";
        }
        if (SyncNew.syncStatus == -10) {
            status = "Bilder nicht übertragen";
        }
        if (SyncNew.syncStatus == -15) {
            status = "Nicht im WLAN";
        }

        System.out.println("syncstatus");


        return status;
    }

    /**
     * Makes the spinner visible and attaches an endless animation, but only when it was not
     * already visible. Repeated calls from getView and refreshEmpty therefore do not restart the
     * rotation.
     */
    public void startAnimation(View view) {
        ImageView diskView = (ImageView) view.findViewById(R.id.rotatingSync);
        if (diskView.getVisibility() != View.VISIBLE) {
            //Start disk animation
            diskView.setVisibility(View.VISIBLE);
            // Rotates from 360 to 0 degrees around the image centre, one turn per second at
            // constant speed.
            RotateAnimation an = new RotateAnimation(360.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            an.setDuration(1000);
            an.setRepeatCount(Animation.INFINITE);
            an.setRepeatMode(Animation.RESTART);
            an.setInterpolator(new LinearInterpolator());
            an.setFillAfter(true);
            diskView.setAnimation(an);
        }
    }

    /**
     * Clears the animation and removes the spinner from layout; a later startAnimation sees it as
     * not visible and attaches a new one.
     */
    public void stopAnimation(View view) {
        ImageView syncView = (ImageView) view.findViewById(R.id.rotatingSync);
        syncView.setAnimation(null);
        syncView.setVisibility(View.GONE);
    }

    /**
     * Writes the current status text into the given cell and starts or stops its spinner to match.
     * It is used both for the list's row 0 and for the standalone status view shown when the list
     * is empty.
     */
    public void updateStatusTexts(View view) {
        String syncstatus = getSyncStatus(context);
        TextView txtv = (TextView) view.findViewById(R.id.syncstatustext);
        txtv.setText(syncstatus);

        if (SyncNew.syncStatus == 1 ||
                SyncNew.syncStatus == 2 || SyncNew.syncStatus == 10)
            startAnimation(view);
        else {

            stopAnimation(view);
        }
    }

    /**
     * Row 0 is always the sync cell, freshly inflated and not recycled, or an empty View when sync
     * is disabled. All other rows use the item layout with a ViewHolder and are switched between
     * header mode and entry mode by the entry's id.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;


        if (position == 0) {
            if (SettingsHelper.setting_enableSync) {
                view = (View) inflater.inflate(R.layout.syncstatuscell, null);
                updateStatusTexts(view);
            } else {
                view = new View(context);
            }
        } else {
            // Shifts the adapter position past the sync row to index sList.
            int i = position - 1;

            ShoppingList shoppingList = sList.get(i);


            ViewHolder holder;
            // A recycled view is reused only if it has the item layout; the sync cell or a bare
            // View passed back as convertView lacks the note view and forces a fresh inflate.
            if (convertView == null || convertView.findViewById(R.id.shoppinglist_articlenote) == null) {
                System.out.println("inflate");
                convertView = inflater.inflate(
                        R.layout.shoppinglist_list_item_new2, null);

                holder = new ViewHolder();

                holder.name = (TextView) convertView
                        .findViewById(R.id.shoppinglist_article);
                holder.checkBoxImage = (ImageView) convertView
                        .findViewById(R.id.shoppinglist_imagecheckbox);
                holder.amountView = (TextView) convertView
                        .findViewById(R.id.shoppinglist_amount);

                holder.noteView = (TextView) convertView
                        .findViewById(R.id.shoppinglist_articlenote);
                holder.priceView = (TextView) convertView
                        .findViewById(R.id.shoppinglist_price);

                holder.headerlayout = (LinearLayout) convertView.findViewById(R.id.shoppingslist_header_layout);
                holder.headertext = (TextView) convertView.findViewById(R.id.shoppingslist_header_text);
                holder.contentlayout = (LinearLayout) convertView.findViewById(R.id.shoppingsliste_content_layout);
                holder.headerimage = (ImageView) convertView.findViewById(R.id.shoppingslist_header_pfeil);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }


            String slNote;


            // Recycled rows may still show a checked box from checkItem, so every bind resets it
            // to unchecked.
            holder.checkBoxImage.setTag("unchecked");
            holder.checkBoxImage.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox));


            // Category header in category mode: no arrow, 1dp vertical padding.
            if (shoppingList.id == -100) {
                holder.contentlayout.setVisibility(View.GONE);
                holder.headerlayout.setVisibility(View.VISIBLE);
                holder.headertext.setText(sList.get(i).name);
                holder.headerlayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.section_header_bg));
                holder.headerimage.setVisibility(View.GONE);
                // dp values are scaled by display density into pixels, e.g. at density 2.0 a 5dp
                // left padding becomes 10px.
                holder.headertext.setPadding((int) (5 * context.getResources().getDisplayMetrics().density),
                        (int) (1 * context.getResources().getDisplayMetrics().density), 0, (int) (1 * context.getResources().getDisplayMetrics().density));
            } else if (shoppingList.id == -101) {

                // Store header in vendor mode: the arrow is shown while the store is collapsed and
                // hidden once setShowListStore has added it to showlist. This header gets taller,
                // 6dp padding.
                if (showlist.contains(sList.get(i).store))
                    holder.headerimage.setVisibility(View.GONE);
                else
                    holder.headerimage.setVisibility(View.VISIBLE);

                holder.contentlayout.setVisibility(View.GONE);
                holder.headerlayout.setVisibility(View.VISIBLE);
                holder.headertext.setText(sList.get(i).name);
                holder.headerlayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.section_header_bg));
                holder.headertext.setPadding((int) (5 * context.getResources().getDisplayMetrics().density),
                        (int) (6 * context.getResources().getDisplayMetrics().density), 0, (int) (6 * context.getResources().getDisplayMetrics().density));

            } else if (shoppingList.id == -200) {
                holder.contentlayout.setVisibility(View.GONE);
                holder.headerlayout.setVisibility(View.VISIBLE);
                holder.headertext.setText(sList.get(i).name);
                holder.headerlayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.section_header_bg2));
                holder.headerimage.setVisibility(View.GONE);
                holder.headertext.setPadding((int) (5 * context.getResources().getDisplayMetrics().density),
                        (int) (1 * context.getResources().getDisplayMetrics().density), 0, (int) (1 * context.getResources().getDisplayMetrics().density));
            } else {
                holder.contentlayout.setVisibility(View.VISIBLE);
                holder.headerlayout.setVisibility(View.GONE);

                holder.name.setText(sList.get(i).name);


                // Unit name looked up by id in the map cached at construction.
                String unit = units.get(shoppingList.getUnitId());


                // An amount of 0 shows no amount text. Whole amounts use no decimals and
                // fractional ones use two, e.g. 3 gives "3 unit" and 1.5 gives "1.50 unit".
                // Grouping and decimal separators follow the default locale.
                if (shoppingList.getAmount() == 0) {
                    holder.amountView.setText("");
                } else {
                    String s;
                    NumberFormat formatter = new DecimalFormat(",##0");
                    if (shoppingList.getAmount() - (int) shoppingList.getAmount() > 0) {
                        formatter = new DecimalFormat(",##0.00");
                    }
                    s = formatter.format(shoppingList.getAmount());
                    holder.amountView.setText(s + " " + unit);
                }

                // A note stored as the literal text "null" is treated like a missing note.
                if (shoppingList.getNote() == null || shoppingList.getNote().trim().equals("null"))
                    slNote = "";
                else
                    slNote = shoppingList.getNote();


			/* (Name) [(Menge)] bei (Geschäft) (Notiz) (Preis) */

                if (shoppingList.getStore() == null) {
                    holder.noteView.setText(slNote);
                } else if (!(shoppingList.getStore() == null) && !(shoppingList.getStore().trim().length() <= 0) && !(shoppingList.getStore().trim().equals("null")) && (currentSort != 2)) {
                    // Appends the store only when it is non-blank, not the text "null", and the
                    // list is not grouped by store.
                    holder.noteView.setText(slNote + " - bei " + shoppingList.getStore());
                } else {
                    holder.noteView.setText(slNote);
                }

                // With an amount the line total is shown, e.g. price 0.99 times amount 3 gives
                // "2.97" plus the currency symbol. Without an amount the unit price is shown "pro"
                // unit. The currency symbol is indexed by the currency setting.
                if (shoppingList.getPrice() > 0.0) {
                    NumberFormat formatter = new DecimalFormat(",##0.00");
                    if (shoppingList.getAmount() > 0) {
                        String s = formatter.format(shoppingList.getPrice() * shoppingList.getAmount());
                        holder.priceView.setText(s + Currency.values[SettingsHelper.setting_currency]);
                    } else {
                        String s = formatter.format(shoppingList.getPrice());
                        holder.priceView.setText(s + Currency.values[SettingsHelper.setting_currency] + " pro " + unit);
                    }
                } else {
                    holder.priceView.setText("");
                }


                // Listeners are reattached on each bind so a recycled row acts on its current
                // entry. The touch handler only paints the press highlight and clears it on
                // release, cancel, or a drag past the left edge. It returns false so the click
                // listener still fires.
                convertView.findViewById(R.id.ImageView01).setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.setBackgroundColor(context.getResources().getColor(R.color.listview_start));
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundColor(context.getResources().getColor(R.color.white));
                        }

                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (event.getX() < 0)
                                v.setBackgroundColor(context.getResources().getColor(R.color.white));
                        }

                        return false;
                    }
                });

                convertView.findViewById(R.id.ImageView01).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {


                        // Only plain article entries open the detail screen: a positive article
                        // id, no recipe id, and no sending user name. Other entries get a toast,
                        // and header pseudo-entries do nothing.
                        if (shoppingList.getArticleId() > 0 && shoppingList.getRecipeId() == 0 && (shoppingList.getFromUserName() == null || shoppingList.getFromUserName().trim().equals(""))) {

                            Intent intent = new Intent(context, ArticledetailActivity.class);
                            intent.putExtra("article_id", shoppingList.getArticleId());
                            intent.putExtra("mode", 1);
                            intent.putExtra("write_db", 1);
                            // Request code 1; the result is handled by the Activity, not this
                            // adapter.
                            context.startActivityForResult(intent, 1);
                        } else if (shoppingList.id != -100 && shoppingList.id != -101 && shoppingList.id != -200) {
                            Toast.makeText(context, "Element kann nicht verändert werden.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            }
            view = convertView;
        }
        return view;
    }


    /**
     * Takes an adapter position, so the entry index is position - 1. It shows the checked box at
     * once, then removes the entry's price from the total, moves the entry to the cart, flags a
     * sync as needed and updates the tab counts. The list is rebuilt only after a 150 ms delay, so
     * the checked box stays visible briefly before the row disappears.
     */
    public void checkItem(View view, final int position) {


        // Only recycled item rows carry a ViewHolder tag; a view without a tag is ignored.
        if (view.getTag() != null) {
            ViewHolder holder = (ViewHolder) view.getTag();

            holder.checkBoxImage.setTag("checked");
            holder.checkBoxImage.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_checked));


            ShoppingList shoppingList = (ShoppingList) getItem(position - 1);

            shoppingList.setInCart(1);

            if (shoppingList.amount == 0) {
                price -= shoppingList.price;
            } else {
                price -= shoppingList.price * shoppingList.amount;
            }


            SyncHelper.setNeedToSync(context, true);

            shoppingList.moveToCart(context);

            DatabaseAccess.displayHistory(context);

            updateTabBar();
            // Handler() binds to the calling thread's Looper, so checkItem must run on a thread
            // that has one, normally the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Reloads with the stored sort mode, then notifies the owner's handler with
                    // message 0 once the list and empty state are refreshed.
                    loadShoppingListData(currentSort);
                    notifyDataSetChanged();
                    refreshEmpty();
                    slistHandler.sendEmptyMessage(0);
                }

            }, 150);

        }

    }

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById calls. Both header
     * and entry parts live in one layout and are toggled by visibility.
     */
    class ViewHolder {
        TextView name;
        TextView noteView;
        TextView amountView;
        ImageView checkBoxImage;
        TextView priceView;
        LinearLayout headerlayout;
        LinearLayout contentlayout;
        TextView headertext;
        ImageView headerimage;
    }

    /**
     * Toggles a store between expanded and collapsed for vendor mode; it takes effect on the next
     * reload.
     */
    public void setShowListStore(String store) {
        if (showlist.contains(store))
            showlist.remove(store);
        else
            showlist.add(store);
    }

    public double getPrice() {
        return price;
    }

    /**
     * Does nothing if the Activity has no empty view. Otherwise it mirrors the sync status into
     * the standalone status view and swaps the list and empty view. A count of 1 means sList is
     * empty and only the sync row remains.
     */
    public void refreshEmpty() {
        View emptyView = (View) context.findViewById(R.id.empty);
        if (emptyView != null) {
            if (SettingsHelper.setting_enableSync) {
                context.findViewById(R.id.singlesyncstatusview).setVisibility(View.VISIBLE);
                updateStatusTexts(context.findViewById(R.id.singlesyncstatusview));
            } else {
                context.findViewById(R.id.singlesyncstatusview).setVisibility(View.GONE);
            }
            if (getCount() == 1) {
                emptyView.setVisibility(View.VISIBLE);
                // Requires context to be a ListActivity and a touch listener.
                ListView listview = ((ListActivity) context).getListView();
                listview.setVisibility(View.GONE);
                // The Activity itself receives touches on the empty view.
                emptyView.setOnTouchListener((View.OnTouchListener) context);
            } else {
                emptyView.setVisibility(View.GONE);
                ListView listview = ((ListActivity) context).getListView();
                listview.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Stores the sort mode before loading, so later reloads from checkItem and the order of store
     * suffixes in getView use it.
     */
    public void reloadData(int sortId) {
        currentSort = sortId;
        loadShoppingListData(currentSort);

        notifyDataSetChanged();
        refreshEmpty();

    }

    //load data
    private void loadShoppingListData(int sortId) {

        Log.d("bsg", "loadShoppingListData");
        // Sort ids other than 0 to 3 match no branch and leave sList and price as they were.
        if (sortId == 1 || sortId == 0) {
            loadShoppingListCategoryNew();

        } else if (sortId == 2) {
            Log.d("bsg", "SORT PLACE");
            loadShoppingListVendorNew();
        } else if (sortId == 3) {
            loadShoppingListAlphabet();
        }

        return;
    }

    /**
     * Flat list of unchecked entries ordered by name, with no headers; price is summed over every
     * entry. A query failure is only printed, leaving whatever was added before it.
     */
    private void loadShoppingListAlphabet() {

        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
        sList.clear();
        price = 0.0;

        try {
            Dao<ShoppingList, Integer> shoppingDao = dh
                    .getDao(ShoppingList.class);

            // get our query builder from the DAO
            QueryBuilder<ShoppingList, Integer> queryBuilder = shoppingDao
                    .queryBuilder();
            queryBuilder.where().eq("isInCart", 0);
            queryBuilder.orderBy("name", true);

            PreparedQuery<ShoppingList> preparedQuery = queryBuilder
                    .prepare();
            List<ShoppingList> shoppingList = shoppingDao
                    .query(preparedQuery);

            for (ShoppingList tmp : shoppingList) {
                if (tmp.getAmount() == 0)
                    price += tmp.getPrice();
                else
                    price += tmp.getPrice() * tmp.getAmount();

                sList.add(tmp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups unchecked entries by store, with category subheaders inside expanded stores.
     * Collapsed stores contribute only their header, but every entry still counts toward the
     * price.
     */
    private void loadShoppingListVendorNew() {
        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
        sList.clear();
        try {
            Dao<Category, Integer> categoryDao = dh
                    .getDao(Category.class);
            // get our query builder from the DAO
            QueryBuilder<Category, Integer> catQuery = categoryDao
                    .queryBuilder();
            catQuery.where().eq("isDeleted", false);
            catQuery.orderBy("ordering", true);
            List<Category> sortedCats = catQuery.query();


            Dao<ShoppingList, Integer> shoppingDao = dh
                    .getDao(ShoppingList.class);
            QueryBuilder<ShoppingList, Integer> queryBuilder = shoppingDao
                    .queryBuilder();

            queryBuilder.where().eq("isInCart", 0);
            // Grouping compares each entry only with the previous one, so it relies on this
            // ordering placing equal stores next to each other.
            queryBuilder.orderBy("store", true).orderBy("categoryId", true).orderBy("name", true);
            PreparedQuery<ShoppingList> preparedQuery = queryBuilder
                    .prepare();

            List<ShoppingList> shoppingList = shoppingDao
                    .query(preparedQuery);


            //damit wir den letzten Stores auch bekommen
            ShoppingList sentinel = new ShoppingList();
            sentinel.store = "lalala string der niemals ein store name sein wird...";
            shoppingList.add(sentinel);

            // Starts as the placeholder name, so entries without a store at the head of the query
            // join the first group instead of triggering an empty flush.
            String lastStore = KEINEFILIALE;
            price = 0;
            List<ShoppingList> oneStoreList = new ArrayList<ShoppingList>();

            for (ShoppingList shl : shoppingList) {


                if (shl.store == null || shl.store.equals("")) {
                    shl.store = KEINEFILIALE;
                }

                if (shl.getAmount() == 0)
                    price += shl.getPrice();
                else
                    price += shl.getPrice() * shl.getAmount();

                Log.d("bsg", "Liste " + shl.getStore());


                // Same store as the previous entry: keep collecting. Otherwise the collected group
                // is emitted before a new group starts with this entry.
                if (shl.getStore().equals(lastStore)){ // alle gleichen vendoren zusammen, unabhängig von sortierung
                    oneStoreList.add(shl);
                } else {
                    // An empty group, as at the very first store change, produces no header.
                    if ((lastStore != null || shl.name == null) && !oneStoreList.isEmpty()) {
                        ShoppingList headline = new ShoppingList();
                        headline.id = -101;
                        headline.store = lastStore;
                        headline.name = lastStore;
                        sList.add(headline);

                        if (showlist.contains(lastStore) || allVendors) {
                            // Emits the group's entries in category order, adding a -200 subheader
                            // before the first entry of each category. Entries whose category is
                            // found are marked inList.
                            for (int i = 0; i < sortedCats.size(); i++) {
                                int lastCategory = -1;
                                for (ShoppingList tmp : oneStoreList) {

                                    // The placeholder store name is blanked on entries shown
                                    // inside its group.
                                    if (tmp.store.equals(KEINEFILIALE))
                                        tmp.store = "";

                                    if (sortedCats.get(i).getId() == tmp.categoryId) {
                                        tmp.inList = true;
                                        if (tmp.getCategoryId() == lastCategory) {
                                            sList.add(tmp);
                                        } else {
                                            lastCategory = tmp.getCategoryId();
                                            ShoppingList headline2 = new ShoppingList();
                                            headline2.id = -200;
                                            headline2.name = sortedCats.get(i).getName();
                                            sList.add(headline2);
                                            sList.add(tmp);
                                        }
                                    }
                                }
                            }

                            // Entries whose category was not found among non-deleted categories
                            // follow under one "Sonstiges" subheader; the flag keeps it to a
                            // single header per store.
                            boolean sonst = false;
                            for (ShoppingList tmp : oneStoreList) {
                                if (tmp.inList == false) {
                                    if (sonst == false) {
                                        ShoppingList headline2 = new ShoppingList();
                                        headline2.id = -200;
                                        headline2.name = "Sonstiges";
                                        sList.add(headline2);
                                        sonst = true;
                                    }
                                    sList.add(tmp);
                                }
                            }

                        }
                    }

                    // The current entry opens the next group, so it is not lost when the store
                    // changes.
                    lastStore = shl.store;
                    oneStoreList.clear();
                    oneStoreList.add(shl);
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the live list, including header pseudo-entries, not a copy; changes to it show up on
     * the next notifyDataSetChanged.
     */
    public List<ShoppingList> getData() {
        return sList;
    }

    /**
     * Builds the category view: non-deleted categories in their stored order, each followed by its
     * unchecked entries sorted by name. For example, categories Obst (id 3) then Brot (id 1) with
     * entries Apfel(3), Brot(1), Kiwi(3) give: header Obst, Apfel, Kiwi, header Brot, Brot.
     */
    private void loadShoppingListCategoryNew() {
        DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
        sList.clear();
        price = 0.0;
        try {
            Dao<ShoppingList, Integer> shoppingDao = dh
                    .getDao(ShoppingList.class);

            Dao<Category, Integer> categoryDao = dh
                    .getDao(Category.class);
            // get our query builder from the DAO
            QueryBuilder<Category, Integer> catQuery = categoryDao
                    .queryBuilder();
            catQuery.where().eq("isDeleted", false);
            catQuery.orderBy("ordering", true);
            List<Category> sortedCats = catQuery.query();

            QueryBuilder<ShoppingList, Integer> queryBuilder = shoppingDao
                    .queryBuilder();
            queryBuilder.where().eq("isInCart", 0);
            queryBuilder.orderBy("categoryId", true).orderBy("name", true);
            PreparedQuery<ShoppingList> preparedQuery = queryBuilder
                    .prepare();
            List<ShoppingList> shoppingList = shoppingDao.query(preparedQuery);



            // Scans all entries once per category, so the cost grows with categories times
            // entries. The price is added here only for entries that match a category.
            for (int i = 0; i < sortedCats.size(); i++) {
                int lastCategory = -1;
                for (ShoppingList tmp : shoppingList) {



                    if (sortedCats.get(i).getId() == tmp.categoryId) {
                        tmp.inList = true;

                        if (tmp.getAmount() == 0) {
                            price += tmp.getPrice();
                        } else {
                            price += tmp.getPrice() * tmp.getAmount();
                        }

                        // lastCategory resets per category, so exactly one header precedes the
                        // first matching entry, and categories without entries get none.
                        if (tmp.getCategoryId() == lastCategory) {
                            sList.add(tmp);
                        } else {
                            lastCategory = tmp.getCategoryId();
                            ShoppingList headline = new ShoppingList();
                            headline.id = -100;
                            headline.name = sortedCats.get(i).getName();

                            sList.add(headline);

                            sList.add(tmp);
                        }
                    }

                }
            }

            // Entries not marked inList, such as those with a deleted or unknown category, are
            // appended under a single "Sonstiges" header and added to the price here.
            boolean sonst = false;
            for (ShoppingList tmp : shoppingList) {
                if (tmp.inList == false) {
                    if (sonst == false) {
                        ShoppingList headline = new ShoppingList();
                        headline.id = -100;
                        headline.name = "Sonstiges";
                        sList.add(headline);
                        sonst = true;
                    }

                    if (tmp.getAmount() == 0)
                        price += tmp.getPrice();
                    else
                        price += tmp.getPrice() * tmp.getAmount();


                    sList.add(tmp);

                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("price is " + price);

    }

    // get name of category with given id
    private String getCategoryName(int id) {
        List<Category> categories = DataContainer.getCategories(context);

        for (Category cat : categories) {
            if (cat.getId() == id) {
                return cat.getName();
            }
        }
        return "Ohne Kategorie";
    }

    // load unit names into Hashmap
    public HashMap<Integer, String> loadUnitData() {
        HashMap<Integer, String> units = new HashMap<Integer, String>();
        List<Unit> unitList = DataContainer.getUnits(context);

        for (Unit tmp : unitList) {
            units.put(tmp.getId(), tmp.getName());
        }

        return units;
    }


}
