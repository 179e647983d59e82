/*
 * Seeds and migrates the app's SQLite database through ORMLite. It drops or creates the model
 * tables and fills them from CSV and text assets, building raw INSERT and UPDATE statements line
 * by line. Every raw statement, whatever its table, goes through the one Category DAO made in the
 * constructor, so that DAO must exist before any loader runs. initDefaultData is the entry point
 * for a first load or an update: it makes the History table, then setupAllData picks one of three
 * asset sets from the language settings. initDefault35 and initDefault36 run further statement
 * files, and initDefault36 also loads suggestion rows.
 */
package de.telnedor.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import de.telnedor.besorger.R;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategory;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.Category;
import de.telnedor.models.History;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Unit;
import de.telnedor.models.Vendor;
import de.telnedor.models.Vorschlag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class DefaultData {
    /**
     * Gives the connection source for the TableUtils calls and the DAOs fetched on demand for
     * History and Vorschlag.
     */
    private DatabaseHelper dh = null;
    /**
     * Used as a general raw SQL runner: updateRaw and executeRaw here also target Article, Unit,
     * Vendor, buycategory and other tables, not just Category. It stays null when the lookup in
     * the constructor fails, and then each later raw call fails.
     */
    private Dao<Category, Integer> categoryDao = null;
    /**
     * Opens the asset files and reads the lang string resource that decides which data set
     * setupAllData loads.
     */
    private Context context;

    /**
     * Constructor
     *
     * @param dh  {@link DatabaseHelper}
     * @param con {@link Context}
     */
    public DefaultData(DatabaseHelper dh, Context con) {
        this.dh = dh;
        this.context = con;
        try {
            // The DAO is fetched once here and reused by every loader; an SQLException is only
            // printed and leaves the field null.
            this.categoryDao = dh.getDao(Category.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops all tables
     */
    public void dropAllTables() {
        try {
            // The true flag makes ORMLite ignore errors, so a table that does not exist yet does
            // not stop the drops after it. Vendor and Vorschlag are not in this list; they are
            // made by createTableIfNotExists in the loaders and by initDefault36.
            TableUtils.dropTable(dh.getConnectionSource(), Category.class, true);
            TableUtils.dropTable(dh.getConnectionSource(), Article.class, true);
            TableUtils.dropTable(dh.getConnectionSource(), Unit.class, true);
            TableUtils.dropTable(dh.getConnectionSource(), ShoppingList.class, true);
            TableUtils.dropTable(dh.getConnectionSource(), BuyCategory.class, true);
            TableUtils.dropTable(dh.getConnectionSource(), BuyCategoryXArticle.class, true);
            TableUtils.dropTable(dh.getConnectionSource(), History.class, true);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates all tables
     */
    public void createAllTables() {
        try {
            // createTable throws an SQLException when a table already exists. One catch surrounds
            // all seven calls, so such a failure skips every table after it in this order.
            TableUtils.createTable(dh.getConnectionSource(), Category.class);
            TableUtils.createTable(dh.getConnectionSource(), Article.class);
            TableUtils.createTable(dh.getConnectionSource(), Unit.class);
            TableUtils.createTable(dh.getConnectionSource(), ShoppingList.class);
            TableUtils.createTable(dh.getConnectionSource(), BuyCategory.class);
            TableUtils.createTable(dh.getConnectionSource(), BuyCategoryXArticle.class);

            TableUtils.createTable(dh.getConnectionSource(), History.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the default Data
     *
     * @param updating type of operation
     */
    public void initDefaultData(boolean updating) {
        // The updating path of setupAllData writes History rows, so this table is made first. If
        // it already exists, createTable throws, the exception is printed, and loading still goes
        // on.
        try {
            TableUtils.createTable(dh.getConnectionSource(), History.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // updating only matters in the default data set. There it picks between inserting
        // categories and buy categories and recording their differences in History. The two
        // English loaders ignore it.
        setupAllData(updating);
    }

    /**
     * Loads the English default data
     */
    private void setupAllDataEng() {

        // The Vendor table is made only if missing, although this method loads no vendor rows.
        try {
            TableUtils.createTableIfNotExists(dh.getConnectionSource(), Vendor.class);
        } catch (Exception e) {
            Log.d("bsg", "not modified " + e.getMessage());
            e.printStackTrace();
        }
        BufferedReader br = null;
        try {
            // The asset is decoded as Cp1252 and its header row is skipped. Each row gives id,
            // name, category and unit from columns 0, 1, 4 and 5; columns 2 and 3 are not read,
            // and the name is wrapped in double quotes here.
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("whole_articles_us.csv"), "Cp1252"));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {
                // Fields are split on semicolons only, so a field holding a semicolon would shift
                // every later column.
                String[] split = strLine.split(";");
                String sql = "INSERT INTO Article (id, name, category, unit, isDeleted) VALUES (" + split[0] + ", \"" + split[1] + "\", " + split[4] + ", " + split[5] + ",0)";
                try {
                    // A failing insert for this row is dropped without any output, and the loop
                    // moves to the next line.
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                }
            }
            // An IOException from open or read ends this asset only; the next try block still
            // loads the departments.
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("departments_us.csv"), "Cp1252"));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {
                Log.d("bsg", "while" + strLine);
                String[] split = strLine.split(";");
                // Column 6 holds a colour with one leading character before its hex digits. That
                // character is cut and the rest is parsed in base 16, e.g. "#FF8000" gives
                // 16744448. A value that does not parse throws NumberFormatException, which this
                // catch for IOException does not hold, so it leaves the method.
                int color = Integer.parseInt(split[6].substring(1), 16);
                // Category rows take id, the name in single quotes, the parsed colour and the
                // ordering from column 5; isDeleted is always 0.
                String sql = "INSERT INTO category (id, name, color, ordering, isDeleted) VALUES (" + split[0] + ", '" + split[1] + "', " + color + ", " + split[5] + ", 0)";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("Themes_us.csv"), "Cp1252"));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {
                Log.d("bsg", "while" + strLine);
                String[] split = strLine.split(";");
                // Buy category rows take only id and name from the themes file and are inserted as
                // not deleted.
                String sql = "INSERT INTO buycategory (id, name, isDeleted) VALUES (" + split[0] + ", '" + split[1] + "', 0)";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // This reader uses the platform default charset, not Cp1252. Link rows take all four
            // columns, isDeleted included, exactly as written in the file.
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("ThemeXArticle_us.csv")));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {

                String[] split = strLine.split(";");
                String sql = "INSERT INTO buxycategoryxarticle (id, catid, articleid ,isDeleted) VALUES (" + split[0] + ", " + split[1] + ", " + split[2] + ", " + split[3] + ")";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("units_us.csv")));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {
                String[] split = strLine.split(";");
                // Unit names are wrapped in single quotes here, while in the default set the CSV
                // itself supplies the quotes.
                String sql = "INSERT INTO Unit (id, name ,isDeleted) VALUES (" + split[0] + ", '" + split[1] + "',0)";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * <pre>Setups and preloads all default data for the selected language.</pre>
     *
     * @param updating type of operation
     */
    private void setupAllData(boolean updating) {
        Log.d("bsg", "Start setupAllData");
        // An explicit language setting of 2 or 3 wins. Only when no language was selected does the
        // lang resource decide: "en" loads the US set and "engb" the British set. Any other case,
        // e.g. language 1, or no selection with another resource value, falls to the default set
        // below.
        if (SettingsHelper.language == 2
                || (!SettingsHelper.langSelected && context.getResources().getString(R.string.lang).equals("en"))) {
            setupAllDataEng();
        } else if (SettingsHelper.language == 3
                || (!SettingsHelper.langSelected && context.getResources().getString(R.string.lang).equals("engb"))) {
            setupAllDataEngGb();
        } else {
            try {
                try {
                    // Each ALTER TABLE has its own try because SQLite rejects adding a column that
                    // already exists. On a database that has the column, only that statement fails
                    // and the next still runs.
                    this.categoryDao.executeRaw("ALTER TABLE article ADD COLUMN version INTEGER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.executeRaw("ALTER TABLE category ADD COLUMN ordering INTEGER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.executeRaw("ALTER TABLE category ADD COLUMN color INTEGER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.executeRaw("ALTER TABLE shoppinglist ADD COLUMN created INTEGER");
                    Log.d("bsg", "created");
                } catch (Exception e) {
                    Log.d("bsg", "not created " + e.getMessage());
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.executeRaw("ALTER TABLE shoppinglist ADD COLUMN modified INTEGER");
                    Log.d("bsg", "modified");
                } catch (Exception e) {
                    Log.d("bsg", "not modified " + e.getMessage());
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.executeRaw("ALTER TABLE article ADD COLUMN unsavedImage INTEGER");
                    Log.d("bsg", "modified");
                } catch (Exception e) {
                    Log.d("bsg", "not modified " + e.getMessage());
                    e.printStackTrace();
                }
                try {
                    // Vendor is made only if missing and must exist before the vendor.csv rows
                    // below are inserted.
                    TableUtils.createTableIfNotExists(dh.getConnectionSource(), Vendor.class);
                } catch (Exception e) {
                    Log.d("bsg", "not modified " + e.getMessage());
                    e.printStackTrace();
                }

                // These default assets have no header row, so every line is data. Values are
                // inserted unquoted, so text columns must carry their own quotes in the file.
                BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("vendor.csv")));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    String[] split = strLine.split(";");
                    String sql = "INSERT INTO Vendor (id, name, isDeleted) VALUES (" + split[0] + ", " + split[1] + ", " + split[2] + ")";
                    try {
                        // A failing insert is skipped silently and the loop goes on.
                        this.categoryDao.updateRaw(sql);
                    } catch (Exception e) {
                    }
                }
                br.close();

                // One History DAO serves both the category check and the buy category check below.
                Dao<History, Integer> hisDao = dh.getDao(History.class);
                br = new BufferedReader(new InputStreamReader(context.getAssets().open("category.csv")));
                // On an update the default categories are not inserted again. Instead, each
                // difference between the stored categories and the shipped file is written to
                // History.
                if (updating) {
                    // record changed or deleted default categories in the history
                    List<Category> cats = DatabaseAccess.getCategories(context, true, false);
                    HashMap<Integer, Category> hm = DatabaseAccess.getCategoriesAsHashmap(context);
                    while ((strLine = br.readLine()) != null) {
                        Log.d("bsg", "while" + strLine);
                        String[] split = strLine.split(";");
                        // Rows are matched by id, and a file row with no stored category is
                        // ignored. The stored name is wrapped in double quotes before comparing
                        // because the file keeps its quotes. E.g. a stored name Milk matches the
                        // field "Milk" and yields no record unless the category is deleted.
                        Category cat = hm.get(Integer.parseInt(split[0]));
                        if (cat != null && (!("\"" + cat.getName() + "\"").equals(split[1]) || cat.isDeleted())) {
                            History h = new History();
                            h.entryId = Integer.parseInt(split[0]);
                            // A deleted category is recorded with type 15 and a renamed one with
                            // 14. Both use the fixed timestamp 1000 rather than the current time.
                            h.type = cat.isDeleted() ? 15 : 14;
                            h.timeStamp = 1000L;
                            hisDao.create(h);
                        }
                    }
                    // Every stored category with an id above 33 that is not deleted gets a type 13
                    // record. 33 is also the highest id the colour updates below touch.
                    for (int i = 0; i < cats.size(); i++) {
                        if (cats.get(i).getId() > 33 && !cats.get(i).isDeleted()) {
                            History h = new History();
                            h.entryId = cats.get(i).getId();
                            h.type = 13;
                            h.timeStamp = 1000L;
                            hisDao.create(h);
                        }
                    }
                    br.close();
                } else {
                    // count is the zero-based row index and becomes the ordering, so categories
                    // keep the order of the file and the first row gets 0.
                    int count = 0;
                    while ((strLine = br.readLine()) != null) {
                        String[] split = strLine.split(";");
                        String sql = "INSERT INTO Category (id, name, parent,image,isDeleted, ordering) VALUES (" + split[0] + ", " + split[1] + ", " + split[2] + ", " + split[3] + "," + split[4] + "," + count + ")";
                        count++;
                        try {
                            this.categoryDao.updateRaw(sql);
                        } catch (Exception e) {
                        }
                    }
                    br.close();
                }

                try {
                    // Colours are set for a fixed list of ids in both paths, after the categories
                    // are inserted or checked. Ids not in the list (3, 5, 14 and 23 to 25) are
                    // left untouched. Each UPDATE has its own try, so one failure does not skip
                    // the rest.
                    this.categoryDao.updateRaw("UPDATE Category set color=10079232 where id=1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=13382451 where id=2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=3211263 where id=4");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=12801280 where id=6");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=16754688 where id=7");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=16711709 where id=8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=6126592 where id=11");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=13605951 where id=9");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=15723933 where id=10");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=16739328 where id=12");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=16767536 where id=13");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=14221056 where id=15");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=12530636 where id=16");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=16740171 where id=17");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=58623 where id=18");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=7564434 where id=19");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=12553984 where id=20");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=7656884 where id=21");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=14277081 where id=22");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=6029374 where id=26");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=7680768 where id=27");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=15416173 where id=28");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=16711680 where id=29");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=39423 where id=30");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=10921638 where id=31");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=16747771 where id=32");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    this.categoryDao.updateRaw("UPDATE Category set color=16764564 where id=33");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Units and articles are inserted in both the first-load and the updating path.
                br = new BufferedReader(new InputStreamReader(context.getAssets().open("unit.csv")));
                while ((strLine = br.readLine()) != null) {
                    String[] split = strLine.split(";");
                    String sql = "INSERT INTO Unit (id, name ,isDeleted) VALUES (" + split[0] + ", " + split[1] + ",0)";
                    try {
                        this.categoryDao.updateRaw(sql);
                    } catch (Exception e) {
                    }
                }
                br.close();

                // Article rows use the same column layout as the English files (0, 1, 4 and 5) and
                // are read as Cp1252. The name is wrapped in double quotes here rather than in the
                // file.
                br = new BufferedReader(new InputStreamReader(context.getAssets().open("article.csv"), "Cp1252"));
                while ((strLine = br.readLine()) != null) {
                    String[] split = strLine.split(";");
                    String sql = "INSERT INTO Article (id, name, category, unit, isDeleted) VALUES (" + split[0] + ", \"" + split[1] + "\", " + split[4] + ", " + split[5] + ",0)";
                    try {
                        this.categoryDao.updateRaw(sql);
                    } catch (Exception e) {
                    }
                }
                br.close();

                br = new BufferedReader(new InputStreamReader(context.getAssets().open("buycategory.csv")));
                Log.d("bsg", "br" + br);
                // Same scheme as for categories: a renamed buy category gives type 8, a deleted
                // one type 9, and each stored one with an id above 17 that is not deleted gives
                // type 7.
                if (updating) {
                    // record changed or deleted default buy categories in the history
                    List<BuyCategory> bcats = DatabaseAccess.getBuyCategories(context);
                    // The id map is built inline here, whereas categories use the DatabaseAccess
                    // map helper.
                    HashMap<Integer, BuyCategory> hmbc = new HashMap<>();
                    for (int i = 0; i < bcats.size(); i++) {
                        hmbc.put(bcats.get(i).id, bcats.get(i));
                    }
                    while ((strLine = br.readLine()) != null) {
                        Log.d("bsg", "while" + strLine);
                        String[] split = strLine.split(";");
                        // Lookup is by the file's id; a file row with no stored buy category is
                        // ignored.
                        BuyCategory bc = hmbc.get(Integer.parseInt(split[0]));
                        if (bc != null && (!("\"" + bc.name + "\"").equals(split[1]) || bc.isDeleted)) {
                            History h = new History();
                            h.entryId = Integer.parseInt(split[0]);
                            h.type = bc.isDeleted ? 9 : 8;
                            h.timeStamp = 1000L;
                            hisDao.create(h);
                        }
                    }
                    for (int i = 0; i < bcats.size(); i++) {
                        if (bcats.get(i).id > 17 && !bcats.get(i).isDeleted) {
                            History h = new History();
                            h.entryId = bcats.get(i).id;
                            h.type = 7;
                            h.timeStamp = 1000L;
                            hisDao.create(h);
                        }
                    }
                } else {
                    while ((strLine = br.readLine()) != null) {
                        Log.d("bsg", "while" + strLine);
                        String[] split = strLine.split(";");
                        // Buy category rows take id, name, image and isDeleted straight from the
                        // file, with quotes included.
                        String sql = "INSERT INTO buycategory (id, name, image,isDeleted) VALUES (" + split[0] + ", " + split[1] + ", " + split[2] + ", " + split[3] + ")";
                        try {
                            this.categoryDao.updateRaw(sql);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This close serves both branches above, since the reader was opened before the
                // if.
                br.close();

                br = new BufferedReader(new InputStreamReader(context.getAssets().open("buycategoryxarticle.csv")));
                while ((strLine = br.readLine()) != null) {
                    String[] split = strLine.split(";");
                    String sql = "INSERT INTO buxycategoryxarticle (id, catid, articleid ,isDeleted) VALUES (" + split[0] + ", " + split[1] + ", " + split[2] + ", " + split[3] + ")";
                    try {
                        this.categoryDao.updateRaw(sql);
                    } catch (Exception e) {
                    }
                }
                br.close();

                // Each non-empty line is run as one complete SQL statement. A failing statement is
                // printed and the next line still runs.
                br = new BufferedReader(new InputStreamReader(context.getAssets().open("sqlqueries.txt"), "Cp1252"));
                while ((strLine = br.readLine()) != null) {
                    Log.d("bsg", "sql: " + strLine);
                    if (strLine.length() > 0) {
                        try {
                            this.categoryDao.updateRaw(strLine);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                br.close();
            } catch (Exception e) {
                System.err.println("Error: " + e.getMessage());
            }
            Log.d("bsg", "End setupAllData");
        }
    }

    /**
     * Loads the English (Great Britain) default data
     */

    private void setupAllDataEngGb() {

        // Follows the same steps and column layouts as setupAllDataEng, reading the asset files
        // without the _us suffix.
        try {
            TableUtils.createTableIfNotExists(dh.getConnectionSource(), Vendor.class);
        } catch (Exception e) {
            Log.d("bsg", "not modified " + e.getMessage());
            e.printStackTrace();
        }
        BufferedReader br = null;
        try {
            // Header row skipped, file read as Cp1252; columns 0, 1, 4 and 5 become id, name,
            // category and unit.
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("whole_articles.csv"), "Cp1252"));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {
                String[] split = strLine.split(";");
                String sql = "INSERT INTO Article (id, name, category, unit, isDeleted) VALUES (" + split[0] + ", \"" + split[1] + "\", " + split[4] + ", " + split[5] + ",0)";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("departments.csv"), "Cp1252"));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {
                Log.d("bsg", "while" + strLine);
                String[] split = strLine.split(";");
                // Same colour parsing as the US loader: the first character is dropped and the
                // rest is read as hex. A bad value throws past the IOException catch.
                int color = Integer.parseInt(split[6].substring(1), 16);
                String sql = "INSERT INTO category (id, name, color, ordering, isDeleted) VALUES (" + split[0] + ", '" + split[1] + "', " + color + ", " + split[5] + ", 0)";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("Themes.csv"), "Cp1252"));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {
                Log.d("bsg", "while" + strLine);
                String[] split = strLine.split(";");
                String sql = "INSERT INTO buycategory (id, name, isDeleted) VALUES (" + split[0] + ", '" + split[1] + "', 0)";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Read with the platform default charset. Link rows are inserted with their isDeleted
            // value as written.
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("ThemeXArticle.csv")));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {

                String[] split = strLine.split(";");
                String sql = "INSERT INTO buxycategoryxarticle (id, catid, articleid ,isDeleted) VALUES (" + split[0] + ", " + split[1] + ", " + split[2] + ", " + split[3] + ")";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("units.csv")));
            String strLine;
            br.readLine();// skip the first line
            while ((strLine = br.readLine()) != null) {
                String[] split = strLine.split(";");
                // Unit names are wrapped in single quotes; isDeleted is always 0.
                String sql = "INSERT INTO Unit (id, name ,isDeleted) VALUES (" + split[0] + ", '" + split[1] + "',0)";
                try {
                    this.categoryDao.updateRaw(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the queries from sqlqueries2.txt
     */
    public void initDefault35() {
        System.out.println("YAYAYAYAYAYAYA");
        try {

            // Each non-empty line of the asset is run as one statement, and a failing statement is
            // printed and skipped. An IOException on open or read stops the method.
            BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("sqlqueries2.txt"), "Cp1252"));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                Log.d("bsg", "sql: " + strLine);
                if (strLine.length() > 0) {
                    try {
                        this.categoryDao.updateRaw(strLine);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            br.close();

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Runs the queries from sqlqueries3.txt and loads the article suggestions
     */
    public void initDefault36() {
        System.out.println("YAYAYAYAYAYAYA");
        try {

            // Runs the statement file the same way as initDefault35 before the suggestion table is
            // made and filled.
            BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("sqlqueries3.txt"), "Cp1252"));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                Log.d("bsg", "sql: " + strLine);
                if (strLine.length() > 0) {
                    try {
                        this.categoryDao.updateRaw(strLine);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            br.close();
            try {
                // createTable throws if the Vorschlag table already exists. The catch below then
                // skips all suggestion rows, so they are only added into a new table.
                TableUtils.createTable(dh.getConnectionSource(), Vorschlag.class);

                // Each row holds an article id followed by suggestion ids, with no header row.
                // Each non-empty field after the first becomes one Vorschlag row, e.g. "12;40;;41"
                // yields (12, 40) and (12, 41).
                br = new BufferedReader(new InputStreamReader(context.getAssets().open("BesorgerSuggestions.csv"), "Cp1252"));
                Dao<Vorschlag, Integer> vorschlagDao = dh.getDao(Vorschlag.class);
                while ((strLine = br.readLine()) != null) {
                    String[] split = strLine.split(";");
                    int articleId = Integer.parseInt(split[0]);
                    for (int i = 1; i < split.length; i++) {
                        if (!split[i].equals("")) {
                            Vorschlag v = new Vorschlag();
                            v.articleid = articleId;
                            // A field that is not a number throws NumberFormatException, which
                            // none of the catches here hold, so it leaves the method.
                            v.vorschlag = Integer.parseInt(split[i]);
                            vorschlagDao.create(v);
                        }
                    }
                }
                br.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public void initDefault39() {
    }


}
