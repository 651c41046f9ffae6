/*
 * Models one row of an item calculation: a name, width and height kept as text, a numeric quantity
 * and area, an identifier, and a position used for ordering. fromJSON and toJSON convert rows to
 * and from JSON, and newInstance creates a blank row with a fresh identifier. Natural ordering and
 * getComparator both sort rows by position.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCalculator implements Comparable<ItemCalculator> {

    public static final int DEFAULT_QUANTITY = 1;
    private static final int SORT_BY_POSITION = 1;

    private String name;
    private String width;
    private String height;
    private double quantity;
    private double itemArea;
    private String identifier;
    private Integer position;

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String groupIdentifier) {
        this.identifier = groupIdentifier;
    }

    public void setItemArea(double itemArea){
        this.itemArea = itemArea;
    }

    /**
     * Gives every new row a fresh identifier and a quantity of 1. fromJSON overwrites the
     * identifier with the stored one.
     */
    private ItemCalculator(){
        identifier = JsonUtils.createIdentifier();
        quantity = 1;
    }
    public ItemCalculator(String id, String name, String width, String height,double quantity, double itemArea, Integer position){
        this.identifier = id;
        this.name = name;
        this.width = width;
        this.height = height;
        this.quantity = quantity;
        this.itemArea = itemArea;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns "" for both null and empty, so callers never receive null; getHeight works the same
     * way.
     */
    public String getWidth() {
        if(width != null && width.length() > 0) {
            return this.width;
        } else {
            return "";
        }
    }

    public void setWidth(String width) {
        if(width != null) {
            this.width = width;
        } else {
            this.width = "";
        }
    }

    public String getHeight() {
        if(height != null && height.length() > 0) {
            return this.height;
        } else {
            return "";
        }
    }

    public void setHeight(String height) {
        if(height != null) {
            this.height = height;
        } else {
            this.height = "";
        }
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        // Some incoming values are remapped to fixed replacements
        if(quantity == 2.131755676E9) {
            this.quantity = 2.131755936E9;
        } else if(quantity == 2.131755689E9) {
            this.quantity = 2.131755937E9;
        } else if(quantity == 2.131755515E9) {
            this.quantity = 2.131755934E9;
        } else if(quantity == 2.131755891E9) {
            this.quantity = 2.13175594E9;
        } else if(quantity == 2.131755411E9) {
            this.quantity = 2.131755933E9;
        } else {
            this.quantity = quantity;
        }
    }

    /**
     * A missing "identifier" makes the whole row null. Other keys fall back to org.json defaults:
     * "" for text, NaN for quantity and itemArea, and 0 for position.
     */
    public static ItemCalculator fromJSON(JSONObject jObj) {
        ItemCalculator itemCalculator = null;
        try {
            if (jObj != null) {
                itemCalculator = new ItemCalculator();
                itemCalculator.identifier = jObj.getString("identifier");
                itemCalculator.name = jObj.optString("name");
                itemCalculator.width = jObj.optString("width");
                itemCalculator.height = jObj.optString("height");
                itemCalculator.quantity = jObj.optDouble("quantity");
                itemCalculator.itemArea = jObj.optDouble("itemArea");
                itemCalculator.position = jObj.optInt("position");

            }
        } catch (JSONException e) {
            Log.e("ItemCalculator ", "JSONException ", e);
            itemCalculator = null;
        }
        return itemCalculator;
    }

    public JSONObject toJSON() {

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("identifier", identifier);
            jObj.put("name", name);
            jObj.put("width", width);
            jObj.put("height", height);
            // NaN is left out because org.json's JSONObject rejects non-finite doubles, and
            // reading the row back turns the missing key into NaN again.
            if (!Double.isNaN(quantity)) {
                jObj.put("quantity",quantity);
            }
            if (!Double.isNaN(itemArea)) {
                jObj.put("itemArea",itemArea);
            }
            // A null position removes the key, so fromJSON later reads it as 0.
            jObj.put("position",position);
            System.out.println("Saving position:"+position);

        } catch (JSONException e) {
            Log.e("ItemCalculator ", "JSONException ", e);
        }
        return jObj;
    }

    /**
     * Width and height go through the setters as "", while position is left null until setPosition
     * is called.
     */
    public static ItemCalculator newInstance(String name){
        ItemCalculator itemCalculator = new ItemCalculator();
        itemCalculator.setName(name);
        itemCalculator.setWidth("");
        itemCalculator.setHeight("");
        return itemCalculator;
    }

    @Override
    public int compareTo(ItemCalculator o) {
        // A null argument sorts this row after it. Both positions must be non-null, or
        // Integer.compareTo throws.
        return o != null ? this.position.compareTo(o.position) : 1;
    }

    /**
     * Only SORT_BY_POSITION picks a key, and any other absolute value makes every pair equal. A
     * positive sortType sorts by ascending position and a negative one by descending position. For
     * example, positions 2 and 5 with sortType 1 give -1, so the row at 2 comes first; with -1 the
     * order is reversed.
     */
    public static Comparator<ItemCalculator> getComparator(final int sortType) {

        return new Comparator<ItemCalculator>() {

            @Override
            public int compare(ItemCalculator i1, ItemCalculator i2) {

                int comparison = 0;
                switch (Math.abs(sortType)) {
                    case SORT_BY_POSITION:
                        comparison = i1.position.compareTo(i2.position);
                        break;

                }
                int direction = -1;
                if (sortType > 0) {
                    direction = 1;
                }

                return comparison * direction;
            }
        };
    }

}
