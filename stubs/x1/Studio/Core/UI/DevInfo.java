/* Stands in for x1.Studio.Core.UI.DevInfo of the P2P-camera SDK: what a LAN search says about one camera. */
package x1.Studio.Core.UI;

public class DevInfo {
	private String devid, videoType, audioType;
	private int hkid, channel, stats;

	public String getDevid() {
		return devid;
	}

	public void setDevid(String devid) {
		this.devid = devid;
	}

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}

	public int getHkid() {
		return hkid;
	}

	public void setHkid(int hkid) {
		this.hkid = hkid;
	}

	public int getChannal() {
		return channel;
	}

	public void setChannal(int channel) {
		this.channel = channel;
	}

	public void setStats(int stats) {
		this.stats = stats;
	}

	public void setAudioType(String audioType) {
		this.audioType = audioType;
	}
}
