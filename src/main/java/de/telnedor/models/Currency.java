/*
 * Currency symbols and display names in two parallel arrays sharing one index;
 * Article.getVendorWithPrice picks the symbol with SettingsHelper.setting_currency, so any new
 * entry must be added to both arrays at the same position.
 */
package de.telnedor.models;

public class Currency {
	public static String[] values = new String[]{"€","SFR","£","NOK","DKK","SEK","$","CAD","AUD","INR","HKD","NZD","MYR","JPY","SGD"};
	public static String[] names = new String[]{
		"  Euro (€)",              
		"  Schweizer Franken (SFR)",
		"  Britisches Pfund (£)",     
		"  Norwegische Krone (NOK)",    
		"  Dänische Krone (DKK)",           
		"  Schwedische Krone (SEK)",  
		"  US Dollar ($)",         
		"  Canadischer Dollar (CAD)", 
		"  Australischer Dollar (AUD)",
		"  Indien (INR)",              
		"  Hongkong Dollar (HKD)",     
		"  Neuseeland (NZD)",   
		"  Malaysia (MYR)",      
		"  Japan (JPY)",
	    "  Singapur (SGD)"};
}
