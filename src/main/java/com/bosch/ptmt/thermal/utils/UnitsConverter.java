package com.bosch.ptmt.thermal.utils;

/**
 * Units Converter
 */
public class UnitsConverter {

    /**
     * Convert Celsius to Fahrenheit
     ***************************/
    public static float celsiusToFahrenheit(float temp) {
        // 100 °C gives 212 °F, and 0 °C gives 32 °F.
        return temp * 1.8F + 32.0F;
    }

    /**
     * Convert Fahrenheit to Celsius
     ****************************/
    public static float FahrenheitToCelsius(float temp) {
        // 0.5555556 is 5/9 in float, so 212 °F gives about 100 °C.
        return (temp - 32.0F) * 0.5555556F;
    }

    /**
     * Convert degree to percentage.
     **********************************/
    public static double degreeToPercent(float angleInDegree) {
        double angleInRadian = Math.toRadians(angleInDegree);
        // A 45° slope gives 100 %. Near 90° the result grows very large rather than infinite.
        return (Math.tan(angleInRadian) * 100);
    }

    /**
     * Convert degree to inches per foot.
     *************************************/
    public static double degreeToInchesPerFeet(float angleInDegree) {
        double angleInRadian = Math.toRadians(angleInDegree);
        // Rise in inches over a 12-inch run: 45° gives 12.
        return (Math.tan(angleInRadian) * 12.0);
    }

    /**
     * Convert degree to millimeters per meter.
     ******************************************/
    public static double degreeToMillimetersPerMeter(float angleInDegree) {
        double angleInRadian = Math.toRadians(angleInDegree);
        // 45° gives 1000 mm per metre.
        return (Math.tan(angleInRadian) * 1000.0);
    }

}
