/*
 * Checks that spherical metadata written into an MP4 is read back intact and that writing it
 * leaves the sample data reachable. Each test works on its own copy of the bundled flat.mp4 in a
 * temporary folder, so the resource itself is never rewritten. The writer and the reader both take
 * the file path, and the reader parses whatever the writer left at that path. Two tests compare
 * the first video sample's bytes before and after a write: once with the file's own chunk offsets,
 * and once after every sample table's offsets have been rebuilt as 64-bit entries.
 */
package com.tallefen.engine.mp4format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffset64BitBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SphericalDataTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * newFile has already created an empty flat.mp4, so the copy needs REPLACE_EXISTING; without
     * it Files.copy would fail because the file exists.
     */
    private File copyOfFlatVideo() throws Exception {
        File file = mFolder.newFile("flat.mp4");
        try (InputStream in = getClass().getResourceAsStream("/media/flat.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void writtenMetadataIsReadBack() throws Exception {
        File video = copyOfFlatVideo();
        // A flat video has no spherical data, so the reader returns null until something has been
        // written.
        assertNull(new SphericalDataReader().read(video.getPath()));

        // The three angles are all different and one is negative, so a swapped field or a lost
        // sign fails an assertion.
        SphericalVideoV1 data = new SphericalVideoV1().setSpherical(true).setStitched(true)
                .setInitialViewHeadingDegrees(90).setInitialPitchDegrees(-10).setInitialViewRollDegrees(5);
        new SphericalDataWriter().write(video.getPath(), data);

        SphericalVideoV1 read = new SphericalDataReader().read(video.getPath());
        assertTrue(read.isSpherical());
        // The projection type is never set on the written object, yet it reads back as
        // equirectangular.
        assertEquals("equirectangular", read.getProjectionType());
        assertEquals(90, read.getInitialViewHeadingDegrees());
        assertEquals(-10, read.getInitialPitchDegrees());
        assertEquals(5, read.getInitialViewRollDegrees());
        // Whole-object equality also covers the stitched flag and any field not asserted one by
        // one above.
        assertEquals(data, read);
    }

    @Test
    public void mediaDataIsStillFoundAfterTheMoovBoxGrows() throws Exception {
        File video = copyOfFlatVideo();
        // The sample is captured before the write so it can be compared with what the same chunk
        // offsets locate after the write.
        ByteBuffer before = firstVideoSample(video);
        new SphericalDataWriter().write(video.getPath(), new SphericalVideoV1().setSpherical(true));
        assertEquals(before, firstVideoSample(video));
    }

    @Test
    public void mediaDataIsStillFoundAfterTheMoovBoxGrowsInAFileWith64BitOffsets() throws Exception {
        File video = copyOfFlatVideoWith64BitOffsets();
        ByteBuffer before = firstVideoSample(video);
        new SphericalDataWriter().write(video.getPath(), new SphericalVideoV1().setSpherical(true));
        assertEquals(before, firstVideoSample(video));
    }

    /** flat.mp4 with each track's stco box made a co64 box, its offsets moved by moov's growth. */
    private File copyOfFlatVideoWith64BitOffsets() throws Exception {
        File file = mFolder.newFile("flat64.mp4");
        try (IsoFile isoFile = new IsoFile(copyOfFlatVideo().getPath());
             FileOutputStream out = new FileOutputStream(file)) {
            // Collects the sample table of every track in the movie box.
            List<SampleTableBox> tables = Path.getPaths((Box) isoFile.getMovieBox(), "trak/mdia/minf/stbl");
            // Each chunk offset grows from 4 bytes to 8 when stco becomes co64, so moov grows by 4
            // bytes per offset across all tracks. For example, tracks with 10 and 3 chunks give a
            // growth of 52.
            long growth = 0;
            for (SampleTableBox table : tables) {
                growth += 4 * table.getChunkOffsetBox().getChunkOffsets().length;
            }
            for (SampleTableBox table : tables) {
                // The clone keeps the edits in a separate array, not in the array that the stco
                // box handed back.
                long[] offsets = table.getChunkOffsetBox().getChunkOffsets().clone();
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] += growth;
                }
                ChunkOffset64BitBox co64 = new ChunkOffset64BitBox();
                co64.setChunkOffsets(offsets);
                List<Box> boxes = new ArrayList<>(table.getBoxes());
                // The co64 box takes stco's index, so the other children of stbl keep their order.
                boxes.set(boxes.indexOf(table.getChunkOffsetBox()), co64);
                table.setBoxes(boxes);
            }
            // Writes the rebuilt container to flat64.mp4; the copied flat.mp4 stays as it was.
            isoFile.writeContainer(out.getChannel());
        }
        return file;
    }

    private static ByteBuffer firstVideoSample(File video) throws Exception {
        Movie movie = MovieCreator.build(video.getPath());
        ByteBuffer sample = movie.getTracks().get(0).getSamples().get(0).asByteBuffer();
        // Copies the sample into a heap buffer and flips it, so position is 0 and limit is the
        // sample length. ByteBuffer.equals compares the remaining bytes, so the later comparison
        // is by content.
        ByteBuffer copy = ByteBuffer.allocate(sample.remaining()).put(sample);
        copy.flip();
        return copy;
    }

    @Test(expected = FileNotFoundException.class)
    public void writingAMissingFileFails() throws Exception {
        // The file is never created, so the writer has nothing to open.
        new SphericalDataWriter().write(new File(mFolder.getRoot(), "none.mp4").getPath(), new SphericalVideoV1());
    }
}
