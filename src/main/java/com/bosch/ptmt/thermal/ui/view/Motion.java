/*
 * Captures a touch position and the time it was seen, in view or raw screen coordinates. The first
 * Motion comes from the public constructor or raw, and delta builds each later one from the one
 * before it, giving the displacement, straight-line distance, elapsed milliseconds and velocity.
 * Times come from SystemClock.elapsedRealtime when the object is built, not from the MotionEvent.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Locale;

public class Motion {

    public static Motion raw(MotionEvent event) {
        return new Motion(event, true);
    }

    public Motion(MotionEvent event) {
        this(event, false);
    }

    private Motion(MotionEvent event, boolean useRawCoordinates) {
        this.isUsingRawCoordinates = useRawCoordinates;

        // raw picks screen coordinates, and the public constructor picks the view's own
        // coordinates.
        this.x = useRawCoordinates ? event.getRawX() : event.getX();
        this.y = useRawCoordinates ? event.getRawY() : event.getY();

        this.distanceX = 0;
        this.distanceY = 0;
        this.distance = 0;

        this.timestamp = SystemClock.elapsedRealtime();

        this.duration = 0;

        this.velocityX = 0;
        this.velocityY = 0;
    }

    private Motion(Motion motion, MotionEvent event) {
        // A delta keeps its predecessor's coordinate choice, so a chain never mixes the two
        // systems.
        this.isUsingRawCoordinates = motion.isUsingRawCoordinates;

        this.x = isUsingRawCoordinates ? event.getRawX() : event.getX();
        this.y = isUsingRawCoordinates ? event.getRawY() : event.getY();

        this.distanceX = x - motion.x;
        this.distanceY = y - motion.y;

        // For example, dX 30 and dY 40 give a distance of 50.
        this.distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);

        this.timestamp = SystemClock.elapsedRealtime();

        this.duration = timestamp - motion.timestamp;

        // Duration is in milliseconds and velocity in pixels per second. Two events within the
        // same millisecond give duration 0, and the velocity is then reported as 0.
        double t = 0.001 * duration;
        // For example, 30 px over 50 ms gives t = 0.05 and a velocity of 600 px/s.
        this.velocityX = duration > 0 ? distanceX / t : 0;
        this.velocityY = duration > 0 ? distanceY / t : 0;

    }

    public Motion delta(MotionEvent event) {
        return new Motion(this, event);
    }

    private final boolean isUsingRawCoordinates;

    private final double x, y;
    public final double distanceX, distanceY;

    public final double distance;

    private final long timestamp;
    private final long duration;

    private final double velocityX;
    public final double velocityY;

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "x:%.0f, y:%.0f, dX:%.0f, dY:%.0f, vX:%.2f, vY:%.2f, d:%d", x, y, distanceX, distanceY, velocityX,
                velocityY, duration);
    }

}
