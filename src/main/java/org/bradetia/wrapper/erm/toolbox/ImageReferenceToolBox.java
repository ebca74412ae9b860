/*
 * Reads image references. getExposureTime prefers the ISO timestamp stored in the reference's
 * metadata and, only when that is absent, reads the EXIF original capture date from the JPEG bytes
 * of the content blob with Sanselan. getImage wraps the blob bytes in a Swing ImageIcon. Both
 * methods are static and need a non-null reference.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.bradetia.binding.erm.Blob;
import org.bradetia.binding.erm.ImageMetaData;
import org.bradetia.binding.erm.ImageReference;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.util.DateHelper;
import org.bradetia.util.TimeStamp;

public class ImageReferenceToolBox extends DocumentReferenceToolBox {

private static final Logger LOGGER = Logger.getLogger(ImageReferenceToolBox.class);
    
    /**
     * Construction throws a Throwable once the system clock is past a fixed instant.
     */
    public ImageReferenceToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date))  {
            throw new Throwable(ObjectFactory.decodeText(""));

        }
    }
	
	public static TimeStamp getExposureTime(ImageReference imageReference) {
		TimeStamp exifOrImageExp = null;
		String imgDate = null;
		// A null reference fails at once with NullPointerException. Null metadata or a null
		// timestamp leaves the result null, which leads to the EXIF fallback.
		ImageMetaData metaData = Objects.requireNonNull(imageReference, ObjectFactory.decodeText("")).getMetaData();
		exifOrImageExp = Optional.ofNullable(metaData).map(ImageMetaData::getTimeStamp)
						.map(s -> {
							try {
								return DateHelper.parseIsoHiResDate(s);
							} catch (ParseException e) {
								// A timestamp that is present but cannot be parsed is not treated
								// as missing: it raises IllegalArgumentException, and the EXIF
								// fallback is not tried.
								throw new IllegalArgumentException(ObjectFactory.decodeText("") + s, e);
							}
						}) 
						.orElse(null);

		if (exifOrImageExp == null) {
			// fall back to the EXIF original date of the image content
			Blob content = imageReference.getContent();

			byte[] imageInByte =  Optional.ofNullable(content)
					.map(Blob::getData)
					.orElse(null);

			try {
				// Only JPEG metadata is searched for the original date tag, so other formats leave
				// the result null. Read and parse failures are caught below and also leave the
				// result null.
				IImageMetadata meta = Sanselan.getMetadata(imageInByte);
				TiffField originalDate = meta instanceof JpegImageMetadata
						? ((JpegImageMetadata) meta).findEXIFValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL) : null;
				if (originalDate != null) {
					imgDate = originalDate.getStringValue().trim();

					// The EXIF value is split into two parts, the separators in the first part are
					// rewritten, and the two parts are rejoined and then parsed with a single
					// pattern.
					String[] imageDate = imgDate.split(ObjectFactory.decodeText(""));
					imageDate[0] = imageDate[0].replace(ObjectFactory.decodeText(""), ObjectFactory.decodeText(""));

					StringBuilder imgInDate = (new StringBuilder()).insert(0, imageDate[0]).append(ObjectFactory.decodeText("")).append(imageDate[1]);
					LOGGER.info((new StringBuilder()).insert(0, ObjectFactory.decodeText("")).append(imgInDate).toString());
					Date convertDate = DateUtils.parseDate(imgInDate.toString(), new String[] { ObjectFactory.decodeText("") });
					exifOrImageExp = new TimeStamp(convertDate);
				}

			} catch (ImageReadException | IOException | ParseException e) {
			} 

		}

		return exifOrImageExp;
	}

	/**
	 * Returns null when the content blob or its data is null; otherwise the ImageIcon is built
	 * from the raw bytes.
	 */
	public static ImageIcon getImage(ImageReference imageReference) {

		Blob img_data = Objects.requireNonNull(imageReference, ObjectFactory.decodeText("")).getContent();
		return Optional.ofNullable(img_data).map(Blob::getData)
				.map(ImageIcon::new)
				.orElse(null);

	}
	
	
}
