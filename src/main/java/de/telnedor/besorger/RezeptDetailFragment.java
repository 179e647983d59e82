/*
 * Builds a recipe detail view from the fragment's argument bundle: name, time, portions,
 * preparation text, difficulty, price class and a list of inflated ingredient rows. Without
 * arguments the inflated layout is returned unfilled.
 */
package de.telnedor.besorger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A fragment representing a single Rezept detail screen.
 */
public class RezeptDetailFragment extends Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ScrollView scrollview = (ScrollView) inflater.inflate(R.layout.rezeptdetail_new, container, false);
		if(getArguments()==null)
			return scrollview;
		else{			
			TextView nameView = (TextView) scrollview.findViewById(R.id.recipedetails_textview_name);
			nameView.setText(getArguments().getString("namerezept"));
			TextView tv_zzeit = (TextView) scrollview.findViewById(R.id.recipedetails_textview_zzeit);
			tv_zzeit.setText(getArguments().getInt("gzeit")+" Minuten");
			TextView tv_personen = (TextView) scrollview.findViewById(R.id.recipedetails_textview_personen);
			tv_personen.setText("Zutaten für "+getArguments().getInt("portion")+" Personen");
			TextView tv_zube = (TextView) scrollview.findViewById(R.id.recipedetails_textview_zubereitung);
			String zubereitung = getArguments().getString("zubereitung");
			
			// Real newlines and literal backslash-n sequences become <br>, and literal backslash-r
			// sequences are dropped before the HTML is parsed, so "Kochen\nServieren" shows on two
			// lines. The bundle must hold zubereitung, since getString gives null for a missing
			// key.
			tv_zube.setText(Html.fromHtml(zubereitung.replace("\n","<br>").replace("\\n","<br>").replace("\\r","")));
			
			TextView tv_schwierigkeit = (TextView) scrollview.findViewById(R.id.recipedetails_textview_schwierigkeit);
			int schwierigkeit = getArguments().getInt("schwierigkeit");
			// 1 and 3 are the ends of the scale; any other value, including a missing key (getInt
			// then gives 0), reads normal.
			if(schwierigkeit == 1){
				tv_schwierigkeit.setText("leicht");
			}else if(schwierigkeit == 3){
				tv_schwierigkeit.setText("anspruchsvoll");
			}else{
				tv_schwierigkeit.setText("normal");
			}
			
			TextView tv_preisklasse = (TextView) scrollview.findViewById(R.id.recipedetails_textview_preisklasse);
			int preisklasse = getArguments().getInt("preis");
			if(preisklasse == 1){ 
				tv_preisklasse.setText("günstig");
			}else if(preisklasse == 3){
				tv_preisklasse.setText("kostspielig");
			}else{
				tv_preisklasse.setText("normal");
			}
			
			// The arrays are parallel: row i pairs zutaten[i] with mengen[i], so mengen needs at
			// least as many entries as zutaten.
			String[] ing = getArguments().getStringArray("zutaten");
			String[] ingMengen = getArguments().getStringArray("mengen");
			 
			LinearLayout zutatencontainer =  (LinearLayout) scrollview.findViewById(R.id.recipedetails_ll_ingredientcontainer) ;
			// Empties the container first so only the rows added below are shown.
			zutatencontainer.removeAllViews();
			 
			for (int i = 0; i < ing.length; i++) {
				 LinearLayout v = (LinearLayout) inflater.inflate(R.layout.ingredient_layout, null);
				 TextView name = (TextView) v.findViewById(R.id.recipedetails_zutat);
				 name.setText(ing[i]+", ");
				 
				 TextView menge = (TextView) v.findViewById(R.id.recipedetails_zutat_menge);
				 menge.setText(ingMengen[i]+" ");
				 
				 zutatencontainer.addView(v);
			}

			return scrollview;
		}
	}
	
	// Bewertung aus der Stufe ableiten
	private int getRating(int stufe){
		// Example: stufe 3 gives 5, stufe 1 gives 1, and 2 or any other value gives 3.
		switch(stufe){
		case 3:
			return 5;
		case 1:
			return 1;
		default:
			return 3;
		}
	}
}
