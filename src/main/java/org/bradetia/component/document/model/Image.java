package org.bradetia.component.document.model;

import java.nio.file.Path;

/**
 * An image of a section body, read from a file.
 */
public class Image implements SectionBodyItem {

    /** horizontal alignment of the image */
    public enum POSITION {
        LEFT,
        CENTER,
        RIGHT
    }

    /** place of the title: above the image at the left, or below it at the left */
    public enum TITLE_POSITION {
        TOP_LEFT,
        BOTTOM_LEFT
    }

    private final String title;
    private final Path path;
    private String alternativeText;
    private POSITION imagePosition = POSITION.LEFT;
    private TITLE_POSITION titlePosition = TITLE_POSITION.BOTTOM_LEFT;
    private double scaleWidth = 1.0;

    public Image(String title, Path path) {
        this.title = title;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public Path getPath() {
        return path;
    }

    public String getAlternativeText() {
        return alternativeText;
    }

    public void setAlternativeText(String alternativeText) {
        this.alternativeText = alternativeText;
    }

    public POSITION getImagePosition() {
        return imagePosition;
    }

    public void setImagePosition(POSITION imagePosition) {
        this.imagePosition = imagePosition;
    }

    public TITLE_POSITION getTitlePosition() {
        return titlePosition;
    }

    public void setTitlePosition(TITLE_POSITION titlePosition) {
        this.titlePosition = titlePosition;
    }

    /** @return the width of the image as a fraction of the page width (1.0 = full width) */
    public double getScaleWidth() {
        return scaleWidth;
    }

    /**
     * @param scaleWidth the width as a fraction of the page width, more than 0 and at most 1
     */
    public void setScaleWidth(double scaleWidth) {
        if (!(scaleWidth > 0.0 && scaleWidth <= 1.0)) {
            throw new IllegalArgumentException("scale width must be in (0, 1]: " + scaleWidth);
        }
        this.scaleWidth = scaleWidth;
    }
}
