package unnamed;

import javax.microedition.lcdui.Canvas;

/** The superclass of the main canvas: nothing is asked of it beyond MIDP's Canvas. */
public abstract class BaseCanvas extends Canvas {
}
