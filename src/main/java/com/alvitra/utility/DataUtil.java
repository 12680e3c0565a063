/*
 * Returns a random int from -(baseNum - 1) to 0 for positive baseNum.
 */
package com.alvitra.utility;

public class DataUtil {
	
    public static int getRandomNegative(int baseNum) {
		int megative = 0;
		int random = (int) (Math.random() * baseNum);
		return megative - random;
	}

}
