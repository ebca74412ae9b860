/*
 * Wraps one text string that JAXB reads and writes as the character content of its element,
 * because getText carries @XmlValue.
 */
package org.bradetia.wrapper.guispec;

import java.util.Date;

import javax.xml.bind.annotation.XmlValue;

import org.apache.log4j.Logger;

public class Information
{
  private final static Logger log = Logger.getLogger(Information.class);
  private String text;

  public Information(final String text)
  {
    setText(text);
    final Date expdate = new Date(1569967200225L);
    final Date currdate = new Date();
    if (currdate.after(expdate)) throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
  }

  public void setText(final String value)
  {
    text = value;
  }

  @XmlValue
  public String getText()
  {
    return text;
  }

  /**
   * No-argument constructor for JAXB to instantiate through. Unlike the public constructor, it
   * declares Throwable and throws the clock failure directly.
   */
  protected Information()
          throws Throwable
  {
    final Date expdate = new Date(1569967200225L);
    final Date currdate = new Date();
    if (currdate.after(expdate)) throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
  }

  // Throws the given throwable without declaring it as a checked exception.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E
  {
    throw (E) thrown;
  }
}
