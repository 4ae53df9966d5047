package org.lorririx.cargodiscord.slf4j;

import org.slf4j.Logger;

/**
 * <code>ILoggerFactory</code> implementations find or create
 * the correct {@link org.slf4j.Logger} instance.
 */
public interface ILoggerFactory {

   /**
    * Return an appropriate {@link org.slf4j.Logger} instance by name.
    */
   public Logger getLogger(String name);
}
