/*
 * Formats a price with dots grouping thousands, e.g. 1234567 becomes "1.234.567 " with a trailing
 * space in comma-grouping locales.
 */
package net.zenvetra.lib;

public final class PriceHelper {
	  public static String formatPrice(int price){
	    	long p = Math.round(price);
	    	String str = String.format("%,d", p).replaceAll(",",".");
	    	return str + " ";
	    }
}
