package org.lorririx.cargodiscord.slf4j.spi;

import org.slf4j.IMarkerFactory;

/**
 * Supplies the {@link IMarkerFactory} instance to bind to.
 */
public interface MarkerFactoryBinder {

    /**
     * Return the instance of {@link IMarkerFactory} to bind to.
     * 
     * @return the instance of {@link IMarkerFactory} to bind to.
     */
    IMarkerFactory getMarkerFactory();
    
    /**
     * The String form of the {@link IMarkerFactory} object that this
     * <code>MarkerFactoryBinder</code> instance is <em>intended</em> to return.
     * 
     * @return the class name of the intended {@link IMarkerFactory} instance
     */
    public String getMarkerFactoryClassStr();
}
