/*
 * Models a named group of ItemCalculator rows with a quantity label, a user-defined quantity, a
 * total area, an open or closed flag and a position. fromJSON and toJSON keep the rows as a nested
 * "items" array and delegate each row to ItemCalculator. newInstance builds a group holding one
 * blank row, and compareTo orders groups by groupPosition.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCalculatorGroup implements Comparable<ItemCalculatorGroup> {

    private String groupName;
    private String quantity;
    private String user_defined_quanity;

    private List<ItemCalculator> itemCalculators;
    private boolean isGroupOpen;
    private double groupArea;
    private String identifier;
    private Integer groupPosition;

    public static final int SORT_BY_POSITION = 1;

    public Integer getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(Integer groupPosition) {
        this.groupPosition = groupPosition;
    }

    /**
     * Starts with an empty row list, which fromJSON and newInstance rely on when they add rows.
     */
    private ItemCalculatorGroup(){
        identifier = JsonUtils.createIdentifier();
        itemCalculators = new ArrayList<>();
    }

    /**
     * itemCalculators is not set here and stays null, and the position string is not stored.
     */
    public ItemCalculatorGroup(String id, String groupName, String quantity, String user_defined_quanity,double groupArea, String position, Integer groupPosition){
        this.identifier = id;
        this.groupName = groupName;
        this.quantity = quantity;
        this.user_defined_quanity = user_defined_quanity;
        this.groupArea = groupArea;
        this.groupPosition = groupPosition;
    }

    public void setGroupOpen(boolean open) {
        isGroupOpen = open;
    }

    public boolean isGroupOpen() {
        return isGroupOpen;
    }

    public double getGroupArea() {
        return groupArea;
    }

    public void setGroupArea(double groupArea) {
        this.groupArea = groupArea;
    }

    public String getIdentifier() {
        return identifier;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * An empty quantity is shown as the localized R.string.qty text, read through
     * ThermalApp.getActivity(). quantity must be non-null, since equals is called on it.
     */
    public String getQuantity() {
        if(!quantity.equals("")){
            return quantity;
        } else {
            return ThermalApp.getActivity().getResources().getString(R.string.qty);
        }
    }

    public String getUserDefinedQuantity() {
        return user_defined_quanity;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setUserDefinedQuantity(String user_defined_quanity) {
        this.user_defined_quanity = user_defined_quanity;
    }

    public List<ItemCalculator> getItemCalculators() {
        return itemCalculators;
    }

    private void setItemCalculators(List<ItemCalculator> calculators) {
        this.itemCalculators = calculators;
    }


    /**
     * A missing "identifier" makes the result null. Rows are added in array order, and an entry
     * that ItemCalculator.fromJSON cannot parse is added as null. A missing "items" array leaves
     * the list empty, a missing groupArea becomes NaN and a missing groupPosition becomes 0.
     */
    public static ItemCalculatorGroup fromJSON(JSONObject jObj) {
        ItemCalculatorGroup itemCalculatorGroup = null;
        try {
            if (jObj != null) {
                itemCalculatorGroup = new ItemCalculatorGroup();
                itemCalculatorGroup.identifier = jObj.getString("identifier");
                itemCalculatorGroup.isGroupOpen = jObj.optBoolean("isGroupOpen");
                itemCalculatorGroup.groupName = jObj.optString("groupName");
                itemCalculatorGroup.quantity = jObj.optString("quantity");
                itemCalculatorGroup.user_defined_quanity = jObj.optString("user_defined_quanity");
                itemCalculatorGroup.groupArea = jObj.optDouble("groupArea");
                itemCalculatorGroup.groupPosition = jObj.optInt("groupPosition");
                ItemCalculator itemCalculator;
                JSONArray itemsArray = jObj.optJSONArray("items");
                if (itemsArray != null) {
                    for (int index=0; index < itemsArray.length(); index++) {
                        itemCalculator = ItemCalculator.fromJSON(itemsArray.optJSONObject(index));
                        itemCalculatorGroup.itemCalculators.add(itemCalculator);
                    }
                }

            }
        } catch (JSONException e) {
                Log.e("ItemCalculatorGroup ", "JSONException ", e);
                itemCalculatorGroup = null;
            }
            return itemCalculatorGroup;
        }

    public JSONObject toJSON() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("identifier", identifier);
            jObj.put("isGroupOpen", isGroupOpen);
            jObj.put("groupName", groupName);
            jObj.put("quantity", quantity);
            jObj.put("user_defined_quanity", user_defined_quanity);
            // A NaN groupArea makes org.json throw here. The exception is logged, and the object
            // is returned with only the keys written before this one.
            jObj.put("groupArea", groupArea);
            jObj.put("groupPosition", groupPosition);
            // Rows are written only when the list is non-null and non-empty; fromJSON handles the
            // missing array.
            if (itemCalculators != null && itemCalculators.size() > 0) {
                JSONArray jArr = new JSONArray();
                for (ItemCalculator itemCalculator : itemCalculators) {
                    jArr.put(itemCalculator.toJSON());
                }
                jObj.put("items", jArr);
            }

        } catch (JSONException e) {
            Log.e("ItemCalculatorGroup ", "JSONException ", e);
        }
        return jObj;
    }

    /**
     * The groupPosition argument is not used, so groupPosition stays null until setGroupPosition
     * is called, which compareTo needs. Passing the group's own identifier to setIdentifier leaves
     * it unchanged. The new group holds one blank row at index 0.
     */
    public static ItemCalculatorGroup newInstance(String groupPosition){

        ItemCalculatorGroup itemCalculatorGroup = new ItemCalculatorGroup();

        itemCalculatorGroup.setGroupName("");
        itemCalculatorGroup.setQuantity("Qty");
        itemCalculatorGroup.setUserDefinedQuantity("");
        itemCalculatorGroup.setGroupArea(0);
        itemCalculatorGroup.setIdentifier(itemCalculatorGroup.getIdentifier());

        ItemCalculator itemCalculator = ItemCalculator.newInstance("");

        List<ItemCalculator> itemCalculatorList = new ArrayList<>();
        itemCalculatorList.add(0,itemCalculator);

        itemCalculatorGroup.setItemCalculators(itemCalculatorList);

        return itemCalculatorGroup;

    }

    public static Comparator<ItemCalculatorGroup> getComparator(final int sortType) {

        return new Comparator<ItemCalculatorGroup>() {

            @Override
            public int compare(ItemCalculatorGroup i1, ItemCalculatorGroup i2) {

                // comparison is never changed from 0, so every pair compares equal whatever
                // sortType is, and the direction has no effect.
                int comparison = 0;
                int direction = 1;
                if (sortType > 0) {
                    direction = -1;
                }
                return comparison * direction;
            }
        };
    }

    @Override
    public int compareTo(ItemCalculatorGroup o) {
        // Orders groups by ascending groupPosition, and a null argument sorts this group after it.
        return o != null ? this.groupPosition.compareTo(o.groupPosition) : 1;
    }
}
