/*
 * Static read and write helpers over the ORMLite tables for shopping list rows, articles, buy
 * categories, categories, suggestions and history. Most methods get the shared DatabaseHelper
 * singleton, take a Dao, run a query built with QueryBuilder, DeleteBuilder or raw SQL, and on an
 * exception print the stack trace and return null, an empty string or a partial result instead of
 * throwing. getShoppingList is the main path: it filters by cart state, then for the category and
 * store orderings regroups rows in memory through sortShlistByCat, which sets showedCatName on the
 * first row of each group. HistoryToXml and clearHistory share the static highestTimeStamp, so the
 * export has to run before the clear.
 */
package de.telnedor.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.R;
import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategory;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.Category;
import de.telnedor.models.History;
import de.telnedor.models.ListeVorschlag;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Vorschlag;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DatabaseAccess {
  
  // newest history timestamp exported by HistoryToXml; clearHistory deletes up to it
  private static long highestTimeStamp = 0;

  /**
   * Maps the rows that are in the cart (getCart true) or not in it by articleId; when two rows
   * share an articleId, the one the query returns later overwrites the earlier one. Returns null
   * on any exception.
   */
  public static HashMap<Integer, ShoppingList> getShoppingListHashmap(Context context, boolean getCart){
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
   
    Dao<ShoppingList, Integer> shoppingDao;
    try {
      shoppingDao = dh.getDao(ShoppingList.class);
      QueryBuilder<ShoppingList, Integer> qb = shoppingDao.queryBuilder();
      qb.where().eq("isInCart", getCart ? 1 : 0);
      List <ShoppingList> result = shoppingDao.query(qb.prepare());
      HashMap<Integer, ShoppingList> map = new HashMap<Integer, ShoppingList>();
      for(ShoppingList shoppingList : result){
        map.put(shoppingList.articleId, shoppingList);
      }
      return map;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Returns the distinct store names of rows not in the cart, sorted ascending, with one array
   * entry per group row. The ne filter drops empty stores and, under SQL comparison rules, NULL
   * stores as well. Returns null on any exception.
   */
  public static String []getVendorsInShl(Context context){
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    
    Dao<ShoppingList, Integer> shoppingDao;
    try {
      shoppingDao = dh.getDao(ShoppingList.class);
      QueryBuilder<ShoppingList, Integer> qb = shoppingDao.queryBuilder();
      qb.where().eq("isInCart", 0).and().ne("store", "");
      qb.orderBy("store", true);
      qb.groupBy("store");
      List <ShoppingList> shoppingList = shoppingDao.query(qb.prepare());
      
      String ss[] = new String[shoppingList.size()];
      for(int i=0; i<ss.length; i++){
        ss[i] = shoppingList.get(i).store;
      }
      return ss;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * ordering 0, and 3 (the older screens' "Alphabet"), sorts by name. 1 groups by category in category order. 2 groups by store, then by
   * category. Any other value, such as the -1 from emptyShl, applies only the cart filter and the
   * database's own order.
   */
  public static List<ShoppingList> getShoppingList(Context context, int ordering, boolean getCart) {
    
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
   
    Dao<ShoppingList, Integer> shoppingDao;
    try {
      shoppingDao = dh.getDao(ShoppingList.class);
      QueryBuilder<ShoppingList, Integer> qb = shoppingDao.queryBuilder();
      qb.where().eq("isInCart", getCart ? 1 : 0);
      if (ordering == 0 || ordering == 3) {
        qb.orderBy("name", true);
      } else 
        if (ordering == 1) {
            qb.orderBy("categoryId", true).orderBy("name", true);
          } else 
        if(ordering == 2){
          // With a vendor set in SettingsHelper.sortVendor, the rows are narrowed to that store
          // while the cart filter is kept.
          if (SettingsHelper.sortVendor != null){
            qb.where().eq("isInCart", getCart ? 1 : 0).
                and().eq("store", SettingsHelper.sortVendor);
          }
          qb.orderBy("name", true);
        }
      
      List <ShoppingList> shoppingList = shoppingDao.query(qb.prepare());
      // The SQL sort here is only by categoryId; sortShlistByCat reorders the rows by the
      // categories' ordering column and sets the group headers.
      if (ordering == 1) {
        ArrayList <ShoppingList> sList = sortShlistByCat(context, shoppingList);
        return sList;
      }
      if (ordering == 2){
        // Buckets the rows by store, treating a null store as the empty store, and records each
        // store in vendors the first time it appears.
        ArrayList <ShoppingList> sList = new ArrayList<ShoppingList>();
        HashMap <String, ArrayList<ShoppingList>> hashmap = new HashMap<String, ArrayList<ShoppingList>>();
        ArrayList <String> vendors = new ArrayList<String>();
        for (ShoppingList tmp : shoppingList){
          String s = (tmp.getStore() == null) ? "" : tmp.getStore(); 
          ArrayList <ShoppingList> storeItems = hashmap.get(s);
          if (storeItems == null){
            storeItems = new ArrayList<ShoppingList>();
            hashmap.put(s, storeItems);
            vendors.add(s);
          }
          storeItems.add(tmp);
        }
        
        // Example: stores B, null and A give vendors ["", "A", "B"] after sorting. A and then B
        // are appended, each headed like "A - <category>". The empty bucket is only re-sorted and
        // stored back, so it ends up after all named stores.
        Collections.sort(vendors);
        
        for (int i = 0; i < vendors.size(); i++){
          String v = vendors.get(i); 
          ArrayList <ShoppingList> oneStore = hashmap.get(v);
          oneStore = sortShlistByCat(context, oneStore);
          if (!v.equals("")){
            // The first row that sortShlistByCat emits carries a group header, and the store name
            // is prefixed to that header.
            oneStore.get(0).showedCatName = v + " - " + oneStore.get(0).showedCatName;
            sList.addAll(oneStore);
          }
          else
            hashmap.put("", oneStore);
        }
        // Rows without a store come last, under the localized no-vendor header.
        ArrayList<ShoppingList> oneStore = hashmap.get("");
        if (oneStore != null){
          oneStore.get(0).showedCatName = context.getString(R.string.kein_haendler) + " - " + oneStore.get(0).showedCatName ;
          sList.addAll(oneStore);
        }
       return sList;
      }
      
      // For ordering 0, 3 and any other value, the query result is returned unchanged.
      return shoppingList;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * @param context
   * @return articles with an unsaved image, or null on a database error
   */
  public static List<Article> getArticlesWithUnsyncedImage(Context context){
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    List <Article> list = null;
     try {
      Dao<Article, Integer> articleDao;
      articleDao = dh.getDao(Article.class);
      QueryBuilder<Article, Integer> qb = articleDao.queryBuilder();
      // Keeps only articles that are not deleted, have a non-empty name and have an unsavedImage
      // counter above zero.
      qb.where().eq("isDeleted", false).and().isNotNull("name").and().ne("name", "").
      and().gt("unsavedImage", 0);
      list =  articleDao.query(qb.prepare());
      return list;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }
  
  /**
   * Walks all categories (deleted ones last, then by their ordering column). For each category it
   * appends the matching rows in their incoming order, sets the category name on the first of them
   * and marks every matched row inList. Rows that no category matched go at the end, and the first
   * of them is headed "Sonstiges". Example: categories C2 then C1, and rows x(cat 1), y(cat 2),
   * z(cat 9), give y headed C2, x headed C1, z headed Sonstiges.
   */
  private static ArrayList<ShoppingList> sortShlistByCat(Context context, List<ShoppingList> shoppingList) {
    List <Category> sortedCats = getCategories(context, true, false);
    
    ArrayList <ShoppingList> sList = new ArrayList<ShoppingList>(); 
    for (int i = 0; i < sortedCats.size(); i++) {
      // lastCategory restarts at -1 for each category, so the first matching row always differs
      // from it and gets the header.
      int lastCategory = -1;
      for (ShoppingList tmp : shoppingList) {
        if (sortedCats.get(i).getId() == tmp.categoryId) {
          // inList lets the second pass find the rows that no category claimed.
          tmp.inList = true;
          if (tmp.getCategoryId() == lastCategory) {
            sList.add(tmp);
          } else {
            lastCategory = tmp.getCategoryId();
            tmp.showedCatName = sortedCats.get(i).getName();
           
            sList.add(tmp);
          }
        }
      }
    }
    
    // sonst makes sure only the first unmatched row carries the header.
    boolean sonst =false;
    for (ShoppingList tmp : shoppingList){
      if (!tmp.inList){
        if (!sonst) {
          tmp.showedCatName = "Sonstiges";
          sonst = true;
        }
               
        sList.add(tmp);
      }
    }
    return sList;
  }
  
  /**
   * Returns the rows of the given recipe that are not in the cart, or null on an exception.
   */
  public static List<ShoppingList> getRecipeArticles(Context context, int recipeId) {

    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    List <ShoppingList> list = null;

    try {
      Dao<ShoppingList, Integer> shoppingDao;
      shoppingDao = dh.getDao(ShoppingList.class);
      QueryBuilder<ShoppingList, Integer> qb = shoppingDao.queryBuilder();

      qb.where().eq("recipeId", recipeId).and().eq("isInCart", 0);
      list = shoppingDao.query(qb.prepare());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return list;
  }

  // return ordered everytime by name
  public static List<Article> getArticles(Context context) {
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    List<Article> list = null;
    try {
      Dao<Article, Integer> articleDao;
      articleDao = dh.getDao(Article.class);
      QueryBuilder<Article, Integer> qb = articleDao.queryBuilder();
      qb.where().eq("isDeleted", false).and().isNotNull("name").and().ne("name", "");
      qb.orderBy("name", true);
      list = articleDao.query(qb.prepare());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return list;
  }

  /**
   * Joins articles to the buy-category link table in raw SQL and maps the columns by position, so
   * the select list order must match the indexes used in mapRow. themaId is an int, so
   * concatenating it puts a plain number into the SQL. Returns live, named articles sorted by
   * name, or null if the query or a row mapping throws.
   */
  public static List<Article> getArticlesInBuycat(Context context, final int themaId) {
    List <Article> list = new ArrayList<Article>();    
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    try {
      Dao<Article, Integer> articleDao = dh.getDao(Article.class);
      GenericRawResults <Article> rawResults = articleDao.queryRaw("select article.id, article.name ,article.price, article.store, article.category, article.unit,article.note from article,buxycategoryxarticle" +
      		" WHERE article.id = buxycategoryxarticle.articleid " +
      		"AND article.isDeleted = 0 " +
      		"AND article.name IS NOT NULL " +
      		"AND article.name != '' " +
      		"AND buxycategoryxarticle.isDeleted = 0 " +
      		" AND buxycategoryxarticle.catid = "+themaId+" Order by article.name ASC",
      new RawRowMapper<Article>() {
        @Override
        public Article mapRow(String[] columnNames, String[] resultColumns) {
            Article art = new Article();
            art.id = Integer.parseInt(resultColumns[0]);
            art.name = resultColumns[1];
            // A null price leaves the Article default and an empty string becomes 0.0. A null
            // category or unit makes parseInt throw, and the outer catch then returns null.
            if (resultColumns[2] != null){
              if(resultColumns[2].length()>0)
                art.price = Double.parseDouble(resultColumns[2]);
              else
                art.price = 0.0;
            }
            art.setStore(resultColumns[3]);
            art.category = Integer.parseInt(resultColumns[4]);
            art.unit = Integer.parseInt(resultColumns[5]);
            art.note = resultColumns[6];
          return art;
        }
    });
      // Iterating copies the lazily read rows into the list before the results are closed.
      for(Article article :rawResults){
        list.add(article);
      }
      rawResults.close();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return list;
  }
  // returns first articles starting with search
  // then articles including searchstring
  public static List<Article> searchArticles(Context context, String searchString) {
    List<Article> list = null;

    // A null or empty search falls back to getArticles, which returns the full list ordered by
    // name.
    if (searchString == null || searchString.length() == 0) {
      list = getArticles(context);
    } else {
      DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

      try {
        Dao<Article, Integer> articleDao;
        articleDao = dh.getDao(Article.class);
        QueryBuilder<Article, Integer> qb = articleDao.queryBuilder();
        qb.where().like("name", searchString + "%").and().eq("isDeleted", false);
        qb.orderBy("name", true);
        list = articleDao.query(qb.prepare());
       
        // The second query takes names that contain the text but do not start with it, so no
        // article appears twice. Example: "ap" puts "apple" in the first part and "grape" in the
        // second.
        qb = articleDao.queryBuilder();
        qb.where().not().like("name", searchString + "%").and().
            like("name", "%" + searchString + "%").and().eq("isDeleted", false);
        qb.orderBy("name", true);
        List<Article> list2 = articleDao.query(qb.prepare());
        
        // If the second query throws, list keeps only the prefix matches; if the first throws,
        // null is returned.
        list.addAll(list2);
        
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return list;
  }
  
  /**
   * Returns the name of the buy category with this id, or the empty string when the query throws
   * SQLException.
   */
  public static String getBuycatName(int buycatid, Context context){
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    String name = "";
    try {
      Dao<BuyCategory, Integer> buycatDao;
      buycatDao = dh.getDao(BuyCategory.class);
      QueryBuilder<BuyCategory, Integer> qb = buycatDao.queryBuilder();
      qb.where().eq("id", buycatid);
      qb.orderBy("name", true);
      
      List<BuyCategory> list = buycatDao.query(qb.prepare());
      name = list.get(0).name;
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return name;
  }
  
  public static List<BuyCategory> getBuyCategories(Context context){
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    List <BuyCategory> list = null;
    try{
      Dao<BuyCategory, Integer> buycatDao;
      buycatDao = dh.getDao(BuyCategory.class);
      QueryBuilder<BuyCategory, Integer> qb = buycatDao.queryBuilder();
      // Returns every buy category except the one with id 16, ordered by name, or null on
      // SQLException.
      qb.where().not().eq("id", 16);
      qb.orderBy("name", true);
      
      list = buycatDao.query(qb.prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    
    
    return list;
  }
  
  /**
   * Returns the link rows of one buy category with no isDeleted filter, unlike the join in
   * getArticlesInBuycat.
   */
  public static List <BuyCategoryXArticle> getBuyCategories(Context context, int buycatId){
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    List <BuyCategoryXArticle> list = null;
    try {
      Dao<BuyCategoryXArticle, Integer> buycatXDao = dh.getDao(BuyCategoryXArticle.class);
      QueryBuilder<BuyCategoryXArticle, Integer> qb = buycatXDao.queryBuilder();
      qb.where().eq("catid", buycatId);
      list = buycatXDao.query(qb.prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * With getAll false, only categories that are not deleted are kept. With getAll true, deleted
   * ones are included and, because isDeleted is sorted ascending first, they follow the live ones.
   * The next sort key is name or the ordering column. Returns null on SQLException.
   */
  public static List<Category> getCategories(Context context, boolean getAll, boolean orderByName) {

    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);

    try {
      Dao<Category, Integer> catDao;
      catDao = dh.getDao(Category.class);
      QueryBuilder<Category, Integer> qb = catDao.queryBuilder();
      if (!getAll) {
        qb.where().eq("isDeleted", false);
      }
      else {
        qb.orderBy("isDeleted", true);
      }
      if (orderByName){
        qb.orderBy("name", true);
      }
      else {
        qb.orderBy("ordering", true);
      }
      List<Category> allCategories = catDao.query(qb.prepare());

      return allCategories;

    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Builds an id-keyed map over all categories, deleted ones included, in the order that
   * sortShlistByCat also uses.
   */
  public static HashMap<Integer, Category> getCategoriesAsHashmap(Context context){
    HashMap <Integer, Category> hm = new HashMap<Integer, Category>();
    List<Category> list = getCategories(context, true, false);
    for (int i= 0; i < list.size(); i++){
      hm.put(list.get(i).getId(), list.get(i));
    }
    return hm;
  }

  /**
   * Loads an article's suggestions in id order, resolves each suggested article, then drops those
   * whose article is missing, unnamed or deleted. Removing through the iterator avoids a
   * ConcurrentModificationException while the list is walked.
   */
  public static List<Vorschlag> getSuggestions(Context context, int articleid) {
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    try {
      Dao<Vorschlag, Integer> vDao;
      vDao = dh.getDao(Vorschlag.class);
      QueryBuilder<Vorschlag, Integer> qb = vDao.queryBuilder();
      qb.where().eq("articleid", articleid);
      qb.orderBy("id", true);
      List<Vorschlag> result = vDao.query(qb.prepare());
      for (Vorschlag vorschlag : result) {
        vorschlag.article = Article.getArticle(context, vorschlag.vorschlag);
      }
      
      Iterator<Vorschlag> it = result.iterator();
      while (it.hasNext()) {
        Vorschlag vorschlag = it.next();
        if(vorschlag==null || vorschlag.article == null || vorschlag.article.name == null || 
            vorschlag.article.isDeleted) {
          it.remove();
        }
      }
      
      return result;
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static Vorschlag getSuggestion(Context context, int vorschlagId) {
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    Vorschlag vorschlag = null;
    try {
      Dao<Vorschlag, Integer> vDao;
      vDao = dh.getDao(Vorschlag.class);
      QueryBuilder<Vorschlag, Integer> qb = vDao.queryBuilder();
      qb.where().eq("id", vorschlagId);
      // Looks the suggestion up by primary key through get(0); the result stays null if the query
      // throws SQLException.
      vorschlag = vDao.query(qb.prepare()).get(0);

    } catch (SQLException e) {
      e.printStackTrace();
    }
    return vorschlag;
  }

  /**
   * Deletes every cart row with one raw statement and does not call the per-row delete that
   * emptyShl uses.
   */
  public static void emptyCart(Context context) {
    System.out.println("delete cart start");
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    try {
      
      dh.getDao(ShoppingList.class);
      Dao<ShoppingList, Integer> shoppingDao;
      
      shoppingDao = dh.getDao(ShoppingList.class);
      shoppingDao.updateRaw("DELETE FROM ShoppingList WHERE IsInCart = 1");
    } catch (SQLException e) {
      e.printStackTrace();
    }
    System.out.println("delete cart fertig");
  }

  public static void emptyShl(Context context) {
    // Each row not in the cart is removed one at a time through its own delete method.
    List<ShoppingList> list = getShoppingList(context, -1, false);
    for (int i = 0; i < list.size(); i++) {
      list.get(i).delete(context);
    }
  }

  /**
   * Prints every history row to standard output.
   */
  public static void displayHistory(Context context) {
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    Dao<History, Integer> historyDao;
    try {
      historyDao = dh.getDao(History.class);
      List<History> allHistory;
      allHistory = historyDao.queryForAll();
      for (int i = 0; i < allHistory.size(); i++) {
        System.out.println(allHistory.get(i));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Writes the last sync time and every history row into one <history> string and tracks the
   * largest timeStamp. The reset to 0 means an empty history leaves highestTimeStamp at 0. If an
   * exception occurs, the string is returned without its closing tag.
   */
  public static String HistoryToXml(Context context) {
    String xml = "<history> ";

    xml += "<lastsync><zeit>" + SyncHelper.getLastSync(context) + "</zeit></lastsync>";

    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    Dao<History, Integer> historyDao;
    try {
      historyDao = dh.getDao(History.class);
      List<History> allHistory;
      allHistory = historyDao.queryForAll();
      highestTimeStamp = 0;
      for (int i = 0; i < allHistory.size(); i++) {
        String s = allHistory.get(i).toXmlString(context);
        System.out.println(s);
        xml += (s);
        if (highestTimeStamp < allHistory.get(i).timeStamp) 
            highestTimeStamp = allHistory.get(i).timeStamp;
      }
      xml += "</history>";
    } catch (Exception e) {
      e.printStackTrace();
    }

    return xml;
  }

  /**
   * Deletes history rows with timeStamp up to the exported maximum, so rows written after the
   * export survive. Example: the export saw 100 and 250, so a row at 300 added later is kept.
   * Without a prior export in this process, only rows with timeStamp ≤ 0 go. The remaining rows
   * are printed afterwards.
   */
  public static void clearHistory(Context context) {
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    Dao<History, Integer> historyDao;
    try {
      historyDao = dh.getDao(History.class);
      DeleteBuilder<History, Integer> dd = historyDao.deleteBuilder();
      dd.where().le("timeStamp", highestTimeStamp);
      
      historyDao.delete(dd.prepare());
      
      displayHistory(context);
    }catch (Exception e) {
      e.printStackTrace();
    }
    
  }

  /**
   * Returns the article's ListeVorschlag rows, unfiltered and unordered, or null on SQLException.
   */
  public static List<ListeVorschlag> getSuggestionList(Context context, int articleId) {
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    List<ListeVorschlag> list = null;
    try {
      Dao<ListeVorschlag, Integer> vDao;
      vDao = dh.getDao(ListeVorschlag.class);
      QueryBuilder<ListeVorschlag, Integer> qb = vDao.queryBuilder();
      qb.where().eq("articleid", articleId);
      list = vDao.query(qb.prepare());

    } catch (SQLException e) {
      e.printStackTrace();
    }
    return list;
  }
  
}
