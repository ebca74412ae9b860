package org.bradetia.wrapper.utils;

import java.util.Comparator;
import java.util.Date;

import org.bradetia.component.formula.DefaultParameter;

/**
 * This class compares (per default) the names of two DefaultParameter objects
 * 
 */
public class DefaultParameterComparator
implements Comparator<DefaultParameter>
{
	public static String xorDecode(Object obj) {
		String str = (String) obj;
		int k1=(4<<3)^3,k2=((2^5)<<3)^4,i;
		char []ch=new char[str.length()];
		for(i=str.length()-1;i>=0;i--){
			// Change bits of alternate characters, counted from the end
			if((str.length()-1-i)%2==0) {
				ch[i]=(char)(str.charAt(i)^k2);
			}else {
				ch[i]=(char)(str.charAt(i)^k1);
			}
		}
		return new String(ch);
	}

	public DefaultParameterComparator() {
		// License expiry check
		Date expiryDate = new Date(1569967200225L);
		if (new Date().after(expiryDate)) {
			throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
		}
	}

	@Override
	public int compare(DefaultParameter param0, DefaultParameter param1) {
		// the same order as the stochastical parameter sorter: by name, unnamed last
		return BY_NAME.compare(param0, param1);
	}

	private static final StochasticalParameterSorter BY_NAME = new StochasticalParameterSorter();

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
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
}
