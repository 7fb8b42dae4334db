package com.lanviza.util;

import android.util.Patterns;

public class EmailValidator {

	public static boolean isValid(String email) {
		// A null email throws, since the matcher needs a string.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
