/* Stands in for com.quavador.export.listeners.AIASRListener of the cloud speech-recognition SDK: what the engine reports. */
package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechReadyInfo;

public interface AIASRListener {
	void onReadyForSpeech(SpeechReadyInfo info);

	void onBeginningOfSpeech();

	void onEndOfSpeech();

	void onRmsChanged(float rmsdB);

	/** 0 when the engine is ready. */
	void onInit(int status);

	void onError(AIError error);

	void onResults(AIResult result);
}
