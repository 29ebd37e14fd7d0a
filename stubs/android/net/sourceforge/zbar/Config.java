// Stand-in for ZBar's Config constants (native ZBar is not served; decoding is done by ZXing).
package net.sourceforge.zbar;

public class Config {

    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
