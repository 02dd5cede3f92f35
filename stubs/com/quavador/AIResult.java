/* Stands in for com.quavador.AIResult of the cloud speech-recognition SDK: one recognition result. */
package com.quavador;

public class AIResult {
	private final boolean last;
	private final int type;
	private final Object result;

	public AIResult(boolean last, int type, Object result) {
		this.last = last;
		this.type = type;
		this.result = result;
	}

	public boolean isLast() {
		return last;
	}

	public int getResultType() {
		return type;
	}

	public Object getResultObject() {
		return result;
	}
}
