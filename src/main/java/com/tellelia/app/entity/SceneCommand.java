/*
 * Command that also carries the id of its owning scene.
 */
package com.tellelia.app.entity;

public class SceneCommand extends Command{
	public int sceneId;
	public SceneCommand() {
		super();
	}
	public SceneCommand(int sceneId) {
		super();
		this.sceneId = sceneId;
	}
}
