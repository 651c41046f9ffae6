/*
 * Shows stored measurements as rows of a formatted value plus creation time and date, choosing
 * area, volume, angle or length formatting from each measurement's result type. It keeps its own
 * list instead of ArrayAdapter's storage, so add, addAll, clear, getCount, getItem and isEmpty are
 * overridden to use that list. Date and time formatters come from the settings locale and are
 * rebuilt by onSettingsChanged, which the constructor also calls. Row clicks go through each row's
 * ViewHolder to the listener from setOnItemClickListener.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.measurementunit.AngleUnit;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.UnitsConverter;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter which displays the distance measurements.
 */
public class MeasurementAdapter extends ArrayAdapter<DistanceMeasurement> {
    /**
     * Backing list for every count and lookup; ArrayAdapter's own storage stays empty because
     * super receives no items.
     */
    private final List<DistanceMeasurement> measurements = new ArrayList<>();

    private AdapterView.OnItemClickListener onItemClickListener;

    private DateFormat dateFormatter;
    private DateFormat timeFormatter;
    private final AppSettings appSettings;

    public MeasurementAdapter(Context context, AppSettings appSettings) {
        super(context, 0);

        this.appSettings = appSettings;
        onSettingsChanged(appSettings);
    }

    @Override
    public void add(DistanceMeasurement distanceMeasurement) {
        // Neither this, addAll nor clear calls notifyDataSetChanged, so callers must notify the
        // view after changing the list.
        measurements.add(distanceMeasurement);
    }

    @Override
    public void addAll(Collection<? extends DistanceMeasurement> distanceMeasurementCollection) {
        // A null or empty collection is ignored.
        if (distanceMeasurementCollection != null && distanceMeasurementCollection.size() > 0)

            measurements.addAll(distanceMeasurementCollection);
    }

    @Override
    public void clear() {
        measurements.clear();
    }

    @Override
    public int getCount() {
        return measurements.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public DistanceMeasurement getItem(int position) {
        // A position past the end yields null rather than an exception.
        if (position < measurements.size()) {
            return measurements.get(position);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_measurement, null);
            viewHolder = new ViewHolder(this);
            viewHolder.length = (TextView) convertView.findViewById(R.id.measurement_length);
            viewHolder.time = (TextView) convertView.findViewById(R.id.measurement_time);
            viewHolder.date = (TextView) convertView.findViewById(R.id.measurement_date);
            convertView.setOnClickListener(viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DistanceMeasurement distanceMeasurement = getItem(position);
        viewHolder.position = position;
        // Length is the default: the result value times 1000 goes to the unit formatter, so 2.5
        // becomes 2500. The other result types below replace this string.
        String displayString = appSettings.getFormattedUnitValue(distanceMeasurement.getResultValue() * 1000f, true, true);

        // result types: 2 and 10 = area, 3 = volume, 4 = angle
        if (distanceMeasurement.getResultType() == 2 || distanceMeasurement.getResultType() == 10) {
            // Area scales by 1000 twice, so 0.5 is passed as 500000, together with the current
            // unit and decimal places.
            displayString = appSettings.getFormattedUnitAreaVolume(distanceMeasurement.getResultValue() * 1000 * 1000, true, true, distanceMeasurement.getResultType(), appSettings.getUnit(), appSettings.getDecimalPlaces());
            // When the unit's short name matches the unit_taiwanese_foot string, that unit text is
            // replaced by a fixed character; other units get the escaped character appended, as
            // volume gets ³ below.
            if (appSettings.getUnit().getShortName(null).equals(getContext().getString(R.string.unit_taiwanese_foot))) {
                displayString = displayString.replace(getContext().getString(R.string.unit_taiwanese_foot), "\u576a");
            } else {
               displayString += "\u00B2";
            }
        } else if (distanceMeasurement.getResultType() == 3) {
            // Volume scales by 1000 three times, so 1.2 becomes 1.2e9 before formatting.
            displayString = appSettings.getFormattedUnitAreaVolume(distanceMeasurement.getResultValue() * 1000 * 1000 * 1000, true, true, distanceMeasurement.getResultType(), appSettings.getUnit(), appSettings.getDecimalPlaces());
            if (appSettings.getUnit().getShortName(null).equals(getContext().getString(R.string.unit_taiwanese_foot))) {
                // For this unit the value is reformatted by a separate method and labeled with the
                // unit_m string plus ³.
                displayString = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(distanceMeasurement.getResultValue() * 1000 * 1000 * 1000, false, true, null) + getContext().getString(R.string.unit_m) + "³";
            } else {
                displayString += "³";
            }
        } else if (distanceMeasurement.getResultType() == 4) {
            // Angles are not scaled: the result value is taken as degrees.
            displayString = formatAngle(AngleUnit.Degree, distanceMeasurement.getResultValue());
        }
        viewHolder.length.setText(displayString);
        formatDate(viewHolder.time, timeFormatter, distanceMeasurement);
        formatDate(viewHolder.date, dateFormatter, distanceMeasurement);

        return convertView;
    }
    /**
     * Builds the angle text with one decimal place unless a case changes it; getView only passes
     * Degree. The number format follows the default locale, not the settings locale, and never
     * groups digits. Example: 5 degrees gives "5.0 °" in an English locale.
     */
    private static String formatAngle(AngleUnit angleUnit, float angle) {
        StringBuffer stringBuffer = new StringBuffer();
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        switch (angleUnit) {
            case Degree:
                stringBuffer.append(numberFormat.format(angle) + " °");
                break;
            case MillimetersPerMeter:
                // Millimeters per meter are shown as whole numbers.
                numberFormat.setMaximumFractionDigits(0);
                numberFormat.setMinimumFractionDigits(0);
                stringBuffer.append(numberFormat.format(UnitsConverter.degreeToMillimetersPerMeter(angle)));
                stringBuffer.append(" mm/m");
                break;
            case InchesPerFoot:
                stringBuffer.append(numberFormat.format(UnitsConverter.degreeToInchesPerFeet(angle)));
                stringBuffer.append(" in/ft");
                break;
            case Percents:
                // Above 99 percent the decimal place is dropped.
                if(UnitsConverter.degreeToPercent(angle) > 99) {
                    numberFormat.setMaximumFractionDigits(0);
                    numberFormat.setMinimumFractionDigits(0);
                }
                stringBuffer.append(numberFormat.format(UnitsConverter.degreeToPercent(angle)) + " %");
                break;
            default:
                // Any other unit falls back to the raw float text with no unit.
                stringBuffer.append(angle);
        }
        return stringBuffer.toString();
    }

    @Override
    public boolean isEmpty() {
        return measurements.isEmpty();
    }

    public void onSettingsChanged(AppSettings appSettings) {
        // MEDIUM styles in the settings locale; the constructor calls this before any row is
        // drawn.
        dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, appSettings.getLocale());
        timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, appSettings.getLocale());

        notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void formatDate(TextView time, DateFormat formatter, DistanceMeasurement measure) {
        // The time and date columns format the same creation date and differ only in formatter.
        time.setText(formatter.format(measure.getCreatedDate()));
    }

    private static class ViewHolder implements View.OnClickListener {

        private final MeasurementAdapter adapter;

        TextView length;
        TextView time;
        TextView date;

        int position;

        ViewHolder(MeasurementAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (adapter.onItemClickListener != null) {
                // The parent is passed as null and the id is the view's id, so listeners should
                // use position.
                adapter.onItemClickListener.onItemClick(null, v, position, v.getId());
            }
        }
    }
}
