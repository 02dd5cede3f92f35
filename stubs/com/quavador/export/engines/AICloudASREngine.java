/*
 * Stands in for com.quavador.export.engines.AICloudASREngine, the cloud speech-recognition engine.
 * Nothing is recorded or sent: what the "cloud" recognises is the phrase the setting names, the
 * system property speech.phrase, or else the text of the file named by speech.phrase.file
 * ("|" separates n-best alternatives, best first; none set = nothing recognised). The listener
 * hears everything on the main thread; the result is JSON (see JSONResultParser).
 */
package com.quavador.export.engines;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quavador.AIResult;
import com.quavador.common.AIConstant;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechReadyInfo;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AICloudASREngine {
	private static AICloudASREngine instance;
	private AIASRListener listener;
	private int nBest = 1, session;
	private boolean recording, useEmotion, useSex;

	public static synchronized AICloudASREngine getInstance() {
		if (instance == null) {
			instance = new AICloudASREngine();
		}
		return instance;
	}

	/** Reports onInit: 0, or 1 when the app key or secret is empty. */
	public void init(Context context, final AIASRListener listener, final String appKey, final String secret) {
		this.listener = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInit(appKey.isEmpty() || secret.isEmpty() ? 1 : 0);
			}
		});
	}

	public void setNBest(int n) {
		nBest = n;
	}

	/** Kept only: the stand-in has no voice to judge. */
	public void setUseEmotion(boolean use) {
		useEmotion = use;
	}

	/** Kept only: the stand-in has no voice to judge. */
	public void setUseSex(boolean use) {
		useSex = use;
	}

	public synchronized void start() {
		final AIASRListener l = listener;
		if (l == null) {
			return;
		}
		recording = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onReadyForSpeech(new SpeechReadyInfo());
				l.onBeginningOfSpeech();
			}
		});
	}

	public synchronized void stopRecording() {
		final AIASRListener l = listener;
		if (l == null || !recording) {
			return;
		}
		recording = false;
		final int mine = ++session;
		final String json = recognise();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onEndOfSpeech();
				if (mine == session) {
					l.onResults(new AIResult(true, AIConstant.AIENGINE_MESSAGE_TYPE_JSON, json));
				}
			}
		});
	}

	private String recognise() {
		String phrase = System.getProperty("speech.phrase");
		String file = System.getProperty("speech.phrase.file");
		if (phrase == null && file != null) {
			try {
				phrase = new String(Files.readAllBytes(Paths.get(file)), "UTF-8").trim();
			} catch (java.io.IOException e) {
				System.err.println("speech stand-in: " + e);
			}
		}
		String[] alts = phrase == null || phrase.isEmpty() ? new String[0] : phrase.split("\\|");
		StringBuilder nbest = new StringBuilder();
		for (int i = 0; i < alts.length && i < nBest; i++) {
			nbest.append(i > 0 ? "," : "").append(JSONObject.quote(alts[i].trim()));
		}
		return "{\"rec\":" + JSONObject.quote(alts.length > 0 ? alts[0].trim() : "") + ",\"nbest\":[" + nbest + "]}";
	}

	/** Drops the recognition under way: no result follows. */
	public synchronized void cancel() {
		recording = false;
		session++;
	}

	public synchronized void destory() {
		cancel();
		listener = null;
	}
}
