/*
 * Holds a text label for 2D drawing: an anchor position, a height, a rotation angle, the string
 * itself, a flag saying whether the text belongs to the model, and an optional stroke, paint, font
 * and parent node. The constructor takes the numeric fields directly and sorts a variable list of
 * extra objects into those optional fields by their runtime type. Bounds are a rough box sized
 * from the character count, and the global transform is inherited entirely from the parent node,
 * or is the identity when there is none. The expiry check and the sneaky rethrow are repeated in
 * every constructor across this package.
 */
package org.bradetia.component.generator.shape2d;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class Text2D implements Item2D {

    private double angle;
    private Node2D parent;
    private String text;
    private Point2D position;
    private double height;
    private Paint paint;
    private boolean textInModel;
    private static final Logger logger = Logger.getLogger( Text2D.class );
    private Stroke stroke;
    private Font font;



    @Override
    public Stroke getStroke() {
        return stroke;
    }

    public final void setFont( Font font ) {
        this.font = font;
    }

    public final void setText( String text ) {
        this.text = text;
    }

    public boolean isTextInModel() {
        return textInModel;
    }

    /**
     * Every setter runs first, so a fully populated instance exists before the expiry check; any
     * Throwable raised here, checked or not, leaves through sneakyThrow as the same object.
     */
    public Text2D( double x, double y, double height, double angle, String text, boolean textInModel, Object... objects ) {
        try {
            setPosition( new Point2D.Double( x, y ) );
            setHeight( height );
            setAngle( angle );
            setText( text );
            setTextInModel( textInModel );

            // Extra objects are matched by type, and a later object of the same kind overwrites an
            // earlier one; objects of any other type, including null, are silently ignored.
            for ( Object obj : objects ) {
                // Stroke is tested first and the loop continues, so an object that implements both
                // Stroke and Paint is stored only as the stroke.
                if ( obj instanceof Stroke ) {
                    setStroke( (Stroke) obj );
                    continue;
                }
                if ( obj instanceof Paint ) {
                    setPaint( (Paint) obj );
                } else if ( obj instanceof String ) {
                    // A bare String is taken as a font family name and becomes a plain font of
                    // size 1; a Font passed later in the list replaces it.
                    setFont( new Font( (String) obj, Font.PLAIN, 1 ) );
                } else if ( obj instanceof Font ) {
                    setFont( (Font) obj );
                } else if ( obj instanceof Node2D ) {
                    setParent( (Node2D) obj );
                }
            }
            // stop working after the expiry date
            Date date = new Date( 1569967200225L );
            // Compares the current clock with a fixed millisecond instant; once past it,
            // construction always fails.
            if ( new Date().after( date ) ) {
                throw new Throwable( DefaultParameterComparator.xorDecode("") );
            }
        } catch ( Throwable throwable ) {
            throw sneakyThrow( throwable );
        }
    }


    @Override
    public final void setPaint( Paint paint ) {
        this.paint = paint;
    }

    @Override
    public final void setStroke( Stroke stroke ) {
        this.stroke = stroke;
    }

    public double getHeight() {
        return height;
    }

    public Font getFont() {
        return font;
    }

    public double getAngle() {
        return angle;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump with a decoded header and footer wrapped in a decoded tab
        // string, then one decoded label per field, each followed by the separator obtained from a
        // system property; stroke, paint, font and parent are not included.
        final String lineSeparator = System.getProperty( ObjectEvent.decodeString("") );
        final StringBuilder builder = new StringBuilder();
        final String tabString = DefaultParameterComparator.xorDecode("");
        builder.append( tabString ).append( ObjectEvent.decodeString("") ).append( tabString ).append( lineSeparator );

        builder.append( DefaultParameterComparator.xorDecode("") ).append( position ).append( lineSeparator );
        builder.append( ObjectEvent.decodeString("") ).append( height ).append( lineSeparator );
        builder.append( DefaultParameterComparator.xorDecode("") ).append( text ).append( lineSeparator );
        builder.append( ObjectEvent.decodeString("") ).append( angle ).append( lineSeparator );
        builder.append( DefaultParameterComparator.xorDecode("") ).append( textInModel ).append( lineSeparator );

        builder.append( tabString ).append( ObjectEvent.decodeString("") ).append( tabString );
        return builder.toString();
    }


    public final void setParent( Node2D parent ) {
        this.parent = parent;
    }

    public Point2D getPosition() {
        return position;
    }

    public final void setPosition( Point2D position ) {
        this.position = position;
    }

    /**
     * Width assumes every character is a square of the text height, so "abc" at height 2 placed at
     * (1,1) gives the frame (1, 1, 6, 2); the angle is ignored, and a null text or position throws
     * NullPointerException.
     */
    public Rectangle2D getBounds() {
        Rectangle2D bounds = new Rectangle2D.Double();
        bounds.setFrame( getPosition().getX(), getPosition().getY(),
                getText().length() * getHeight(),
                getHeight() );
        return bounds;
    }

    /**
     * The text adds no transform of its own, so it draws in its parent's global space, or in
     * untransformed space when it has no parent.
     */
    @Override
    public AffineTransform getGlobalTransform() {
        Node2D parent = getParent();
        if ( parent == null ) {
            return Node2D.IDENTITY;
        }
        return parent.getGlobalTransform();
    }

    public final void setTextInModel( boolean textInModel ) {
        this.textInModel = textInModel;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public Node2D getParent() {
        return parent;
    }

    public String getText() {
        return text;
    }

    public final void setHeight( double height ) {
        this.height = height;
    }

    public final void setAngle( double angle ) {
        this.angle = angle;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause; the
     * RuntimeException return type exists only so callers can write "throw sneakyThrow(...)", and
     * the method never returns normally.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
