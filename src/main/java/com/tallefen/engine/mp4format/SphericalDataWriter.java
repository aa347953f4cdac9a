/*
 * Stores a SphericalVideoV1 as XML in a uuid box inside a track of the moov box, then rewrites
 * moov in the file. The box tree is edited in memory, and a free box in the track shrinks to
 * absorb the growth when it is large enough. Chunk offsets are shifted when moov sits before mdat.
 * When moov changes size, the file tail is moved back by that amount before the new moov is
 * written at its old start.
 */
package com.tallefen.engine.mp4format;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.FreeBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.util.Path;
import com.googlecode.mp4parser.util.UUIDConverter;
import com.tallefen.engine.utils.VideoHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class SphericalDataWriter {

    /**
     * getBuffer hands out the stream's internal array without copying. Only its first size() bytes
     * are valid, which is why the final write wraps exactly that range.
     */
    private static class UnsafeByteArrayOutputStream extends ByteArrayOutputStream {
        byte[] getBuffer() {
            return buf;
        }
    }

    private Serializer mSerializer;

    public SphericalDataWriter() {
        Format dataFormat = new Format("<?xml version=\"1.0\"?>");
        mSerializer = new Persister(dataFormat);
    }

    public void write(String videoFilePath, SphericalVideoV1 data) throws Exception {
        File videoFile = new File(videoFilePath);
        if (!videoFile.exists()) {
            throw new FileNotFoundException("File " + videoFilePath + " not exists");
        }
        if (!videoFile.canWrite()) {
            throw new IllegalStateException("No write permissions to file " + videoFilePath);
        }
        Writer stringWriter = new StringWriter();
        mSerializer.write(data, stringWriter);
        // Flattens the pretty-printed XML by dropping CR, LF and four-space indents, so the stored
        // payload is one line.
        String sphericalData = stringWriter.toString().replace("\n", "").replace("\r", "").replace("    ", "");

        IsoFile isoFile = new IsoFile(videoFilePath);
        boolean areOffsetsAffected = areOffsetsAffected(isoFile);

        MovieBox movieBox = isoFile.getBoxes(MovieBox.class).get(0);
        // offset ends as the byte position where moov starts, the summed sizes of the top-level
        // boxes before it. For example, a 32-byte ftyp followed by moov gives 32.
        long offset = 0;
        for (Box box : isoFile.getBoxes()) {
            if ("moov".equals(box.getType())) {
                break;
            }
            offset += box.getSize();
        }
        long prevBoxSize = movieBox.getSize();

        //Check for spherical structure
        TrackBox trackBox = movieBox.getBoxes(TrackBox.class).get(Math.min(1, movieBox.getBoxes(TrackBox.class).size() - 1));
        // trackBox is the second track when moov has two or more tracks, otherwise the first. Its
        // first free box, found depth-first, is reused; if there is none, a 128 KiB one is
        // appended.
        FreeBox freeBox = findFreeBox(trackBox);
        if (freeBox == null) {
            freeBox = new FreeBox(128 * 1024);
            trackBox.addBox(freeBox);
        }
        // Only the track's first uuid child is checked, and if one already exists it is kept
        // unchanged with no new payload stored.
        UserBox uuid = (UserBox) Path.getPath(trackBox, "uuid");
        if (uuid == null) {
            uuid = new UserBox(UUIDConverter.convert(VideoHelper.SPHERICAL_UUID));
            uuid.setData(sphericalData.getBytes("UTF-8"));
            trackBox.addBox(uuid);
        }
        long diff = movieBox.getSize() - prevBoxSize;

        // If the free payload exceeds the growth, it is shrunk by diff so moov keeps its old size.
        // For example, a 131072-byte payload and a 600-byte uuid box give diff 600, a 130472-byte
        // payload, and diff 0 after recomputation. A newly appended free box counts in diff
        // itself, so it is never shrunk in the same call.
        if (freeBox.getData().limit() > diff) {
            freeBox.setData(ByteBuffer.allocate((int) (freeBox.getData().limit() - diff)));
            diff = movieBox.getSize() - prevBoxSize;
        }

        // Chunk offsets are absolute file positions. They move only when moov precedes mdat,
        // because opening diff bytes at moov then pushes the media data back by diff.
        if (areOffsetsAffected && diff != 0) {
            correctChunkOffsets(movieBox, diff);
        }

        UnsafeByteArrayOutputStream movData = new UnsafeByteArrayOutputStream();
        movieBox.getBox(Channels.newChannel(movData));

        isoFile.close();

        FileChannel output;
        // With diff 0 the new moov overwrites the old one byte for byte; otherwise diff bytes of
        // room are opened at offset first.
        if (diff != 0) {
            output = splitFileAndInsert(videoFile, offset, diff);
        } else {
            output = new RandomAccessFile(videoFile, "rw").getChannel();
        }


        output.position(offset);
        output.write(ByteBuffer.wrap(movData.getBuffer(), 0, movData.size()));
        output.close();
    }

    /**
     * Copies everything from pos to the end into a temp file, then writes it back from pos +
     * length. This leaves a gap at pos whose old bytes remain until overwritten, and the caller
     * must close the returned open channel. For example, pos 32, length 600 and a 5000-byte file
     * give a 5600-byte file with the old tail starting at 632.
     */
    private FileChannel splitFileAndInsert(File f, long pos, long length) throws IOException {
        FileChannel read = new RandomAccessFile(f, "r").getChannel();
        File tmp = File.createTempFile("spherical", "splitted");
        FileChannel tmpWrite = new RandomAccessFile(tmp, "rw").getChannel();
        read.position(pos);

        tmpWrite.transferFrom(read, 0, read.size() - pos);
        read.close();

        FileChannel write = new RandomAccessFile(f, "rw").getChannel();
        write.position(pos + length);

        long dataCopied = 0;
        tmpWrite.position(0);
        // transferTo may move fewer bytes than requested, so the loop resumes at dataCopied until
        // the whole temp file is written.
        while ((dataCopied += tmpWrite.transferTo(dataCopied, tmpWrite.size() - dataCopied, write)) != tmpWrite.size()) {
            System.out.println(dataCopied);
        }
        System.out.println(dataCopied);
        tmpWrite.close();
        tmp.delete();
        return write;
    }

    /**
     * Returns false for fragmented files (moov holds mvex) or when mdat comes first at top level,
     * and true when moov comes first. It throws when neither box is at top level.
     */
    private boolean areOffsetsAffected(IsoFile isoFile) {
        if (Path.getPath(isoFile, "moov[0]/mvex[0]") != null) {
            return false;
        }
        for (Box box : isoFile.getBoxes()) {
            if ("moov".equals(box.getType())) {
                return true;
            } else if ("mdat".equals(box.getType())) {
                return false;
            }
        }
        throw new RuntimeException("I need moov or mdat. Otherwise all this doesn't make sense");

    }

    /**
     * Depth-first search that returns the first FreeBox in document order and prints each visited
     * box type to standard error.
     */
    private FreeBox findFreeBox(Container c) {
        for (Box box : c.getBoxes()) {
            System.err.println(box.getType());
            if (box instanceof FreeBox) {
                return (FreeBox) box;
            } else if (box instanceof Container) {
                FreeBox freeBox = findFreeBox((Container) box);
                if (freeBox != null) {
                    return freeBox;
                }
            }
        }
        return null;
    }

    /**
     * Adjusts stco offsets, or co64 offsets only when no stco box is found, in place in the arrays
     * the boxes hold.
     */
    private void correctChunkOffsets(MovieBox movieBox, long correction) {
        List<ChunkOffsetBox> chunkOffsetBoxes = Path.getPaths((Box) movieBox, "trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
        //Handle 64 bit file
        if (chunkOffsetBoxes.isEmpty()) {
            chunkOffsetBoxes = Path.getPaths((Box) movieBox, "trak/mdia[0]/minf[0]/stbl[0]/co64[0]");
        }
        for (ChunkOffsetBox chunkOffsetBox : chunkOffsetBoxes) {
            long[] cOffsets = chunkOffsetBox.getChunkOffsets();
            // With a correction of 600, an offset of 1000 becomes 1600.
            for (int i = 0; i < cOffsets.length; i++) {
                cOffsets[i] += correction;
            }
        }
    }
}
