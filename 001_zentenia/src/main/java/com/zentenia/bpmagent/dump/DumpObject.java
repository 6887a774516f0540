/*
 * Supplies one text section for a Dump; a null text is skipped.
 */
package com.zentenia.bpmagent.dump;

public interface DumpObject {

	public String getDumpText();
}
