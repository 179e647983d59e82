/*
 * ORMLite entity linking an article to a buy category, tracked by AbstractDbModel with entry type
 * 10 and random ids in 200,000,000–249,999,999. Its XML uses themaId for catid, matching the theme
 * element written by BuyCategory. Article.delete removes these links when their article is
 * deleted.
 */
package de.telnedor.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.telnedor.persistence.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Random;

@DatabaseTable(tableName="buxycategoryxarticle")
public class BuyCategoryXArticle extends AbstractDbModel {

	@DatabaseField(generatedId=true)
	public  int id;
	@DatabaseField
	public  int articleid;
	@DatabaseField
	public  int catid;
	@DatabaseField
	public 	boolean isDeleted;



	@Override
	protected int createRandomId() {
		return 200000000+new Random().nextInt(50000000);
	}


	@Override
	public int getId() {
		return id;
	}


	@Override
	public void setId(int id) {
		this.id=id;

	}


	@Override
	protected int getEntryType() {
		return 10;
	}


	@Override
	public String toXmlString(int operationType, long date) {
		// Both ids are ints, so their tags are always present; an unset link writes 0.
		String xmlString = "<buycategoryxarticle>" +
				createXmlTag("operationType", operationType+"") +
				createXmlTag("id", id+"") +
				createXmlTag("themaId", catid+"") +
				createXmlTag("articleId", articleid+"") + 
				createXmlTag("isdeleted",isDeleted+"") + 
				createXmlTag("date", date+"") +
				"</buycategoryxarticle>";
		return xmlString;
	}

	/**
	 * Returns the first link for this article and category pair, or null when none exists or the
	 * query fails; any further duplicates are ignored.
	 */
	public static BuyCategoryXArticle queryArticleInBuycat(Context context,int articleId, int thema) {
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(context);
		try {
			Dao<BuyCategoryXArticle, Integer> buycatDao = dh.getDao(BuyCategoryXArticle.class);
			QueryBuilder<BuyCategoryXArticle, Integer> qb = buycatDao.queryBuilder();
			qb.where().eq("articleid", articleId).and().eq("catid", thema);
			List<BuyCategoryXArticle> list = buycatDao.query(qb.prepare());
			if (list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {

			e.printStackTrace();
		}
		return null;
	}
	

}
