/* Stand-in for the ByteBench SDK's screen facts holder. */
package com.evnoza.device;

public class BXScreenInfo {
    public int physicalWidth;
    public int physicalHeight;
    public float widthDpi;
    public float heightDpi;
    public float density;
    public float densityDpi;
    public double screenInch;
}
