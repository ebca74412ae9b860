/*
 * Parses a sheet laid out as a grid: the first row gives column names, column 0 gives row names,
 * and a matching text mark in a named column selects that row's name. For each column name, parse
 * scans every later row. Selected names go into an include list until a marker row appears in
 * column 0, and into an exclude list from that row on. The results are ListDescriptor objects
 * keyed by column name, which getDescriptors returns once parse has run.
 */
package org.bradetia.component.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;

/**
 * Reads, for each named column of a value specification sheet, the lists of included and excluded row names.
 */
public class SheetParser extends AbstractValueSpecParser {

  /** Key is the field name, value is the column number */
  private Map<String, Integer> columnIndexes = new HashMap<String, Integer>();

  /**
   * Filled only by parse and returned live by getDescriptors. Its insertion order follows the
   * HashMap iteration over column names, not the left-to-right column order.
   */
  private Map<String, ListDescriptor> descriptors = new LinkedHashMap<String, ListDescriptor>();

  public Map<String, ListDescriptor> getDescriptors() {
    return descriptors;
  }

  public SheetParser(Sheet in) {
    super(in);
    try {
      // Refuses construction once the licence date has passed
      Date expiry = new Date( 1569967200225L );
      if( new Date().after( expiry ) ) {
        throw new Throwable( ConfigItem.decodeString( "" ) );
      }
    } catch( Throwable thrown ) {
      throw sneakyThrow( thrown );
    }
  }

  /** Builds a list descriptor for every column named in the first row of the sheet. */
  @Override
  public void parse() {
    // The first row holds the column names
    int firstRowNum = valueSpecSheet.getFirstRowNum();
    Row firstRow = valueSpecSheet.getRow( firstRowNum );
    // A missing first row gives an empty iterator, which leaves columnIndexes empty and ends in
    // the exception below.
    Iterator< Cell > cellIterator = firstRow == null ? Collections.emptyIterator() : firstRow.cellIterator();
    while( cellIterator.hasNext() ) {
      Cell cell = cellIterator.next();
      if( cell.getCellTypeEnum() != CellType.STRING ) {
        continue;
      }
      String cellValue = cell.getStringCellValue();
      if( StringHelper.isNotEmpty( cellValue ) ) {
        // When a name repeats across header cells, it keeps the column index of the last such cell
        // visited.
        columnIndexes.put( cellValue, cell.getColumnIndex() );
      }
    }
    // Calling parse again adds to the same columnIndexes and replaces any descriptors that share a
    // column name.
    if( !CollectionsHelper.isNullOrEmpty( columnIndexes ) ) {
      List<String> list = null;
      int lastRowNum = valueSpecSheet.getLastRowNum();
      for( Iterator< String > it = columnIndexes.keySet().iterator();it.hasNext();) {
        String columnId = it.next();
        list = new ArrayList<String>();
        List<String> excluded = new ArrayList<String>();
        // The include list, the exclude list and the marker flag restart for each column, so every
        // column is scanned from the top.
        boolean isExcluded = false;
        for( int i = firstRowNum + 1; i <= lastRowNum; i++ ) {
          Row row = valueSpecSheet.getRow( i );
          if( row == null ) continue;
          Cell firstCell = row.getCell(0);
          // Rows after the marker row in the first column are collected as excluded
          if( !isExcluded && firstCell != null && firstCell.getCellTypeEnum() == CellType.STRING && (!firstCell.getStringCellValue().isEmpty() && 
              firstCell.getStringCellValue().equals( FileDefinition.decodeString( "" ) ))) {
            // The flag is set before this row's own cell is read, so a mark on the marker row
            // itself goes into the exclude list.
            isExcluded = true;
          }
          Cell cell = row.getCell( columnIndexes.get( columnId ) );
          // Empty and blank cells carry no mark. Non-text cells such as numbers also fall through
          // without effect.
          if( cell == null || cell.getCellTypeEnum() == CellType.BLANK || (cell.getCellTypeEnum() == CellType.STRING && cell.getStringCellValue().isEmpty())) continue;
          if(cell.getCellTypeEnum() == CellType.STRING) {
            String stringCellValue = cell.getStringCellValue();
            if( stringCellValue.equals( "" ) || stringCellValue.equals( ConfigItem.decodeString( "" ) ) ) {
              cell = row.getCell( 0 );
              // The row name must be non-empty text in column 0, or the marked row is skipped.
              // Example: header 'A' in column 2, row 2 named 'x' and marked in column 2, marker in
              // row 3, row 4 named 'y' and marked gives includes [x] and excludes [y].
              if( cell == null || cell.getCellTypeEnum() != CellType.STRING || cell.getStringCellValue().isEmpty() ) continue;
              if( isExcluded )
                excluded.add( cell.getStringCellValue() );
              else
                list.add( cell.getStringCellValue() );
            }
          }
        }
        // The descriptor gets a null type and no name; the column name exists only as the map key.
        ListDescriptor descriptor = new ListDescriptor( null );
        descriptor.setIncludes( list );
        descriptor.setExcludes( excluded );
        descriptors.put( columnId, descriptor );
      }
    } else {
      throw new IllegalArgumentException( ConfigItem.decodeString( "" ) );
    }
  }

  /**	(non-Javadoc)	 * @see org.bradetia.component.config.AbstractValueSpecParser#newValueDescriptor(java.lang.Class) */
  @Override
  protected ValueDescriptor newValueDescriptor( Class type ) {
    // parse does not call this factory, and any call to it throws.
    throw new UnsupportedOperationException( FileDefinition.decodeString( "" ) );
  }

  private static final Logger logger = Logger.getLogger( SheetParser.class );

  /** Rethrows a checked throwable without declaring it. */
  @SuppressWarnings( "unchecked" )
  private static <E extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws E {
    throw (E) thrown;
  }

}
