/*
 * Offers a connection hook, deviceIsConnected, whose body does nothing.
 */
package de.telnedor.persistence;

import android.content.Context;

public class CartHelper {
	
	public static void deviceIsConnected(Context con){
	}
	
}
