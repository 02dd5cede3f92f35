/* Stands in for com.quavador.AIError of the cloud speech-recognition SDK: an error the engine reports. */
package com.quavador;

public class AIError {
	private final int errId;

	public AIError(int errId) {
		this.errId = errId;
	}

	public int getErrId() {
		return errId;
	}
}
