// Stand-in for the shrunk MPAndroidChart's ViewPortHandler (charting.j.j): handed to the value
// formatter as the chart does; this stand-in keeps no view port.
package com.github.mikephil.charting.j;

public class j {
}
