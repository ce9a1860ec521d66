/*
 * A Canvas subclass whose paint callback throws UnsupportedOperationException instead of drawing
 * anything.
 */
package com.zalvizo.whatsapp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class DummyCanvas extends Canvas
{
    protected void paint(Graphics g)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
