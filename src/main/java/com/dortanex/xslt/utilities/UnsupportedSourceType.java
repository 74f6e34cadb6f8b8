package com.dortanex.xslt.utilities;

import javax.xml.transform.Source;

/**
 * This is the equivalent of UnsupportedEncodingException - it is only useful to the
 * programmer when they are calling methods in which their parameter is a Source as
 * we do not expect them to wrap the separate Source implementations up themselves.
 *
 * <p>It is however quite useful to have methods that deal with these types of
 * Source so this exception allows us to raise an issue when an unknown type is received.
 */
public class UnsupportedSourceType extends Exception {
    private Class<? extends Source> unsupportedType;
    private Class<? extends Source>[] supportedTypes;

    /**
     * _unsupported must be non-null, since its name goes into the message; the supported types are
     * listed there in the order given, and the array is kept by reference.
     */
    public UnsupportedSourceType(final Class<? extends Source> _unsupported, final Class<? extends Source>... _supported) {
        super("Unsupported Source type: " + (_unsupported).getName() + " (supported =" + render(_supported) + ")");
        supportedTypes = _supported;
    }

    private static String render(final Class<? extends Source>[] supportedTypes) {
        String s = "";
        for(final Class c : supportedTypes) s += (s.isEmpty() ? "" : ", ") + c.getName();
        return s;
    }
}
