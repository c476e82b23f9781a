package com.alvavex.svenbenny.applib.comparators;

import android.content.res.Resources;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders resource (asset) names alphabetically in the language of the resources' locale.
 */
public class ResourceNameComparator implements Comparator<String> {
	private final Collator collator;

	public ResourceNameComparator(Resources resources) {
		// The locale is read once, here; a later locale change is not followed.
		collator = Collator.getInstance(resources.getConfiguration().locale);
	}

	@Override
	public int compare(String lhs, String rhs) {
		return collator.compare(lhs, rhs);
	}
}
