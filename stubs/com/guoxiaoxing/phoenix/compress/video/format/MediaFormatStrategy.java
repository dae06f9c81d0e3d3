// Stand-in for the phoenix video compressor's MediaFormatStrategy
// (com.guoxiaoxing.phoenix.compress.video.format), which no registry serves: the output formats,
// or null to keep a track as it is.
package com.guoxiaoxing.phoenix.compress.video.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {

    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
