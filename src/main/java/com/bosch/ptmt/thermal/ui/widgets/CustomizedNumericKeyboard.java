/*
 * Builds a 3-by-4 numeric keypad in a GridLayout and keeps the typed number in a StringBuilder
 * buffer. addKeyViews inflates one tagged view per key, places it by index and sizes it from
 * display metrics. Each tap edits the buffer in evaluateKey and then notifies the key listener.
 * Changes are reported to the value-change listener along with the two fields given in
 * setOnValueChangeListener, which backspace reads once the buffer is empty.
 */
package com.bosch.ptmt.thermal.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.AppSettings;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.text.DecimalFormatSymbols;

public class CustomizedNumericKeyboard extends GridLayout implements View.OnClickListener {
	private OnKeyListener mKeyListener;
	private OnValueChangeListener mValueChangeListener;
	private AppSettings appSettings;
	private DecimalFormatSymbols decimalFormatSymbols;

	// Set keyboard padding for Phone/ Tablet:
	private final int mKeySpacing; // padding
	/**
	 * Applied as margins on every key in addKeyView, with the bottom margin set separately; the
	 * constructor picks tablet or phone dimensions.
	 */
	private final int mKeySpacingBottom; // padding bottom

	/**
	 * Typed value, emptied by clear and extended by setValue and key presses.
	 */
	private final StringBuilder mValue = new StringBuilder();

	/**
	 * Every constructor overwrites these from resources, but NumAction copies them only once, when
	 * the enum is first initialized.
	 */
	private static int TEXT_SIZE_NUBERIC_SP = 30;
	private static int TEXT_SIZE_DEFAULT_SP = 20;
	/**
	 * Last view inflated by addKeyView; addKeyViews sizes that same key right after adding it.
	 */
	private View keypad_view;
	private EditText view;
	private EditText valueField;
	/**
	 * Static because NumAction.Backspace reads it during enum initialization, so a constructor
	 * must run before NumAction is first used.
	 */
	private static Context mContext;
	/**
	 * Set only on the phone-landscape sizing path; otherwise it keeps its earlier value, 0 at
	 * first.
	 */
	private int keyHeight;
	private char decimalSeparator;

	public int getKeyHeight() {
		return keyHeight;
	}

	private void setKeyHeight(int keyHeight) {
		this.keyHeight = keyHeight;
	}


	public CustomizedNumericKeyboard(final Context context) {
		this(context, null);
		this.mContext = context;
	}

	public CustomizedNumericKeyboard(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0); // define style in parent
		this.mContext = context;
	}

	public CustomizedNumericKeyboard(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		if (DeviceUtils.isTablet(getContext())) {
			mKeySpacing = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing_calc);
			mKeySpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing_calc_bottom);
		} else {
			mKeySpacing = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing);
			mKeySpacingBottom = context.getResources().getDimensionPixelSize(R.dimen.popover_keyboard_key_spacing_botom);
		}
		TEXT_SIZE_NUBERIC_SP = context.getResources().getInteger(R.integer.text_size_numbers);
		TEXT_SIZE_DEFAULT_SP = context.getResources().getInteger(R.integer.text_size_default);
		this.mContext = context;
		if (context instanceof Activity) {
			appSettings = ThermalApp.getSettingsManager((Activity) context).getAppSettings();
			setDecimalSeparator(getDecimalSeparatorForAreaCalculator());
		}
	}

	/**
	 * Keys fill the grid row by row: 7 8 9, 4 5 6, 1 2 3, then dot 0 backspace. With
	 * hideDecimalSeparator, an Empty key, which clicks ignore, takes the dot's place.
	 */
	public void addKeyViews(boolean hideDecimalSeparator) {
		if (hideDecimalSeparator) {
			addKeyViews(NumAction.Num_7, NumAction.Num_8, NumAction.Num_9, NumAction.Num_4, NumAction.Num_5, NumAction.Num_6, // row 1 to 2
					NumAction.Num_1, NumAction.Num_2, NumAction.Num_3, NumAction.Empty, NumAction.Num_0, NumAction.Backspace);// row 3 to 4
		} else {
			addKeyViews(NumAction.Num_7, NumAction.Num_8, NumAction.Num_9, NumAction.Num_4, NumAction.Num_5, NumAction.Num_6, // row 1 to 2
					NumAction.Num_1, NumAction.Num_2, NumAction.Num_3, NumAction.Dot, NumAction.Num_0, NumAction.Backspace);// row 3 to 4
		}
	}

	public void clear() {
		mValue.setLength(0);
	}

	public String getValue() {
		return mValue.toString();
	}

	/**
	 * Appends rather than replaces: with "3" buffered, setValue("12") gives "312", so call clear
	 * first. No listener is notified.
	 */
	public void setValue(String value) {
		mValue.append(value);
	}

	@Override
	public void onClick(final View v) {
		final Object tag = v.getTag();
		// Only views tagged in addKeyView act, and Empty is skipped; evaluateKey runs first, so
		// the key listener sees the updated value.
		if (tag instanceof NumAction) {
			final NumAction key = (NumAction) tag;
			if (key != NumAction.Empty) {
				evaluateKey(key);
				onKey(v, key);
			}
		}
	}

	public void setOnKeyListener(final OnKeyListener onKeyListener) {
		mKeyListener = onKeyListener;
	}

	public void setOnValueChangeListener(final OnValueChangeListener onValueChangeListener, EditText view, EditText valueView) {
		mValueChangeListener = onValueChangeListener;
		this.view = view;
		valueField = valueView;
	}

	private void addKeyView(final NumAction key, final int columnSpecStart, final int rowSpecStart) {
		// Set view:
		keypad_view = inflate(getContext(), R.layout.grid_item_key, null);
		keypad_view.setOnClickListener(this);
		keypad_view.setTag(key);
		final TextView textView = (TextView) keypad_view.findViewById(R.id.key_text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.size()); // set view text size
		// Larger key text on tablets
		if(DeviceUtils.isTablet(getContext())) {
			textView.setTextSize(26);
		}
		// Set view text:
		if (key.equals(NumAction.Dot) && !key.equals(NumAction.Backspace)) {
			textView.setText(getDecimalSeparator());
		} else if (key.equals(NumAction.Backspace)) {
			textView.setText("");
			textView.setBackgroundResource(key.getResourceId()); // set backspace icon
			if (DeviceUtils.isTablet(mContext)) {
				textView.setHeight(25);
			}
		} else {
			textView.setText(key.getResourceId()); // set view text
		}
		// Add view:
		final LayoutParams keypad_item_layout_params = new LayoutParams();
		keypad_item_layout_params.leftMargin = mKeySpacing;
		keypad_item_layout_params.topMargin = mKeySpacing; // padding
		keypad_item_layout_params.rightMargin = mKeySpacing;
		keypad_item_layout_params.bottomMargin = mKeySpacingBottom;
		keypad_item_layout_params.columnSpec = spec(columnSpecStart);
		keypad_item_layout_params.rowSpec = spec(rowSpecStart);
		addView(keypad_view, keypad_item_layout_params); // add view
	}

	private void addKeyViews(final NumAction... keys) {
		for (int n = 0; n < keys.length; n++) {
			// Index n maps to column n % 3 and row n / 3, so n = 10 (zero) lands in column 1, row
			// 3.
			addKeyView(keys[n], n % 3, n / 3);
			setKeySize(keypad_view);
		}
	}

	private void appendKey(final NumAction key) {

		if (key.equals(NumAction.Dot)) {
			mValue.append(getDecimalSeparator());
		} else if (!key.equals(NumAction.Empty)) {
			final int id = key.getResourceId();
			final String append = getContext().getString(id);
			mValue.append(append);
		}
		onValueChange(mValue, view, valueField);
	}

	private void evaluateKey(final NumAction key) {
		switch (key) {
			case Backspace:
				// A non-empty buffer just loses its last character, e.g. "12.5" becomes "12.".
				if (mValue.length() >= 1) {
					mValue.setLength(mValue.length() - 1);
				} else {
					// With an empty buffer, the text shown in a field is loaded into the buffer
					// and shortened. The length checks stop an empty field from producing a
					// negative length.
					if (view != null) {
						if (valueField.getId() == R.id.valueLabel1 || valueField.getId() == R.id.valueLabel2) {
							mValue.append(valueField.getText());
							if (mValue.length() >= 1) {
								// Text ending in U+2032 or U+2033 loses two characters: the mark
								// and the character before it.
								if (mValue.toString().endsWith("\u2032") || mValue.toString().endsWith("\u2033")) {
									mValue.setLength(mValue.length() - 2);
								} else {
									mValue.setLength(mValue.length() - 1);
								}
							}
						} else {
							mValue.append(view.getText().toString());
							if (mValue.length() >= 1) {
								mValue.setLength(mValue.length() - 1);
							}
						}

					}
				}
				// Runs on every backspace, even when nothing was removed.
				onBackspacePressed(mValue, view, valueField);
				break;
			case Dot:
				// At most one separator: "12" becomes "12." (or the locale separator), and a
				// second press does nothing. On an empty buffer a leading 0 is added first, giving
				// "0.".
				if (mValue.length() > 0 && !mValue.toString().contains(getDecimalSeparator())) {
					appendKey(key);
				} else {
					if (mValue.length() == 0) {
						mValue.append(0);
						appendKey(key);
					}
				}
				break;
		default:
			appendKey(key);
		}
	}

	/**
	 * Uses the locale separator only when the constructor received an Activity; otherwise
	 * decimalSeparator is still '\0' and the Dot string resource is used.
	 */
	private CharSequence getDecimalSeparator() {
		if(decimalSeparator != '\0') {
			return "" + decimalSeparator;
		} else {
			return getContext().getString(NumAction.Dot.getResourceId());
		}
	}

	private void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	private void onBackspacePressed(final StringBuilder valueHolder, EditText view, EditText valueViewFeet) {
		if (mValueChangeListener != null) {
			mValueChangeListener.onBackspacePressed(valueHolder.toString(), view, valueViewFeet);
		}
	}

	private void onKey(final View v, final NumAction key) {
		if (mKeyListener == null)
			return;

		mKeyListener.onKey(v, key);
	}

	/**
	 * Only appendKey calls this, so fractionsChanged is always false from this keyboard.
	 */
	private void onValueChange(final StringBuilder valueHolder, EditText view, EditText valueViewFeet){
		if(mValueChangeListener != null){
			mValueChangeListener.onValueChange(valueHolder.toString(), view, valueViewFeet, false);
		}
	}

	public static interface OnValueChangeListener {
		public void onValueChange(String value, EditText view, EditText valueViewFeet, boolean fractionsChanged);

		public void onBackspacePressed(String value, EditText view, EditText valueViewFeet);

		public void onFootInchFractionsChange(String feet, String inch, String fractions, String fractionsValue, EditText view, EditText valueViewFeet, boolean isAddSupported);
	}

	public interface OnKeyListener {
		public void onKey(final View view, final NumAction key);
	}

	public enum NumAction {
		Num_0(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_0),
		Num_1(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_1),
		Num_2(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_2),
		Num_3(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_3),
		Num_4(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_4),
		Num_5(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_5),
		Num_6(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_6),
		Num_7(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_7),
		Num_8(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_8),
		Num_9(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_9),
		Dot(TEXT_SIZE_NUBERIC_SP, R.string.keyboard_decimal),
		Empty(TEXT_SIZE_NUBERIC_SP, R.string.none),
		/**
		 * Looked up through the static mContext during enum initialization; getIdentifier returns
		 * 0 when no drawable has that name.
		 */
		Backspace(TEXT_SIZE_NUBERIC_SP, mContext.getResources().getIdentifier("backspace_area", "drawable", mContext.getPackageName())),
		None(TEXT_SIZE_DEFAULT_SP, 0);


		private final int size;
		private final int resId;

		NumAction(final int size, final int resId) {
			this.size = size;
			this.resId = resId;
		}

		int getResourceId() {
			return resId;
		}

		int size() {
			return size;
		}
	}

	/**
	 * Creates DecimalFormatSymbols for the settings locale once and caches it; a comma locale
	 * makes the Dot key type a comma.
	 */
	private char getDecimalSeparatorForAreaCalculator(){
		if (decimalFormatSymbols == null) {
			decimalFormatSymbols = new DecimalFormatSymbols(appSettings.getLocale());
		}
		return decimalFormatSymbols.getDecimalSeparator();
	}

	/**
	 * Tablets and landscape phones use the first branch; portrait phones get 70% of the screen
	 * width across three keys and a fixed 39 dp height.
	 */
	private void setKeySize(View keyView) {

		if(DeviceUtils.isLandscape(getContext()) || DeviceUtils.isTablet(getContext())) {
			GridLayout.LayoutParams params = (LayoutParams) keyView.getLayoutParams();
			DisplayMetrics dm = new DisplayMetrics();
			ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;

			int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min_size);

			int heightPixels = dm.heightPixels;

			// Phone in landscape with portrait metrics: swap width and height
			if(!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())) {
				if(dm.widthPixels < dm.heightPixels) {
					screenWidth = dm.heightPixels;
					heightPixels = dm.widthPixels;
				}
			}


			if(DeviceUtils.isTablet(getContext())) {
				// Tablet keys take 70% of the popup minimum size over three columns, e.g. 600 px
				// gives 420 / 3 = 140 px; the height is not changed.
				params.width = (maxWidth * 70 /100) / 3;
			} else {

				if(dm.scaledDensity == 3.5) {
					// Phone landscape uses 76% of the width at scaledDensity 3.5 and 75%
					// otherwise; 1920 px gives 1440 / 3 = 480 px per key.
					params.width = (screenWidth * 76 / 100) / 3;
				} else {
					params.width = (screenWidth * 75 / 100) / 3;
				}

				// Divisor by scaledDensity: 7 below 2 and at exactly 3, 6.4 between 3 and 4, and
				// 6.7 otherwise. For example, 1080 px at 3.5 gives 168 px after truncation.
				if(dm.scaledDensity < 2) {
					params.height = heightPixels / 7;
				} else if(dm.scaledDensity <= 3) {

					if(dm.scaledDensity == 3) {
						params.height = heightPixels / 7;
					} else {
						params.height = (int)(heightPixels / 6.7);
					}
				} else if(dm.scaledDensity < 4) {
					params.height = (int)(heightPixels / 6.4);
				} else {
					params.height = (int)(heightPixels / 6.7);
				}
		setKeyHeight(params.height);

			}
			keyView.setLayoutParams(params);
		} else {
			GridLayout.LayoutParams params = (LayoutParams) keyView.getLayoutParams();
			DisplayMetrics dm = new DisplayMetrics();
			ThermalApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			getContext().getResources().getDimensionPixelSize(R.dimen.popover_wall_view_width);
			params.width = ((screenWidth *70 /100) /3) ;
			params.height = (int)DeviceUtils.dpToPixel(getContext(), 39);
			keyView.setLayoutParams(params);
		}


	}

}
