// Stand-in for MicroEmulator's org.microemu.device.InputMethod, standing before microemu-midp on
// the class path. The emulator's own checks a NUMERIC text with Integer.parseInt, so it refuses a
// phone number of more than nine digits (447700900123), which a phone's keypad takes. This one
// takes any run of digits, with the same members as the emulator's.
package org.microemu.device;

import javax.microedition.lcdui.TextField;

public abstract class InputMethod {

    public static final int INPUT_NONE = 0;
    public static final int INPUT_123 = 1;
    public static final int INPUT_ABC_UPPER = 2;
    public static final int INPUT_ABC_LOWER = 3;

    static InputMethod inputMethod = null;

    int inputMode = INPUT_NONE;

    protected InputMethodListener inputMethodListener = null;

    protected int maxSize;

    public abstract void dispose();

    public abstract int getGameAction(int keyCode);

    public abstract int getKeyCode(int gameAction);

    public abstract String getKeyName(int keyCode) throws IllegalArgumentException;

    public void removeInputMethodListener(InputMethodListener l) {
        if (l == inputMethodListener) {
            inputMethodListener = null;
            setInputMode(INPUT_NONE);
        }
    }

    /** Numbers are typed as digits, everything else starts in lower case letters. */
    public void setInputMethodListener(InputMethodListener l) {
        inputMethodListener = l;
        int constraint = l.getConstraints() & TextField.CONSTRAINT_MASK;
        if (constraint == TextField.NUMERIC || constraint == TextField.PHONENUMBER || constraint == TextField.DECIMAL) {
            setInputMode(INPUT_123);
        } else if (constraint < TextField.DECIMAL) {
            setInputMode(INPUT_ABC_LOWER);
        }
    }

    public int getInputMode() {
        return inputMode;
    }

    public void setInputMode(int mode) {
        inputMode = mode;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /** NUMERIC takes digits after an optional minus sign, DECIMAL a decimal number; the rest anything. */
    public static boolean validate(String text, int constraints) {
        if (text == null || text.length() == 0 || text.equals("-")) {
            return true;
        }
        int constraint = constraints & TextField.CONSTRAINT_MASK;
        if (constraint == TextField.NUMERIC) {
            return text.matches("-?[0-9]+");
        }
        if (constraint == TextField.DECIMAL) {
            try {
                Double.valueOf(text);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }
}
