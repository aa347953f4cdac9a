/*
 * Decoder for audio tracks: passes the codec to Decoder with the AUDIO type and returns the output
 * format that Decoder holds.
 */
package org.m4m.domain;

public class AudioDecoder  extends Decoder {
    public AudioDecoder(IMediaCodec mediaCodec)
    {
        super(mediaCodec, MediaFormatType.AUDIO);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public MediaFormat getOutputMediaFormat() {
        return outputMediaFormat;
    }

}
