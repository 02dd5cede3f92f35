/* Stands in for com.quavador.common.AIConstant of the cloud speech-recognition SDK. */
package com.quavador.common;

public class AIConstant {
	/** A result whose object is a JSON text (read by JSONResultParser). */
	public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;
}
