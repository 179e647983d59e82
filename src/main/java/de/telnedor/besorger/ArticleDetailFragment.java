/*
 * Shows one shopping article in a form (name, amount on the shopping list, unit, price, store,
 * category, note, picture and favourite flag) and writes the edits back to the database.
 * onCreateView fills the widgets and, while the static mustRefresh flag is set, records the loaded
 * values as the old* baseline. onStart puts that baseline back into the widgets, and onPause
 * copies the widgets into it and raises mustSave on any difference, so edits survive the view
 * being rebuilt. save() and delete() are the public entry points that write; each ends with
 * reloadAll on the hosting activity, which must be an AbstractBesorgerActivity for the cast to
 * work.
 */
package de.telnedor.besorger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.Category;
import de.telnedor.models.Currency;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.models.Vendor;
import de.telnedor.models.Vorschlag;
import de.telnedor.persistence.DataContainer;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.SettingsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArticleDetailFragment extends Fragment implements View.OnClickListener
{

    /**
     * Unit and category ids of the loaded article. They are set only while mustRefresh is set and
     * are never changed by onPause, so save() compares the chosen ids with what the database held.
     */
    private int oldUnitId, oldCategoryId;
    /**
     * Spinner positions last captured by onPause; onStart reselects them, and a change seen by
     * onPause sets mustSave.
     */
    private int oldUnitSpinnerPos, oldCategorySpinnerPos;
    /**
     * Amount and price as numbers, where 0 stands for an empty field: onStart shows 0 as empty
     * text and onPause reads empty text as 0.
     */
    private double oldPrice, oldAmount;
    /**
     * Texts last captured. oldName stays null until onCreateView fills it under mustRefresh, and
     * onPause skips all capturing while it is null; the empty-string defaults let equals() run on
     * the others.
     */
    private String oldName ,oldVendor="", oldNote="";

    EditText articlePrice;
    AutoCompleteTextView storeEdit;
    EditText amountEdit;
    EditText articleNote;
    EditText articleName;
    Spinner unitSpinner;
    Spinner catSpinner;
    /**
     * Article being edited; null for a new article until save() creates and inserts one.
     */
    private Article article;
    List<Unit> unitList;
    /**
     * Units in spinner order. The unit adapter and save() both index into this list, so its order
     * decides the spinner positions stored in oldUnitSpinnerPos.
     */
    private ArrayList<Unit> units=new ArrayList<Unit>();
    /**
     * Categories in spinner order; save() takes the chosen id from this list by spinner position.
     */
    private List<Category> categories=new ArrayList<Category>();
    /**
     * Picture set through setArticleImage; it is shown instead of the stored file and written by
     * save() when imageChanged is true.
     */
    Bitmap articleIcon;
    /**
     * Raised by onPause when any field differs from its baseline. Because onPause then moves the
     * baseline to the current values, save() relies on this flag to know there were edits.
     */
    boolean mustSave;
    /**
     * True once setArticleImage has run, even with null, which marks the picture as removed.
     */
    boolean imageChanged;
    /**
     * Known vendors, used for the store autocomplete and by save() to decide whether the typed
     * store is new.
     */
    private List<Vendor> stores;
    /**
     * Whether the article should be linked to category 16. It is preset from the opening category
     * or an existing link, and is public so it can be changed from outside before save().
     */
    public boolean inFav;
    /**
     * Category the page was opened from, read from the arguments; save() links the article to it
     * unless it is 0 or 16.
     */
    private int themaId;
    /**
     * Existing link to category 16, or null. save() deletes it when inFav has been cleared and
     * inserts a new link only when this is null.
     */
    private BuyCategoryXArticle favX;
    /**
     * Shared by all instances, so it can be set before the view is built. onCreateView resets and
     * reloads the baselines only while it is true and clears it at the end, so later rebuilds of
     * the view keep the user's edits.
     */
    public static boolean mustRefresh;
    /**
     * Set by delete(), so leaving the page writes nothing back.
     */
    private boolean deleted;

    /**
     * Builds the form in this order: it reads the arguments and the article, fills the unit and
     * category spinners, wires the store autocomplete and the price field width, then picks the
     * picture source. Text set into the fields here is replaced by onStart from the baselines, so
     * the baselines are what the user finally sees.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.articledetails_new, container, false);

        articleName = (EditText) view.findViewById(R.id.articledetails_text_name);
        amountEdit = (EditText) view.findViewById(R.id.articledetails_edit_amount);
        articlePrice = (EditText) view.findViewById(R.id.articledetails_text_price);
        storeEdit = (AutoCompleteTextView) view.findViewById(R.id.articledetails_text_store);
        articleNote = (EditText) view.findViewById(R.id.articledetails_text_notes);
        unitSpinner = (Spinner) view.findViewById(R.id.articledetails_spinner_unit);
        catSpinner = (Spinner) view.findViewById(R.id.articledetails_spinner_type);

        Bundle extras = getArguments();

        // The fragment is not kept across configuration changes, so a recreated instance starts
        // with its fields at their defaults.
        setRetainInstance(false);

        articleName = (EditText) view.findViewById(R.id.articledetails_text_name);

        // Clears the baselines before they are refilled below; any value the article or arguments
        // do not supply stays 0 or empty.
        if (mustRefresh)
        {
            oldUnitId=0;
            oldCategoryId=0;
            oldName="";
            oldAmount=0;
            oldCategorySpinnerPos=0;
            oldNote="";
            oldPrice=0;
            oldVendor="";
            oldUnitSpinnerPos=0;
            
        }
        
        if (extras != null)
        {
            int articleId = extras.getInt("articleId");
            themaId = extras.getInt("themaId");
            
            // 16 is the favourites category
            inFav = themaId==16;

            // getInt gives 0 when no article id was passed, which is the case of a new article.
            if (articleId != 0)
            {
                article = Article.getArticle(getActivity(), articleId);

                if (article != null)
                {
                    AnalyticsHelper.trackEvent("EditArticleDetails", article.name, "", 0, getActivity());
                    // An existing link to category 16 marks the article as a favourite even when
                    // it was opened from another category.
                    favX = BuyCategoryXArticle.queryArticleInBuycat(getActivity(), articleId, 16);
                    if (favX != null)
                    {
                        inFav = true;
                    }
                    articleName.setText(article.name);
                    if (mustRefresh)
                    {
                        oldName=article.name;
                    }

                    
                    // The amount comes from the article's shopping list entry; with no entry the
                    // field stays empty and oldAmount stays 0.
                    ShoppingList shl=article.getExistingShoppingListEntry(getActivity());
                    if (shl != null)
                    {
                        amountEdit.setText(article.getExistingShoppingListEntry(getActivity()).amount + "");
                        if (mustRefresh)
                        {
                            oldAmount=shl.amount;
                        }
                    }
                    
                    articlePrice.setText(article.price + "");
                    if (mustRefresh)
                    {
                        oldPrice=article.price;
                    }
                    
                    // A stored text "null" or "(null)" is treated as no value and leaves the field
                    // empty.
                    if (article.store != null && !article.store.equals("null") && !article.store.equals("(null)"))
                    {
                        storeEdit.setText(article.store);
                        if (mustRefresh)
                        {
                            oldVendor=article.store;
                        }
                    }
                    if (article.note != null && !article.note.equals("null") && !article.note.equals("(null)"))
                    {
                        articleNote.setText(article.note);
                        if (mustRefresh)
                        {
                            oldNote=article.note;
                        }
                    }
                    
                    
                    if (mustRefresh)
                    {
                        oldUnitId=article.unit;
                        oldCategoryId=article.category;
                    }
                }
            }
            // A name passed in the arguments overrides the article's name, both in the field and
            // in the baseline.
            String artName = extras.getString("name");
            if (artName != null)
            {
                articleName.setText(artName);
                if (mustRefresh)
                {
                    oldName=artName;
                }
            }
        }

        final View downbtn = view.findViewById(R.id.articledetails_button_down);
        downbtn.setOnClickListener(this);
        final View upbtn = view.findViewById(R.id.articledetails_button_up);
        upbtn.setOnClickListener(this);

        unitList = DataContainer.getUnits(getActivity());
        // The lang resource chooses the unit order here and is part of the picture file name; "en"
        // is mapped to "enus" both here and in save(), so both build the same file name.
        String lang = getActivity().getString(R.string.lang);
        if (lang.equals("en"))
        {
            lang = "enus";
        }

        // Every id listed here must exist in unitList, because both adapters dereference each
        // entry of units. The view is built again after the picture or suggestion page, so the
        // list is emptied first.
        units.clear();
        if (lang.equals("de"))
        {
            // fixed unit order for German
            HashMap<Integer, Unit> unitshm = new HashMap<Integer, Unit>();
            // Indexes the units by id so that the fixed order below can be built by lookup.
            for (Unit tmp : unitList)
            {
                unitshm.put(tmp.getId(), tmp);
            }

            units.add(unitshm.get(2));
            units.add(unitshm.get(37));
            units.add(unitshm.get(19));
            units.add(unitshm.get(24));
            units.add(unitshm.get(64));
            units.add(unitshm.get(32));
            units.add(unitshm.get(28));
            units.add(unitshm.get(26));
            units.add(unitshm.get(46));
            units.add(unitshm.get(7));
            units.add(unitshm.get(1));
            units.add(unitshm.get(17));
            units.add(unitshm.get(43));
            units.add(unitshm.get(42));
            units.add(unitshm.get(3));
            units.add(unitshm.get(41));
            units.add(unitshm.get(21));
            units.add(unitshm.get(20));
            units.add(unitshm.get(55));
            units.add(unitshm.get(38));
            units.add(unitshm.get(54));
            units.add(unitshm.get(15));
            units.add(unitshm.get(29));
            units.add(unitshm.get(30));
            units.add(unitshm.get(4));
            units.add(unitshm.get(39));
        } else
        {
            units.addAll(unitList);
        }

        // Position of the article's unit. It stays 0 for a new article or an unknown unit id, and
        // when several entries share the id the last one wins.
        int unitpos = 0;
        int unit_id = 0;
        if (article != null)
        {
            unit_id=article.unit;
        }
        
        for (int i = 0; i < units.size(); i++)
        {
            if (units.get(i).getId() == unit_id)
            {
                unitpos = i;
            }
        }
        // getItem returns the unit name, which save() matches against the names in units to find
        // the id. The closed spinner and the dropdown both show the abbreviation, the dropdown
        // indented by three spaces.
        BaseAdapter units_adapter = new BaseAdapter()
        {

            @Override
            public int getCount()
            {
                return units.size();
            }

            @Override
            public Object getItem(int position)
            {
                return units.get(position).getName();
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = inflater.inflate(R.layout.spinner_item, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.category_name);
                tv.setText(units.get(position).abkuerzung);
                return view;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = inflater.inflate(R.layout.spinner_item_dropdown, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.category_name);
                tv.setText("   " + units.get(position).abkuerzung);
                return view;
            }
        };
        units_adapter.notifyDataSetChanged();
        unitSpinner.setAdapter(units_adapter);
        // This selection only lasts until onStart reselects oldUnitSpinnerPos.
        unitSpinner.setSelection(unitpos);

        if (mustRefresh)
        {
            oldUnitSpinnerPos=unitpos;
        }
        
        
        categories=DatabaseAccess.getCategories(getActivity(), false, true);
        
        // getItem returns null, so save() reads the chosen category by position instead of through
        // the spinner's selected item.
        BaseAdapter categorySpinnerAdapter = new BaseAdapter()
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
            	LinearLayout lin = (LinearLayout)inflater.inflate(R.layout.spinner_item_cat_dropdown,null);
                Category cat=categories.get(position);
                System.out.println(cat.getName()+" "+cat.getImage());
               
                TextView nameView=(TextView)lin.findViewById(R.id.category_name);
                nameView.setText(cat.getName());

                View colorView=lin.findViewById(R.id.category_color);
                // OR-ing 0xFF000000 sets the alpha byte, so the stored colour is drawn fully
                // opaque: 0x3366CC becomes 0xFF3366CC.
                colorView.setBackgroundColor(0xFF000000|cat.color);
                return lin;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }
            
            @Override
            public int getCount()
            {
                return categories.size();
            }
            
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
            	LinearLayout lin = (LinearLayout)inflater.inflate(R.layout.spinner_item_cat_dropdown,null);
                Category cat=categories.get(position);
                System.out.println(cat.getName()+" "+cat.getImage());
               
                TextView nameView=(TextView)lin.findViewById(R.id.category_name);
                nameView.setText("   "+cat.getName());

                View colorView=lin.findViewById(R.id.category_color);
                colorView.setBackgroundColor(0xFF000000|cat.color);
                return lin;
            }
        };

        catSpinner.setAdapter(categorySpinnerAdapter);
        

        // Same search as for the unit: position 0 for a new article or an unknown category, and
        // the last match wins.
        int catpos = 0;
        if (article != null)
        {
            for (int i = 0; i < categories.size(); i++)
            {
                if (categories.get(i).getId() == article.category)
                {
                    catpos = i;
                }
            }
        }
        catSpinner.setSelection(catpos);

        
        if (mustRefresh)
        {
            oldCategorySpinnerPos=catpos;
        }

        stores=Vendor.getStores(getActivity());

        AutoCompleteTextView storeEdit = (AutoCompleteTextView) view.findViewById(R.id.articledetails_text_store);
        // Suggests known vendors once one character is typed. The list shows each Vendor's
        // toString(), which is also what save() compares the typed store against.
        ArrayAdapter<Vendor> adapter = new ArrayAdapter<Vendor>(getActivity(), R.layout.spinner_item_dropdown, R.id.category_name, stores);
        storeEdit.setAdapter(adapter);

        storeEdit.setThreshold(1);

        TextView txtv = (TextView) view.findViewById(R.id.articledetails_text_pricelabel);
        // The label appends the currency chosen in the settings, taken by index from
        // Currency.values.
        txtv.setText(getString(R.string.preis_in) + " " + Currency.values[SettingsHelper.setting_currency]);

        // Measured once with unspecified size, measure(0, 0), which gives the natural width of the
        // price row as the lower bound for the price field.
        final ViewGroup prl2 = (ViewGroup) view.findViewById(R.id.articledetails_pricelayout2);
        prl2.measure(0, 0);

        final int meswidth = prl2.getMeasuredWidth();

        articlePrice.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            // Widens the price field to fit its text but never below the row width measured at
            // creation: with a row of 120 px, text measuring 150 px gives 150 and text measuring
            // 80 px gives 120.
            @Override
            public void afterTextChanged(Editable s)
            {
                articlePrice.measure(0, 0);

                int wantedWidth = Math.max(meswidth, articlePrice.getMeasuredWidth());
                System.out.println("wantedWidth: " + wantedWidth);
                ViewGroup.LayoutParams params = articlePrice.getLayoutParams();
                params.width = wantedWidth;
                articlePrice.setLayoutParams(params);
            }
        });

        // Picture source in order: a bitmap set through setArticleImage, then a removal marked by
        // imageChanged, else the stored file picture<id><lang>.jpg, such as picture42de.jpg for
        // article 42 in German.
        if (articleIcon != null)
        {
            ImageView imgv = (ImageView) view.findViewById(R.id.articledetails_picture);
            imgv.setImageBitmap(articleIcon);

        } else if (imageChanged)
        {
            ImageView imgv = (ImageView) view.findViewById(R.id.articledetails_picture);
            imgv.setImageBitmap(null);
        } else
        {
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            try
            {
                // Any exception while building the name or decoding the file leaves the picture
                // view unchanged.
                String filename = storageDir.getAbsolutePath() + "/picture" + article.id + lang + ".jpg";
                if ((new File(filename)).exists())
                {
                    ImageView imgv = (ImageView) view.findViewById(R.id.articledetails_picture);
                    Bitmap bmp = BitmapFactory.decodeFile(filename);
                    imgv.setImageBitmap(bmp);
                }
            } catch (Exception e)
            {
                e.printStackTrace();

            }
        }
        // All six help icons share onClick, which picks the help text by view id.
        view.findViewById(R.id.artikelhilfe_abteilung).setOnClickListener(this);
        view.findViewById(R.id.artikelhilfe_einheit).setOnClickListener(this);
        view.findViewById(R.id.artikelhilfe_haendler).setOnClickListener(this);
        view.findViewById(R.id.artikelhilfe_menge).setOnClickListener(this);
        view.findViewById(R.id.artikelhilfe_preis).setOnClickListener(this);
        view.findViewById(R.id.artikelhilfe_notiz).setOnClickListener(this);

        
        // Cleared so the next rebuild of the view keeps the baselines captured by onPause.
        mustRefresh=false;
        return view;
    }

    /**
     * Returns the bitmap currently shown in the picture view. If the view is gone, holds no
     * drawable, or holds one that is not a BitmapDrawable, the exception is caught and null is
     * returned.
     */
    public Bitmap getArticleImage()
    {
        Bitmap bitmap = null;
        try
        {

            ImageView imgv = (ImageView) getView().findViewById(R.id.articledetails_picture);

            bitmap = ((BitmapDrawable) imgv.getDrawable()).getBitmap();

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return bitmap;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
    }

    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }
    /**
     * Puts the baselines back into the widgets each time the fragment starts, replacing what
     * onCreateView set. A zero amount or price is shown as empty text, so 0 and an empty field
     * look the same, and other numbers use Java's double formatting, so 2 shows as 2.0.
     */
    public void onStart()
    {
        super.onStart();
        
        articleName.setText(oldName);
        if (oldAmount==0)
        {
            amountEdit.setText("");            
        } else
        {
            amountEdit.setText(oldAmount+""); 
        }
        
        if (oldPrice==0)
        {
            articlePrice.setText("");            
        } else
        {
            articlePrice.setText(oldPrice+""); 
        }
        
        storeEdit.setText(oldVendor);
        articleNote.setText(oldNote);
        unitSpinner.setSelection(oldUnitSpinnerPos);
        catSpinner.setSelection(oldCategorySpinnerPos);
        
    }
    
    
    /**
     * Captures the widgets into the baselines and sets mustSave when anything differs, so the
     * values survive the view being rebuilt and save() still knows there were edits. Nothing is
     * captured before the baselines exist, while oldName is null. Afterwards the keyboard is
     * hidden.
     */
    public void onPause()
    {
        super.onPause();
        
        if (articleName!=null && oldName!=null)
        {
            if (!oldName.equals(articleName.getText().toString()))
            {
                mustSave=true;
            }
            oldName=articleName.getText().toString();
            
            // An empty amount counts as 0, which matches how onStart shows 0 as an empty field.
            double d=0;
            if (amountEdit.getText().toString().length()!=0)
            {
                d=Double.parseDouble(amountEdit.getText().toString());
            }
            if (d!=oldAmount)
            {
                oldAmount=d;
                mustSave=true;
            }
            
            if (oldUnitSpinnerPos!=unitSpinner.getSelectedItemPosition())
            {
                mustSave=true;
                oldUnitSpinnerPos=unitSpinner.getSelectedItemPosition();
            }
            
            // The same variable is reused for the price, again with an empty field counting as 0.
            if (articlePrice.getText().toString().length()!=0)
            {
                d=Double.parseDouble(articlePrice.getText().toString());
            } else
            {
                d=0;
            }
            if (oldPrice!=d)
            {
                mustSave=true;
                oldPrice=d;
            }
            if (oldCategorySpinnerPos!=catSpinner.getSelectedItemPosition())
            {
                oldCategorySpinnerPos=catSpinner.getSelectedItemPosition();
                mustSave=true;
            }
                
            // Vendor and note are compared as exact strings, so adding or removing spaces counts
            // as a change.
            if (!oldVendor.equals(storeEdit.getText().toString()))
            {
                mustSave=true;
            }
            oldVendor=storeEdit.getText().toString();
            
            if (!oldNote.equals(articleNote.getText().toString()))
            {
                mustSave=true;
            }
            oldNote=articleNote.getText().toString();
            
            // Hides the soft keyboard using the window token of this fragment's view.
            InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

    }
   
    /**
     * The text is parsed as a double and truncated before adding 1, so "2.5" becomes 3. Unparsable
     * text counts as 0, giving 1. The result has no grouping separator, so onPause and save() can
     * parse it: 999 gives "1000".
     */
    public void amount_up()
    {
        // The text is parsed as a double and truncated before adding 1, so "2.5" becomes 3.
        // Unparsable text counts as 0, giving 1. The result has no grouping separator, so onPause
        // and save() can parse it: 999 gives "1000".
        int amount_new = 0;
        EditText amountEdit = (EditText) getView().findViewById(R.id.articledetails_edit_amount);

        if (!amountEdit.getText().toString().equals(""))
        {
            try
            {
                amount_new = (int) Double.parseDouble(amountEdit.getText().toString());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        NumberFormat formatter = new DecimalFormat("0");
        String s = formatter.format(amount_new + 1);

        // Only a parsed value of -1 reaches 0 here (for example "-1.5" truncates to -1), and 0 is
        // shown as an empty field.
        if (amount_new + 1 == 0)
        {
            amountEdit.setText("");
        } else
        {
            amountEdit.setText(s + "");
        }

    }

    /**
     * Truncates the parsed value and lowers it by 1 but not below 0, showing 0 as an empty field:
     * "3.7" becomes 2, "1" becomes empty, and unparsable or negative text becomes empty.
     */
    public void amount_down()
    {
        int amount_new = 0;
        int amount = 0;

        EditText amountEdit = (EditText) getView().findViewById(R.id.articledetails_edit_amount);

        if (!amountEdit.getText().toString().equals(""))
        {
            try
            {
                amount_new = (int) Double.parseDouble(amountEdit.getText().toString());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (amount_new > 0)
        {
            amount = amount_new - 1;
        }
        if (amount == 0)
        {
            amountEdit.setText("");
        } else
        {
            amountEdit.setText(amount + "");
        }
    }

    /**
     * The two arrow buttons change the amount. Every other registered view is a help icon whose
     * caption and text are chosen by id and shown in a dialog; an id with no help entry leaves
     * helpmessage null, and nothing is shown.
     */
    public void onClick(View v)
    {
        if (v.getId() == R.id.articledetails_button_down)
        {
            this.amount_down();
        } else if (v.getId() == R.id.articledetails_button_up)
        {
            this.amount_up();
        } else
        {
            String helpmessage = null;
            String caption = null;
            if (v.getId() == R.id.artikelhilfe_abteilung)
            {
                caption = getResources().getString(R.string.artikelhilfe_abteilung_caption);
                helpmessage = getResources().getString(R.string.artikelhilfe_abteilung);
            }
            if (v.getId() == R.id.artikelhilfe_einheit)
            {
                caption = getResources().getString(R.string.artikelhilfe_einheit_caption);
                helpmessage = getResources().getString(R.string.artikelhilfe_einheit);
            }
            if (v.getId() == R.id.artikelhilfe_haendler)
            {
                caption = getResources().getString(R.string.artikelhilfe_haendler_caption);
                helpmessage = getResources().getString(R.string.artikelhilfe_haendler);
            }
            if (v.getId() == R.id.artikelhilfe_menge)
            {
                caption = getResources().getString(R.string.artikelhilfe_menge_caption);
                helpmessage = getResources().getString(R.string.artikelhilfe_menge);
            }
            if (v.getId() == R.id.artikelhilfe_preis)
            {
                caption = getResources().getString(R.string.artikelhilfe_preis_caption);
                helpmessage = getResources().getString(R.string.artikelhilfe_preis);
            }
            if (v.getId() == R.id.artikelhilfe_notiz)
            {
                caption = getResources().getString(R.string.artikelhilfe_notiz_caption);
                helpmessage = getResources().getString(R.string.artikelhilfe_notiz);
            }

            if (helpmessage != null)
            {
                Dialog d = new Dialog(getActivity());
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View infoView = li.inflate(R.layout.show_help_overlay, null);

                TextView captionTextview = (TextView) infoView.findViewById(R.id.infobox_caption);
                captionTextview.setText(caption);
                // resolves <img> sources in the help text to drawables, shown at half size
                Html.ImageGetter imgg = new Html.ImageGetter()
                {
                    @Override
                    public Drawable getDrawable(String source)
                    {
                        // The source is looked up as a drawable name in this app's package, and a
                        // 64x64 drawable gets bounds of 32x32.
                        int resID = getResources().getIdentifier("@drawable/" + source, "drawable", getActivity().getPackageName());
                        Drawable d = getResources().getDrawable(resID);
                        d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
                        return d;
                    }
                };
                TextView messageTextview = (TextView) infoView.findViewById(R.id.infobox_text);
                messageTextview.setText(Html.fromHtml(helpmessage, imgg, null));

                // The overlay's three buttons are hidden, so the dialog shows only the caption and
                // the text.
                infoView.findViewById(R.id.button_ok).setVisibility(View.GONE);
                infoView.findViewById(R.id.button_showNever).setVisibility(View.GONE);
                infoView.findViewById(R.id.button_showNothing).setVisibility(View.GONE);
                d.setContentView(infoView);
                d.show();
            }
        }
    }

    /**
     * Writes the fields into the article, its shopping list entry, its category links and its
     * picture, then reloads the activity. If the trimmed name is empty or the article was deleted,
     * nothing is written to the database.
     */
    public void save()
    {
        // Returning here also skips reloadAll, so nothing is written or reloaded after delete().
        if (deleted)
        {
            return;
        }
        View view = getView();

        boolean mustCreateArticle = false;
        // No loaded article means a new one; it is inserted below instead of updated.
        if (article == null)
        {
            article = new Article();
            mustCreateArticle=true;
        }

        int saveUnit = 0;

        Spinner unitSpinner = (Spinner) view.findViewById(R.id.articledetails_spinner_unit);
        int i = 0;
        // The selected item is the unit name given by the unit adapter, so the unit is found by
        // name. With no match the unit id stays 0.
        for (i = 0; i < units.size(); i++)
        {
            if (unitSpinner.getSelectedItem().toString().trim().equals(units.get(i).getName()))
            {
                saveUnit = units.get(i).getId();
                break;
            }
        }
        article.unit = saveUnit;

        Spinner categorySpinner = (Spinner) view.findViewById(R.id.articledetails_spinner_type);
        // The category id is read by position because the category adapter's getItem returns null.
        int saveCat = categories.get(categorySpinner.getSelectedItemPosition()).getId();

        article.category = saveCat;

        EditText articleName = (EditText) view.findViewById(R.id.articledetails_text_name);

        String name = articleName.getText().toString().trim();
        // An empty name stops the save before anything is written to the database and before
        // reloadAll, though unit and category have already been set on the article object.
        if (name.trim().equals(""))
        {
            return;
        }
        // Only the first letter is raised: "milk powder" becomes "Milk powder".
        name = name.substring(0, 1).toUpperCase() + name.substring(1);
        article.name = name;

        EditText articlePrice = (EditText) getView().findViewById(R.id.articledetails_text_price);

        // An empty price leaves article.price unchanged, so clearing the field does not reset a
        // stored price.
        if (!articlePrice.getText().toString().trim().equals(""))
        {

            article.price = Double.parseDouble(articlePrice.getText().toString());
        }
        EditText articleNote = (EditText) getView().findViewById(R.id.articledetails_text_notes);

        article.note = articleNote.getText().toString();

        if (article.note.length() > 0)
        {
            article.note = article.note.substring(0, 1).toUpperCase() + article.note.substring(1);
        }
        AutoCompleteTextView storeEdit = (AutoCompleteTextView) view.findViewById(R.id.articledetails_text_store);

        String vs = storeEdit.getText().toString().trim();

        // A non-empty store is capitalised like the name and inserted as a new Vendor when no
        // known vendor's toString() equals it. An empty store is saved as empty text.
        if (!vs.equals(""))
        {
            vs = vs.substring(0, 1).toUpperCase() + vs.substring(1);

            boolean newVendor = true;
            for (i = 0; i < stores.size(); i++)
            {
                if (vs.equals(stores.get(i).toString()))
                {
                    newVendor = false;
                    break;
                }
            }
            if (newVendor)
            {
                Vendor vendor = new Vendor();
                vendor.name = vs;
                vendor.insert(getActivity());
            }

        }

        article.store = vs;

        article.isDeleted = false;
       

        System.out.println("update start");
        // After the insert, suggestions stored under article id -1 are moved to the new article
        // id. -1 is the id show_suggestions uses while there is no article yet.
        if (mustCreateArticle) {
            article.insert(getActivity());
            
            
            List<Vorschlag> suggestions=DatabaseAccess.getSuggestions(getActivity(), -1);
            if (suggestions!=null && suggestions.size()>0)
            {
                for (i=0;i<suggestions.size();i++)
                {
                    Vorschlag vorschlag=suggestions.get(i);
                    vorschlag.articleid=article.id;
                    vorschlag.update(getActivity());
                }
            }
            
        } else if (mustSave || !article.name.equals(oldName) || article.unit!=oldUnitId || article.price!=oldPrice || article.category!=oldCategoryId || !article.store.equals(oldVendor) || !article.note.equals(oldNote))
        {
            // The article is updated only when onPause saw an edit or a value differs from the
            // baseline.
            article.update(getActivity());
        }
        
        System.out.println("update fertig");
        boolean mustCreateShl = false;
        // A missing shopping list entry is built from the article but inserted only when the
        // amount is above 0, so an article with no amount gets no entry.
        ShoppingList shl = article.getExistingShoppingListEntry(getActivity());
        if (shl == null)
        {
            shl = article.toShlEntry();
            mustCreateShl = true;
        }

        EditText amountEdit = (EditText) getView().findViewById(R.id.articledetails_edit_amount);

        if (amountEdit.getText().toString().length() == 0)
        {
            shl.amount = 0;
        } else
        {
            // The amount field is parsed as a double, so a fractional amount such as "1.5" is
            // kept.
            double amount = Double.parseDouble(amountEdit.getText().toString());
            shl.amount = amount;
        }

        if (mustCreateShl)
        {
            if (shl.amount > 0)
            {
                shl.insert(getActivity());
            }
        } else if (mustSave || !article.name.equals(oldName) || shl.amount!=oldAmount || article.unit!=oldUnitId || article.price!=oldPrice
                || article.category!=oldCategoryId || !article.store.equals(oldVendor)
                || !article.note.equals(oldNote) || this.imageChanged)
        {
            // An existing entry is updated on any change, including a new or removed picture.
            shl.update(getActivity());
        }

        // The favourite link follows inFav: it is added when wanted and missing, and removed when
        // present and no longer wanted.
        if (inFav && favX == null)
        {
            BuyCategoryXArticle buyx = new BuyCategoryXArticle();
            buyx.articleid = article.id;
            buyx.catid = 16;
            buyx.insert(getActivity());

        }
        if (!inFav && favX != null)
        {
            favX.delete(getActivity());
        }

        // Links the article to the category it was opened from, unless that is none (0) or the
        // favourites (16), which are handled above, or the link already exists.
        if (themaId != 0 && themaId != 16 && BuyCategoryXArticle.queryArticleInBuycat(getActivity(), article.id, themaId) == null)
        {
            BuyCategoryXArticle buyx = new BuyCategoryXArticle();
            buyx.articleid = article.id;
            buyx.catid = themaId;
            buyx.insert(getActivity());
        }

        // Picture changes go to picture<id><lang>.jpg in the app's external pictures folder. A
        // removed picture deletes the file, and a new one is written as JPEG at quality 95; each
        // case then calls setUploadImage, with 2 after a removal and 1 after writing a file.
        if (this.imageChanged)
        {
            String lang = getActivity().getString(R.string.lang);
            if (lang.equals("en"))
            {
                lang = "enus";
            }

            if (this.articleIcon == null)
            {
                File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                String filename = storageDir.getAbsolutePath() + "/picture" + article.id + lang + ".jpg";
                File f = new File(filename);
                f.delete();
                article.setUploadImage(getActivity(), 2);
            } else
            {
                File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                OutputStream out = null;
                try
                {
                    String filename = storageDir.getAbsolutePath() + "/picture" + article.id + lang + ".jpg";
                    out = new FileOutputStream(filename);
                    articleIcon.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                    article.setUploadImage(getActivity(), 1);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        ((AbstractBesorgerActivity) getActivity()).reloadAll();

    }

    /**
     * Removes the shopping list entry before the article. An article that was never loaded or
     * created is left alone. The lists are reloaded, as save() would.
     */
    public void delete()
    {
        deleted = true;
        if (this.article != null)
        {
            ShoppingList shl = article.getExistingShoppingListEntry(getActivity());
            if (shl != null)
            {
                shl.delete(getActivity());
            }

            article.delete(getActivity());
        }
        ((AbstractBesorgerActivity) getActivity()).reloadAll();
    }

    /**
     * A null bitmap marks the picture for removal: onCreateView then shows none, and save()
     * deletes the stored file.
     */
    public void setArticleImage(Bitmap bmp)
    {
        articleIcon = bmp;
        imageChanged = true;
    }

    /**
     * Shows the three suggestion buttons and fills them with the article names of up to three
     * suggestions for this article, or for id -1 when there is no article yet. Buttons without a
     * suggestion show the new-suggestion text. Each tag pairs an id with a flag: true with a
     * suggestion's id, false with the article's id or -1. Focus then moves to the third button.
     */
    public void show_suggestions()
    {

        List<Vorschlag> suggestions = DatabaseAccess.getSuggestions(getActivity(), article == null ? -1 : article.id);

        TextView vorschlag1 = (TextView) getView().findViewById(R.id.vorschlagbtn1);
        vorschlag1.setVisibility(View.VISIBLE);
        TextView vorschlag2 = (TextView) getView().findViewById(R.id.vorschlagbtn2);
        vorschlag2.setVisibility(View.VISIBLE);
        TextView vorschlag3 = (TextView) getView().findViewById(R.id.vorschlagbtn3);
        vorschlag3.setVisibility(View.VISIBLE);

        if (suggestions != null && suggestions.size() > 0)
        {
            vorschlag1.setText(suggestions.get(0).article.name);
            vorschlag1.setTag(new Object[] { suggestions.get(0).id, true });

        } else
        {
            vorschlag1.setText(R.string.neuer_vorschlag);
            vorschlag1.setTag(new Object[] { article == null ? -1 : article.id, false });
        }

        if (suggestions != null && suggestions.size() > 1)
        {
            vorschlag2.setText(suggestions.get(1).article.name);
            vorschlag2.setTag(new Object[] { suggestions.get(1).id, true });
        } else
        {
            vorschlag2.setText(R.string.neuer_vorschlag);
            vorschlag2.setTag(new Object[] { article == null ? -1 : article.id, false });

        }
        if (suggestions != null && suggestions.size() > 2)
        {
            vorschlag3.setText(suggestions.get(2).article.name);
            vorschlag3.setTag(new Object[] { suggestions.get(2).id, true });
        } else
        {
            vorschlag3.setText(R.string.neuer_vorschlag);
            vorschlag3.setTag(new Object[] { article != null ? article.id : -1, false });
        }
        vorschlag3.setFocusableInTouchMode(true);
        vorschlag3.requestFocus();
    }

    public void add_temp_suggestion(int id)
    {
    } 

}
