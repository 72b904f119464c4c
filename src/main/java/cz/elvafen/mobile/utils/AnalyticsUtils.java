/*
 * Sends Google Analytics hits for document browsing, the spare-parts cart and search, login and
 * logout, and screen views. initialize must run first to store the GoogleAnalytics instance. Each
 * public track method then passes a fixed Czech category and action, plus the caller's label, to
 * trackEvent, which builds a Tracker from the global_tracker XML configuration and sends one event
 * hit. Screen views go through trackScreen instead, and every send discards its failures so
 * analytics cannot interrupt the calling screen.
 */
package cz.elvafen.mobile.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.elvafen.mobile.R;

public class AnalyticsUtils {
	private static final String CATEGORY_DOCUMENTS = "Dokumenty";
	private static final String CATEGORY_PARTS = "Náhradní díly";
	private static final String CATEGORY_USERS = "Uživatelé";
	private static final String CATEGORY_CUSTOMERS = "Zákazníci";
	
	private static final String APP_DATA = "Aktualizace";

	private static final String ACTION_CLICK_ON_CATEGORY = "Klik na kategorii";
	private static final String ACTION_CLICK_ON_SUBCATEGORY = "Klik na podkategorii";
	private static final String ACTION_CLICK_ON_PRODUCT_GROUP ="Klik na skupinu produktů";
	private static final String ACTION_CLICK_ON_PRODUCT = "Otevřít detail produktu";
	private static final String ACTION_OPEN_DOCUMENT = "Otevřít dokument";
	
	private static final String ACTION_ADD_TO_CART = "Přidat do košíku";
	private static final String ACTION_OPEN_CART = "Otevřít košík";
	private static final String ACTION_SEARCH_PARTS = "Hledat náhradní díl";
	
	private static final String ACTION_LOGIN = "Login";
	private static final String ACTION_LOGOUT = "Logout";
	
	private static final String ACTION_ADD_CONTACT="Přidat nový kontakt";
	private static final String ACTION_SEND_ORDER="Odeslat objednávku";
	
	/**
	 * Shared by all tracking calls and null until initialize runs; volatile so a value set on one
	 * thread is seen by the others.
	 */
	private volatile static GoogleAnalytics analytics = null;

	public static void initialize(Context appContext) {
		// Takes the application context, so the stored instance does not keep an activity alive.
		analytics =   GoogleAnalytics.getInstance(appContext.getApplicationContext());
	}
	
	/**
	 * A new Tracker is created for every event; any Throwable, including the NullPointerException
	 * from a call before initialize, is discarded.
	 */
	private static void trackEvent(String category, String action, String label) {
		try {
			Tracker tracker = analytics.newTracker(R.xml.global_tracker);
			
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.build());
		} catch (Throwable e) {}
    }
	
	/**
	 * Sets the screen name on a fresh tracker and then sends an app-view hit that reports that
	 * screen; failures are dropped as in trackEvent.
	 */
	public static void trackScreen(String screenName) {
		try {
			Tracker t = analytics.newTracker(R.xml.global_tracker);

		    t.setScreenName(screenName);
		    t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Throwable e) {}
	}
	
	/****************************************
	 * Documents
	 ***************************************/
	public static void trackCategoryClick(String label) {
		trackEvent(CATEGORY_DOCUMENTS, ACTION_CLICK_ON_CATEGORY, label);
	}
	
	public static void trackSubCategoryClick(String label) {
		trackEvent(CATEGORY_DOCUMENTS, ACTION_CLICK_ON_SUBCATEGORY, label);
	}
	
	public static void trackProductGroupClick(String label) {
		trackEvent(CATEGORY_DOCUMENTS, ACTION_CLICK_ON_PRODUCT_GROUP, label);
	}
	
	public static void trackProductClick(String label) {
		trackEvent(CATEGORY_DOCUMENTS, ACTION_CLICK_ON_PRODUCT, label);
	}
	
	public static void trackOpenDocument(String label){
		trackEvent(CATEGORY_DOCUMENTS, ACTION_OPEN_DOCUMENT, label);
	}
	
	/****************************************
	 * Parts
	 ***************************************/
	public static void trackAddToCart(String label) {
		trackEvent(CATEGORY_PARTS, ACTION_ADD_TO_CART, label);
	}
	
	public static void trackOpenCart(){
		// Opening the cart has no label, so an empty one is sent.
		trackEvent(CATEGORY_PARTS, ACTION_OPEN_CART, "");
	}
	
	public static void trackSearchPart(String label){
		trackEvent(CATEGORY_PARTS, ACTION_SEARCH_PARTS, label);
	}
	
	
	/****************************************
	 * Users
	 ***************************************/
	public static void trackLogin(String label) {
		trackEvent(CATEGORY_USERS, ACTION_LOGIN, label);
	}
	
	public static void trackLogout(String label) {
		trackEvent(CATEGORY_USERS, ACTION_LOGOUT, label);
	}
}
