/*
 * Declares an empty public interface that has no members.
 */
package jp.co.fenvatro.android.phonebook;

public interface OnlyOneData {}
