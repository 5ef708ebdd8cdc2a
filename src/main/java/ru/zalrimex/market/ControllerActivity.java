/*
 * Base activity that lets a gamepad drive the focus-based UI. The A and Select buttons act as
 * D-pad center, and B acts as back. Center clicks the focused view directly. Joystick and hat
 * motion is turned into single focus steps, with a delay before repeats; heldDirection and
 * nextRepeat carry that state between motion events. The base context of every subclass is wrapped
 * by TvScale.
 */
package ru.zalrimex.market;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.FocusFinder;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ControllerActivity extends Activity {
    private int heldDirection;
    private long nextRepeat;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(TvScale.wrap(base));
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // mapped stays 0 for every other key, and those events are passed on unchanged.
        int mapped = event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A
                || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT
                ? KeyEvent.KEYCODE_DPAD_CENTER
                : event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B
                ? KeyEvent.KEYCODE_BACK
                : 0;
        // When the focused view can be clicked, the activity handles it itself: pressed state on
        // down, and on up a click unless the event was canceled. Both down and up are consumed.
        // Otherwise the event is dispatched as DPAD_CENTER.
        if (mapped == KeyEvent.KEYCODE_DPAD_CENTER) {
            View focus = getWindow().getDecorView().findFocus();
            if (focus != null && focus.isClickable() && focus.isEnabled()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) focus.setPressed(true);
                else if (event.getAction() == KeyEvent.ACTION_UP) {
                    focus.setPressed(false);
                    if (!event.isCanceled()) focus.performClick();
                }
                return true;
            }
        }
        // The rebuilt event keeps all fields of the original except the key code.
        return mapped == 0
                ? super.dispatchKeyEvent(event)
                : super.dispatchKeyEvent(
                        new KeyEvent(event.getDownTime(), event.getEventTime(),
                                event.getAction(), mapped, event.getRepeatCount(),
                                event.getMetaState(), event.getDeviceId(),
                                event.getScanCode(), event.getFlags(), event.getSource()));
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick move events are handled here; everything else takes the default path.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getAction() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event);
        }
        float x = axis(event, MotionEvent.AXIS_HAT_X);
        float y = axis(event, MotionEvent.AXIS_HAT_Y);
        // The hat takes priority; the stick is read only when the hat is centered after the dead
        // zone.
        if (x == 0 && y == 0) {
            x = axis(event, MotionEvent.AXIS_X);
            y = axis(event, MotionEvent.AXIS_Y);
        }
        // The larger axis picks the direction, and ties go vertical: x=0.8, y=-0.6 gives RIGHT;
        // x=0.6, y=0.6 gives DOWN.
        int direction = Math.abs(x) > Math.abs(y)
                ? (x < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT)
                : (y < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
        // Centering resets heldDirection, so the next push counts as new and moves at once.
        if (x == 0 && y == 0) {
            heldDirection = 0;
            return true;
        }
        long now = SystemClock.uptimeMillis();
        // A new direction moves immediately and then waits 400 ms; holding it repeats every 160
        // ms. Events in between are consumed without moving.
        if (direction != heldDirection || now >= nextRepeat) {
            boolean firstEvent = direction != heldDirection;
            heldDirection = direction;
            nextRepeat = now + (firstEvent ? 400 : 160);
            moveControllerFocus(direction == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : direction == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                    : direction == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN);
        }
        return true;
    }

    /**
     * With nothing focused, the search starts from the window root. Returns whether focus actually
     * moved.
     */
    protected boolean moveControllerFocus(int direction) {
        View focused = getWindow().getDecorView().findFocus();
        View next = focused == null
                ? FocusFinder.getInstance().findNextFocus(
                        (ViewGroup) getWindow().getDecorView(), null, direction)
                : focused.focusSearch(direction);
        return next != null && next.requestFocus(direction);
    }

    /**
     * Values inside the dead zone become 0, where the threshold is the larger of 0.5 and the
     * device's flat range. For example, with flat 0.1, a value of 0.4 returns 0 and 0.7 is
     * returned as is.
     */
    private float axis(MotionEvent event, int axis) {
        InputDevice device = event.getDevice();
        InputDevice.MotionRange range = device == null
                ? null : device.getMotionRange(axis, event.getSource());
        float value = event.getAxisValue(axis);
        float deadZone = range == null ? 0 : range.getFlat();
        return Math.abs(value) > Math.max(0.5f, deadZone) ? value : 0;
    }

    /**
     * Clears the held direction so the first push after resuming moves at once.
     */
    @Override protected void onPause() { heldDirection = 0; super.onPause(); }
}
