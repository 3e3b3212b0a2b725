package com.ixlerel.dev14664.app724455;

/**
 * Status of a playlist manager. Stored and broadcast by name(), so the constant names are part of
 * the saved data and must not change.
 */
public enum LoadStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
