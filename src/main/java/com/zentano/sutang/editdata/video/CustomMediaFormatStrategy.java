/*
 * Tells the video compressor which output formats to encode. Videos whose shorter side is at least
 * 1080 pixels are re-encoded as AVC at half width and half height with the configured bitrate.
 * Smaller videos get null, which the log line reports as pass-through. Audio gets an AAC-LC format
 * only when both an audio bitrate and a channel count were given, and null otherwise. The
 * constructors chain into the three-argument one, defaulting to 1,000,000 bps video and the as-is
 * audio markers.
 */
package com.zentano.sutang.editdata.video;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.guoxiaoxing.phoenix.compress.video.format.MediaFormatStrategy;
import com.zentano.pclogger.Logger;

public class CustomMediaFormatStrategy implements MediaFormatStrategy {

  private static final String TAG = "720pFormatStrategy";

  private static final int DEFAULT_VIDEO_BITRATE = 1000 * 1000;
  private static final int LONGER_LENGTH = 1920;
  private static final int SHORTER_LENGTH = 1080;

  /**
   * Marker values meaning the source audio is kept rather than re-encoded.
   */
  public static final int AUDIO_BITRATE_AS_IS = -1;
  public static final int AUDIO_CHANNELS_AS_IS = -1;

  private final int mVideoBitrate;
  private final int mAudioBitrate;
  private final int mAudioChannels;

  public CustomMediaFormatStrategy() {
    this(DEFAULT_VIDEO_BITRATE);
  }

  public CustomMediaFormatStrategy(int videoBitrate) {
    this(videoBitrate, AUDIO_BITRATE_AS_IS, AUDIO_CHANNELS_AS_IS);
  }

  public CustomMediaFormatStrategy(int videoBitrate, int audioBitrate, int audioChannels) {
    mVideoBitrate = videoBitrate;
    mAudioBitrate = audioBitrate;
    mAudioChannels = audioChannels;
  }

  @Override
  public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
    int hwidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
    int hheight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
    // priwidth ends as the smaller side, so portrait and landscape are judged alike: 1080x1920 and
    // 1920x1080 both give 1080.
    int priwidth = hwidth;
    if (hwidth >= hheight) {
      priwidth = hheight;
    }

    // Each side is halved with integer division, so 1920x1080 becomes 960x540 and an odd 1081
    // becomes 540.
    int outWidth = hwidth/2;
    int outHeight = hheight/2;
    Logger.i(TAG+" createVideoOutputFormat outWidth = "+outWidth+"   outHeight = "+outHeight+"  width = "+hwidth+"    height = "+hheight);

    // A 720x1280 input has a shorter side of 720, so it returns null here and no output format is
    // built.
    if (priwidth < SHORTER_LENGTH) {
      Logger.d(TAG+"  This video is less or equal to 1080p, pass-through. (" + hwidth + "x" + hheight+ ")");
      return null;
    }

    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth,
        outHeight);
    format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
    // Fixed 30 fps, a key frame every 3 seconds, and surface input as the color format.
    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    return format;
  }

  @Override
  public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
    // Either marker on its own is enough to skip audio re-encoding.
    if (mAudioBitrate == AUDIO_BITRATE_AS_IS || mAudioChannels == AUDIO_CHANNELS_AS_IS) return null;

    // Use original sample rate.
    final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
        inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioChannels);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
    return format;
  }
}
