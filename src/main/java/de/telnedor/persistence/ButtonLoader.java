package de.telnedor.persistence;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import de.telnedor.besorger.R;
import de.telnedor.besorger.ShoppingListNewActivity;

/**
 * Wires the tab-bar buttons. The selected tab is static, so it is shared by every instance and
 * activity.
 */
public class ButtonLoader {
	
	/**
	 * Starts at 1, so the shopping-list tab is highlighted until a call passes current=true for
	 * another tab.
	 */
	private static int selectedbutton=1;
	
	/**
	 * Einkaufsliste
	 * @param current Wenn true, dann wird der button als der Aktuelle gemerkt.
	 * @param blockcolor Wenn true, wird der Button nicht hervorgehoben.
	 */
	public void setButton1(final Context con,Button b, boolean current, boolean blockcolor){
		if(current)selectedbutton=1;
		// There is no else branch. An unselected button keeps whatever drawable the layout gave
		// it.
		if(selectedbutton==1 && !blockcolor){
			((View) b.getParent()).setBackgroundDrawable(con.getResources().getDrawable(R.drawable.tabbar01_hg_over));
			b.setCompoundDrawablesWithIntrinsicBounds(con.getResources().getDrawable(R.drawable.ic_einkaufsliste2_rot), null, null, null);
		}
		((View) b.getParent()).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(con, ShoppingListNewActivity.class);
	               // If the target activity is already on top, it is reused instead of stacking a
	               // second instance.
	               i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	               con.startActivity(i); 
				
			}
		});
	}
	
	/**
	 * Einkaufen
	 * @param current Wenn true, dann wird der button als der Aktuelle gemerkt.
	 * @param blockcolor Wenn true, wird der Button nicht hervorgehoben.
	 */
	public void setButton2(final Context con,Button b,boolean current, boolean blockcolor){
		if(current)selectedbutton=2;
		if(selectedbutton==2 && !blockcolor){
			((View) b.getParent()).setBackgroundDrawable(con.getResources().getDrawable(R.drawable.tabbar02_hg_over));
			b.setCompoundDrawablesWithIntrinsicBounds(con.getResources().getDrawable(R.drawable.ic_warenkorb_rot), null, null, null);
		}
		((View) b.getParent()).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(con, ShoppingListNewActivity.class);
				i.putExtra("cart", true);
	               i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	               con.startActivity(i);
				
			}
		});
	}
}
