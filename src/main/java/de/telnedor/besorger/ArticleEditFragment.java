/*
 * Lets the user add articles to one theme or remove them. A tap on the details target opens the
 * article's details, and a tap on any other view toggles the article's BuyCategoryXArticle link.
 * artsInThema, keyed by article id, holds the current links. loadData rebuilds it along with the
 * search results, and onClick keeps it in step with each insert or delete before redisplaying.
 */
package de.telnedor.besorger;

import android.view.View;
import android.widget.AdapterView;

import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.persistence.DatabaseAccess;

import java.util.HashMap;
import java.util.List;

public class ArticleEditFragment extends SearchFragment {

    /**
     * Row clicks are ignored, because toggling goes through onClick on the row's own views.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        //do nothing...
    }

    @Override
    public void onClick(View v) {
        Article article;

        // A view's tag is either the Article itself or its index into artList.
        if (v.getTag() instanceof Article)
            article = (Article) v.getTag();
        else
            article = artList.get((Integer) v.getTag());

        if (v.getId() == R.id.detailsClickTarget) {
            ((AbstractBesorgerActivity) getActivity()).showArticleDetails(article.id, this.thema);
        } else {
            // An existing link means the article is already in the theme, so the tap deletes it. A
            // missing one is inserted.
            BuyCategoryXArticle bxc = artsInThema.get(article.id);

            if (bxc == null) {
                bxc = new BuyCategoryXArticle();
                bxc.catid = this.thema;
                bxc.articleid = article.id;
                bxc.insert(this.getActivity());

                //Notify list
                artsInThema.put(bxc.articleid, bxc);
            }
            //Remove article from list
            else {
                bxc.delete(this.getActivity());

                //Notify list
                artsInThema.remove(Integer.valueOf(bxc.articleid));
            }

            ((AbstractBesorgerActivity) this.getActivity()).needsRefresh = true;
            reDisplay();

            //ArticleActivity muss searchfield leeren..
            if (this.getActivity() instanceof ArticleActivity)
                ((ArticleActivity) this.getActivity()).clearSearchField();
        }
    }

    @Override
    void loadData() {
        // Both maps are rebuilt on every load. categories is fetched only the first time and kept
        // afterwards.
        this.artList = DatabaseAccess.searchArticles(this.getActivity(), this.searchString);

        // Each link is stored under its article id, so if two links share an id, the later one
        // wins.
        List<BuyCategoryXArticle> tmpList = DatabaseAccess.getBuyCategories(this.getActivity(), this.thema);
        this.artsInThema = new HashMap<Integer, BuyCategoryXArticle>();
        for (int i = 0; i < tmpList.size(); i++)
            artsInThema.put(tmpList.get(i).articleid, tmpList.get(i));

        if (categories == null)
            categories = DatabaseAccess.getCategoriesAsHashmap(this.getActivity());

        this.initSections();
    }
}
