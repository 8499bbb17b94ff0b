/*
 * Parses the results array into GalleryItem rows of columnsNumber items each, keeping array order,
 * plus the response total. Only the last row can be shorter than columnsNumber.
 */
package cr.didi.didi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryResult {
    private ArrayList<ArrayList<GalleryItem>> mItems;
    private int mTotal;

    public GalleryResult(JSONObject jsonObject, int columnsNumber) throws JSONException {
        JSONArray gallery = jsonObject.getJSONArray("results");
        this.mItems = new ArrayList<>();

        // This first list is never added to the result, because index 0 always replaces it; an
        // empty results array therefore gives no rows.
        ArrayList<GalleryItem> row = new ArrayList<>();

        for (int i = 0; i < gallery.length(); i++) {
            // A new row starts at every index divisible by columnsNumber, so 3 columns and 7 items
            // give rows of 3, 3 and 1. A columnsNumber of zero throws ArithmeticException on the
            // first item.
            if (i % columnsNumber == 0) {
                row = new ArrayList<>();
                this.mItems.add(row);
            }

            row.add(new GalleryItem(gallery.getJSONObject(i)));
        }

        this.mTotal = jsonObject.getInt("total");
    }

    public ArrayList<ArrayList<GalleryItem>> getItems() {
        return mItems;
    }

    public int getTotal() {
        return mTotal;
    }
}
