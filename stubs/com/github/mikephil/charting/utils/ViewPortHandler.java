// Stand-in for MPAndroidChart's ViewPortHandler: handed to the value formatter as the chart does;
// this stand-in keeps no view port.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
