// Stands in for Media for Mobile (org.m4m, no registry serves it): a decoder around a configured
// codec, for one kind of stream.
package org.m4m.domain;

public class Decoder {
    protected final IMediaCodec mediaCodec;
    protected final MediaFormatType mediaFormatType;
    /**
     * The codec's output format when this decoder was made.
     */
    protected MediaFormat outputMediaFormat;

    public Decoder(IMediaCodec mediaCodec, MediaFormatType mediaFormatType) {
        this.mediaCodec = mediaCodec;
        this.mediaFormatType = mediaFormatType;
        outputMediaFormat = mediaCodec.getOutputFormat();
    }

    public void stop() {
        mediaCodec.stop();
    }

    /**
     * Asks the codec for its current output format.
     */
    public MediaFormat getOutputMediaFormat() {
        return mediaCodec.getOutputFormat();
    }
}
