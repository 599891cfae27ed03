package com.jalnolia.util;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

import java.util.Calendar;
import java.util.Date;

public class StateClassifier {
	private static float a8, a9, j8, j9;

	/**
	 * Strictly greater than passedDays whole days; a negative passedDays or null date gives false.
	 */
	public static boolean isOlderThanDays(Date latest, Date older, int passedDays){
		if (passedDays < 0) {
			return false;
		}
		if (latest == null || older == null)
			return false;
		long timeDiff = latest.getTime() - older.getTime();
		if (timeDiff > passedDays * 24L * 60 * 60 * 1000)
			return true;
		return false;
	}
	
	/**
	 * Compares calendar fields in the default time zone, so two instants a minute apart can differ
	 * across midnight.
	 */
	public static boolean isSameDay(Date d1, Date d2) {
		Calendar c = Calendar.getInstance();
		c.setTime(d1);
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d2);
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
			a8 = 0.152f;
			a9 = 0.452f;
		} else if (age >= 20  && age < 30) {
			a8 = 0.11f;
			a9 = 0.334f;
		} else if (age >= 30  && age < 40) {
			a8 = 0.08f;
			a9 = 0.304f;
		} else if (age >= 40  && age < 50) {
			a8 = 0.017f;
			a9 = 0.223f;
		}  else if (age >= 50  && age < 60) {
			a8 = 0.0227f;
			a9 = 0.1793f;
		}else{
			a8 = -0.034f;
			a9 = 0.234f;
		}
		// Lower and upper bounds of the int value, by age and group
		if(weight == 1){
			if(age <=29){				
				j8 = 51;
				j9 = 96;
			}else if(age >= 30 && age <=39){
				j8 = 52;
				j9 = 94;
			}else if(age >= 40 && age <=49){
				j8 = 51;
				j9 = 93;
			}else if(age >= 50 && age <=59){
				j8 = 53;
				j9 = 92;
			}else if(age >=60){
				j8 = 51;
				j9 = 97;
			}
		}else{
			if(age <=29){
				j8 = 57;
				j9 = 100;
			}else if(age >= 30 && age <=39){
				j8 = 56;
				j9 = 94;
			}else if(age >= 40 && age <=49){
				j8 = 55;
				j9 = 91;
			}else if(age >= 50 && age <=59){
				j8 = 51;
				j9 = 95;
			}else if(age >= 60){
				j8 = 51;
				j9 = 99;
			}
		}
	}

	public static String describeState(int vh, float vc) {
		String status = "";
		// vh is compared against the j range and vc against the a range; a value exactly on a
		// bound counts as inside.
		if ((vc < a8 && vh > j9)) {
			status = BaseApplication.appResources.getString(R.string.nervous);
		} else if ((vc >= a8 && vc <= a9) && vh > j9) {
			status = BaseApplication.appResources.getString(R.string.whiny);
		} else if ((vc > a9) && vh > j9) {
			status = BaseApplication.appResources.getString(R.string.anxious);
		} else if ((vc < a8) && (vh >= j8 && vh <= j9)) {
			status = BaseApplication.appResources.getString(R.string.light_nervous);
		} else if ((vc >= a8 && vc <= a9) && (vh >= j8 && vh <= j9)) {
			status = BaseApplication.appResources.getString(R.string.normal);
		} else if ((vc > a9) && (vh >= j8 && vh <= j9)) {
			status = BaseApplication.appResources.getString(R.string.light_anxious);
		} else if ((vc < a8) && vh < j8) {
			status = BaseApplication.appResources.getString(R.string.depressed);
		} else if ((vc >= a8 && vc <= a9) && vh < j8) {
			status = BaseApplication.appResources.getString(R.string.distraction);
		} else if ((vc > a9) && vh < j8) {
			status = BaseApplication.appResources.getString(R.string.lethargic);
		}
		// A 0 / 0.0 reading overrides any classification with "-".
		if (vh == 0 && vc == 0.0)
			status = "-";
		return status;
	}
}
