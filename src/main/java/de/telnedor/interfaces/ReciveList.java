/*
 * Plain data holder with a numeric id, a nick and an e-mail field.
 */
package de.telnedor.interfaces;

public class ReciveList {

	public int id;
	public String nick;
	public String email;

}
