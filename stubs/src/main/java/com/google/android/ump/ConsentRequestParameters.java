// Stand-in for com.google.android.ump.ConsentRequestParameters (Google User Messaging Platform SDK,
// not served here). The project sets no option, so it carries none.
package com.google.android.ump;

public class ConsentRequestParameters {
	private ConsentRequestParameters() { }

	public static class Builder {
		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
