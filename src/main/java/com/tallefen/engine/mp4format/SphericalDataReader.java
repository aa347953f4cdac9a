/*
 * Reads spherical-video metadata out of an MP4 file. The file is parsed into its box tree, and
 * every UserBox below the movie box is checked against VideoHelper.SPHERICAL_UUID. A matching
 * box's bytes are decoded as UTF-8 XML and mapped onto a SphericalVideoV1 by the Persister built
 * once in the constructor.
 */
package com.tallefen.engine.mp4format;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.util.UUIDConverter;
import com.tallefen.engine.utils.VideoHelper;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class SphericalDataReader {

    private Persister mSerializer;

    public SphericalDataReader() {
        Format dataFormat = new Format( "<?xml version=\"1.0\"?>" );
        mSerializer = new Persister( dataFormat );
    }

    /**
     * Returns null when the file is missing or unreadable, has no moov box, or holds no matching
     * box. Any exception is printed instead of thrown, and null is returned. If several boxes
     * match, the last one read wins because the loop does not stop.
     */
    public SphericalVideoV1 read(String videoFilePath) {
        SphericalVideoV1 sphericalVideo = null;
        File videoFile = new File(videoFilePath);
        if (videoFile.exists() && videoFile.canRead()) {
            // Try-with-resources closes the data source, so the IsoFile built on it must not be
            // used after this block.
            try (FileDataSourceImpl dataSource = new FileDataSourceImpl( videoFile )) {
                IsoFile isoFile = new IsoFile( dataSource );
                MovieBox movieBox = isoFile.getMovieBox();
                if (movieBox != null) {
                    List<UserBox> boxes = movieBox.getBoxes( UserBox.class, true );
                    for (UserBox box : boxes) {
                        if (UUIDConverter.convert( box.getUserType() ).equals( VideoHelper.SPHERICAL_UUID )) {
                            byte[] sphericalData = box.getData();
                            if (sphericalData != null) {
                                String xmlData = new String( sphericalData, "UTF-8" );
                                Reader stringReader = new StringReader(xmlData);
                                sphericalVideo = mSerializer.read( SphericalVideoV1.class, stringReader );
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sphericalVideo;

    }
}
