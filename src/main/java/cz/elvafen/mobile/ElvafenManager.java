/*
 * Holds one shared manager that owns the app's API client, its Storage and five database helpers,
 * all built from a single application Context. getInstance hands out the shared object, the
 * private constructor publishes itself in INSTANCE, and initialize fills the fields only once per
 * process. The static back-press helpers turn a back press into a two-press exit and send quit or
 * home requests to the main tab activity.
 */
package cz.elvafen.mobile;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cz.elvafen.mobile.customers.CustomersDbHelper;
import cz.elvafen.mobile.items.ItemsDbHelper;
import cz.elvafen.mobile.items.orders.OrdersDbHelper;
import cz.elvafen.mobile.model.documents.DocumentDbHelper;
import cz.elvafen.mobile.model.techdocuments.ServiceDocDbHelper;

import net.zenvetra.lib.Storage;

/**
 * Class that holds most used objects. Its primary task is to cache various
 * objects and to be used by activities.
 * 
 */
public final class ElvafenManager {

    public API api;

    public Storage storage;

    private ItemsDbHelper itemsHelper;

    private OrdersDbHelper ordersHelper;

    private CustomersDbHelper customersHelper;
    
    private ServiceDocDbHelper serviceDocDbHelper; 

    private DocumentDbHelper documentDbHelper;

    private Context mContext;

    /**
     * Set by the constructor, so the first getInstance call both creates the single object and
     * publishes it.
     */
    public static ElvafenManager INSTANCE;

    /**
     * Static, so it guards initialize for the whole process, not for each object.
     */
    private static boolean initialized = false;

    public static ElvafenManager getInstance() {
        return INSTANCE == null ? new ElvafenManager() : INSTANCE;
    }

    private ElvafenManager() {
        ElvafenManager.INSTANCE = this;
    }

    /**
     * Runs once. A second call returns false and leaves every field as it is. The helpers are
     * built here, after mContext is set, because each helper constructor takes that context.
     */
    protected boolean initialize(final Context appContext) {
        if (initialized)
            return false;

        mContext = appContext;
        api = new API(mContext);
        storage = new Storage(mContext);
        setItemsDbHelper();
        setOrdersDbHelper();
        setCustomersDbHelper();
        setDocumentDbHelper();
        setServiceDocDbHelper();

        initialized = true;
        return true;
    }

    public Context getContext() {
        return mContext;
    }

    protected void setItemsDbHelper() {
        itemsHelper = new ItemsDbHelper(mContext);
    }

    /**
     * Rebuilds the helper lazily when it is null. The new helper gets mContext, which stays null
     * until initialize has run. The other helper getters below follow the same pattern.
     */
    public ItemsDbHelper getItemsHelper() {
        if (itemsHelper == null) {
            setItemsDbHelper();
        }
        return itemsHelper;
    }

    protected void setOrdersDbHelper() {
        ordersHelper = new OrdersDbHelper(mContext);
    }

    public OrdersDbHelper getOrdersHelper() {
        if (ordersHelper == null) {
            setOrdersDbHelper();
        }
        return ordersHelper;
    }

    protected void setCustomersDbHelper() {
        customersHelper = new CustomersDbHelper(mContext);
    }

    public CustomersDbHelper getCustomersHelper() {
        if (customersHelper == null) {
            setCustomersDbHelper();
        }
        return customersHelper;
    }
    
    public DocumentDbHelper getDocumentDbHelper(){
        if (this.documentDbHelper == null){
            this.setDocumentDbHelper();
        }
        return this.documentDbHelper;
    }
    
    public void setDocumentDbHelper(){
        this.documentDbHelper = new DocumentDbHelper(mContext);
    }
    
    public ServiceDocDbHelper getServiceDocDbHelper(){
        if (this.serviceDocDbHelper == null){
            this.setServiceDocDbHelper();
        }
        return this.serviceDocDbHelper;
    }
    
    public void setServiceDocDbHelper(){
        this.serviceDocDbHelper = new ServiceDocDbHelper(mContext);
    }

    /**
     * Time in milliseconds of the back press that opened the current exit window.
     */
    private static long lastHide;

    /**
     * Built on the first hint and reused for later hints. It is cancelled when the app quits.
     */
    private static Toast lastToast;

    /**
     * Two-press exit: a press within 2200 ms of the recorded press quits, and any other press
     * opens a new window and shows a hint toast. Example: a press at 10000 ms records 10000. A
     * press at 11500 is below 12200, so it quits. A press at 13000 would instead record 13000 and
     * show the toast again.
     */
    public static void Hide(final Context ctx) {
        final long curTime = System.currentTimeMillis();
        if (curTime < lastHide + 2200L) {
            Quit(ctx);

            if (lastToast != null)
                lastToast.cancel();

        } else {
            lastHide = curTime;

            if (lastToast == null)
                lastToast = Toast.makeText(ctx,
                        "Klikněte znovu pro odchod z aplikace", Toast.LENGTH_SHORT);

            lastToast.show();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing main tab activity to the front, removes the
     * activities above it and delivers this intent to it rather than creating a new one. The QUIT
     * extra marks the request.
     */
    public static void Quit(Context ctx) {
        Intent intent = new Intent(ctx, ElvafenMainTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("QUIT", true);
        ctx.startActivity(intent);
    }

    /**
     * Takes the same route as Quit and differs only in the extra it sets, HOME instead of QUIT.
     */
    public static void goHome(Context context) {
        Intent intent = new Intent(context, ElvafenMainTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("HOME", true);
        context.startActivity(intent);
    }
}
