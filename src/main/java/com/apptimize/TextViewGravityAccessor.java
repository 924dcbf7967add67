/*
 * Reads and writes only the vertical bits of a TextView's gravity, going through the view's own
 * getGravity and setGravity. It also names a public TextView method with one int parameter, which
 * getGravityMethod looks up by reflection.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class TextViewGravityAccessor extends GravityAccessor<TextView> {
    /**
     * Worked out once, when the class loads, by decode.
     */
    private static final String gravityMethodName = decode("");

    TextViewGravityAccessor() {}

    /**
     * XORs every character of the given string with a repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The key repeats every five characters, so index 6 takes the case 1 mask.
            switch (i % 5) {
                case 0:
                    mask = 42;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 44;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getGravityMethod() throws NoSuchMethodException {
        // getMethod finds only public methods, inherited ones included. It throws
        // NoSuchMethodException if no method with this name takes a single int.
        return TextView.class.getMethod(gravityMethodName, int.class);
    }

    @Override
    public void setValue(TextView view, Integer value) {
        applyGravity(view, value, Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Override
    public Integer getValue(TextView view) {
        // Masking with 0x70 drops the horizontal bits. For example, a gravity of CENTER (0x11)
        // gives 0x10, which is CENTER_VERTICAL.
        return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }

    @Override
    int getGravity(TextView view) {
        return view.getGravity();
    }

    @Override
    void setGravity(TextView view, int gravity) {
        view.setGravity(gravity);
    }
}
