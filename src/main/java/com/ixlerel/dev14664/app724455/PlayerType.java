package com.ixlerel.dev14664.app724455;

/**
 * Kind of player the audio screens ask for.
 */
public enum PlayerType {
	STREAM
}
