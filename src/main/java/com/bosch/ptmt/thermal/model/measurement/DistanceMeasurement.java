/*
 * Holds one calculator record as plain fields with getters and setters: ids, created and modified
 * dates, up to three operands each with type, name, value, timestamp and manual flag, an operator
 * code and the result. getDimensionType reduces a measurement type code to one of five dimension
 * values, and getComparator builds a Comparator that sorts records by result name, created date or
 * modified date in either direction. The class is Serializable, so its field set and
 * serialVersionUID together define the stored form.
 */
package com.bosch.ptmt.thermal.model.measurement;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * One calculator record: up to three operands (typeN, nameN, valueN, timestampN, valueNManual), an
 * operator and a result with the same kinds of fields.
 */
public class DistanceMeasurement implements Serializable {

    // Operators of the measurement calculator
    public static final int OPERATOR_NONE = 0;
    /**
     * Operator codes are plain ints kept in the operator field; nothing in this class checks that
     * a stored value is one of them.
     */
    public static final int OPERATOR_PLUS = 1;
    public static final int OPERATOR_MINUS = 2;
    public static final int OPERATOR_DIVIDE = 3;
    public static final int OPERATOR_MULTIPLY = 4;
    public static final int OPERATOR_SIN = 5;
    public static final int OPERATOR_COS = 6;
    public static final int OPERATOR_SQRT = 7;
    // Dimension types
    private static final int DIMENSION_UNKNOWN = 0;
    /**
     * Private, so getDimensionType is the only way these values leave the class.
     */
    private static final int DIMENSION_DISTANCE = 1;
    private static final int DIMENSION_AREA = 2;
    private static final int DIMENSION_VOLUME = 3;
    private static final int DIMENSION_ANGLE = 4;
    // Sort keys of getComparator
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_CREATED = 2;
    private static final int SORT_BY_MODIFIED = 3;
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so a record that never got an id holds 0; getComparator's date fallback compares
     * these ids.
     */
    private long id;
    private Date createdDate;
    private Date modifiedDate;
    /**
     * Boxed types let ids, values and timestamps hold null, unlike the primitive type and operator
     * fields.
     */
    private Long projectId;
    private Long deviceId;
    private int resultType;
    private String resultName;
    private Float resultValue;
    private Long resultTimestamp;
    /**
     * An int field starts at 0, so a new record has OPERATOR_NONE until set.
     */
    private int operator;

    private int type1;
    private String name1;
    private Float value1;
    private Long timestamp1;

    private int type2;
    private String name2;
    private Float value2;
    private Long timestamp2;

    private int type3;
    private String name3;
    private Float value3;
    private Long timestamp3;

    private boolean resultManual;
    private boolean value1Manual;
    private boolean value2Manual;
    private boolean value3Manual;

    public DistanceMeasurement() {
        super();
    }

    /**
     * Shallow copy: the Date objects are shared with the source, so mutating one instance's date
     * changes the other's.
     */
    public DistanceMeasurement(DistanceMeasurement measurement) {
        super();
        // Boxed numbers and Strings are immutable, so sharing them cannot change either instance;
        // only the Dates can.
        id = measurement.getId();
        deviceId = measurement.getDeviceId();
        createdDate = measurement.getCreatedDate();
        modifiedDate = measurement.getModifiedDate();
        projectId = measurement.getProjectId();
        resultName = measurement.getResultName();
        resultValue = measurement.getResultValue();
        resultType = measurement.getResultType();
        resultTimestamp = measurement.getResultTimestamp();

        value1 = measurement.getValue1();
        value2 = measurement.getValue2();
        value3 = measurement.getValue3();
        type1 = measurement.getType1();
        type2 = measurement.getType2();
        type3 = measurement.getType3();
        name1 = measurement.getName1();
        name2 = measurement.getName2();
        name3 = measurement.getName3();
        timestamp1 = measurement.getTimestamp1();
        timestamp2 = measurement.getTimestamp2();
        timestamp3 = measurement.getTimestamp3();
        operator = measurement.getOperator();

        resultManual = measurement.isResultManual();
        value1Manual = measurement.isValue1Manual();
        value2Manual = measurement.isValue2Manual();
        value3Manual = measurement.isValue3Manual();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    /**
     * May return null when no value was set; WallRectModel.setResultMeasurement checks for null
     * before unboxing it.
     */
    public Float getResultValue() {
        return resultValue;
    }

    public void setResultValue(Float resultValue) {
        this.resultValue = resultValue;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public Long getResultTimestamp() {
        return resultTimestamp;
    }

    public void setResultTimestamp(Long resultTimestamp) {
        this.resultTimestamp = resultTimestamp;
    }

    public void setTimestamp1(Long timestamp1) {
        this.timestamp1 = timestamp1;
    }

    public void setTimestamp2(Long timestamp2) {
        this.timestamp2 = timestamp2;
    }

    public void setTimestamp3(Long timestamp3) {
        this.timestamp3 = timestamp3;
    }

    public Long getTimestamp1() {
        return timestamp1;
    }

    public Long getTimestamp2() {
        return timestamp2;
    }

    public Long getTimestamp3() {
        return timestamp3;
    }

    public Float getValue1() {
        return value1;
    }

    public void setValue1(Float value1) {
        this.value1 = value1;
    }

    public Float getValue2() {
        return value2;
    }

    public void setValue2(Float value2) {
        this.value2 = value2;
    }

    public Float getValue3() {
        return value3;
    }

    public void setValue3(Float value3) {
        this.value3 = value3;
    }

    public int getType1() {
        return type1;
    }

    public void setType1(int type1) {
        this.type1 = type1;
    }

    public int getType2() {
        return type2;
    }

    public void setType2(int type2) {
        this.type2 = type2;
    }

    public int getType3() {
        return type3;
    }

    public void setType3(int type3) {
        this.type3 = type3;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public boolean isResultManual() {
        return resultManual;
    }

    public void setResultManual(boolean resultManual) {
        this.resultManual = resultManual;
    }

    public boolean isValue1Manual() {
        return value1Manual;
    }

    public void setValue1Manual(boolean value1Manual) {
        this.value1Manual = value1Manual;
    }

    public boolean isValue2Manual() {
        return value2Manual;
    }

    public void setValue2Manual(boolean value2Manual) {
        this.value2Manual = value2Manual;
    }

    public boolean isValue3Manual() {
        return value3Manual;
    }

    public void setValue3Manual(boolean value3Manual) {
        this.value3Manual = value3Manual;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    // maps a measurement type to its dimension
    public static int getDimensionType(int measurementType) {
        // Several measurement types share a dimension. For example, 1 and 6 to 9 give
        // DIMENSION_DISTANCE (1), and 2 and 10 give DIMENSION_AREA (2).
        switch (measurementType) {
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
                return DIMENSION_DISTANCE;
            case 2:
            case 10:
                return DIMENSION_AREA;
            case 3:
                return DIMENSION_VOLUME;
            case 4:
                return DIMENSION_ANGLE;
            // Any unlisted code, including 0 and 5, maps to DIMENSION_UNKNOWN (0).
            default:
                return DIMENSION_UNKNOWN;
        }
    }

    /**
     * The magnitude of sortOrder picks the key and its sign the direction, as in the other models:
     * with a positive order names run A to Z and dates newest first. A record without the date
     * is compared by its id instead.
     */
    public static Comparator<DistanceMeasurement> getComparator(final int sortOrder) {
        // The anonymous comparator captures sortOrder, so one instance keeps its key and direction
        // for its whole life; it reads the private fields directly, not through the getters.
        return new Comparator<DistanceMeasurement>() {
            @Override
            public int compare(DistanceMeasurement lhs, DistanceMeasurement rhs) {
                int result = 0;
                // A magnitude other than 1, 2 or 3 leaves result 0, so every pair compares equal
                // and a stable sort keeps the input order.
                switch (Math.abs(sortOrder)) {
                    case SORT_BY_NAME:
                        // String.valueOf turns a null name into the text "null", so it sorts as
                        // that word instead of throwing.
                        result = String.valueOf(lhs.resultName).compareTo(String.valueOf(rhs.resultName));
                        break;
                    case SORT_BY_CREATED:
                        // rhs is passed first, so with a positive order the later date sorts
                        // first: lhs at day 2 and rhs at day 1 give rhs.compareTo(lhs) = -1,
                        // placing lhs first.
                        result = compareDates(rhs.createdDate, lhs.createdDate, rhs.id, lhs.id);
                        break;
                    case SORT_BY_MODIFIED:
                        result = compareDates(rhs.modifiedDate, lhs.modifiedDate, rhs.id, lhs.id);
                        break;
                }
                // A negative sortOrder flips the sign, e.g. -1 sorts names Z to A and -2 puts the
                // oldest created record first.
                return result * (sortOrder > 0 ? 1 : -1);
            }
        };
    }

    private static int compareDates(Date d1, Date d2, long id1, long id2) {
        // Both dates must be present; if either is missing the ids decide, passed rhs first as
        // well, so ids 5 and 3 under a positive order put 5 first.
        if (d1 != null && d2 != null) {
            // Date.compareTo and Long.compare both return -1, 0 or 1, so the sign flip in compare
            // stays in range.
            return d1.compareTo(d2);
        }
        return Long.compare(id1, id2);
    }

}
