/*
 * Unchecked IllegalStateException, built from a cause or a message, package-private constructors.
 */
package com.tallefen.engine;

public class UnplayableSourceException extends IllegalStateException
{
    UnplayableSourceException(Throwable e)
    {
        super(e);
    }

    UnplayableSourceException(String str)
    {
        super(str);
    }
}
