/*
 * Holds one calculator record: identity, owning project, name, timestamps, flags, an ordered list
 * of item calculator groups and a separate list of group identifiers. fromJSON and toJSON map it
 * to and from a JSON object whose groups are serialized by ItemCalculatorGroup. newInstance builds
 * a fresh record stamped as modified. addCalculatorGroup keeps both lists in step, while each
 * list's setter acts on its own list only. getComparator and compareTo order records by name or
 * date.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.pdfjet.Font;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculatorModel implements Comparable<CalculatorModel>
{
  private String identifier, projectIdentifier, name;
  private Date modifiedDate, createdDate;
  private int version, pdfPageCounter;

  private Font thermalHeader;
  private boolean modified, isDeleted;

  /**
   * Sort keys for getComparator; the sign of the value passed picks the direction, so a negated
   * key reverses the order.
   */
  public static final int SORT_BY_MODIFIED = 3;
  private static final int SORT_BY_CREATED = 2;
  private static final int SORT_BY_NAME = 1;

  /**
   * Data format version written by toJSON and assigned to every record parsed by fromJSON.
   */
  private static final int CONST_CALCULATOR_DATA_VERSION = 1;

  /**
   * Filled by addCalculatorGroup or replaced by its setter; fromJSON leaves it empty, so it can
   * differ from itemCalculatorGroups.
   */
  private List<String> itemCalculatorGroupIdentifiers;
  private List<ItemCalculatorGroup> itemCalculatorGroups;

  public int getPdfPageCounter() {
    return pdfPageCounter;
  }

  public void setPdfPageCounter(int pdfPageCounter) {
    this.pdfPageCounter = pdfPageCounter;
  }

  public Font getThermalHeader() {
    return thermalHeader;
  }

  public void setThermalHeader(Font thermalHeader) {
    this.thermalHeader = thermalHeader;
  }

  public void setDeleted(boolean deleted) {
    isDeleted = deleted;
  }

  /**
   * Used by fromJSON and newInstance; it gives the record a freshly created identifier and empty,
   * non-null group lists.
   */
  private CalculatorModel(){

    identifier = JsonUtils.createIdentifier();

    itemCalculatorGroupIdentifiers = new ArrayList<>();

    itemCalculatorGroups = new ArrayList<>();
  }

  private void setCreatedDate(Date createdDate){
    this.createdDate = createdDate;
  }

  public List<ItemCalculatorGroup> getItemCalculatorGroups() {
    return itemCalculatorGroups;
  }

  /**
   * Copies the given groups into the existing list rather than keeping the caller's list, so a
   * list already returned by getItemCalculatorGroups shows the new contents.
   */
  public void setItemCalculatorGroups(List<ItemCalculatorGroup> itemCalculatorGroups) {

    this.itemCalculatorGroups.clear();

    this.itemCalculatorGroups.addAll(itemCalculatorGroups);
  }

  public List<String> getCalculatorGroupIdentifiers() {
    return itemCalculatorGroupIdentifiers;
  }

  public void setCalculatorGroupIdentifiers(List<String> itemCalculatorGroupIdentifiers) {
    this.itemCalculatorGroupIdentifiers = itemCalculatorGroupIdentifiers;
  }

  /**
   * Like the private constructor, this starts both group lists empty.
   */
  public CalculatorModel(
      String identifier,
      String projectIdentifier,
      String name,
      Date createdDate,
      Date modifiedDate,
      int version,
      boolean modified,
      boolean isDeleted){

    this.identifier = identifier;
    this.projectIdentifier = projectIdentifier;

    this.itemCalculatorGroupIdentifiers = new ArrayList<>();
    this.itemCalculatorGroups = new ArrayList<>();

    this.name = name;
    this.createdDate = createdDate;
    this.modifiedDate = modifiedDate;

    setVersion(version);
    this.modified = modified;
    this.isDeleted = isDeleted;

  }

  /**
   * Returns null for a null object or a missing identifier key; every other key falls back to a
   * default, and a missing groups array gives an empty list.
   */
  public static CalculatorModel fromJSON(JSONObject jsonObject, float version){

    if(null == jsonObject){
      return null;
    }

    try{
      CalculatorModel calculatorModel = new CalculatorModel();

      calculatorModel.identifier = jsonObject.getString("identifier");
      calculatorModel.setVersion(jsonObject.optInt("version", CONST_CALCULATOR_DATA_VERSION));
      calculatorModel.name = jsonObject.optString("name");
      calculatorModel.createdDate = JsonUtils.dateFromRfc3339(jsonObject.optString("createdDate"));

      calculatorModel.modifiedDate = JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate"));

      calculatorModel.setModifiedDate(calculatorModel.modifiedDate);
      calculatorModel.setVersion(CONST_CALCULATOR_DATA_VERSION);

      JSONArray jsonArray = jsonObject.optJSONArray("groups");
      if(null != jsonArray) {

        for(int i = 0; i < jsonArray.length(); i++){
          JSONObject object = jsonArray.optJSONObject(i);

          // Groups are parsed in array order, so their order survives a toJSON and fromJSON round
          // trip.
          ItemCalculatorGroup calculatorGroup = ItemCalculatorGroup.fromJSON(object);
          calculatorModel.itemCalculatorGroups.add(calculatorGroup);
        }
      }

      return calculatorModel;
    }

    catch(final JSONException e){
      Log.e("CalculatorModel ", "JSONException ", e);
      return null;
    }
  }

  /**
   * The project identifier and deleted flag are not written, and the version key holds
   * CONST_CALCULATOR_DATA_VERSION rather than the version field. If a put fails, the error is
   * logged and the partly filled object is returned.
   */
  public JSONObject toJSON() {

     JSONObject jsonObject = new JSONObject();

    try{
      jsonObject.put("version", CONST_CALCULATOR_DATA_VERSION);
      jsonObject.put("identifier", identifier);
      jsonObject.put("name", name);
      jsonObject.put("createdDate", JsonUtils.dateToRfc3339(createdDate));

      jsonObject.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));

      // The groups key is left out when the list is empty; fromJSON reads a missing key back as an
      // empty list.
      if(null != itemCalculatorGroups && itemCalculatorGroups.size() > 0){
        JSONArray groupIdentifiers = new JSONArray();

        for(ItemCalculatorGroup itemCalculatorGroup: itemCalculatorGroups){
          groupIdentifiers.put(itemCalculatorGroup.toJSON());
        }
        jsonObject.put("groups", groupIdentifiers);
      }
    }catch(JSONException e){
      Log.e("CalculatorModel ", "JSONException ", e);
    }
   return jsonObject;
  }

  public void setProjectIdentifier(String projectIdentifier) {
    this.projectIdentifier = projectIdentifier;
  }

  public String getProjectIdentifier() {
    return this.projectIdentifier;
  }

  static public CalculatorModel newInstance(String name){

    CalculatorModel calculatorModel = new CalculatorModel();
    calculatorModel.setName(name);
    calculatorModel.setIdentifier(calculatorModel.getIdentifier());
    calculatorModel.setModified(true);
    // This must follow setModified(true), which stamps modifiedDate with the current time, so the
    // created date equals that timestamp.
    calculatorModel.setCreatedDate(calculatorModel.getModifiedDate());

    return calculatorModel;
  }

  /**
   * Appends a group unless it is null or already present by equals, and records its identifier
   * once. It returns the index the group was placed at; a rejected group returns the current size,
   * e.g. with 3 groups a duplicate yields 3 and the list stays at 3.
   */
  public int addCalculatorGroup(ItemCalculatorGroup calculatorGroup) {

    int id =  itemCalculatorGroups.size();

    if(null != calculatorGroup && !getItemCalculatorGroups().contains(calculatorGroup)){

      id =  itemCalculatorGroups.size();

      itemCalculatorGroups.add(calculatorGroup);

      String identifier = calculatorGroup.getIdentifier();
      if (!itemCalculatorGroupIdentifiers.contains(identifier)) {
        itemCalculatorGroupIdentifiers.add(identifier);
      }
    }

    return id;
  }

  private void setModifiedDate(Date modifiedDate){

    this.modifiedDate = modifiedDate;
  }

  public void setName(String name){
    this.name = name;
  }

  private void setIdentifier(String identifier){
    this.identifier = identifier;
  }

  /**
   * Passing true stamps modifiedDate with the current time; passing false clears the flag but
   * keeps the earlier date.
   */
  public void setModified(boolean modified){

    this.modified = modified;
    if(modified){
      modifiedDate = new Date();
    }
  }

  public String getIdentifier(){
    return this.identifier;
  }

  public Date getModifiedDate() {
    return this.modifiedDate;
  }

  public String getName() {
    return name;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public boolean isModified(){
    return this.modified;
  }

  public boolean isDeleted(){
    return this.isDeleted;
  }

  /**
   * For both date keys a positive sortOrder puts the newest first. For SORT_BY_NAME a positive
   * value sorts names in descending order: with 1, "A" against "B" gives a negative compareTo,
   * which is flipped to positive, so "B" comes first. An unknown key compares every pair as equal.
   * Names and dates must be non-null.
   */
  public static Comparator<CalculatorModel> getComparator(final int sortOrder){

    return new Comparator<CalculatorModel>(){

      @Override
      public int compare(CalculatorModel lhsModel, CalculatorModel rhsModel){

        int comparision = 0;

        switch(Math.abs(sortOrder)){

          case SORT_BY_NAME:
            comparision = lhsModel.name.compareTo(rhsModel.name);
            break;

          case SORT_BY_CREATED:

            comparision = rhsModel.createdDate.compareTo(lhsModel.createdDate);
            comparision *= sortOrder > 0 ? 1 : -1;
            return comparision;

          case SORT_BY_MODIFIED:

            comparision = lhsModel.modifiedDate.compareTo(rhsModel.modifiedDate);
            comparision *= sortOrder > 0 ? -1 : 1;
            return comparision;
        }
        return comparision *= sortOrder > 0 ? -1 : 1;
      }
    };
  }

  /**
   * Natural order is ascending by name; a null argument makes this record compare greater, and
   * this record's name must be non-null.
   */
  @Override
  public int compareTo(CalculatorModel another){

    int comparision = 1;
    if(null != another){
      comparision = this.name.compareTo(another.name);
    }
    return comparision;
  }

  public int getVersion(){
    return this.version;
  }

  private void setVersion(int version){
    this.version = version;
  }
}
