package org.lorririx.cargodiscord.slf4j.spi;

import org.lorririx.cargodiscord.slf4j.ILoggerFactory;

/**
 * Supplies the {@link ILoggerFactory} instance to bind to.
 */
public interface LoggerFactoryBinder {

    /**
     * Return the instance of {@link ILoggerFactory} to bind to.
     * 
     * @return the instance of {@link ILoggerFactory} to bind to.
     */
    public ILoggerFactory getLoggerFactory();

    /**
     * The String form of the {@link ILoggerFactory} object that this
     * <code>LoggerFactoryBinder</code> instance is <em>intended</em> to return.
     * 
     * @return the class name of the intended {@link ILoggerFactory} instance
     */
    public String getLoggerFactoryClassStr();
}
