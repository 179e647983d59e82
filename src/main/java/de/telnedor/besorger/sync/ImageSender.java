/*
 * Runs image sync for a list of articles on a background thread, acting on each article's
 * upload-image status: 1 uploads the local picture, 2 asks the server to delete it, 3 downloads it
 * into local storage. starteSendImage stores the list, builds a Handler and starts the thread; run
 * then walks the list and resets each handled article's status to 0. At the end it sets the shared
 * SyncNew.syncStatus and clears SyncHelper.syncIsRunning, then posts an empty message so the
 * Handler can tell a ShoppingListNewActivity context that sync is done.
 */
package de.telnedor.besorger.sync;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import de.telnedor.besorger.R;
import de.telnedor.besorger.ShoppingListNewActivity;
import de.telnedor.models.Article;
import de.telnedor.persistence.SettingsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ImageSender implements Runnable {
	Context context;
	Handler handler;
	
	List<Article> articles;
	
	/**
	 * Private so every instance has a Context, which sendImage needs for the storage path, the
	 * language string and status updates.
	 */
	private ImageSender() {};
	
	public ImageSender(Context context) {
		this.context = context;
	};

	/**
	 * Files are named picture + article id + language + .jpg in the app's external pictures
	 * directory, e.g. article 42 in English gives picture42enus.jpg. One try wraps the whole loop,
	 * so the first failing article stops all later ones.
	 */
	private void sendImage() {		
		File storageDir = this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		String lang = this.context.getString(R.string.lang);
		// The replaced value is used both in the file name and in the sprache request parameter.
		if (lang.equals("en")) {
			lang ="enus";
		}
		try {
			for(int i = 0; i < articles.size(); i++) { 
				String filename;
				if (articles.get(i).getUploadImage() == 1) {	
					filename = storageDir.getAbsolutePath() + "/picture"
								+ articles.get(i).id + lang + ".jpg";

					// Datei öffnen
					File f = new File(filename);
					// Sent as Content-Length and later compared with the server's reply; for a
					// missing file the FileInputStream below throws, ending the sync with status
					// -10.
					long fileSize = f.length(); 
					FileInputStream fin = new FileInputStream(filename);

					String URL2 = "http://app.imagestore.example/store_picture.php?email=";
				    URL2 = URL2 + SettingsHelper.getUTF8Username();
					URL2 = URL2 + "&passwort=" + SettingsHelper.getPWSha512();
				    URL2 = URL2 + "&articleid=" + articles.get(i).id;
				    URL2 = URL2 + "&sprache=" + lang;

				    // identify the url
				    URL url = new URL(URL2);

				    // open the connection
				    URLConnection conn = url.openConnection();
				    // Enabling output makes the connection send the file bytes as the request
				    // body.
				    conn.setDoOutput(true);

				    // set the content length
				    conn.setRequestProperty("Content-Length", String.valueOf(fileSize));

				    // obtain an output stream to write the data
				    OutputStream out = conn.getOutputStream();

				    // copy the input, in chunks, to the output
				    byte[] buffer = new byte[8192];

				    int count;
				    // read returns -1 at end of file, which ends the copy.
				    while ((count = fin.read(buffer)) > 0) {
				        out.write(buffer, 0, count);
				    }

				    // send the upload
				    out.flush();
				    fin.close();

				    // get response
					BufferedReader rd;
					rd = new BufferedReader(new InputStreamReader(conn
							.getInputStream()));
					StringBuffer answer = new StringBuffer();
					String line;
					while ((line = rd.readLine()) != null) {
						System.out.println(line);
						answer.append(line);
					}
				    
				    // close the stream
				    out.close();

					// The reply must parse as a number equal to fileSize; a non-numeric reply
					// throws NumberFormatException, and both that and a mismatch end in the catch
					// with status -10.
					rd.close();
				    
				    // server answers with the number of bytes received
				    if(Long.parseLong(answer.toString()) == fileSize) {
				    	articles.get(i).setUploadImage(context, 0);
				    }
				    else {
				    	throw new Exception();
				    }
				}
				else if (articles.get(i).getUploadImage() == 2) {
					// image löschen
					
					// send request
				    String URL2 = "http://app.imagestore.example/delete_picture.php?email=";
				    URL2 = URL2 + SettingsHelper.getUTF8Username();
				    URL2 = URL2 + "&passwort=" + SettingsHelper.getPWSha512();
				    URL2 = URL2 + "&articleid=" + articles.get(i).id;
				    URL2 = URL2 + "&sprache=" + lang;
					
				    
					URL url = new URL(URL2);
		
					URLConnection conn = url.openConnection();
	
					BufferedReader rd;
					rd = new BufferedReader(new InputStreamReader(conn
							.getInputStream()));
					StringBuffer answer = new StringBuffer();
					String line;
					while ((line = rd.readLine()) != null) {
						System.out.println(line);
						answer.append(line);
					}
					rd.close();
					// Both OK and Error count as handled, so the status is reset to 0 either way;
					// any other reply ends the loop.
					if (answer.toString().trim().equals("OK") || answer.toString().trim().equals("Error")) {
						// statusfeld auf 0 setzen
						articles.get(i).setUploadImage(context, 0);
					}
					else {
						// errorhandling
						throw new Exception();
					}
					
				}
				else if (articles.get(i).getUploadImage() == 3) {
					// Bild herunterladen
					filename = storageDir.getAbsolutePath() + "/picture"
								+ articles.get(i).id + lang + ".jpg";

				    // get url
				    	
				    String URL2 = "http://app.imagestore.example/get_picture.php?email=";
				    URL2 = URL2 + SettingsHelper.getUTF8Username();
				    URL2 = URL2 + "&passwort=" + SettingsHelper.getPWSha512();
				    URL2 = URL2 + "&articleid=" + articles.get(i).id;
				    URL2 = URL2 + "&sprache=" + lang;
					
				    // neue datei
				    FileOutputStream fos = new FileOutputStream(filename);
					URL url = new URL(URL2);

					// open the connection
				    URLConnection conn = url.openConnection();
				    InputStream ins = conn.getInputStream();
				    
				    // copy the input, in chunks, to the output
				    byte[] buffer = new byte[8192];

				    int count;
				    while ((count = ins.read(buffer)) > 0) {
				        fos.write(buffer, 0, count);
				    }
				    fos.close();
				    ins.close();
					// The status is reset once the whole response has been copied into the file.
					articles.get(i).setUploadImage(context, 0);
					}
				
			}
			// Reached only when every article finished without an exception.
			SyncNew.syncStatus = 0; // everything is fine
			SyncHelper.syncIsRunning = false;
			
		} catch (Exception ex) {
			SyncHelper.syncIsRunning = false;
			SyncNew.syncStatus = -10;
			ex.printStackTrace();
		}
		
		// sync beenden
		handler.sendEmptyMessage(0);
		
	}
	
	@Override
	public void run() {
		sendImage();		
	}
	
	/**
	 * Must be called before run, since it sets articles and handler, which sendImage uses. The
	 * Handler binds to the calling thread's Looper, so this must be called on a thread that has
	 * one, such as the UI thread.
	 */
	public void starteSendImage(List<Article> articles) {
		this.articles = articles;
		
		 // Handler initialisieren
       handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Other context types get no notification.
				if (context instanceof ShoppingListNewActivity) {
					((ShoppingListNewActivity) context).didSync("img sync DONE");
				} 
			}
		};

		Thread t = new Thread(this);
		t.start();	
	}


}
