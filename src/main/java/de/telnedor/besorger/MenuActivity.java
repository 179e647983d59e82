/*
 * Builds the app's main menu as a fixed list whose rows are drawn by position in EfficientAdapter
 * and handled by the same position numbers in onItemClick, which opens other screens or dialogs.
 * The shopping-list submenu leads to sorting, clearing and sending. Sending either shares a
 * plain-text rendering built through ShoppingListAdapter, or posts an XML form of all not-in-cart
 * entries to a server on a background thread. That server path shares state with timerAlert: the
 * static progressDialog, pdhandler that closes it, and the timeouthandler/myrunabble pair that is
 * armed before the thread starts and cancelled by every result path. listsize, chosen in init,
 * decides whether the last row exists, so the adapter and onItemClick must stay in step with it.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.telnedor.besorger.adapter.ShoppingListAdapter;
import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.config.AnalyticsHelper;
import de.telnedor.config.ConnectivityHelper;
import de.telnedor.interfaces.SaveListsHandler;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the list's item click listener in init, so onItemClick receives the same row
 * position that EfficientAdapter used to draw that row.
 */
public class MenuActivity extends ListActivity implements AdapterView.OnItemClickListener {

	//
	// Local constants
	//

	public static final int MENU1 = Menu.FIRST;
	/**
	 * Options-menu item ids are consecutive from Menu.FIRST; onCreateOptionsMenu adds them and
	 * onOptionsItemSelected matches them, so both must use these constants.
	 */
	public static final int MENU2 = Menu.FIRST + 1;

	//
	// Local variables
	//

	
	private EfficientAdapter adapter;

	// Fuer den Serveranfragenhandler (timeouthandler) gebraucht
	// ----
	Runnable myrunabble;

	// Fuer den Serveranfragenhandler (timeouthandler) gebraucht
	// ----
	Handler timeouthandler;
	
	// Wird zum anzeigen von "Bitte warten..." o.ae. verwendet
	// ----
	static ProgressDialog progressDialog;

	// Schliesst den ProgressDialog, falls er angezeigt wird
	// ----
	static final Handler pdhandler = new Handler() {
		// Any message closes the dialog, whatever its what value; the timeout, success and error
		// paths all send an empty message.
		@Override
		public void handleMessage(Message msg) {
			// The null and isShowing checks let several paths send the close message without
			// knowing whether another path has already closed the dialog or whether one was ever
			// created.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};	
	
	/**
	 * Read only by handler to build its choice list; when it is null, handler just closes the
	 * progress dialog.
	 */
	List<SaveListsHandler.SaveEntry> savedEntries;
	
	//How many items are in the list?
	//----
	int listsize = 14;
	
	//----------------------------------------------------------------
	// Lifecycle
	//----------------------------------------------------------------
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because initButtons and getListView look up views
        // inside menu_anzeigen.
        setContentView(R.layout.menu_anzeigen);
        
        //Einstellungen laden
		SettingsHelper.getSettings(MenuActivity.this);		
		// Runs after SettingsHelper.getSettings, so the static settings read later (sortmode,
		// setting_bSync, setting_sUsername) are loaded before any list row can be used.
		init();
    } 
    
    @Override
	public void onResume() {
		super.onResume();

      // StartActivity.shouldFinish is a static flag that the Beenden menu item sets; when it is
      // set, this screen closes itself as soon as it returns to the foreground instead of showing
      // again.
      if(StartActivity.shouldFinish) {
       	  finish();
      }else {
    	  // Only when sync is enabled: if the system-wide background-data setting is off, a long
    	  // toast warns that automatic synchronisation won't run. Nothing else is changed.
    	  if (SettingsHelper.setting_bSync) {
  			ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
  			if (connectManager.getBackgroundDataSetting() == false) {
  				Toast.makeText(getApplicationContext(), "Hintergrunddaten deaktiviert - Keine automatische Synchronisation", Toast.LENGTH_LONG).show();
  			}
  		}
      }

	}
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bRet = true;

		switch (keyCode) {
		// The hardware search key opens article search in single-top mode, so pressing it again
		// while that screen is on top reuses it; every other key goes to the superclass.
		case KeyEvent.KEYCODE_SEARCH:
			Intent i = new Intent(MenuActivity.this, ArticleSearchActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			bRet = false;
			break;
		default:
			bRet = super.onKeyUp(keyCode, event);
			break;
		}
		return bRet;

	}

    
    //----------------------------------------------------------------
    // Menu
    //----------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the two options-menu items; the ids used here are the ones onOptionsItemSelected
		// switches on.
		menu.add(0, MENU1, 0, "Impressum");
		menu.add(0, MENU2, 0, "Beenden");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent in;
		switch (item.getItemId()) {
		case MENU1:			
			in = new Intent(MenuActivity.this, ImpressumActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);

			break;
		case MENU2:
			// The flag is set before finish so that screens which check StartActivity.shouldFinish
			// on resume also close, which makes Beenden leave the whole app rather than only this
			// screen.
			StartActivity.shouldFinish = true;
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    //----------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------

	private void init() {
		//Header initialization
		initButtons();
		
		//list of options
		if(SettingsHelper.getWithOutAds(MenuActivity.this) || Build.VERSION.SDK_INT < 8) {
			// With 13 rows the last row (position 13, ad removal) is never created. This happens
			// when ads are already off or the platform is below API level 8. Otherwise all 14 rows
			// are shown. getCount returns this value.
			listsize = 13;
		}else {
			listsize = 14;
		}
		// listsize must be set before the adapter is attached, because getCount reads it; changing
		// it later would also need the list to be told that its data changed.
		adapter = new EfficientAdapter(this);

		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}
	
	private void initButtons() {
		Button addbutton = (Button) findViewById(R.id.header_button_back);
		// The shared header's back button is hidden, and the header title instead opens
		// ImpressumActivity, the same target as the Impressum options item.
		addbutton.setVisibility(View.INVISIBLE);

		TextView text = (TextView) findViewById(R.id.header_text);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MenuActivity.this, ImpressumActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});
	}

	
    //----------------------------------------------------------------
    // List options
    //----------------------------------------------------------------
    
	private void cleanShoppinglist() {
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
		dialogbuilder.setTitle("Einkaufsliste leeren");
		dialogbuilder.setMessage("Möchten Sie die Einkaufslliste leeren?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The list is cleared only after the user confirms. A sync is then flagged so the
				// emptied list goes out on the next synchronisation. Exceptions are only printed,
				// so a failed clear shows the user nothing.
				try {
					DatabaseAccess.emptyShl(getApplicationContext());
					SyncHelper.setNeedToSync(MenuActivity.this, true); // Synchronisation vormerken
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
    /*
	 * Dialog zum Versenden von Feedback per E-Mail
	 */
	private void starteBewertungSchreibendialog() {		
		// Befehle fuer eigenes layout
		final Dialog dialog = new Dialog(this);
		// The dialog uses its own layout; cancelling or touching outside closes it, and nothing is
		// sent in that case.
		dialog.setContentView(R.layout.sendfeedback_dialog);
		dialog.setTitle("Feedback senden");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		Button sendenbutton = (Button)dialog.findViewById(R.id.feedback_sendenbutton);
		sendenbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The text is read from the dialog's field before dismiss, then handed to the
				// system chooser as an ACTION_SEND mail with a fixed recipient and a subject built
				// from app_name.
				EditText ettext = (EditText)dialog.findViewById(R.id.feedback_edittext_text);
				String text = ettext.getText().toString();
				dialog.dismiss();
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback - " + getString(R.string.app_name));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Feedback: \n\n" + text);
				startActivity(Intent.createChooser(emailIntent, "E-mail verschicken:"));
			}
		});

		Button abbrechenbutton = (Button)dialog.findViewById(R.id.feedback_abbrechenbutton);
		abbrechenbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
    }
	
	private void sendShoppingList() {
		// The choice indexes are 0 (server), 1 (share as text) and 2 (Abbrechen); index 2 matches
		// no case below and only closes the dialog.
		final CharSequence[] items = { "per Besorger", "per E-Mail / SMS / ...", "Abbrechen" };

		// Generate the options for sending shopping list
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Einkaufsliste verschicken:");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// An empty stored username means there is no account, so the user gets a
					// dialog offering to open AccountActivity instead of a send dialog.
					if (SettingsHelper.setting_sUsername.length() == 0) {
						new AlertDialog.Builder(MenuActivity.this)
								.setCancelable(false)
								.setMessage("Um diese Funktion nutzen zu können, benötigen Sie ein Benutzerkonto.")
								.setPositiveButton("Einloggen",	new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										dialog.dismiss();
										Intent intent = new Intent(getApplicationContext(),	AccountActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
									}
								}).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					} else {
						// Server anfragen
						if (ConnectivityHelper.deviceIsConnected(MenuActivity.this)) {
							LayoutInflater factory = LayoutInflater.from(MenuActivity.this);
							final View textEntryView = factory.inflate(R.layout.sendel_dialog, null);
							// The field is taken as the second child of the inflated sendel_dialog
							// root, so that layout must keep a LinearLayout root with the EditText
							// at index 1. It is prefilled with the last recipient that was sent to
							// successfully.
							final EditText et = (EditText) ((LinearLayout) textEntryView).getChildAt(1);
							et.setText(SettingsHelper.getLastReciver(MenuActivity.this));
							new AlertDialog.Builder(MenuActivity.this).setTitle("Liste an anderen User versenden:").setView(textEntryView).setPositiveButton("Senden",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											final String user = et.getText().toString();
											// The recipient is trimmed before sending, so
											// surrounding spaces from the keyboard don't reach the
											// server.
											sendELtoServer(user.trim());
										}
									}).setNegativeButton("Abbrechen",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();
						}
					}
					break;
				case 1:
					// Shares the rendered list through the system chooser as text/plain, wrapped
					// in a fixed heading and footer.
					final String text = getShoppingListAsString();
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Einkaufsliste");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Einkaufsliste: \n\n" + text + "\n\nerstellt durch Besorger-App");
					startActivity(Intent.createChooser(emailIntent, "Liste verschicken:"));

					break;
				}
				// Runs after every choice, including Abbrechen, so the choice dialog always
				// closes.
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	private String getShoppingListAsString() {
		// Builds the shared text by loading every vendor's entries through ShoppingListAdapter in
		// the current sort mode, so the text follows the same order and rows as the list screen,
		// including the rows with negative ids handled below.
		String value = "";
		
		ShoppingListAdapter listAdapter = new ShoppingListAdapter(getLayoutInflater(), this, null, null, null);
		listAdapter.allVendors = true;
		listAdapter.reloadData(SettingsHelper.sortmode);
		HashMap<Integer, String> units = listAdapter.loadUnitData();
		List<ShoppingList> slist = listAdapter.getData();
		
		// An empty list gives an empty string, so the share text then holds only the heading and
		// footer.
		if (slist.size() == 0)
			return "";
		//----LOOP
		for (ShoppingList sle : slist) {
			// Entries with id -101 add a line break, their name and a rule of equals signs, and
			// carry no amount.
			if (sle.id == -101) {
				value += "\n" + sle.name + "\n" + "========================";
				continue;
			}

			// Spacer
			if (sle.id == -100 || sle.id == -200) {
				// Entries with id -100 or -200 add their name and a dashed rule on separate lines,
				// followed by a line break.
				value += "\n" + sle.name + "\n" + "------------------------" + "\n";
				continue;
			}
			
			// Whole amounts print without decimals and others with two decimals, using the default
			// locale's symbols. For example, 2.0 gives "2" and 1.5 gives a fractional part of 0.5,
			// so it uses ",##0.00"; with unit "kg" and name Milch the line becomes "2kg Milch",
			// with no space between amount and unit. An amount of zero or less prints only the
			// name.
			if(sle.getAmount() > 0) {
				NumberFormat formatter = new DecimalFormat(",##0");
				if(sle.getAmount() - (int)sle.getAmount() > 0 ) {
					formatter = new DecimalFormat(",##0.00");
				}
				String s = formatter.format(sle.getAmount());
				
				String unit = units.get(sle.getUnitId()); //Einheit holen
				value +=  s + unit + " " + sle.getName() + "\n";
			}else {
				value += sle.getName() + "\n";
			}
		}

	    return value;
	}
	

	//----------------------------------------------------------------
	// Server communication
	//----------------------------------------------------------------

	public void sendELtoServer(String user) {
		Log.d("SENDEL", "sendELtoServer: " + user);
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(this);
		
		try {
			Dao<ShoppingList, Integer> articleDao = dh.getDao(ShoppingList.class);
			QueryBuilder<ShoppingList, Integer> queryBuilder = articleDao.queryBuilder();
			queryBuilder.where().eq("isInCart", 0); // not in cart
			
			List<ShoppingList> artsToSend = articleDao.query(queryBuilder.prepare());
			Log.d("SENDEL", "COUNT artsToSend:" + artsToSend.size());
			
			if (artsToSend.size() > 0) {			
				String xmlstring = "<shoppinglist>";
				
				for (ShoppingList art : artsToSend) {
					xmlstring += "<shoppinglistitem>";
					xmlstring += "<articleid>" + art.getArticleId() + "</articleid>";
					// Free-text fields are escaped with htmlEncode so that characters such as < or
					// & don't break the element, and String.valueOf turns a null into the text
					// "null". Numeric fields are written unescaped.
					xmlstring += "<name>" + TextUtils.htmlEncode(String.valueOf(art.getName())) + "</name>";
					xmlstring += "<price>" + art.getPrice() + "</price>";
					xmlstring += "<categoryid>" + art.getCategoryId() + "</categoryid>";
					xmlstring += "<unitid>" + art.getUnitId() + "</unitid>";
					xmlstring += "<amount>" + art.getAmount() + "</amount>";
					xmlstring += "<note>" + TextUtils.htmlEncode(String.valueOf(art.getNote())) + "</note>";
					xmlstring += "<fromUserName>" + TextUtils.htmlEncode(String.valueOf(art.getFromUserName())) + "</fromUserName>";
					// A null store, or one that reads "null" after trimming, is sent as an empty
					// store element.
					if (art.getStore() == null || art.getStore().trim().equals("null")) {
						xmlstring += "<store></store>";
					} else {
						xmlstring += "<store>" + TextUtils.htmlEncode(art.getStore()) + "</store>";
					}
					xmlstring += "</shoppinglistitem>";
				}
				xmlstring += "</shoppinglist>";
				// Liste fuer den Formular-Parameter kodieren
				xmlstring = URLEncoder.encode(xmlstring, "UTF8");
				// The whole request body is the single form field xmllist, whose value is the
				// URL-encoded XML.
				xmlstring = "xmllist=" + xmlstring;
				// The anonymous Runnable needs a final reference to the finished body.
				final String xml = xmlstring;
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						OutputStreamWriter writer = null;
						BufferedReader reader = null;
						try {
							// The analytics event is tracked before the request, so it is recorded
							// even when the send then fails.
							AnalyticsHelper.trackEvent("Anfrage", "PI_Einkaufsliste_Versenden", "Liste_senden", 0, getApplicationContext());

							// Only the recipient is URL-encoded here; a null recipient is passed
							// on unchanged and ends up in the query as the text "null".
							String encodedUser = user != null ? URLEncoder.encode(user, "UTF-8") : user;
							// The sender's username and password hash from SettingsHelper go into
							// the query string next to the recipient, while the list itself
							// travels in the body.
							String urlString = "http://api.shoplist.example/benutzer_einkaufsliste_senden.php?email=" + SettingsHelper.getUTF8Username() + "&passwort=" + SettingsHelper.getPWSha512() + "&empfaenger="	+ encodedUser;
							URL url = new URL(urlString);
							URLConnection conn = url.openConnection();
							// Enabling output makes the HTTP connection send a POST. The body must
							// be written and flushed before getInputStream, which completes the
							// request and waits for the reply.
							conn.setDoOutput(true);
							writer = new OutputStreamWriter(conn.getOutputStream());
							writer.write(xml);
							writer.flush();
							String line;
							StringBuffer answer = new StringBuffer();

							reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							// Reply lines are joined with "\n", so the result code can be searched
							// for in one string.
							while ((line = reader.readLine()) != null) {
								answer.append(line + "\n");
							}

							writer.close();
							reader.close();


							final String response = answer.toString();
							
							// Dialogs must be shown on the UI thread. The pending timeout is
							// removed first, so its connection-error dialog doesn't also appear,
							// and then the progress dialog is closed.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (timeouthandler != null && myrunabble != null) {
										timeouthandler.removeCallbacks(myrunabble);
									}
									pdhandler.sendEmptyMessage(0);
									

									// Success is taken to be the element fehlercode 000 appearing
									// in the reply (indexOf > 0). Only then is the recipient saved
									// for prefilling next time. Code 010 reports an unknown user,
									// and any other reply shows a generic retry message.
									if (response.indexOf("<fehlercode>000</fehlercode>") > 0) {
										SettingsHelper.setLastReciver(user, MenuActivity.this);
										new AlertDialog.Builder(MenuActivity.this).setTitle("Einkaufsliste verschickt").setIcon(android.R.drawable.ic_dialog_info).setMessage(
												"Einkaufsliste an " + user + " verschickt").setPositiveButton("OK", new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
									} else if (response.indexOf("<fehlercode>010</fehlercode>") > 0) {
										new AlertDialog.Builder(MenuActivity.this).setTitle("Benutzer nicht gefunden").setIcon(android.R.drawable.ic_dialog_info).setMessage(
												"Der angegebene Benutzer wurde nicht gefunden.").setPositiveButton("OK", new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
									} else {
										new AlertDialog.Builder(MenuActivity.this).setTitle("Hinweis").setIcon(android.R.drawable.ic_dialog_info).setMessage(
												"Es ist ein Problem bei der Bearbeitung augetreten. bitte erneut versuchen").setPositiveButton("OK", new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
									}
								}
							});
						} catch (Exception ex) {
							// Netzwerkfehler: die offenen Streams der Verbindung trotzdem schliessen
							try {
								if (writer != null)
									writer.close();
								if (reader != null)
									reader.close();
							} catch (Exception e) {
							}
							// Any failure in the thread ends here after the streams are closed,
							// including an HTTP error status, which makes getInputStream throw.
							// Like the success path, it cancels the timeout and closes the
							// progress dialog before the network-error dialog.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (timeouthandler != null && myrunabble != null) {
										timeouthandler.removeCallbacks(myrunabble);
									}
									pdhandler.sendEmptyMessage(0);

									new AlertDialog.Builder(MenuActivity.this).setTitle("Hinweis").setIcon(android.R.drawable.ic_dialog_info).setMessage(
											"Netzwerkfehler beim versenden der Einkaufsliste. Bitte versuchen Sie es erneut").setPositiveButton("OK", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();

								}
							});
							ex.printStackTrace();
						}
					}
				});
				// The timeout is armed before the progress dialog is shown and the thread is
				// started, so a request that never answers still ends with an error dialog.
				timerAlert();
				final String pgText = "Sende Einkaufsliste...";

				// The static progressDialog is replaced for each send; pdhandler closes whichever
				// one was stored last.
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(pgText);
				progressDialog.show();

				// The thread starts last, so its UI callbacks always find the timeout runnable and
				// the progress dialog already in place.
				t.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when the query or the encoding fails on the calling thread. runOnUiThread
			// then runs the block at once, and pdhandler's null check covers the case where no
			// progress dialog was created yet.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (timeouthandler != null && myrunabble != null) {
						timeouthandler.removeCallbacks(myrunabble);
					}
					pdhandler.sendEmptyMessage(0);

					new AlertDialog.Builder(MenuActivity.this)
							.setTitle("Hinweis")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("Einkaufsliste konnte nicht versendet werden. Bitte versuchen Sie es erneut")
							.setPositiveButton("OK",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {
											dialog.dismiss();
										}
									}).show();
				}
			});
		}
		
	}
	
	/**
	 * Closes the progress dialog and, when savedEntries is set, shows the entries' names in list
	 * order as a chooser.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if (savedEntries != null) {
				final CharSequence[] items = new CharSequence[savedEntries.size()];
				for(int i=0;i<savedEntries.size();i++) {
					items[i] = savedEntries.get(i).name;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
				builder.setTitle("Welchen Speicherstand möchten Sie laden?");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else
				return;
		};

	};


	// --- Zeigt nach Ablauf des Timeouts einen Verbindungsfehler an
	// ----
	public final void timerAlert() {
		// Any earlier timeout is removed first, so only one is ever pending; calling this again
		// restarts the countdown.
		if (timeouthandler != null && myrunabble != null) {
			timeouthandler.removeCallbacks(myrunabble);
		}
		// The Handler is bound to the calling thread's looper; sendELtoServer calls this on the UI
		// thread, so the runnable can show a dialog.
		timeouthandler = new Handler();
		myrunabble = new Runnable() {
			public void run() {
				// When the timeout fires, it closes the progress dialog and shows the connection
				// error, but it doesn't stop the running send thread.
				pdhandler.sendEmptyMessage(0);

				new AlertDialog.Builder(MenuActivity.this).setTitle("Hinweis").setIcon(android.R.drawable.ic_dialog_info).setMessage("Verbindungsfehler - Bitte überprüfen Sie Ihre Internetverbindung und versuchen Sie es erneut")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		};
		// postDelayed takes milliseconds, so the timeout resource is read as a millisecond count.
		timeouthandler.postDelayed(myrunabble, this.getResources().getInteger(R.integer.timeout));
	}


    //----------------------------------------------------------------
    // Sort
    //----------------------------------------------------------------

	//Sortierauswahl (alphabetisch, ...)
    //------------------------
	private void startSort() {
		final CharSequence[] items = { "Alphabet", "Abteilung", "Händler" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sortierung:");
		//sortmode 3 entspricht dem Eintrag "Alphabet", sortmode 0 wird als "Abteilung" angezeigt
		//----
		int startpos = SettingsHelper.sortmode;
		if (SettingsHelper.sortmode == 0)
			startpos = 1;
		else if (SettingsHelper.sortmode == 3)
			startpos = 0;
		builder.setSingleChoiceItems(items, startpos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				// Choosing writes the mode back: row 0 stores 3, and rows 1 and 2 store their
				// index. A stored 0 therefore becomes 1 once Abteilung is chosen. The setting is
				// saved and the list screen is opened so the new order shows at once.
				if (item == 0)
					SettingsHelper.sortmode = 3; //Sortierung nach Alphabet
				else
					SettingsHelper.sortmode = item;
				
				
				SettingsHelper.setSettings(MenuActivity.this);

				dialog.dismiss();
				Intent i = new Intent(MenuActivity.this, ShoppingListNewActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
    //------------------------
	// Einkaufliste Menu
    //------------------------
	private void einkaufslisteMenu() {
		
		// The dialog closes itself on any item; "abbrechen" (index 3) matches no case and just
		// closes it.
		final CharSequence[] items = { "sortieren", "verschicken", "leeren" , "abbrechen" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Einkaufsliste:");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					startSort();
					break;
				case 1:
					// The database statistics are refreshed before numberShoppingList is read, so
					// the count matches the current list; with zero items a toast appears instead
					// of the send choices.
					DatabaseHelper.updateDBStatistics();
					if (DatabaseHelper.numberShoppingList > 0) {
						sendShoppingList();
					} else {
						Toast.makeText(getBaseContext(), "Keine Artikel auf der Einkaufsliste", Toast.LENGTH_SHORT).show();
					}
					
					break;

				case 2:
					cleanShoppinglist();
					break;
				}
				
			}

			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    //----------------------------------------------------------------
    // List click
    //----------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// Einkaufsliste
		if (position == 0) {
			// The positions here must match the rows drawn in EfficientAdapter.getView; reordering
			// rows means changing both places.
			Intent i = new Intent(this, ShoppingListNewActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
		
		// Einkaufsliste Menu
		if (position == 1) {
			einkaufslisteMenu();
		}
		

		// Artikel-Favoriten
		if (position == 2) {
			// The static startTab is set before ArticleActivity starts so that it opens on that
			// tab; a fixed category id and display name are passed as extras.
			ArticleActivity.startTab = 1;
			Intent intent = new Intent(this, ArticleActivity.class);
			intent.putExtra("categoryid", 16);
			intent.putExtra("categoryname", "Artikel-Favoriten");
			startActivity(intent);
		}

		// Kategorielist
		if (position == 3) {
			// Same target as the favourites row, but with a different start tab and no category
			// extras.
			ArticleActivity.startTab = 2;
			Intent in = new Intent(this, ArticleActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
		}

		if (position == 4) {
			Intent i = new Intent(this, ShoppingListNewActivity.class);
			// Opens the same screen as row 0, but with the cart extra set to true.
			i.putExtra("cart", true);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}

		// Synchronisation
		if (position == 5) {
			Intent i = new Intent(this, SyncSettingsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}

		// Rezeptliste
		if (position == 6) {
			Intent in = new Intent(this, RecipeListActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
		}

		// eigene Rezepte
		if (position == 7) {
			Intent in = new Intent(this, RezepteNewActivity.class);
			in.putExtra("favoriten", true);
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
		}
		
		//Settings
		if (position == 8) {
			Intent in = new Intent(this, SettingsNewActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
		}

		// Memory/Spiel
		if (position == 9) {
			Intent i = new Intent(this, MemoryActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}

		// Facebook
		if (position == 10) {
			String url2 = "http://m.facebook.com/examplepage/";
			// Opens a fixed web page with ACTION_VIEW, so the system's browser or a matching app
			// handles it.
			Intent in = new Intent(Intent.ACTION_VIEW);
			in.setData(Uri.parse(url2));
			startActivity(in);
		}

		// Feedback
		if (position == 11) {
			starteBewertungSchreibendialog();
		}

		// Hilfe
		if (position == 12) {				
			// The help page is also opened with ACTION_VIEW rather than inside the app.
			String url = "http://api.shoplist.example/support.php";
			Intent inte = new Intent(Intent.ACTION_VIEW);
			inte.setData(Uri.parse(url));
			startActivity(inte);
		}
		
		// Ads
		if (position == 13) {
			
			//Old android versions dont support this feature!
			if (Build.VERSION.SDK_INT < 8) {
				Toast.makeText(this.getBaseContext(), "InApp Kauf auf 2.1 nicht verfügbar",Toast.LENGTH_SHORT).show();
			} else if (!SettingsHelper.getWithOutAds(MenuActivity.this)) {
				
				// Ad removal is handled by SettingsNewActivity, which is started with the
				// buyadfree extra set.
				Intent in = new Intent(this, SettingsNewActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				in.putExtra("buyadfree", true); 
				startActivity(in);
			} else {
				Toast.makeText(this.getBaseContext(), "Werbung ist bereits deaktiviert", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Private Klasse zur List-Darstellung
	 */
	class EfficientAdapter extends BaseAdapter {
		/**
		 * The inflater comes from the activity passed in, so rows take that activity's theme.
		 */
		private LayoutInflater mInflater;
		Activity activity;

		public EfficientAdapter(Activity context) {
			activity = context;
			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Reads the outer activity's listsize on every call, so the row count follows whatever
			// init chose.
			return listsize;
		}

		public Object getItem(int position) {
			// The position serves as both the item and its id; onItemClick relies only on the
			// position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				// A new row is inflated only when the list has no recycled view to offer.
				convertView = mInflater.inflate(R.layout.menuliste_item, null);
				
				// Creates a ViewHolder and store references to the two children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.menutitel);
				holder.img = (ImageView) convertView.findViewById(R.id.menubild);

				// The holder is stored as the view's tag so that recycled rows skip findViewById.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView and the ImageView
				holder = (ViewHolder) convertView.getTag();
			}

			
			// Text and icon are set on every call, recycled views included, so a reused row never
			// keeps the content of the position it showed before.
			if (position == 0){
				holder.text.setText("Einkaufsliste");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_einkaufsliste2));				
			} else if(position == 1) {
				holder.text.setText("Menu Einkaufsliste");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_einkaufsliste));				
			}else if(position == 2) {
				holder.text.setText("Artikel-Favoriten");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_artikelfavoriten));				
			}else if(position == 3) {
				holder.text.setText("Themen");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_themen));				
			}else if(position == 4) {
				holder.text.setText("Einkaufskorb");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_warenkorb));				
			}else if(position == 5) {
				holder.text.setText("Synchronisieren");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync));				
			}else if(position == 6) {
				holder.text.setText("Rezepte");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_rezept));				
			}else if(position == 7) { 
				holder.text.setText("Rezept-Favoriten");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_rezeptfavoriten));
			}else if(position == 8) {
				holder.text.setText("Einstellungen"); 
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_einstellungen));				
			}else if(position == 9) { 
				holder.text.setText("Zwillings - Spiel");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ic_zwillingsspiel));								
			}else if(position == 10) {
				holder.text.setText("Folge uns auf Facebook");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ico_menu_facebook));
			}else if(position == 11) {
				holder.text.setText("Feedback senden");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ico_menu_feedback));				
			}else if(position == 12) {
				holder.text.setText("Hilfe anzeigen");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ico_menu_info));					
			}else if(position == 13) {
				holder.text.setText("Werbung deaktivieren");
				holder.img.setImageDrawable(getResources().getDrawable(R.drawable.ico_menu_werbung));				
			} 
				
			return convertView;
		}

		/**
		 * Holds a row's title and icon views, created once per inflated row and found again
		 * through the view's tag.
		 */
		class ViewHolder {
			TextView text;
			ImageView img;
		}
	}
	
}
