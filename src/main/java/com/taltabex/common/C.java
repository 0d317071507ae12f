package com.taltabex.common;

/**
 * Constants of the legacy purchase "orders" JSON read by BillingSecurity.
 */
public class C {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** The JSON's integer state; an unknown value counts as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}
}
