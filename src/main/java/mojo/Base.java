/*
 * Base object class that adds translation helpers and identity-hash comparison; equals and
 * compareTo both delegate to compare.
 */
package mojo;

import proguard.annotation.Keep;

@Keep
public class Base extends EventListener {
	/**	Translates the given text to the current language.		*/
	public static String NLS(String res) {
		return Localizer.translate(res);
	}

	/**
	 * Translates each element in place and returns the same array, which stays unchanged when no
	 * translations are loaded.
	 */
	public static String[] NLS(String[] res) {
		if (Localizer.translations != null) {
			for (int i = 0; i < res.length; i++) {
				res[i] = NLS(res[i]);
			}
		}
		return res;
	}

	public int compare(Object o1, Object o2) {
		return Platform.identityHash(o1) - Platform.identityHash(o2);
	}

	public void dispose() {

	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && compare(this, obj) == 0;
	}

	public int compareTo(Object obj) {
		return compare(this, obj);
	}

	public void run() {
		//nothing to do
	}
}
