/*
 * Keeps the app's stored settings in memory and supplies the formatters that turn stored values
 * into display text. The constructor reads the stored values once through the injected
 * ISettingsManager, so later getters read only the fields. Each persisting setter updates its
 * field, writes it back through the manager, then calls onSettingsChanged to tell the registered
 * listeners. Lengths are converted with fromMillimeter on a Unit, then shown either as fractional
 * inches or through a cached locale formatter, which setLanguageKey and setDecimalPlaces keep in
 * step. The static helpers format thermal readings, angles and timestamps, and clamp plan
 * positions, without touching instance state.
 */
package com.bosch.ptmt.thermal.settings;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.enums.AppLanguage;
import com.bosch.ptmt.thermal.enums.Unit;
import com.bosch.ptmt.thermal.measurementunit.AngleUnit;
import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.utils.UnitsConverter;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppSettings
{
    private static final Unit DEFAULT_UNIT = Unit.m;
    /**
     * The plan bounds used by the position checks at the end sit 20 inside these sizes: 57720 - 20
     * = 57700 and 40800 - 20 = 40780.
     */
    public static final double constPlanWidthMM = 57720;
    public static final double constPlanHeightMM = 40800;

    public static final double constObjectLengthMax = 10000;
    public static final double constObjectLengthMin = 200;
    public static final double constObjectWidthMax = 2000;
    public static final double constObjectWidthMin = 200;
    public static final double constObjectAngleMin = 0;
    public static final double constObjectAngleMax = 360;

    public static final double constWallLengthMax = 50000;
    public static final int DECIMAL_PLACES_WALL_THICKNESS = 5;

    private boolean resetBluetooth;
    private boolean saveConnectedDevice;
    private String connectedDeviceName;
    private String connectedDeviceUuid;
    private String languageKey;
    private Unit unit;
    private int decimalPlaces;
    private float wallThickness;

    private boolean snapToAngle;
    private boolean measuresForSameParallelWallLength;
    private boolean temperatureUnit;
    private boolean showThermoTemperatureLabels;

    private boolean showGtcLabel;
    /**
     * The constructor overwrites this initial false with the stored value.
     */
    private boolean changeUsageDatalabel = false;
    private boolean exportNotes;
    private boolean exportTodos;
    private boolean exportAngles;
    private boolean exportOnlySelfMeasured;

    /**
     * Listeners are kept in insertion order, each at most once, and onSettingsChanged calls them
     * in that order.
     */
    private final List<OnSettingsChangedListener> onSettingsChangedListeners = new ArrayList<OnSettingsChangedListener>();
    private final ISettingsManager settingsMgr;

    /**
     * Built lazily by getUnitFormatter for the app locale and shared by every instance formatting
     * method. Its fraction digits are changed in place, and setLanguageKey sets it to null so the
     * next use rebuilds it.
     */
    private NumberFormat unitFormatter;
    /**
     * Built lazily from the device default locale, not from languageKey, and dropped again by
     * setLanguageKey.
     */
    private DecimalFormatSymbols decimalFormatSymbols;

    /**
     * When true, the fractional-inch branches skip their size limits (100000 for fractin, 1000 for
     * ftfractin), so large values are still drawn as fractions. It is not written to the settings
     * manager.
     */
    private boolean isPicture;
    private boolean isPicture()
    {
        return isPicture;
    }
    public void setPicture(boolean b)
    {
        isPicture = b;
    }

    public static boolean isMetricUnit(Unit unit)
    {
        // A null unit falls back to the metric flag of DEFAULT_UNIT (metres).
        return unit == null ? DEFAULT_UNIT.isMetric() : unit.isMetric();
    }

    /**
     * The value is taken as Celsius and converted only for FAHRENHEIT. A null unit skips the
     * conversion, uses the one-decimal pattern and appends no symbol. For example, 21.44 with
     * CELSIUS and omitSymbol false gives "21.4" plus a space and the unit symbol, or "21,4" with
     * the symbol when the session language matches lang_de.
     */
    public static String formatThermoMeasurement(float value, ThermoMeasurementUnit unit, Context ctx, boolean onlySign, boolean omitSymbol)
    {
        StringBuilder sb = new StringBuilder();

        if(unit != null) {
            switch(unit) {
                case FAHRENHEIT:
                    value = UnitsConverter.celsiusToFahrenheit(value);
                    break;
                default:
                    break;
            }
        }

        String lang = Session.getSession().getLanguage(ctx);

        // German formatting is chosen only when the session language string equals the lang_de
        // resource, ignoring case. Every other language uses the English separators.
        if( lang.equalsIgnoreCase( ctx.getResources().getString( R.string.lang_de ) ) ) {
            sb.append( formatDecimalValuesDE(value, unit, onlySign) );
        }else {
            sb.append( formatDecialValue(value, unit, onlySign) );
        }
        if( unit != null && !omitSymbol ){
            sb.append( " " );
            sb.append( unit.getSymbol() );
        }

        return sb.toString();
    }

    /**
     * The chosen pattern sets the digits: NONE keeps up to two decimals, PERCENTAGE none, and any
     * other unit one. Patterns made of # only drop trailing zeros, so 20.0 prints as "20".
     */
    public static String formatDecialValue( float value, ThermoMeasurementUnit unit, boolean onlySign)
    {

        DecimalFormat decimalFormat = ( DecimalFormat ) NumberFormat.getNumberInstance( Locale.ENGLISH );
        if(onlySign) {
            // The sign pattern builds a new DecimalFormat instead of reusing the English instance,
            // so its symbols come from the device default locale. It always prefixes positives
            // with "+", as in 2.5 to "+2.5", and groups thousands.
            decimalFormat = new DecimalFormat("+#,###.#;-#");
        } else if( unit == ThermoMeasurementUnit.NONE ) {
            decimalFormat.applyPattern( "##.##" );
        } else if( unit == ThermoMeasurementUnit.PERCENTAGE ) {
            decimalFormat.applyPattern( "##" );
        } else {
            decimalFormat.applyPattern( "##.#" );
        }
        return decimalFormat.format( value );
    }

    /**
     * Mirrors formatDecialValue with German symbols, so the decimal mark is a comma. Here the sign
     * pattern is applied to the German instance.
     */
    private static String formatDecimalValuesDE( float value, ThermoMeasurementUnit unit, boolean onlySign)
    {
        DecimalFormat decimalFormat = ( DecimalFormat ) NumberFormat.getNumberInstance( Locale.GERMAN );
        if(onlySign) {
            decimalFormat.applyPattern( "+#,###.#;-#" );
        } else if( unit == ThermoMeasurementUnit.NONE ) {
            decimalFormat.applyPattern( "##.##" );
        } else if( unit == ThermoMeasurementUnit.PERCENTAGE ) {
            decimalFormat.applyPattern( "##" );
        } else {
            decimalFormat.applyPattern( "##.#" );
        }
        return decimalFormat.format( value );
    }

    /**
     * Only the Bluetooth fields are resolved before the rest, because the reset and save flags
     * decide whether the stored device is kept. No listeners exist yet, so the onSettingsChanged
     * calls made here notify no one.
     */
    public AppSettings( ISettingsManager settingsMgr )
    {
        this.settingsMgr = settingsMgr;
        resetBluetooth = settingsMgr.getBoolean( ApplicationSettings.RESET_BLUETOOTH );
        saveConnectedDevice = settingsMgr.getBoolean( ApplicationSettings.SAVE_CONNECTED_DEVICE );

        // When devices are not to be saved, the stored UUID and name are cleared first. The else
        // branch below then reads back these empty strings.
        if( !saveConnectedDevice )
            setConnectedDevice( "", "" );

        // A pending reset is consumed once: the flag is stored as false so the next start does not
        // clear the device again.
        if( resetBluetooth ) {
            setResetBluetooth( false );
            setConnectedDevice( "", "" );
        } else {
            connectedDeviceUuid = settingsMgr.getString( ApplicationSettings.CONNECTED_DEVICE_UUID );
            connectedDeviceName = settingsMgr.getString( ApplicationSettings.CONNECTED_DEVICE_NAME );
        }

        // The unit key's default is set before the unit is read, so the read below can use it.
        ApplicationSettings.UNIT_KEY.setStrDefault("cm");

        languageKey = settingsMgr.getString( ApplicationSettings.LANGUAGE_KEY );
        unit = Unit.parseName( settingsMgr.getString( ApplicationSettings.UNIT_KEY ) );
        decimalPlaces = settingsMgr.getInt( ApplicationSettings.DECIMAL_PLACES );
        wallThickness = settingsMgr.getFloat( ApplicationSettings.WALL_THICKNESS );
        snapToAngle = settingsMgr.getBoolean( ApplicationSettings.SNAP_TO_ANGLE );
        measuresForSameParallelWallLength = settingsMgr.getBoolean( ApplicationSettings.MEASURES_FOR_PARALLEL_WALL );
        temperatureUnit = settingsMgr.getBoolean( ApplicationSettings.TEMPERATURE_UNIT );
        showThermoTemperatureLabels = settingsMgr.getBoolean( ApplicationSettings.SHOW_THERMO_TEMPERATURE_LABELS );
        showGtcLabel = settingsMgr.getBoolean( ApplicationSettings.SHOW_GTC_LABELS );
        changeUsageDatalabel = settingsMgr.getBoolean( ApplicationSettings.SHOW_CHANGE_USAGE_DATA );
        changeUsageDatalabel = settingsMgr.getBoolean( ApplicationSettings.SHOW_CHANGE_USAGE_DATA );
        exportNotes = settingsMgr.getBoolean( ApplicationSettings.NOTES_SELECTED );
        exportTodos = settingsMgr.getBoolean( ApplicationSettings.TODOS_SELECTED );
        exportAngles = settingsMgr.getBoolean( ApplicationSettings.ANGLES_SELECTED );
        exportOnlySelfMeasured = settingsMgr.getBoolean( ApplicationSettings.SELF_MEASURED_SELECTED );
    }

    /**
     * Null and already registered listeners are ignored. A new listener is called once at once
     * with the current settings, so it needs no separate first read.
     */
    public void addOnSettingsChangedListener( OnSettingsChangedListener value )
    {
        if( value == null )
            return;

        if( !onSettingsChangedListeners.contains( value ) ) {
            onSettingsChangedListeners.add( value );
            value.onSettingsChanged( this );
        }
    }

    /**
     * Splits val into whole inches and the nearest 1/32, reduced by the gcd. For 3.5: 3 whole,
     * round(0.5 * 32) = 16, gcd(16, 32) = 16, giving "3″ 1/2". For 2.99 the fraction rounds to 32,
     * which is carried into the whole part, giving "3″". Zero whole inches print as "00″", so 0.25
     * gives "00″ 1/4".
     */
    public String fractionalInches( double val )
    {
        int wholeInches = ( int ) val;
        int thirtySeconds = ( int ) ( Math.round( ( val - wholeInches ) * 32.0 ) );
        String result = "";
        if( thirtySeconds % 32 == 0 )
            wholeInches += ( thirtySeconds / 32 );

        if( wholeInches == 0 )
            result += "00″";
        else
            result = String.format( Locale.US, "%d″", wholeInches );

        if( thirtySeconds % 32 != 0 ) {
            int gcd = BigInteger.valueOf( thirtySeconds ).gcd( BigInteger.valueOf( 32 ) ).intValue();
            result += String.format( Locale.US, " %d/%d", thirtySeconds / gcd, 32 / gcd );
        }
        return result;
    }
    /**
     * Same rounding and carry as fractionalInches, but it returns the whole-inch text in [0] and
     * the reduced fraction in [1]. [1] stays null when the fraction rounds to a whole multiple of
     * 32.
     */
    public String[] fractionalInchesArray( double val )
    {
        int wholeInches = ( int ) val;
        int thirtySeconds = ( int ) ( Math.round( ( val - wholeInches ) * 32.0 ) );
        String[] result = new String[2];
        if( thirtySeconds % 32 == 0 )
            wholeInches += ( thirtySeconds / 32 );

        if( wholeInches == 0 )
            result[0] = "00″";
        else
            result[0] = String.format( Locale.US, "%d″", wholeInches );

        if( thirtySeconds % 32 != 0 ) {
            int gcd = BigInteger.valueOf( thirtySeconds ).gcd( BigInteger.valueOf( 32 ) ).intValue();
            result[1] = String.format( Locale.US, " %d/%d", thirtySeconds / gcd, 32 / gcd );
        }
        return result;
    }
    public String getConnectedDeviceName()
    {
        return connectedDeviceName;
    }

    public String getConnectedDeviceUuid()
    {
        return connectedDeviceUuid;
    }

    public int getDecimalPlaces()
    {
        return decimalPlaces;
    }

    /**
     * The separator follows the device default locale as it was when first asked, until
     * setLanguageKey drops the cache.
     */
    public char getDecimalSeparator()
    {
        if( decimalFormatSymbols == null )
            decimalFormatSymbols = new DecimalFormatSymbols( Locale.getDefault() );

        return decimalFormatSymbols.getDecimalSeparator();
    }

    public String getLanguageKey()
    {
        return languageKey;
    }

    /**
     * Resolves the stored language key through AppLanguage each call, so it follows setLanguageKey
     * at once.
     */
    public Locale getLocale()
    {
        return AppLanguage.fromString( getLanguageKey() ).getLocale();
    }

    public Unit getUnit()
    {
        return unit;
    }

    public float getWallThickness()
    {
        return wallThickness;
    }

    public boolean isSaveConnectedDevice()
    {
        return saveConnectedDevice;
    }

    public boolean isSnapToAngle()
    {
        return snapToAngle;
    }

    public boolean isSwapTemperatureUnit(){
        return temperatureUnit;
    }

    public boolean isShowThermoTemperatureLabels(){
        return showThermoTemperatureLabels;
    }

    public boolean isShowGtcLabel(){
        return showGtcLabel;
    }

    public boolean isChangeUsageDatalabel(){
        return changeUsageDatalabel;
    }

    public boolean removeOnSettingsChangedListener( OnSettingsChangedListener value )
    {
        return onSettingsChangedListeners.remove( value );
    }

    public void setConnectedDevice( String uuid, String name )
    {
        connectedDeviceUuid = uuid;
        connectedDeviceName = name;

        settingsMgr.putString( ApplicationSettings.CONNECTED_DEVICE_UUID, connectedDeviceUuid );
        settingsMgr.putString( ApplicationSettings.CONNECTED_DEVICE_NAME, connectedDeviceName );
        onSettingsChanged();
    }

    /**
     * Acts only on a real change. It resizes the shared formatter in place before storing and
     * notifying, so listeners that format values see the new precision.
     */
    public void setDecimalPlaces( int value )
    {
        if( decimalPlaces != value ) {
            decimalPlaces = value;
            // getUnitFormatter() may build the formatter here for the first time. With a
            // fractional unit it resizes it to 3 places right away.
            setDecimalPlaces( getUnitFormatter(), decimalPlaces );
            settingsMgr.putInt( ApplicationSettings.DECIMAL_PLACES, decimalPlaces );
            onSettingsChanged();
        }
    }

    /**
     * Both cached formatters are dropped so the next formatting call rebuilds them for the new
     * locale. The value is stored even if it equals the current one.
     */
    public void setLanguageKey( String value )
    {
        unitFormatter = null;
        decimalFormatSymbols = null;
        languageKey = value;

        settingsMgr.putString( ApplicationSettings.LANGUAGE_KEY, languageKey );
        onSettingsChanged();
    }

    private void setResetBluetooth( boolean value )
    {
        resetBluetooth = value;

        settingsMgr.putBoolean( ApplicationSettings.RESET_BLUETOOTH, resetBluetooth );
        onSettingsChanged();
    }

    public void setSaveConnectedDevice( boolean value )
    {
        saveConnectedDevice = value;

        settingsMgr.putBoolean( ApplicationSettings.SAVE_CONNECTED_DEVICE, saveConnectedDevice );
        onSettingsChanged();
    }

    public void setSnapToAngle( boolean value )
    {
        snapToAngle = value;

        settingsMgr.putBoolean( ApplicationSettings.SNAP_TO_ANGLE, snapToAngle );
        onSettingsChanged();
    }

    public void setTemperatureUnit(boolean value){
        temperatureUnit = value;
        settingsMgr.putBoolean( ApplicationSettings.TEMPERATURE_UNIT, temperatureUnit );
        onSettingsChanged();
    }

    public boolean getTemperatureUnit(){
        return temperatureUnit;
    }

    public void setShowThermoTemperatureLabels(boolean value){
        showThermoTemperatureLabels = value;
        settingsMgr.putBoolean( ApplicationSettings.SHOW_THERMO_TEMPERATURE_LABELS, showThermoTemperatureLabels );
        onSettingsChanged();
    }

    public void setGtclabel(boolean isShow){
        showGtcLabel = isShow;
        settingsMgr.putBoolean( ApplicationSettings.SHOW_GTC_LABELS, showGtcLabel );
        onSettingsChanged();
    }

    public void setChangeUsageDatalabel(boolean isShow){
        changeUsageDatalabel = isShow;
        settingsMgr.putBoolean( ApplicationSettings.SHOW_CHANGE_USAGE_DATA, changeUsageDatalabel );
        onSettingsChanged();
    }

    /**
     * Stores and notifies only when the unit changes. A differing value must be non-null, because
     * its name() is what gets stored.
     */
    public void setUnit( Unit value )
    {
        if( unit != value ) {
            unit = value;

            settingsMgr.putString( ApplicationSettings.UNIT_KEY, unit.name() );
            onSettingsChanged();
        }
    }

    public void setWallThickness( float value )
    {
        wallThickness = value;

        settingsMgr.putFloat( ApplicationSettings.WALL_THICKNESS, wallThickness );
        onSettingsChanged();
    }

    public boolean useMeasuresForSameParallelWallLength()
    {
       return measuresForSameParallelWallLength;

    }

    public NumberFormat getUnitFormatter()
    {
        return getUnitFormatter( decimalPlaces );
    }

    /**
     * Fractional units (ftfractin, fractin) always use 3 decimal places whatever the argument.
     * Otherwise the requested count is used. Only the maximum fraction digits are compared, so a
     * locale change needs the null reset from setLanguageKey to take effect.
     */
    private NumberFormat getUnitFormatter( int decimalPlaces )
    {
        int decimalCount = (getUnit().equals(Unit.ftfractin) || getUnit().equals(Unit.fractin)) ? 3 : decimalPlaces;

        if( unitFormatter == null )
            unitFormatter = createUnitFormatter( getLocale(), decimalCount );
        else if( unitFormatter.getMaximumFractionDigits() != decimalCount )
            setDecimalPlaces( unitFormatter, decimalCount );

        return unitFormatter;
    }

    /**
     * Listeners run on the caller's thread. If one changes the listener list while being notified,
     * the iterator throws ConcurrentModificationException, the rest of the loop is skipped and
     * only a log entry remains.
     */
    private void onSettingsChanged()
    {
        try {
            for( OnSettingsChangedListener listener : onSettingsChangedListeners ) {
                listener.onSettingsChanged( this );
            }
        } catch( ConcurrentModificationException e ) {
            Log.e( "App Settings", "Settings modified concurrently" + e );
        }
    }

    public interface OnSettingsChangedListener
    {
        void onSettingsChanged( AppSettings obj );
    }

    /**
     * Converts with unit.fromValue rather than fromMillimeter, then formats with the given
     * formatter. The name comes from getShortName(null).
     */
    private static String getFormattedUnitValue( double value, Unit unit, NumberFormat formatter, boolean includeUnitName )
    {
        double val = unit.fromValue( value );

        String result = formatter.format( val );
        StringBuilder sb = new StringBuilder();
        sb.append( result );
        if( includeUnitName ) {
            sb.append( " " );
            sb.append( unit.getShortName( null ) );
        }
        return sb.toString();
    }

    /**
     * Uses the current unit and decimal places. addFactor also multiplies by the unit factor and
     * marks the name with ².
     */
    public String getFormattedUnitValue( double value, boolean includeUnitName,boolean isImperialFractional, boolean addFactor )
    {
        return getFormattedUnitValue( value, includeUnitName,isImperialFractional, unit, decimalPlaces, addFactor );
    }

    /**
     * Export settings, when given, replace both the unit and the decimal places. Without them the
     * current settings are used with no factor.
     */
    public String getFormattedUnitValue( double value, boolean includeUnitName,boolean isImperialFractional, ExportSettings exportSettings )
    {
        if( exportSettings != null )
            return getFormattedUnitValue( value, includeUnitName, isImperialFractional, exportSettings.getUnit(), exportSettings.getDecimalPlaces() );

        return getFormattedUnitValue( value, includeUnitName,isImperialFractional, unit, decimalPlaces, false );
    }

    /**
     * Passes 3 as the fromMillimeter factor when addFactor is set and 2 otherwise. The export
     * branch uses the overload that neither multiplies by getFactor nor adds ².
     */
    public String getFormattedUnitValueAreaAndVolume( double value, boolean includeUnitName ,boolean isImperialFractional, ExportSettings exportSettings, boolean addFactor )
    {
        if( exportSettings != null )
            return getFormattedUnitAreaAndVolume( value, includeUnitName, isImperialFractional, exportSettings.getUnit(), exportSettings.getDecimalPlaces(), addFactor? 3 : 2 );

        return getFormattedUnitAreaAndVolume( value, includeUnitName,isImperialFractional, unit, decimalPlaces, false, addFactor? 3 : 2 );
    }

    public String getFormattedUnitThaiwanese( double value, boolean includeUnitName, boolean isImperialFractional, ExportSettings exportSettings )
    {
        if( exportSettings != null )
            return getFormattedUnit_Taiwanese( value, includeUnitName,isImperialFractional, exportSettings.getUnit(), exportSettings.getDecimalPlaces() );

        return getFormattedUnit_Taiwanese( value, includeUnitName,isImperialFractional, unit, decimalPlaces );
    }

    public String getFormattedUnitThaiwaneseAreaAndVolume( double value, boolean includeUnitName,boolean isImperialFractional, ExportSettings exportSettings )
    {
        if( exportSettings != null )
            return getFormattedUnit_TaiwaneseAreaAndVolume( value, includeUnitName, isImperialFractional, exportSettings.getUnit(), exportSettings.getDecimalPlaces() );

        return getFormattedUnit_TaiwaneseAreaAndVolume( value, includeUnitName,isImperialFractional, unit, decimalPlaces );
    }

    public String getFormattedUnitValue( double value, boolean includeUnitName, boolean allowFractions, Unit u, int decimalPlaces, boolean addFactor )
    {
        String formattedValue = null;
        boolean includeUnit = includeUnitName;
        // A factor of 1 is passed, as for plain lengths. The area and volume paths pass 2 or 3
        // instead.
        double val = u.fromMillimeter( value, 1 );
        if( addFactor ){
            val = val * u.getFactor();
        }

        // Fractional text is used only for positive values when fractions are allowed. Zero,
        // negatives and out-of-range sizes fall through to the decimal formatter.
        if( allowFractions && val > 0 ) {
            if( (val < 100000 || isPicture()) && u == Unit.fractin ) {
                formattedValue = fractionalInches( val );
                includeUnit = false;
            } else if( (val < 1000 || isPicture()) && u == Unit.ftfractin ) {
                int feet = ( int ) val;
                // Feet are truncated and the rest is rescaled to inches through the two unit
                // factors before the 1/32 rounding.
                double inches = (val - feet) / Unit.ft.getFactor() * Unit.in.getFactor();
                // A remainder that rounds to 12 inches (384 thirty-seconds) or more rolls over
                // into the next foot. This way output like 5′12″ becomes 6′00″, since
                // fractionalInches(0) prints "00″".
                if( Math.round( inches * 32.0 ) >= 12 * 32 ) {
                    feet++;
                    inches = 0;
                }
                formattedValue = String.format( Locale.US, "%d′", feet ) + fractionalInches( inches );
                if( formattedValue.length() == 0 )
                    formattedValue += "0′00″";
                includeUnit = false;
            }
        }

        if( formattedValue == null ) {
            // The formatter comes from the cached instance, so this call can also resize it for
            // every other user.
            NumberFormat formatter = getUnitFormatter( decimalPlaces );
            formattedValue = formatter.format( val );
        }

        if( includeUnit ) {
            if(addFactor){
                // The format call uses the device default locale. The squared mark follows the
                // short name, as in " m²".
                String s = String.format(" %s" + "\u00b2", u.getShortName( null ));
                formattedValue += s;
            } else
                formattedValue += " " + u.getShortName( null );
        }

        return formattedValue;
    }

    /**
     * Grouping is off and at least one integer digit is kept. Because the minimum fraction digits
     * are 0, trailing zeros are dropped: with 2 places, 2.5 prints "2.5" and HALF_UP turns 0.125
     * into "0.13".
     */
    private static NumberFormat createUnitFormatter( Locale locale, int decimalPlaces )
    {
        NumberFormat formatter = NumberFormat.getNumberInstance( locale );
        setDecimalPlaces( formatter, decimalPlaces );
        formatter.setGroupingUsed( false );
        formatter.setMinimumIntegerDigits( 1 );

        formatter.setRoundingMode( RoundingMode.HALF_UP );

        return formatter;
    }

    private static void setDecimalPlaces( NumberFormat formatter, int decimalPlaces )
    {
        formatter.setMinimumFractionDigits( 0 );
        formatter.setMaximumFractionDigits( decimalPlaces );
    }

    /**
     * Builds a new formatter on every call, for the given locale, instead of using the cached one.
     */
    public static String getFormattedUnitValue( Locale locale, double value, Unit unit, int decimalPlaces, boolean includeUnitName )
    {
        NumberFormat formatter = createUnitFormatter( locale, decimalPlaces );
        return getFormattedUnitValue( value, unit, formatter, includeUnitName );
    }

    public String getFormattedUnitValue( double value, boolean includeUnitName, boolean allowFractions )
    {
        return getFormattedUnitValue( value, includeUnitName, allowFractions, unit, decimalPlaces );
    }

    /**
     * Same path as the addFactor overload but without the factor. Fractional output never gets a
     * unit name, since the ′ and ″ marks already show it.
     */
    public String getFormattedUnitValue( double value, boolean includeUnitName, boolean allowFractions, Unit u, int decimalPlaces )
    {
        String formattedValue = null;
        boolean includeUnit = includeUnitName;

        double val = u.fromMillimeter( value, 1 );

        if( allowFractions && val > 0 ) {
            if( (val < 100000 || isPicture()) && u == Unit.fractin ) {
                formattedValue = fractionalInches( val );
                includeUnit = false;
            } else if( (val < 1000 || isPicture()) && u == Unit.ftfractin ) {
                int feet = ( int ) val;
                double inches = (val - feet) / Unit.ft.getFactor() * Unit.in.getFactor();
                if( Math.round( inches * 32.0 ) >= 12 * 32 ) {
                    feet++;
                    inches = 0;
                }
                formattedValue = String.format( Locale.US, "%d′", feet ) + fractionalInches( inches );
                if( formattedValue.length() == 0 )
                    formattedValue += "0′00″";
                includeUnit = false;
            }
        }

        if( formattedValue == null ) {
            NumberFormat formatter = getUnitFormatter( decimalPlaces );
            formattedValue = formatter.format( val );
        }

        if( includeUnit )
            formattedValue += " " + u.getShortName( null );

        return formattedValue;
    }

    public String getFormattedUnitAreaVolume( double value, boolean includeUnitName, boolean allowFractions, int factor, Unit u, int decimalPlaces )
    {
        return getFormattedUnitAreaVolume( value, includeUnitName, allowFractions, u, decimalPlaces, factor );
    }

    /**
     * u supplies both the conversion and the name.
     */
    private String getFormattedUnitAreaVolume( double value, boolean includeUnitName, boolean allowFractions, Unit u, int decimalPlaces, int factor )
    {
        String formattedValue ;

        // factor is passed straight to fromMillimeter. The decimal formatter is always used, even
        // for fractional units, which then get 3 places from getUnitFormatter.
        double val = u.fromMillimeter( value, factor );
        NumberFormat formatter = getUnitFormatter( decimalPlaces );
        formattedValue = formatter.format( val );

        //add unit name
        if( includeUnitName ){
            formattedValue += " " + u.getShortName( null );
        }

        return formattedValue;
    }

    private String getFormattedUnitAreaAndVolume( double value, boolean includeUnitName, boolean allowFractions, Unit u, int decimalPlaces, int factor )
    {
        double val = u.fromMillimeter( value, factor );

        NumberFormat formatter = getUnitFormatter( decimalPlaces );
        String formattedValue = formatter.format( val );
        if( includeUnitName == true ){
            formattedValue += " " + u.getShortName( null );
        }

        return formattedValue;
    }

    private String getFormattedUnitAreaAndVolume( double value, boolean includeUnitName, boolean allowFractions, Unit u, int decimalPlaces, boolean addFactor, int factor )
    {
        String formattedValue ;
        double val = u.fromMillimeter( value, factor );
        if( addFactor ){
            val = val*u.getFactor();
        }

        NumberFormat formatter = getUnitFormatter( decimalPlaces );
        formattedValue = formatter.format( val );
        if( includeUnitName == true ){
            if (addFactor) {
                String s = String.format(" %s" + "\u00b2", u.getShortName( null ));
                formattedValue += s;
            } else {
                formattedValue += " " + u.getShortName( null );
            }
        }

        return formattedValue;
    }

    /**
     * The value is scaled by 0.001 three times, so 1,000,000,000 gives about 1. The multiplier is
     * built from float literals before the double multiply, and the unit argument only supplies
     * the name, not a conversion.
     */
    private String getFormattedUnit_TaiwaneseAreaAndVolume( double value, boolean includeUnitName, boolean allowFractions, Unit u, int decimalPlaces )
    {
        String formattedValue = null;

        // scale by 0.001 per dimension (cubic)
        double val = value * 0.001f * 0.001f * 0.001f;
        NumberFormat formatter = getUnitFormatter( decimalPlaces );
        formattedValue = formatter.format( val );
        if( includeUnitName == true ){
            formattedValue += " " + u.getShortName( null );
        }

        return formattedValue;
    }

    /**
     * The value is used as given, with no fromMillimeter conversion. Unlike the main length path,
     * there is no roll-over to the next foot.
     */
    private String getFormattedUnit_Taiwanese( double value, boolean includeUnitName, boolean allowFractions, Unit u, int decimalPlaces )
    {
        String formattedValue = null;
        boolean includeUnit = includeUnitName;
        double val = value;

        if( allowFractions && val > 0 ) {
            if( (val < 100000 || isPicture()) && u == Unit.fractin ) {
                formattedValue = fractionalInches( val );
                includeUnit = false;
            } else if( (val < 1000 || isPicture()) && u == Unit.ftfractin ) {
                int feet = ( int ) val;
                formattedValue = String.format( Locale.US, "%d′", feet ) + fractionalInches( (val - feet) / Unit.ft.getFactor() * Unit.in.getFactor() );
                if( formattedValue.length() == 0 )
                    formattedValue += "0′00″";
                includeUnit = false;
            }
        }

        if( formattedValue == null ) {
            NumberFormat formatter = getUnitFormatter( decimalPlaces );
            formattedValue = formatter.format( val );
        }

        if( includeUnit )
            formattedValue += " " + u.getShortName( null );

        return formattedValue;
    }

    /**
     * Converts with fromUnit.fromValue but formats with the cached instance formatter, so
     * precision follows the current unit and decimal places.
     */
    public String getFormattedUnitValue( double value, Unit fromUnit, boolean includeUnitName )
    {
        return getFormattedUnitValue( value, fromUnit, getUnitFormatter(), includeUnitName );
    }

    /**
     * Formats with the device default locale, one fixed decimal and no grouping, so 12.34 in
     * Degree gives "12.3 °". mm/m drops decimals, and percent drops them above 99. A null
     * outputUnit throws from the switch.
     */
    public static String formatAngle( AngleUnit outputUnit, float angle )
    {
        StringBuffer result = new StringBuffer();
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed( false );
        format.setMaximumFractionDigits( 1 );
        format.setMinimumFractionDigits( 1 );

        switch( outputUnit ) {
            case Degree:
                result.append( format.format( angle ) + " °" );
                break;
            case InchesPerFoot:
                result.append( format.format( UnitsConverter.degreeToInchesPerFeet( angle ) ) );
                result.append( " in/ft" );
                break;
            case MillimetersPerMeter:
                format.setMaximumFractionDigits( 0 );
                format.setMinimumFractionDigits( 0 );
                result.append( format.format( UnitsConverter.degreeToMillimetersPerMeter( angle ) ) );
                result.append( " mm/m" );
                break;
            case Percents:
                if( UnitsConverter.degreeToPercent( angle ) > 99.0 ){
                    format.setMaximumFractionDigits( 0 );
                    format.setMinimumFractionDigits( 0 );
                }
                result.append( format.format( UnitsConverter.degreeToPercent( angle ) ) + " %" );
                break;
            default:
                result.append( angle );
                break;
        }

        return result.toString();
    }

    public static String formatTimestamp( Context context, Date date )
    {
        // Date and time use the device's date and time format settings, joined by two spaces.
        return DateFormat.getDateFormat( context ).format( date ) + "  " + DateFormat.getTimeFormat( context ).format( date );
    }

    public static double getUnitFactor( Unit unit )
    {
        // A null unit falls back to the factor of DEFAULT_UNIT.
        return unit == null ? DEFAULT_UNIT.getFactor() : unit.getFactor();
    }

    public boolean isExportAngles() {
        return exportAngles;
    }

    public boolean isExportTodos() {
        return exportTodos;
    }

    public boolean isExportNotes() {
        return exportNotes;
    }

    public boolean isExportOnlySelfMeasured() {
        return exportOnlySelfMeasured;
    }

    public void setExportSettingsChanged( boolean needsUpdate){
        onSettingsChanged();
    }

    /**
     * Clamps the point in place to x in [20, 57700] and y in [20, 40780]. For example, (60000, 5)
     * becomes (57700, 20), and points already inside are left as they are.
     */
    public static void verifyPosition( CGPoint position) {
        if (position.x > 57700 || position.x < 20 || position.y > 40780 || position.y < 20){
            position.x = Math.max(20, Math.min(position.x,57700));
            position.y = Math.max(20, Math.min(position.y,40780));
        }
    }

    /**
     * Same clamp as verifyPosition on the x axis only: 60000 returns 57700 and 3 returns 20.
     */
    public static float verifyPositionX( float pos) {
        if (pos > 57700 || pos < 20){
            pos = Math.max(20, Math.min(pos,57700));
        }
        return pos;
    }

    /**
     * Same clamp on the y axis only, within [20, 40780].
     */
    public static float verifyPositionY( float pos) {
        if (pos > 40780 || pos < 20){
            pos = Math.max(20, Math.min(pos,40780));
        }
        return pos;
    }
}
