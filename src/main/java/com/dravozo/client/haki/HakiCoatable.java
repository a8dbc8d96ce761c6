/*
 * Lets a type report an integer through coatSupport.
 */
package com.dravozo.client.haki;

public interface HakiCoatable {
	int coatSupport();
}
