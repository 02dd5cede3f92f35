/* Stands in for com.quavador.speech.SpeechReadyInfo of the cloud speech-recognition SDK: handed to onReadyForSpeech. */
package com.quavador.speech;

public class SpeechReadyInfo {
}
