/* Stands in for x1.Studio.Core.UI.DevInfo of the P2P-camera SDK: what a LAN search says about one camera. */
package x1.Studio.Core.UI;

public class DevInfo {
	private String devid, videoType, audioType;
	private int hkid, channal, stats;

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
		return channal;
	}

	public void setChannal(int channal) {
		this.channal = channal;
	}

	public void setStats(int stats) {
		this.stats = stats;
	}

	public void setAudioType(String audioType) {
		this.audioType = audioType;
	}
}
