/*
 * Groups a named scene, its icon bytes and its command list; sceneId stays -1 until
 * SceneDB.insertScene stores a key.
 */
package com.tellelia.app.entity;

import java.io.Serializable;
import java.util.List;

//场景
public class Scene implements Serializable {
	public int sceneId = -1;//情景ID
	public String sceneName = "";//情景名称
	public byte[] sceneIcon;//情景图标
	public String sceneNameC;//情景名字
	public List<Command> commList;//情景里面所有的指令
	public long lastUpdateDate; // 更新时间

	public Scene() {
		super();
	}

	public Scene(int sceneId) {
		super();
		this.sceneId = sceneId;
	}
}
