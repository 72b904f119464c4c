/*
 * Converts a technical-documentation product between three forms: Gson-mapped server JSON, a row
 * of the product table, and an Android Parcel for passing it between components. The scalar fields
 * are final and are set by the Parcel constructor, the Cursor constructor or Gson. The files list
 * is filled only from JSON. As a DocumentIface a product exposes its picture: getId and getUrl
 * give the picture id and image URL, while size, page count and type are fixed values.
 */
package cz.elvafen.mobile.model.techdocuments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.elvafen.mobile.model.DocumentIface;

import java.util.List;

/**
 * POJO which represents a product of the technical documentation.
 */
@SuppressWarnings("UnusedDeclaration")
public class Product implements Parcelable, DocumentIface {

    @Expose
    @SerializedName("id")
    public final int ID;
    @Expose
    @SerializedName("slozka_id")
    public final int SUBCATEGORY_ID;
    @Expose
    @SerializedName("kod")
    public final String CODE;
    @Expose
    @SerializedName("nazev")
    public final String NAME;
    @Expose
    @SerializedName("popis")
    public final String DESC;
    @Expose
    @SerializedName("text")
    public final String TEXT;
    @Expose
    @SerializedName("cena")
    public final double PRICE;
    @Expose
    @SerializedName("dph")
    public final double VAT;
    @Expose
    @SerializedName("obrazek_id")
    public final int PICTURE_ID;
    @Expose
    @SerializedName("poradi")
    public final int ORDER;
    /**
     * The product queries compare this with 0 (queryProducts) and with another product's ID
     * (selectProductVariants), so it links a row to another product. It is 0 on rows that
     * queryProducts lists directly.
     */
    @Expose
    @SerializedName("produkt_id")
    public final int PRODUCT_ID;
    @Expose
    @SerializedName("varianty")
    public final int VARIANTS;
    @Expose
    @SerializedName("kw")
    public final String POWER;
    @Expose
    @SerializedName("image_url")
    public final String IMAGE_URL;

    /**
     * Neither writeToParcel nor marshallForDb writes this list, so a Product rebuilt from a Parcel
     * or a Cursor has files set to null.
     */
    @Expose
    @SerializedName("soubory")
    public List<File> files;

    /**
     * Android looks up this static CREATOR field to rebuild a Product from a Parcel. newArray only
     * allocates the array and leaves its slots null.
     */
    public static Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel parcel) {
            return new Product(parcel);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * The reads must follow writeToParcel field for field, including IMAGE_URL before POWER.
     * Swapping two writes of the same type silently exchanges their values, and a type mismatch
     * shifts every read after it.
     */
    public Product(Parcel p) {
        ID = p.readInt();
        SUBCATEGORY_ID = p.readInt();
        CODE = p.readString();
        NAME = p.readString();
        DESC = p.readString();
        TEXT = p.readString();
        PRICE = p.readDouble();
        VAT = p.readDouble();
        PICTURE_ID = p.readInt();
        ORDER = p.readInt();
        PRODUCT_ID = p.readInt();
        VARIANTS = p.readInt();
        IMAGE_URL = p.readString();
        POWER = p.readString();
    }

    /**
     * The cursor must sit on a row from one of the product queries. Those queries project every
     * column read here; ROW_ID and DIR_ID are projected but not read.
     */
    public Product(Cursor c) {
        ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Product.ID));
        SUBCATEGORY_ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Product.SUBCATEGORY_ID));
        CODE = c.getString(c.getColumnIndex(ServiceDocDbHelper.Product.CODE));
        NAME = c.getString(c.getColumnIndex(ServiceDocDbHelper.Product.NAME));
        DESC = c.getString(c.getColumnIndex(ServiceDocDbHelper.Product.DESC));
        TEXT = c.getString(c.getColumnIndex(ServiceDocDbHelper.Product.TEXT));
        PRICE = c.getDouble(c.getColumnIndex(ServiceDocDbHelper.Product.PRICE));
        VAT = c.getDouble(c.getColumnIndex(ServiceDocDbHelper.Product.VAT));
        PICTURE_ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Product.PICTURE_ID));
        ORDER = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Product.ORDER));
        PRODUCT_ID = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Product.PRODUCT_ID));
        VARIANTS = c.getInt(c.getColumnIndex(ServiceDocDbHelper.Product.VARIANTS));
        POWER = c.getString(c.getColumnIndex(ServiceDocDbHelper.Product.POWER));
        IMAGE_URL = c.getString(c.getColumnIndex(ServiceDocDbHelper.Product.IMAGE_URL));
    }

    /**
     * The subCategoryId argument is stored instead of the SUBCATEGORY_ID field, so the caller
     * decides which subcategory row the product falls under. _id is omitted and SQLite assigns it.
     */
    public ContentValues marshallForDb(int subCategoryId) {
        ContentValues v = new ContentValues();
        v.put(ServiceDocDbHelper.Product.ID, ID);
        v.put(ServiceDocDbHelper.Product.SUBCATEGORY_ID, subCategoryId);
        v.put(ServiceDocDbHelper.Product.CODE, CODE);
        v.put(ServiceDocDbHelper.Product.NAME, NAME);
        v.put(ServiceDocDbHelper.Product.DESC, DESC);
        v.put(ServiceDocDbHelper.Product.TEXT, TEXT);
        v.put(ServiceDocDbHelper.Product.PRICE, PRICE);
        v.put(ServiceDocDbHelper.Product.VAT, VAT);
        v.put(ServiceDocDbHelper.Product.PICTURE_ID, PICTURE_ID);
        v.put(ServiceDocDbHelper.Product.ORDER, ORDER);
        v.put(ServiceDocDbHelper.Product.VARIANTS, VARIANTS);
        v.put(ServiceDocDbHelper.Product.PRODUCT_ID, PRODUCT_ID);
        v.put(ServiceDocDbHelper.Product.POWER, POWER);
        v.put(ServiceDocDbHelper.Product.IMAGE_URL, IMAGE_URL);
        return v;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ID);
        parcel.writeInt(SUBCATEGORY_ID);
        parcel.writeString(CODE);
        parcel.writeString(NAME);
        parcel.writeString(DESC);
        parcel.writeString(TEXT);
        parcel.writeDouble(PRICE);
        parcel.writeDouble(VAT);
        parcel.writeInt(PICTURE_ID);
        parcel.writeInt(ORDER);
        parcel.writeInt(PRODUCT_ID);
        parcel.writeInt(VARIANTS);
        parcel.writeString(IMAGE_URL);
        parcel.writeString(POWER);
    }

    /**
     * Returns PICTURE_ID, not ID, which pairs it with the IMAGE_URL that getUrl returns.
     */
    @Override
    public int getId() {
        return PICTURE_ID;
    }

    @Override
    public String getUrl() {
        return IMAGE_URL;
    }

    /**
     * Always 0, whatever the fields hold.
     */
    @Override
    public int getPageCount() {
        return 0;
    }

    /**
     * Always 0, whatever the fields hold.
     */
    @Override
    public long getSize() {
        return 0;
    }

    /**
     * Returns the same fixed code for every product, independent of any field.
     */
    @Override
    public int getType() {
        return 1157;
    }
}
