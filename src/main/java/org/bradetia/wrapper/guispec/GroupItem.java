package org.bradetia.wrapper.guispec;

import java.util.Objects;

import javax.swing.JLabel;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Superclass for all items within a group
 *
 */
public class GroupItem {
	public static final int FULL_WIDTH = Integer.MAX_VALUE;

	/**
	 * New items start unmodified, whereas a new Group starts modified.
	 */
	private boolean modified;

	public GroupItem() {
		visible = true;
	}

	@XmlTransient
	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * updates the modified flag only by adding the new boolean flag to the old flag
	 */
	protected void updateModified(boolean modified) {
		// The flag can only be raised here. Restoring an earlier value leaves it true until
		// setModified(false) is called.
		this.modified |= modified;
	}

	/**
	 * column to display the item:
	 * outside left, inside left, middle, inside right, outside right
	 *
	 */
	public static enum ColumnPos {left, center_left, center, center_right, right};

	/**
	 * alignment within a grid cell
	 *
	 * horizontal alignment left, center, right
	 */
	public static enum HAlignment {
		left, center, right;

		public int toSwingConstant() {
			switch (this) {
			case left:
				return JLabel.LEFT;
			case center:
				return JLabel.CENTER;
			case right:
				return JLabel.RIGHT;
			}
			// The compiler does not treat an enum switch as exhaustive, so code is needed after
			// it. This line is reached only if a constant is added without a matching case.
			throw new IllegalStateException("unknown h-alignment " + this);
		}
	};
	/**
	 * vertical alignment top, center, bottom
	 */
	public static enum VAlignment {
		top, center, bottom;

		public int toSwingConstant() {
			switch (this) {
			case top:
				return JLabel.TOP;
			case center:
				return JLabel.CENTER;
			case bottom:
				return JLabel.BOTTOM;
			}
			throw new IllegalStateException("unknown v-alignment " + this);
		}
	};

	private boolean visible;
	/**
	 * item is visible, default {@code true}
	 */
	@XmlAttribute
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		updateModified(this.visible != visible);
		this.visible = visible;
	}
	/**
	 * The fluent setters cast this to the caller's expected type without a check. Assigning the
	 * result to an unrelated GroupItem subtype throws ClassCastException at the call site.
	 */
	public <T extends GroupItem>T visible(boolean visible) {
		setVisible(visible);
		return (T)this;
	}


	private ColumnPos column;
	/**
	 * column for the item from {@link Group#getColumns()}, default is left
	 */
	@XmlAttribute
	public ColumnPos getColumn() {
		// An unset column reads as left, which is also how Group.getColumns counts it.
		return column == null ? ColumnPos.left : column;
	}
	public void setColumn(ColumnPos column) {
		updateModified(this.column != column);
		this.column = column;
	}
	public <T extends GroupItem>T column(ColumnPos column) {
		setColumn(column);
		return (T)this;
	}

	private int columnWidth = 1;
	/**
	 * width of a column, default 1
	 */
	@XmlAttribute
	public int getColumnWidth() {
		return columnWidth;
	}
	public void setColumnWidth(int columnWidth) {
		updateModified(this.columnWidth != columnWidth);
		this.columnWidth = columnWidth;
	}
	public <T extends GroupItem>T columnWidth(int columnWidth) {
		setColumnWidth(columnWidth);
		return (T)this;
	}

	private double columnWeight = 0.0;
	/**
	 * the default value is 0.0
	 */
	@XmlAttribute
	public double getColumnWeight() {
		return columnWeight;
	}
	public void setColumnWeight(double columnWeight) {
		updateModified(this.columnWeight != columnWeight);
		this.columnWeight = columnWeight;
	}
	public <T extends GroupItem>T columnWeight(double columnWeight) {
		setColumnWeight(columnWeight);
		return (T)this;
	}

	private String sameRow;
	/**
	 * If a cell who's position was generated automatically is just created before, the same row index of this cell
	 * is used if the predecessor has the same id as this value of this cell.
	 * Vice versa if the value of this cell equals the id of the predecessor.
	 */
	@XmlAttribute
	public String getSameRow() {
		return sameRow;
	}
	public void setSameRow(String sameRow) {
		updateModified(!Objects.equals(this.sameRow, sameRow));
		this.sameRow = sameRow;
	}
	public <T extends GroupItem>T sameRow(String sameRow) {
		setSameRow(sameRow);
		return (T)this;
	}

	/**
	 * adds the group item to the given group and returns {@code this}
	 * Fluent interface.
	 * @param group
	 * @return
	 */
	public <T extends GroupItem>T addTo(Group group) {
		// Appends at the end of the group's items and marks the group modified. A null group
		// throws NullPointerException.
		group.addItem(this);
		return (T)this;
	}

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String G(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeMessage(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeString(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decodeText(Object encoded) {
        return (String) encoded;
    }

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decryptString(Object encoded) {
        return (String) encoded;
    }
}
