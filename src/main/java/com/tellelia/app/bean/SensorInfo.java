/*
 * Holds two int readings, tem and humidity, set together by the constructor.
 */
package com.tellelia.app.bean;

public class SensorInfo {
	
	
	public int tem = 0;
	public int humidity = 0;
	
	public SensorInfo(int tem, int humidity) {
		super();
		this.tem = tem;
		this.humidity = humidity;
	}
	
	
}
