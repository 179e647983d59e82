/*
 * Opens the app's ORMLite SQLite database as a process-wide singleton, picking one of three
 * database files by language, and creates or upgrades its schema and default data.
 * createDatabaseHelper builds the single instance on first use and stores the context in a static
 * field that later static calls such as updateDBStatistics read. resetDbHelper drops the instance
 * along with the Unit and DataContainer caches, so the next call reopens a freshly chosen file.
 * onCreate and onUpgrade hand table creation and seeding to DefaultData, and the Vorschlag data
 * depends on the language.
 */
package de.telnedor.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.telnedor.besorger.R;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.models.Vorschlag;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {


  private static final String DATABASE_NAME = "besorger.db";
  private static final String DATABASE_NAME_EN_GB = "besorger_en_gb.db";
  private static final String DATABASE_NAME_EN = "besorger_en.db";
  /**
   * Raising this makes the open helper call onUpgrade with the stored version; onUpgrade's steps
   * go up to threshold 40.
   */
  private static final int DATABASE_VERSION = 41;
  private static DatabaseHelper dbhelper;
  /**
   * Set by the constructor and read by updateDBStatistics and the schema callbacks.
   */
  private static Context context = null;
  public static int numberShoppingList = 0;
  public static int numberCart = 0;
  
  // picks the database file for the selected language, or for the app locale if none was selected
  private static String chooseDb(Context context){
    String dbname = null;
    // Example: language 3 picks the en_gb file, 2 the en file and any other value the German file.
    // Without a selection, the lang resource "en" or "engb" decides, and anything else falls back
    // to German.
    if(SettingsHelper.langSelected){
      if(SettingsHelper.language == 3){
        dbname = DATABASE_NAME_EN_GB;
      }else if(SettingsHelper.language == 2){
        dbname = DATABASE_NAME_EN;
      }else{
        dbname = DATABASE_NAME;
      }
    }else{
      String lang = context.getString(R.string.lang);
      if(lang.equals("en")){
        dbname = DATABASE_NAME_EN;
      }else if(lang.equals("engb")){
        dbname = DATABASE_NAME_EN_GB;
      }else{
        dbname = DATABASE_NAME;
      }
    }
    
    return dbname;
  }

  private DatabaseHelper(Context context) {
    super(context, chooseDb(context), null, DATABASE_VERSION);
    // Although written through this, the field is static.
    this.context = context;
  }

  /**
   * The context argument is used only when no instance exists yet; later calls get the same helper
   * for the file chosen then.
   */
  public static DatabaseHelper createDatabaseHelper(Context context) {
    if(dbhelper == null){
      dbhelper = new DatabaseHelper(context);
    }
    return dbhelper;
  }
  
  /**
   * chooseDb runs only in the constructor, so a changed language setting reaches the database only
   * after this reset.
   */
  public static void resetDbHelper(){
    dbhelper = null;
    Unit.invalidateCache();
    DataContainer.invalidateCache();
  }
  
  /**
   * Needs a prior createDatabaseHelper so that the static context is set. It counts the rows not
   * in the cart, then the second where() call gives the same builder the cart filter for the cart
   * count.
   */
  public static void updateDBStatistics(){
    DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
    Dao<ShoppingList, Integer> shoppingListDao; 
    QueryBuilder<ShoppingList, Integer> queryBuilder;
    try {
      shoppingListDao = dh.getDao(ShoppingList.class);
      queryBuilder = shoppingListDao.queryBuilder();
      queryBuilder.where().eq("isInCart", 0);
      List<ShoppingList> shoppingList= shoppingListDao.query(queryBuilder.prepare());     
      numberShoppingList = shoppingList.size();
      queryBuilder.where().eq("isInCart", 1);
      shoppingList.clear();
      shoppingList= shoppingListDao.query(queryBuilder.prepare());
      numberCart = shoppingList.size();
      System.out.println("UpdateDbStats: numShop="+numberShoppingList+", numCart="+numberCart);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    SettingsHelper.setBoolean(context, "besorgerv2");
    SettingsHelper.setBoolean(context, "besorgerv21");
    Log.d("bsg", "CREATE DB");
    
    DefaultData dd = new DefaultData(this, context);
    
    // Dropping first means creation always starts from empty tables.
    dd.dropAllTables();
    dd.createAllTables();
    dd.initDefaultData(false);
    // Language 1, or no selection with a "de" lang resource, takes the German path with
    // initDefault36. Other languages get only an empty Vorschlag table.
    if(SettingsHelper.language != 1 && (SettingsHelper.langSelected
      || context.getResources().getString(R.string.lang).equals("de") == false)){
      try {
        TableUtils.createTable(getConnectionSource(), Vorschlag.class);
      }catch (SQLException e) {
        e.printStackTrace();
      }
    }else{
      dd.initDefault36();
    }
    dd.initDefault39();
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    SettingsHelper.setBoolean(context, "besorgerv2update");
    Log.d("bsg", "UPDATE DB");
    System.out.println("Datenbank tabellen erstellen");
    DefaultData dd = new DefaultData(this, context);
    // Each step runs when the stored version is below its threshold, so steps accumulate. Example:
    // from 37 only the <39 and <40 steps run, from 34 all of them run, and from 40 none run.
    if(oldVersion < 35){
      dd.initDefaultData(true);
    }
    
      if(oldVersion < 36){
          dd.initDefault35();
      }
      if(oldVersion < 39){
        // as in onCreate: only German gets initDefault36 data, other languages an empty Vorschlag table
        if(SettingsHelper.language != 1 && (SettingsHelper.langSelected
          || context.getResources().getString(R.string.lang).equals("de") == false)){
          try {
            TableUtils.createTable(getConnectionSource(), Vorschlag.class);
          }catch (SQLException e) {
            e.printStackTrace();
          }
        }else{
          dd.initDefault36();
        }
      }
      if(oldVersion < 40){
        dd.initDefault39();
      }
  }
  
  @Override
  public void close(){
    super.close();
  }
}
