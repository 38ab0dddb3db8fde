package com.renreria.smartpad.enums;

/**
 * Enumeration of available device types.
 */
public enum DeviceType {

	/**
	 * Discovered device. No state available
	 */
	DISCOVERY,
	/**
	 * Montblanc device.
	 */
	MONT_BLANC,
	/**
	 * Columbia consumer device
	 */
	COLUMBIA_CONSUMER,
	/**
	 * Columbia creative device.
	 */
	COLUMBIA_CREATIVE,
	/**
	 * These last two constants have no doc comment; ordinal order matters if the enum is persisted
	 * by ordinal.
	 */
	VIPER,
	BARBERA
}
