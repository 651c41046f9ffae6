/*
 * Builds the wall-length popover: two length entry fields, two lock icons and a wall drawing
 * around it, all bound to the selected WallModel through the PlanModel. A call to setSelectedWall
 * fills the fields and icons from the wall's measure lengths and lock flags. Entering a value runs
 * onActionEnter, then onSetValueOfField, then plan.setMeasureLength, then the delegate, and ends
 * with setSelectedWall again to redraw. In quick-sketch mode only the first field and first lock
 * icon are used, and both are bound to the wall's second measure length and second lock.
 * onStartEditing fades the other widgets out, and onEndEditing fades them back.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.Converter;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.ui.widgets.CenterableWidget;
import com.bosch.ptmt.thermal.utils.Animations;
import com.bosch.ptmt.thermal.utils.MathUtils;

public class MenuLengthView extends MenuWallView
{
    private MenuDrawWallView drawWallView;
    /**
     * length1Field is the first-side entry; in quick-sketch mode it is the only field shown and
     * edits the wall's second measure length instead.
     */
    private MenuValueField length1Field, length2Field;
    private TextView unitLabel, unitLabelForQS;
    /**
     * In quick-sketch mode lock1Image shows the wall's second lock, or either lock once
     * onActionQuickSketchLock has run; lock2Image is hidden.
     */
    private LockImageWallView lock1Image, lock2Image;
    /**
     * When true, length2Field is made INVISIBLE rather than GONE, so it keeps its place in the
     * layout; this is reapplied after most refreshes.
     */
    private boolean showInnerMeasurement = false;
    /**
     * Picks the popover title and is passed to the popover to switch it into its measure-line
     * presentation.
     */
    private boolean isMeasureLine = false;
    private PlanModel plan;
    private MenuLengthDelegate delegate;
    /**
     * Last measurement handed in by enter or clear; it is forwarded to plan.setMeasureLength when
     * a lock is toggled.
     */
    private DistanceMeasurement distanceMeasurement;
    /**
     * Label widgets looked up in onCreate and returned only as satellite widgets 5 and 6.
     */
    private MenuLabelField length1Field1;
    private MenuLabelField length2Field2;
    private TextView fieldUnitLabel;

    public MenuDrawWallView getDrawWallView()
    {
        return drawWallView;
    }

    private void setDrawWallView(MenuDrawWallView drawWallView)
    {
        this.drawWallView = drawWallView;
    }

    public MenuLengthView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MenuLengthView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The title is the measurement string for a measure line and the wall-length string otherwise;
     * quick-sketch mode follows from the plan, and a null plan leaves it unset.
     */
    public MenuLengthView(Context context, PlanModel planModel, MenuLengthDelegate delegate, boolean showInnerMeasurement, boolean isMeasureLine)
    {
        super(context, (isMeasureLine ? context.getResources().getString(R.string.measurement) : context.getString(R.string.wall_length)));

        setShowInnerMeasurement(showInnerMeasurement);
        this.plan = planModel;
        this.isMeasureLine = isMeasureLine;

        if (plan != null && plan.isQuickSketch())
        {
            setTypeQuickSketch(true);
        }

        this.delegate = delegate;
    }

    /**
     * Stores the measurement so that a later lock toggle can pass it on to the plan.
     */
    @Override
    public void onActionClear(MenuValueField valueField, DistanceMeasurement distanceMeasurement)
    {
        super.onActionClear(valueField, distanceMeasurement);

        this.distanceMeasurement = distanceMeasurement;
    }

    /**
     * Applies the entered value before storing the measurement, so onSetValueOfField receives the
     * measurement as a parameter, not the stored field.
     */
    @Override
    public void onActionEnter(MenuValueField valueField, DistanceMeasurement distanceMeasurement)
    {
        super.onActionEnter(valueField, distanceMeasurement);
        onSetValueOfField(valueField, distanceMeasurement);

        this.distanceMeasurement = distanceMeasurement;
    }

    //force action lock 1
    private void onActionLock1()
    {
        if (isTypeQuickSketch())
        {
            onActionQuickSketchLock();
        } else
        {
            // Locking is not set directly here; the plan is asked to set the first-side measure
            // length, and the icons then show whatever lock flags the wall holds afterwards.
            if (getSelectedWall().isMeasureLock1())
            { // unlocking
                getSelectedWall().setMeasureLock1(false);
            } else
            { // locking
                // A wall with no stored first length falls back to the field's default, which
                // setSelectedWall sets to the first side's drawn length; if that is also 0 nothing
                // is written.
                double value = getSelectedWall().getMeasureLength1();
                if (value <= 0)
                {
                    value = length1Field.getDefaultValueInMM();
                }
                if (value > 0)
                {
                    plan.setMeasureLength((float) value, getSelectedWall(), true
                            , distanceMeasurement, getContext());
                    length1Field.setValueInMM(getSelectedWall().getMeasureLength1());
                }
            }

            // Both icons are redrawn from the wall's current flags, not only the one that was
            // tapped.
            lock1Image.setImageResource(getSelectedWall().isMeasureLock1()
                    ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
            lock2Image.setImageResource(getSelectedWall().isMeasureLock2()
                    ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
        }
    }

    /**
     * Treats the two locks as one: if either is set, both are cleared; otherwise the second-side
     * length is written through the plan, with the flag false as for length2Field.
     */
    private void onActionQuickSketchLock()
    {
        if (getSelectedWall().isMeasureLock2() || getSelectedWall().isMeasureLock1())
        { // unlocking
            getSelectedWall().setMeasureLock2(false);
            getSelectedWall().setMeasureLock1(false);
        } else
        { // locking
            double value = getSelectedWall().getMeasureLength2();
            if (value <= 0)
            {
                // The fallback default comes from length1Field because in quick-sketch mode that
                // field holds the second-side length.
                value = length1Field.getDefaultValueInMM();
            }
            if (value > 0)
            {
                plan.setMeasureLength((float) value, getSelectedWall(), false
                        , distanceMeasurement, getContext());
                length1Field.setValueInMM(getSelectedWall().getMeasureLength2());
            }
        }

        // One icon stands for both flags, closed if either lock is set.
        lock1Image.setImageResource(getSelectedWall().isMeasureLock2() || getSelectedWall().isMeasureLock1()
                ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
    }

    // force action lock 2
    private void onActionLock2()
    {
        if (isTypeQuickSketch())
        {
            onActionQuickSketchLock();
        } else
        {
            // Mirrors onActionLock1 for the second side, writing through plan.setMeasureLength
            // with the flag false and using length2Field's default as the fallback.
            if (getSelectedWall().isMeasureLock2())
            { // unlocking
                getSelectedWall().setMeasureLock2(false);
            } else
            { // locking
                double value = getSelectedWall().getMeasureLength2();
                if (value <= 0)
                {
                    value = length2Field.getDefaultValueInMM();
                }
                if (value > 0)
                {
                    plan.setMeasureLength((float) value, getSelectedWall(), false
                            , distanceMeasurement, getContext());
                    length2Field.setValueInMM(getSelectedWall().getMeasureLength2());
                }
            }

            lock2Image.setImageResource(getSelectedWall().isMeasureLock2()
                    ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
            lock1Image.setImageResource(getSelectedWall().isMeasureLock1()
                    ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
        }
    }

    /**
     * All three unit labels take the short unit name from length1Field's converter.
     */
    @Override
    public void onSettingsChanged(AppSettings settings)
    {
        super.onSettingsChanged(settings);

        Converter converter = length1Field.getUnit();
        unitLabel.setText(converter.getShortName(getContext()));
        unitLabelForQS.setText(converter.getShortName(getContext()));
        fieldUnitLabel.setText(converter.getShortName(getContext()));
        if (length2Field != null)
        {
            length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Any change in the measurement manager only rebuilds the wall measurement list; the fields
     * are not refreshed here.
     */
    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl measurementManager)
    {
        updateMeasurementListWall();
    }

    /**
     * Called both on selection and after each applied value, so it must fully rebuild field
     * values, defaults, icons and unit labels from the wall.
     */
    @Override
    public void setSelectedWall(WallModel selectedWall)
    {
        super.setSelectedWall(selectedWall);

        // Puts the measurement popover result into line mode.
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (popover != null)
        {
            popover.setMeasurePopover(isMeasureLine);
        }


        if (selectedWall != null)
        {
            // Corners and path are recomputed before lengths are read, so the side lengths used as
            // defaults come from current geometry.
            if (isTypeQuickSketch())
            {
                selectedWall.invalidateCorners();
                selectedWall.calculatePath();

                length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);
                length1Field.setValueInMM(selectedWall.getMeasureLength2());
                // The default is the stored length if positive, else the whole wall length; for
                // example 0 stored and a 3500 mm wall gives a default of 3500.
                length1Field.setDefaultValueInMM(selectedWall.getMeasureLength2() > 0 ? selectedWall.getMeasureLength2() : selectedWall.getWallLength());
                lock1Image.setImageResource(selectedWall.isMeasureLock2() ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);

                length1Field.getUnitQuickSketch().setVisibility(View.VISIBLE);
                unitLabel.setVisibility(View.GONE);
                lock2Image.setVisibility(View.GONE);

                Converter converter = length1Field.getUnit();
                unitLabelForQS.setText(converter.getShortName(getContext()));
            } else
            {
                selectedWall.invalidateCorners();
                selectedWall.calculatePath();

                length1Field.setValueInMM(selectedWall.getMeasureLength1());
                // Here the fallback is the length of the matching wall side rather than the whole
                // wall.
                length1Field.setDefaultValueInMM(selectedWall.getMeasureLength1() > 0 ? selectedWall.getMeasureLength1() : selectedWall.getWallSideLength(WallSideSelection.First));
                lock1Image.setImageResource(selectedWall.isMeasureLock1() ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);

                length2Field.setValueInMM(selectedWall.getMeasureLength2());
                length2Field.setDefaultValueInMM(selectedWall.getMeasureLength2() > 0 ? selectedWall.getMeasureLength2() : selectedWall.getWallSideLength(WallSideSelection.Second));
                lock2Image.setImageResource(selectedWall.isMeasureLock2() ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);

                unitLabel.setVisibility(View.VISIBLE);
            }

            Converter converter = length1Field.getUnit();
            unitLabel.setText(converter.getShortName(getContext()));
            fieldUnitLabel.setText(converter.getShortName(getContext()));

            lock1Image.setSelectedWall(selectedWall);
            lock2Image.setSelectedWall(selectedWall);
        }
        // Runs even for a null wall, so the drawing is cleared as well.
        drawWallView.setSelectedWall(selectedWall);
    }

    /**
     * The null check lets the view be built without a delegate.
     */
    private void delegateOnMeasureLengthChanged(boolean isNewMeasurement)
    {
        if (delegate != null)
        {
            delegate.onMeasureLengthChanged(isNewMeasurement);
        }
    }

    /**
     * The parent class receives the drawing as the center widget and the fields, lock icons and
     * labels as satellites through these overrides.
     */
    @Override
    protected CenterableWidget getCenterWidget()
    {
        return drawWallView;
    }

    @Override
    protected CenterableWidget getSateliteWidget1()
    {
        return length1Field;
    }

    @Override
    protected CenterableWidget getSateliteWidget2()
    {
        return length2Field;
    }

    @Override
    protected CenterableWidget getSatliteWidget3()
    {
        return lock1Image;
    }

    @Override
    protected CenterableWidget getSatliteWidget4()
    {
        return lock2Image;
    }

    @Override
    protected CenterableWidget getSatliteWidget5()
    {
        return length1Field1;
    }

    @Override
    protected CenterableWidget getSatliteWidget6()
    {
        return length2Field2;
    }

    /**
     * The layout is inflated into the parent's value container before any lookup, so every
     * findViewById below depends on that layout's ids.
     */
    @Override
    protected void onCreate(Context context)
    {
        super.onCreate(context);

        View.inflate(getContext(), R.layout.popover_menu_length, getValuesContainer());

        setDrawWallView((MenuDrawWallView) findViewById(R.id.drawWallView));

        length1Field = (MenuValueField) findViewById(R.id.length1Field);

        length2Field = (MenuValueField) findViewById(R.id.length2Field);

        length1Field1 = (MenuLabelField) findViewById(R.id.side1Button1Length);

        length2Field2 = (MenuLabelField) findViewById(R.id.side2Button2Length);

        length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);

        unitLabelForQS = (TextView) findViewById(R.id.unitLabelforQS);

        unitLabel = (TextView) findViewById(R.id.unitLabelLength);
        fieldUnitLabel = (TextView) findViewById(R.id.fieldUnitLabel);

        lock1Image = (LockImageWallView) findViewById(R.id.lock1Length);
        lock2Image = (LockImageWallView) findViewById(R.id.lock2Length);

        // In quick-sketch mode either tap reaches onActionQuickSketchLock, because onActionLock1
        // and onActionLock2 both divert to it there.
        lock1Image.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isTypeQuickSketch())
                {
                    onActionLock2();
                } else
                {
                    onActionLock1();
                }
            }
        });
        lock2Image.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isTypeQuickSketch())
                {
                    onActionLock1();
                } else
                {
                    onActionLock2();
                }
            }
        });

        if (isTypeQuickSketch())
        {
            unitLabel.setVisibility(View.GONE);
            lock2Image.setVisibility(View.GONE);
        } else
        {
            unitLabel.setVisibility(View.VISIBLE);
            lock2Image.setVisibility(View.VISIBLE);
        }

        // Both fields get the same title; the keys "length1" and "length2" are what the parent
        // uses to register them.
        String title = getContext().getString(R.string.length);

        addValueField(length1Field, title, "length1");
        addValueField(length2Field, title, "length2");

        // Starts the view in the non-editing layout.
        endEditing();
    }

    /**
     * Restores the resting visibility at once, without animation, and hides every field's title
     * and unit label before the parent detaches.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        drawWallView.setVisibility(View.VISIBLE);
        unitLabel.setVisibility(View.VISIBLE);

        if (!isTypeQuickSketch())
        {
            lock1Image.setVisibility(View.VISIBLE);
            lock2Image.setVisibility(View.VISIBLE);
        }

        for (MenuValueField valueField : getValueFields())
        {
            valueField.getTitleLabel().setVisibility(View.GONE);
            valueField.getUnitLabel().setVisibility(View.GONE);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Reverses onStartEditing: the drawing and lock icons fade back in, and in quick-sketch mode
     * the quick-sketch unit label and the single lock icon return.
     */
    @Override
    protected void onEndEditing()
    {
        for (MenuValueField valueField : getValueFields())
        {
            valueField.getTitleLabel().setVisibility(View.GONE);
            valueField.getUnitLabel().setVisibility(View.GONE);
        }
        if (popover != null)
        {
            popover.setMeasurePopoverInEditState(false);
        }

        Animations.animFadeView(drawWallView, View.VISIBLE);
        if (!isTypeQuickSketch())
        {
            Animations.animFadeView(lock1Image, View.VISIBLE);
            Animations.animFadeView(lock2Image, View.VISIBLE);
        }

        if (isTypeQuickSketch())
        {
            Animations.animFadeView(unitLabelForQS, View.VISIBLE);
            Animations.animFadeView(lock1Image, View.VISIBLE);
        }

        super.onEndEditing();
    }

    /**
     * Does nothing without a wall and a plan; length1Field writes side 1, or side 2 in
     * quick-sketch mode, and length2Field writes side 2.
     */
    private void onSetValueOfField(MenuValueField field, DistanceMeasurement distanceMeasurement)
    {
        if (getSelectedWall() != null && plan != null)
        {
            length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);
            // A measurement is new only when the entered value is positive and the plan has no
            // wall measure length yet; entering 2400 on a fresh plan gives true, and entering 0
            // gives false.
            boolean isNewMeasurement = ((field.getValueInMM() > 0)
                    && (!plan.hasWallMeasureLength()));

            if (field == length1Field)
            { // length1Field

                if (!plan.isQuickSketch())
                {
                    if (field.getValueInMM() > 0)
                    {
                        // The bounds check runs only before the plan has any wall measure length;
                        // a failure shows the dialog and returns before the write, the icon
                        // update, the delegate call and the refresh.
                        if (!isWallWithinBounds(field) && !plan.hasWallMeasureLength())
                        {
                            plan.showOutOfBoundsDialog((Activity) getContext());
                            return;
                        }
                        this.plan.setMeasureLength((float) field.getValueInMM(),
                                getSelectedWall(), true, distanceMeasurement, getContext());
                        length1Field.setDefaultValueInMM((getSelectedWall().getMeasureLength1() > 0
                                ? getSelectedWall().getMeasureLength1()
                                : getSelectedWall().getWallLength()));
                    }

                    lock1Image.setImageResource(getSelectedWall().isMeasureLock1()
                            ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
                    delegateOnMeasureLengthChanged(isNewMeasurement);
                } else
                {
                    // Quick-sketch plans skip the bounds check and write the value as the second
                    // side.
                    if (field.getValueInMM() > 0)
                    {
                        this.plan.setMeasureLength((float) field.getValueInMM(),
                                getSelectedWall(), false, distanceMeasurement, getContext());
                        length1Field.setDefaultValueInMM((getSelectedWall().getMeasureLength2() > 0
                                ? getSelectedWall().getMeasureLength2()
                                : getSelectedWall().getWallLength()));
                    }


                    // The icons are swapped here, with lock1Image showing the second lock, to
                    // match the quick-sketch binding.
                    lock1Image.setImageResource(getSelectedWall().isMeasureLock2()
                            ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
                    lock2Image.setImageResource(getSelectedWall().isMeasureLock1()
                            ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);

                    delegateOnMeasureLengthChanged(isNewMeasurement);

                }

            } else if (field == length2Field)
            { // length2Field
                // Mirrors the first-side branch for the second side, with the second side's drawn
                // length as the default fallback.
                if (field.getValueInMM() > 0)
                {
                    if (!isWallWithinBounds(field) && !plan.hasWallMeasureLength())
                    {
                        plan.showOutOfBoundsDialog((Activity) getContext());
                        return;
                    }
                    this.plan.setMeasureLength((float) field.getValueInMM(),
                            getSelectedWall(), false, distanceMeasurement, getContext());
                    length2Field.setDefaultValueInMM((getSelectedWall().getMeasureLength2() > 0
                            ? getSelectedWall().getMeasureLength2()
                            : getSelectedWall()
                            .getWallSideLength(WallSideSelection.Second)));
                }

                lock2Image.setImageResource(getSelectedWall().isMeasureLock2()
                        ? R.drawable.ic_popover_lock_close
                        : R.drawable.ic_popover_lock_open);

                delegateOnMeasureLengthChanged(isNewMeasurement);
            }
            // Re-selects the same wall so that values, defaults and icons show what the plan
            // actually stored.
            setSelectedWall(getSelectedWall());

            length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Fades out everything except the edited field, whose own title and unit label are hidden as
     * well.
     */
    @Override
    protected void onStartEditing(int index)
    {
        super.onStartEditing(index);

        filterWallDistanceMeasurement();
        length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);

        // The field at the given index stays visible; every other value field is made INVISIBLE.
        for (MenuValueField valueField : getValueFields())
        {
            if (valueField.getIndex() == index)
            {
                Animations.animFadeView(valueField.getTitleLabel(), View.GONE);
                Animations.animFadeView(valueField.getUnitLabel(), View.GONE);

            } else
            {
                Animations.animFadeView(valueField, View.INVISIBLE);
            }
        }

        Animations.animFadeView(drawWallView, View.INVISIBLE);
        Animations.animFadeView(unitLabel, View.INVISIBLE);
        if (!isTypeQuickSketch())
        {
            Animations.animFadeView(lock1Image, View.INVISIBLE);
            Animations.animFadeView(lock2Image, View.INVISIBLE);
        }

        // In quick-sketch mode the quick-sketch unit label is removed and the single lock icon
        // hidden while editing.
        if (isTypeQuickSketch())
        {
            Animations.animFadeView(unitLabelForQS, View.GONE);
            Animations.animFadeView(lock1Image, View.INVISIBLE);
        }

        if (popover != null)
        {
            popover.setMeasurePopover(isMeasureLine);
            popover.setMeasurePopoverInEditState(isMeasureLine);
        }
    }

    private boolean isShowInnerMeasurement()
    {
        return showInnerMeasurement;
    }

    private void setShowInnerMeasurement(boolean showInnerMeasurement)
    {
        this.showInnerMeasurement = showInnerMeasurement;
    }

    public interface MenuLengthDelegate
    {
        void onMeasureLengthChanged(boolean isNewMeasurement);
    }

    /**
     * Turns the entered length into a scale factor against the current wall length and passes it
     * to plan.shouldResize, returning its answer.
     */
    public boolean isWallWithinBounds(MenuValueField field)
    {
        // Delta is the extra length of the ps2–pe2 segment over the wall length and is subtracted
        // so that the scale compares like with like.
        final double delta = MathUtils.DistanceBetweenPoints(getSelectedWall().getPs2(), getSelectedWall().getPe2()) - getSelectedWall().getWallLength();
        double scale = ((float) field.getValueInMM() - delta) / getSelectedWall().getWallLength();
        // The scale is clamped to 0.25–5.0; for example a 4000 mm wall with delta 200 and an entry
        // of 8200 gives (8200 − 200) / 4000 = 2.0, while an entry of 30000 gives 7.45, which is
        // clamped to 5.0.
        if (scale < 0.25)
        {
            scale = 0.25;
        }
        if (scale > 5.0)
        {
            scale = 5.0;
        }
        return plan.shouldResize(scale);
    }
}
