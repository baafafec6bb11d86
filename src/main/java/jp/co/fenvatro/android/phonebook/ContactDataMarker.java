/*
 * Declares an empty package-private interface that has no members.
 */
package jp.co.fenvatro.android.phonebook;

interface ContactDataMarker {}
