/*
 * Runs a pair-matching card game on a 4x4 or 6x6 grid of buttons, alongside the app's shared
 * header, toolbar and tab bar. A new game fills parallel value and drawable lists with each card
 * twice. getAValue then draws from them at random to build one button per cell in the row layouts,
 * and each button carries its value as a string tag. The click listeners share firstButton,
 * secondButton, the pair counter treffer and the attempt counter versuche: a second pick counts an
 * attempt, a match lowers treffer, and the pair is resolved on the following click. Buttons stay
 * invisible until a delayed task makes them square and shows them, and a static finish flag set
 * from the options menu lets onResume close the screen.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.persistence.ButtonLoader;
import de.telnedor.persistence.DatabaseHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class MemoryActivity extends Activity {

	public static final int MENU1 = Menu.FIRST;
	public static final int MENU2 = Menu.FIRST + 1;

	/**
	 * The cards picked in the current turn. When both are set, a turn is finished and the next
	 * click resolves it. Every new game resets both to null.
	 */
	View firstButton;
	View secondButton;

	/**
	 * Parallel to valueList: index k of both lists describes the same card, so getAValue must
	 * remove the same index from each.
	 */
	List<Drawable> drawableList = new ArrayList<Drawable>();
	/**
	 * The six row layouts from the content view. A 4x4 game fills rows 0 to 3 and a 6x6 game fills
	 * all six.
	 */
	List<LinearLayout> layoutList = new ArrayList<LinearLayout>();
	List<Integer> valueList = new ArrayList<Integer>();
	/**
	 * Buttons of the current game, kept so squareButtons can size and show them once layout has
	 * run.
	 */
	List<Button> buttonList = new ArrayList<Button>();
	/**
	 * Pairs not yet found. The value setup sets it to 8 or 18, and each matching pick lowers it by
	 * one; reaching 0 ends the game.
	 */
	int treffer = 0;
	/**
	 * Number of second-card picks, matching or not, shown in the win dialog.
	 */
	int versuche = 0;

	String TAG = "Memory";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.memory_anzeigen);

		// Must run before init4X4Game, which adds buttons to layoutList rows by index; with the
		// list still empty, layoutList.get would throw IndexOutOfBoundsException.
		initLayoutList();
		init4X4Game();
		initToolBar();
		initTabbar();

		Button backbutton = (Button) findViewById(R.id.header_button_back);
		backbutton.setVisibility(View.VISIBLE);
		// Starts MenuActivity as a new activity rather than finishing this one.
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						MenuActivity.class);
				startActivity(intent);
			}
		});
		((TextView) findViewById(R.id.header_text)).setText("Zwilling");
	}

	@Override
	protected void onResume() {
		// Ist true, wenn Beenden aus dem Optionsmenu gedrückt wurde
		if (StartActivity.shouldFinish == true) {
			// super.onResume is called on both paths, as Android requires of an onResume override,
			// before finish closes the screen.
			super.onResume();
			finish();
		} else {
			AnalyticsHelper.trackPage(TAG, getApplicationContext());
			super.onResume();
		}
	}

	private void initToolBar() {
		Button toolbar_button_1 = (Button) findViewById(R.id.toolbar_element_1);

		toolbar_button_1.setVisibility(View.VISIBLE);
		toolbar_button_1.setText("Neues Spiel");
		toolbar_button_1.setTextSize(20);
		toolbar_button_1.setCompoundDrawablesWithIntrinsicBounds(null, null,
				null, null);
		toolbar_button_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CharSequence[] items = { "6x6", "4x4", "Abbrechen" };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						MemoryActivity.this);
				builder.setTitle("Sortierung:");
				builder.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								// The item index picks the game: 0 starts 6x6, 1 starts 4x4, and 2
								// falls to the default case and only closes the dialog.
								switch (item) {
								case 0:
									init6X6Game();
									AnalyticsHelper.trackEvent("Funktionen",
											"NeuesSpiel", "Memory6", 0,
											getApplicationContext());
									break;
								case 1:
									init4X4Game();
									AnalyticsHelper.trackEvent("Funktionen",
											"NeuesSpiel", "Memory4", 0,
											getApplicationContext());
									break;
								default:
									break;
								}
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

	}

	private void initTabbar() {
		ButtonLoader bloader = new ButtonLoader();
		bloader.setButton1(this,
				(Button) findViewById(R.id.tabbar_element_1), false, true);
		bloader.setButton2(this,
				(Button) findViewById(R.id.tabbar_element_2), false, true);
		initTabbarSums();
	}

	/**
	 * Shows the counts held in DatabaseHelper's static fields on the two tab buttons. The numbers
	 * are read only when this screen is created.
	 */
	private void initTabbarSums() {

		Button buttonShoppinglist;
		buttonShoppinglist = (Button) findViewById(R.id.tabbar_element_1);

		Button buttonCart;
		buttonCart = (Button) findViewById(R.id.tabbar_element_2);

		buttonCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
		buttonShoppinglist.setText("Liste ("
				+ DatabaseHelper.numberShoppingList + ")");

	}

	private void initLayoutList() {
		// Clearing first keeps the list at six entries if this is called again.
		layoutList.clear();
		layoutList.add((LinearLayout) findViewById(R.id.button_layout1));
		layoutList.add((LinearLayout) findViewById(R.id.button_layout2));
		layoutList.add((LinearLayout) findViewById(R.id.button_layout3));
		layoutList.add((LinearLayout) findViewById(R.id.button_layout4));
		layoutList.add((LinearLayout) findViewById(R.id.button_layout5));
		layoutList.add((LinearLayout) findViewById(R.id.button_layout6));
	}

	/**
	 * Each of the 18 card images is added twice, in the order in which set6X6Values adds values 0
	 * to 17 twice. Value k therefore lines up with card_(k+1)_bg at indexes k and k+18.
	 */
	private void initDrawableList6X6() {
		drawableList.clear();
		drawableList.add(getResources().getDrawable(R.drawable.card_1_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_2_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_3_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_4_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_5_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_6_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_7_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_8_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_9_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_10_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_11_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_12_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_13_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_14_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_15_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_16_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_17_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_18_bg));

		drawableList.add(getResources().getDrawable(R.drawable.card_1_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_2_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_3_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_4_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_5_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_6_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_7_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_8_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_9_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_10_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_11_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_12_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_13_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_14_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_15_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_16_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_17_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_18_bg));

	}

	/**
	 * Eight images are added twice in the order used by set4X4Values, so value k matches
	 * card_(k+1)_bg at indexes k and k+8.
	 */
	private void initDrawableList4X4() {
		drawableList.clear();
		drawableList.add(getResources().getDrawable(R.drawable.card_1_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_2_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_3_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_4_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_5_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_6_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_7_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_8_bg));

		drawableList.add(getResources().getDrawable(R.drawable.card_1_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_2_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_3_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_4_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_5_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_6_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_7_bg));
		drawableList.add(getResources().getDrawable(R.drawable.card_8_bg));

	}

	private void init4X4Game() {

		setVersucheToZero();
		// Empties all six rows, so after a 6x6 game the last two rows stay empty in a 4x4 game.
		for (LinearLayout lin : layoutList) {
			lin.removeAllViews();
		}

		buttonList.clear();
		// Fills both lists with 16 entries and sets treffer to 8. The 16 getAValue calls below use
		// up the lists exactly.
		set4X4Values();

		firstButton = null;
		secondButton = null;
		// Row i of the grid goes into layoutList row i. Each button has weight 1.0, so the four
		// buttons share the row width evenly.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				Button button = new Button(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						android.view.ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
				button.setLayoutParams(lp);

				Hashtable<String, Object> hashtable = getAValue();
				int value = (Integer) hashtable.get("1");
				Drawable draw = (Drawable) hashtable.get("2");

				button.setBackgroundDrawable(getBackground(draw));
				button.setTag("" + value);
				// Kept hidden until squareButtons has given it its square size.
				button.setVisibility(View.INVISIBLE);

				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A pair from the previous turn is still shown. A matching pair is hidden
						// and disabled only now, on the next click, and a failed pair is
						// deselected. A click on a card of the pair just hidden ends there.
						if ((firstButton != null) && (secondButton != null)) {
							if (firstButton.getTag().equals(
									secondButton.getTag())) {
								firstButton.setVisibility(View.INVISIBLE);
								firstButton.setClickable(false);
								secondButton.setVisibility(View.INVISIBLE);
								secondButton.setClickable(false);
							} else {
								secondButton.setSelected(false);
								firstButton.setSelected(false);
							}
							firstButton = null;
							secondButton = null;
							if (!v.isClickable()) {
								return;
							}
						}
						if (firstButton == null) {
							firstButton = v;
							firstButton.setSelected(true);
						} else if (firstButton != v) {
							secondButton = v;
							secondButton.setSelected(true);
							// An attempt is counted once per second pick, whether or not the tags
							// match.
							increaseVersuche();
							if (firstButton.getTag().equals(
									secondButton.getTag())) {
								treffer--;
								// The last pair is hidden at once because no further click would
								// come to hide it; earlier pairs stay visible until the next
								// click. Example: treffer starts at 8, stands at 1 after seven
								// matches, and the eighth match brings it to 0.
								if (treffer == 0) {
									firstButton.setVisibility(View.INVISIBLE);
									firstButton.setClickable(false);
									secondButton
											.setVisibility(View.INVISIBLE);
									secondButton.setClickable(false);
									win();
								}
							}
						}

					}
				});

				// add button to layout
				layoutList.get(i).addView(button);

				buttonList.add(button);
			}
		}

		// Buttons only have a measured size after the first layout pass, so sizing waits 250 ms.
		// The TimerTask runs on the timer's own thread, which is why the views are changed through
		// runOnUiThread. The timer ends its thread after this one task.
		final java.util.Timer timer = new java.util.Timer();
		timer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				runOnUiThread(squareButtons);
				timer.cancel();
			}
		}, 250);

	}

	private void increaseVersuche() {
		versuche++;
	}

	private void setVersucheToZero() {
		versuche = 0;
	}

	/**
	 * Builds a 6x6 game the same way as init4X4Game, with 36 buttons across all six rows and 18
	 * pairs.
	 */
	private void init6X6Game() {

		setVersucheToZero();
		for (LinearLayout lin : layoutList) {
			lin.removeAllViews();
		}

		buttonList.clear();
		set6X6Values();

		firstButton = null;
		secondButton = null;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				Button button = new Button(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						android.view.ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
				button.setLayoutParams(lp);

				Hashtable<String, Object> hashtable = getAValue();
				int value = (Integer) hashtable.get("1");
				Drawable draw = (Drawable) hashtable.get("2");

				button.setBackgroundDrawable(getBackground(draw));
				button.setTag("" + value);
				button.setVisibility(View.INVISIBLE);

				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag set below is the decimal string of the card value, so parseInt
						// turns it back into that number for the log.
						Log.d("CLICK", "" + Integer.parseInt((String) v.getTag()));
						// Same turn handling as the 4x4 listener: a finished turn is resolved
						// first, then the clicked card is taken as the first or second pick.
						if ((firstButton != null) && (secondButton != null)) {
							if (firstButton.getTag().equals(
									secondButton.getTag())) {
								firstButton.setVisibility(View.INVISIBLE);
								firstButton.setClickable(false);
								secondButton.setVisibility(View.INVISIBLE);
								secondButton.setClickable(false);
							} else {
								secondButton.setSelected(false);
								firstButton.setSelected(false);
							}
							firstButton = null;
							secondButton = null;
							if (!v.isClickable()) {
								return;
							}
						}
						if (firstButton == null) {
							firstButton = v;
							firstButton.setSelected(true);
						} else if (firstButton != v) {
							secondButton = v;
							secondButton.setSelected(true);
							increaseVersuche();
							if (firstButton.getTag().equals(
									secondButton.getTag())) {
								// treffer starts at 18 here, so the 18th matching pick brings it
								// to 0 and ends the game.
								treffer--;
								if (treffer == 0) {
									firstButton.setVisibility(View.INVISIBLE);
									firstButton.setClickable(false);
									secondButton
											.setVisibility(View.INVISIBLE);
									secondButton.setClickable(false);
									win();
								}
							}
						}

					}
				});

				// add button to layout
				layoutList.get(i).addView(button);

				buttonList.add(button);
			}
		}

		// Same delayed sizing as in init4X4Game.
		final java.util.Timer timer = new java.util.Timer();
		timer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				runOnUiThread(squareButtons);
				timer.cancel();
			}
		}, 250);
	}

	/**
	 * Value k sits at indexes k and k+18, matching initDrawableList6X6. treffer is set to the
	 * number of pairs.
	 */
	private void set6X6Values() {
		initDrawableList6X6();
		valueList.clear();

		valueList.add(0);
		valueList.add(1);
		valueList.add(2);
		valueList.add(3);
		valueList.add(4);
		valueList.add(5);
		valueList.add(6);
		valueList.add(7);
		valueList.add(8);
		valueList.add(9);
		valueList.add(10);
		valueList.add(11);
		valueList.add(12);
		valueList.add(13);
		valueList.add(14);
		valueList.add(15);
		valueList.add(16);
		valueList.add(17);
		valueList.add(0);
		valueList.add(1);
		valueList.add(2);
		valueList.add(3);
		valueList.add(4);
		valueList.add(5);
		valueList.add(6);
		valueList.add(7);
		valueList.add(8);
		valueList.add(9);
		valueList.add(10);
		valueList.add(11);
		valueList.add(12);
		valueList.add(13);
		valueList.add(14);
		valueList.add(15);
		valueList.add(16);
		valueList.add(17);

		treffer = 18;
	}

	private void set4X4Values() {
		initDrawableList4X4();

		valueList.clear();
		valueList.add(0);
		valueList.add(1);
		valueList.add(2);
		valueList.add(3);
		valueList.add(4);
		valueList.add(5);
		valueList.add(6);
		valueList.add(7);
		valueList.add(0);
		valueList.add(1);
		valueList.add(2);
		valueList.add(3);
		valueList.add(4);
		valueList.add(5);
		valueList.add(6);
		valueList.add(7);

		treffer = 8;
	}

	/**
	 * Picks one remaining card at random and removes it from both lists at the same index, which
	 * keeps value and image paired. Example: with the 16 entries of a new 4x4 game, r = 9 gives
	 * value 1 and card_2_bg, and both lists drop to 15. On empty lists nextInt would throw, since
	 * it needs a positive bound, so callers make exactly as many calls as cards were added.
	 */
	private Hashtable<String, Object> getAValue() {
		Random random = new Random();
		int r = random.nextInt(valueList.size());
		int value = valueList.get(r);
		valueList.remove(r);
		Drawable draw = drawableList.get(r);
		drawableList.remove(r);
		// Key "1" holds the Integer value and key "2" holds the Drawable; both game builders cast
		// on these keys.
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		hashtable.put("1", value);
		hashtable.put("2", draw);
		return hashtable;
	}

	/**
	 * Posted to the UI thread through runOnUiThread by the timer tasks, after the first layout
	 * pass has measured the buttons.
	 */
	private Runnable squareButtons = new Runnable() {
		public void run() {
			for (Button bt : buttonList) {
				adjustButtonHeigth(bt);
			}
		}
	};

	// Quadratische Buttons zeichen
	private void adjustButtonHeigth(Button button) {

		// Shows the button and makes it square. In natural orientation (ROTATION_0) the height is
		// set to the measured width, so a button 120 px wide becomes 120 px high; in any other
		// rotation the width is set to the measured height.
		button.setVisibility(View.VISIBLE);
		if (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0) {
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) button
					.getLayoutParams();
			params.height = button.getMeasuredWidth();
			button.setLayoutParams(params);
		} else {
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) button
					.getLayoutParams();
			params.width = button.getMeasuredHeight();
			button.setLayoutParams(params);
			Log.d("bsg", button.getMeasuredHeight() + "button"
					+ button.getMeasuredWidth());
		}
	}

	private Drawable getBackground(Drawable draw) {
		return draw;
	}

	/**
	 * Reports the attempt count from versuche. The grid stays empty after dismissal until a new
	 * game is picked from the toolbar.
	 */
	private void win() {
		new AlertDialog.Builder(this).setCancelable(true).setTitle("Gewonnen!")
				.setMessage("Du hast " + versuche + " Versuche benötigt.")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * The ids MENU1 and MENU2 are matched in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU1, 0, "Impressum");
		menu.add(0, MENU2, 0, "Beenden");
		return (super.onCreateOptionsMenu(menu));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent in = null;
		switch (item.getItemId()) {
		case MENU1:
			// Impressum anzeigen
			in = new Intent(this, ImpressumActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			break;
		case MENU2:
			// Sets the static flag before finishing, so activities that check it in onResume, as
			// this one does, close when they come back to the front.
			StartActivity.shouldFinish = true;
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
