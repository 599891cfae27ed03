/*
 * Holds date helpers and a classifier that maps a pair of readings to a localized state label.
 * setThresholds stores age- and group-specific bounds in static fields. describeState compares an
 * int reading vh against vhLower/vhUpper and a float reading vc against vcLower/vcUpper, so
 * setThresholds must run first.
 */
package com.jalnolia.util;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

import java.util.Calendar;
import java.util.Date;

public class StateClassifier {
	/**
	 * All four stay 0 until setThresholds is first called.
	 */
	private static float vcLower, vcUpper, vhLower, vhUpper;

	public static boolean isOlderThanDays(Date latest, Date older, int passedDays){
		if (passedDays < 0) {
			return false;
		}
		if (latest == null || older == null)
			return false;
		long timeDiff = latest.getTime() - older.getTime();
		// The 24L keeps the product in long arithmetic so large day counts do not overflow int.
		// The check is strict: with passedDays 1, a gap of exactly 86,400,000 ms gives false.
		if (timeDiff > passedDays * 24L * 60 * 60 * 1000)
			return true;
		return false;
	}
	
	public static boolean isSameDay(Date d1, Date d2) {
		Calendar c = Calendar.getInstance();
		c.setTime(d1);
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d2);
		// Compares calendar fields in the default time zone, so two instants on the same local
		// date match whatever their times.
		return c.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH)
				&& c.get(Calendar.MONTH) == c1.get(Calendar.MONTH)
				&& c.get(Calendar.YEAR) == c1.get(Calendar.YEAR);
	}

	/**
	 * Static shared state: describeState uses whatever values the last call left. Ages under 18
	 * take the 18-29 bounds.
	 */
	public static void setThresholds(int age, int weight) {
		// Lower and upper bounds of the float value, by age
		if (age < 20) {
			// The float bounds have a split at age 20 that the int bounds below lack; their other
			// splits fall at 30, 40, 50 and 60, as the int ones do.
			vcLower = 0.152f;
			vcUpper = 0.452f;
		} else if (age >= 20  && age < 30) {
			vcLower = 0.11f;
			vcUpper = 0.334f;
		} else if (age >= 30  && age < 40) {
			vcLower = 0.08f;
			vcUpper = 0.304f;
		} else if (age >= 40  && age < 50) {
			vcLower = 0.017f;
			vcUpper = 0.223f;
		}  else if (age >= 50  && age < 60) {
			vcLower = 0.0227f;
			vcUpper = 0.1793f;
		}else{
			vcLower = -0.034f;
			vcUpper = 0.234f;
		}
		// Lower and upper bounds of the int value, by age and group
		if(weight == 1){
			// weight equal to 1 selects this table; any other value selects the second one.
			if(age <=29){				
				vhLower = 51;
				vhUpper = 96;
			}else if(age >= 30 && age <=39){
				vhLower = 52;
				vhUpper = 94;
			}else if(age >= 40 && age <=49){
				vhLower = 51;
				vhUpper = 93;
			}else if(age >= 50 && age <=59){
				vhLower = 53;
				vhUpper = 92;
			}else if(age >=60){
				vhLower = 51;
				vhUpper = 97;
			}
		}else{
			if(age <=29){
				vhLower = 57;
				vhUpper = 100;
			}else if(age >= 30 && age <=39){
				vhLower = 56;
				vhUpper = 94;
			}else if(age >= 40 && age <=49){
				vhLower = 55;
				vhUpper = 91;
			}else if(age >= 50 && age <=59){
				vhLower = 51;
				vhUpper = 95;
			}else if(age >= 60){
				vhLower = 51;
				vhUpper = 99;
			}
		}
	}

	public static String describeState(int vh, float vc) {
		String status = "";
		// The branches form a 3-by-3 grid: vc below, within or above its bounds against vh above,
		// within or below its bounds. After setThresholds(25, 1) the bounds are 0.11–0.334 and
		// 51–96, so describeState(100, 0.2f) gives whiny.
		if ((vc < vcLower && vh > vhUpper)) {
			status = BaseApplication.appResources.getString(R.string.nervous);
		} else if ((vc >= vcLower && vc <= vcUpper) && vh > vhUpper) {
			status = BaseApplication.appResources.getString(R.string.whiny);
		} else if ((vc > vcUpper) && vh > vhUpper) {
			status = BaseApplication.appResources.getString(R.string.anxious);
		} else if ((vc < vcLower) && (vh >= vhLower && vh <= vhUpper)) {
			status = BaseApplication.appResources.getString(R.string.light_nervous);
		} else if ((vc >= vcLower && vc <= vcUpper) && (vh >= vhLower && vh <= vhUpper)) {
			status = BaseApplication.appResources.getString(R.string.normal);
		} else if ((vc > vcUpper) && (vh >= vhLower && vh <= vhUpper)) {
			status = BaseApplication.appResources.getString(R.string.light_anxious);
		} else if ((vc < vcLower) && vh < vhLower) {
			status = BaseApplication.appResources.getString(R.string.depressed);
		} else if ((vc >= vcLower && vc <= vcUpper) && vh < vhLower) {
			status = BaseApplication.appResources.getString(R.string.distraction);
		} else if ((vc > vcUpper) && vh < vhLower) {
			status = BaseApplication.appResources.getString(R.string.lethargic);
		}
		// Both readings at zero replace any label with "-", since this check runs after
		// classification.
		if (vh == 0 && vc == 0.0)
			status = "-";
		return status;
	}
}
