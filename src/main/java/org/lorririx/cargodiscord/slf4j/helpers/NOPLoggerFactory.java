package org.lorririx.cargodiscord.slf4j.helpers;

import org.lorririx.cargodiscord.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * NOPLoggerFactory is an trival implementation of {@link org.lorririx.cargodiscord.slf4j.ILoggerFactory}
 * which always returns the unique instance of NOPLogger.
 */
public class NOPLoggerFactory implements ILoggerFactory {

    public NOPLoggerFactory() {

    }

    /* (non-Javadoc)
     * @see org.lorririx.cargodiscord.slf4j.ILoggerFactory#getLogger(java.lang.String)
     */
    public Logger getLogger(String name) {
        return NOPLogger.NOP_LOGGER;
    }
}
