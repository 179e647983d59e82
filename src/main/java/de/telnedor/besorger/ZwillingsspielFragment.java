/*
 * Runs a pairs memory game in a fragment, on a 4x4 or 6x6 grid of buttons placed into six row
 * layouts found in the inflated view. Each init method clears the rows and fills two parallel
 * lists with every card value and its drawable twice. It then deals them at random onto new
 * buttons whose tag holds the value. The shared fields firstButton and secondButton carry the open
 * turn between clicks, versuche counts turns, and treffer counts pairs still to find. When treffer
 * reaches zero, win logs an analytics event and shows a dialog; buttons stay invisible until a
 * delayed task squares and shows them.
 */
package de.telnedor.besorger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.telnedor.config.AnalyticsHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ZwillingsspielFragment extends Fragment {

	/**
	 * Parallel to valueList: index k in both lists holds the same card, so removing the same index
	 * from both keeps them aligned.
	 */
	List<Drawable> drawableList = new ArrayList<Drawable>();
	List<LinearLayout> layoutList = new ArrayList<LinearLayout>();
	/**
	 * Card values still to deal; each value appears twice, once per card of a pair.
	 */
	List<Integer> valueList = new ArrayList<Integer>();
	/**
	 * Buttons of the current game in deal order; squareButtons walks this list.
	 */
	List<Button> buttonList = new ArrayList<Button>();
	/**
	 * First card picked in the current turn, or null when no turn is open.
	 */
	View firstButton;
	/**
	 * Second card of the turn; set only when it differs from firstButton, and cleared by the next
	 * click.
	 */
	View secondButton;
	/**
	 * Pairs still to find: set to 8 or 18 by the value setup and decremented on each match.
	 */
	int treffer = 0;
	/**
	 * Turns taken in the current game, counted once per second card; reported by win.
	 */
	int versuche = 0;

	String TAG = "Memory";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.memory_anzeigen, container, false);
		System.out.println("Zwilling Fragment create view");
		// Must run before init4X4Game, which adds buttons through layoutList.get(i); with an empty
		// list that call would throw IndexOutOfBoundsException.
		initLayoutList(view);
		// Starts with the 4x4 grid; the cast below requires the hosting activity to be a
		// ZwillingsspielActivity, otherwise it throws ClassCastException.
		this.init4X4Game();

		((ZwillingsspielActivity) getActivity())
				.setZwillingsspielFragment(this);

		return view;

	}

	/**
	 * Rows are looked up in fixed order, so grid row i goes into the i-th layout of this list.
	 */
	private void initLayoutList(View root) {
		layoutList.clear();
		layoutList.add((LinearLayout) root.findViewById(R.id.button_layout1));
		layoutList.add((LinearLayout) root.findViewById(R.id.button_layout2));
		layoutList.add((LinearLayout) root.findViewById(R.id.button_layout3));
		layoutList.add((LinearLayout) root.findViewById(R.id.button_layout4));
		layoutList.add((LinearLayout) root.findViewById(R.id.button_layout5));
		layoutList.add((LinearLayout) root.findViewById(R.id.button_layout6));
	}

	/**
	 * Loads the 18 card drawables twice in value order: index k holds the card for value k when k
	 * is 0..17, and the card for value k-18 when k is 18..35.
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
	 * Same arrangement for 8 cards: indices k and k+8 both hold the card for value k in
	 * set4X4Values.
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

	/**
	 * The value setup must come before the loops, since each getAValue call consumes one entry; 16
	 * calls use up exactly the 16 entries.
	 */
	public void init4X4Game() {
		setVersucheToZero();
		// All six rows are emptied, so rows 5 and 6 left over from a 6x6 game end up blank in a
		// 4x4 game.
		for (LinearLayout lin : layoutList) {
			lin.removeAllViews();
		}
		buttonList.clear();

		set4X4Values();
		// Clearing the open turn keeps a card from the previous game from pairing with one of this
		// game.
		firstButton = null;
		secondButton = null;

		for (int i = 0; i < 4; i++) {

			for (int j = 0; j < 4; j++) {

				Button button = new Button(getActivity());

				// Weight 1.0 shares each row's width equally among its buttons; the height given
				// here is replaced later by adjustButtonHeigth.
				button.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
						1.0f));

				Hashtable<String, Object> hashtable = getAValue();
				int value = (Integer) hashtable.get("1");
				Drawable draw = (Drawable) hashtable.get("2");
				button.setBackgroundDrawable(getBackground(draw));

				// The tag is the value as a string, so both cards of a pair carry equal tags, and
				// the click handler compares them with equals.
				button.setTag(value + "");

				android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) button
						.getLayoutParams();
				params.setMargins(4, 4, 4, 4);
				button.setLayoutParams(params);
				// Stays hidden until squareButtons runs adjustButtonHeigth, which makes the button
				// visible.
				button.setVisibility(View.INVISIBLE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A pair is still open from the previous turn. This click first resolves
						// it: a matched pair is hidden and disabled, a mismatched pair is turned
						// back. The click then starts a new turn, unless it was on a card of the
						// matched pair just hidden.
						if (firstButton != null && secondButton != null) {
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
						// No turn is open, so this card becomes the first card of a new turn.
						if (firstButton == null) {
							firstButton = v;
							firstButton.setSelected(true);
						} else {
							// Clicking the first card again is ignored and counts no turn.
							if (firstButton != v) {
								secondButton = v;
								secondButton.setSelected(true);
								// Counted on every turn, match or not: a 4x4 game with no misses
								// ends with versuche at 8.
								increaseVersuche();
								if (firstButton.getTag().equals(
										secondButton.getTag())) {
									// A found pair stays visible until the next click hides it,
									// except the last one: when treffer reaches 0 (after the 8th
									// match here), both cards are hidden at once and win(4) runs.
									treffer--;
									if (treffer == 0) {

										firstButton
												.setVisibility(View.INVISIBLE);
										firstButton.setClickable(false);
										secondButton
												.setVisibility(View.INVISIBLE);
										secondButton.setClickable(false);

										win(4);
									}
								}
							}
						}
					}
				});

				layoutList.get(i).addView(button);

				buttonList.add(button);

			}
		}

		// Delay so the buttons are measured before their heights are adjusted
		final Timer timer = new Timer();
		// Timer runs the task on a background thread, so the view changes are posted to the UI
		// thread. 250 ms gives the layout time to measure the buttons. The fragment may have left
		// its activity by then. The timer ends its thread after this one task.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				android.app.Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(squareButtons);
				timer.cancel();
			}
		}, 250);

	}

	private void increaseVersuche() {
		versuche = versuche + 1;

	}

	private void setVersucheToZero() {
		versuche = 0;

	}

	/**
	 * Follows the same steps as init4X4Game on a 6x6 grid: 36 buttons over all six rows, with
	 * treffer starting at 18.
	 */
	public void init6X6Game() {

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

				Button button = new Button(getActivity());

				button.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
						1.0f));

				Hashtable<String, Object> hashtable = getAValue();
				int value = (Integer) hashtable.get("1");
				Drawable draw = (Drawable) hashtable.get("2");
				button.setBackgroundDrawable(getBackground(draw));

				button.setTag(value + "");

				android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) button
						.getLayoutParams();
				params.setMargins(4, 4, 4, 4);
				button.setLayoutParams(params);
				button.setVisibility(View.INVISIBLE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tags are always numeric strings built from an int, so parseInt does not
						// fail here.
						Log.d("CLICK", Integer.parseInt(v.getTag() + "") + "");
						// Resolves the previous turn and starts a new one as the 4x4 handler does;
						// only the win call passes 6.
						if (firstButton != null && secondButton != null) {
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
						} else {
							if (firstButton != v) {
								secondButton = v;
								secondButton.setSelected(true);
								increaseVersuche();
								if (firstButton.getTag().equals(
										secondButton.getTag())) {
									treffer--;
									if (treffer == 0) {

										firstButton
												.setVisibility(View.INVISIBLE);
										firstButton.setClickable(false);
										secondButton
												.setVisibility(View.INVISIBLE);
										secondButton.setClickable(false);
										win(6);
									}
								}
							}
						}
					}
				});

				layoutList.get(i).addView(button);

				buttonList.add(button);

			}
		}

		// Delay so the buttons are measured before their heights are adjusted
		final Timer timer = new Timer();
		// As in the 4x4 game, the squaring is posted to the UI thread; if the fragment has no
		// activity by then, squareButtons does not run and the buttons stay invisible.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				android.app.Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(squareButtons);
				timer.cancel();
			}
		}, 250);

	}

	/**
	 * Runs on the UI thread from both timers and acts on whatever buttonList holds at the moment
	 * it runs.
	 */
	private Runnable squareButtons = new Runnable() {

		@Override
		public void run() {
			for (final Button bt : buttonList) {
				adjustButtonHeigth(bt);
			}

		}
	};

	/**
	 * treffer is set to the number of distinct values, 18, so it reaches 0 when the last pair is
	 * matched.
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
	 * Deals one card by picking a random index into the remaining values and removing it from both
	 * valueList and drawableList, so the lists stay aligned and no card is dealt twice. Example:
	 * with values [0,1,0,1] and r = 2, value 0 and the drawable at index 2 are returned, and both
	 * lists shrink to three entries. On empty lists, nextInt(0) throws IllegalArgumentException.
	 */
	private Hashtable<String, Object> getAValue() {
		Random random = new Random();

		int r = random.nextInt(valueList.size());
		int value = valueList.get(r);
		valueList.remove(r);
		Drawable draw = drawableList.get(r);
		drawableList.remove(r);

		// Key "1" holds the Integer value and key "2" the Drawable; callers cast them back.
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		hashtable.put("1", value);
		hashtable.put("2", draw);

		return hashtable;

	}

	/**
	 * Makes the button square by giving it the width the layout measured; before any layout pass
	 * that width is 0, so the button would get height 0.
	 */
	private void adjustButtonHeigth(Button button) {
		button.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button
				.getLayoutParams();
		params.height = button.getMeasuredWidth();
		button.setLayoutParams(params);
	}

	/**
	 * Returns the drawable unchanged.
	 */
	private Drawable getBackground(Drawable draw) {
		return draw;
	}

	/**
	 * Puts the grid size in the action name (gespielt4 or gespielt6) and versuche in the label,
	 * then shows a cancelable dialog with the turn count between two string resources. Dismissing
	 * the dialog only closes it; no new game is set up here.
	 */
	private void win(int gametype) {
		AnalyticsHelper.trackEvent("Zwillingsspiel",
				"gespielt" + gametype, versuche + "", 0,
				getActivity());
				new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(R.string.gewonnen)
				.setMessage(
						getString(R.string.du_hast) + versuche
								+ getString(R.string.versuche_benotigt))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

	}
}
