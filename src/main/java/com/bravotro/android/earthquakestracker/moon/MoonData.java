/*
 * Plain mutable holder of five public values, all reset to zero or an empty label, with no logic.
 */
package com.bravotro.android.earthquakestracker.moon;

public class MoonData {
	public int index = 0;
	public double offset = 0;
	public double scale = 0;
	public double total = 0.0;
	public String label = "";
	
	public MoonData(){
		index = 0;
		offset = 0;
		scale = 0;
		total = 0.0;
		label = "";
			
	}
}
