/*
 * Callback that processes a single OneData item and returns an int.
 */
package jp.co.fenvatro.android.phonebook;

public interface ContactSubDataFilter {
	/**
	 * 単一のデータを処理する
	 */
	public int filterOneData(OneData data);
}
