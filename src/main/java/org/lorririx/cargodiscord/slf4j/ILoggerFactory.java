package org.lorririx.cargodiscord.slf4j;

/**
 * <code>ILoggerFactory</code> implementations find or create
 * the correct {@link org.lorririx.cargodiscord.slf4j.Logger} instance.
 */
public interface ILoggerFactory {

   /**
    * Return an appropriate {@link org.lorririx.cargodiscord.slf4j.Logger} instance by name.
    */
   public Logger getLogger(String name);
}
