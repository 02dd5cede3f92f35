/* Stands in for x1.Studio.Core.IVideoDataCallCack of the P2P-camera SDK: what OnlineService reports to the app. */
package x1.Studio.Core;

import java.nio.ByteBuffer;

public interface IVideoDataCallCack {
	/** A decoded frame: RGB565, 2 bytes a pixel, low byte first. */
	void OnCallbackFunForDataServer(String callId, ByteBuffer buf, int width, int height, int encode, int time);

	/** An undecoded frame, in the form com.decoder.util.DecH264 reads. */
	void OnCallbackFunForUnDecodeDataServer(String callId, byte[] buf, int width, int height, int encode, int time);

	/** One camera found by a LAN search. */
	void OnCallbackFunForLanDate(String devid, String videoType, int hkid, int channel, int stats, String audioType);

	void OnCallbackFunForComData(int type, int result, int attachValueBufSize, String attachValueBuf);

	void OnCallbackFunForGetItem(byte[] data, int result);

	/** The video data server is up (1). */
	void OnCallbackFunForRegionMonServer(int flag);
}
