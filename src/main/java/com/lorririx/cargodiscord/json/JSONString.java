package com.lorririx.cargodiscord.json;

/**
 * Implemented by classes that produce their own JSON text.
 */
public interface JSONString {
    /**
     * @return the JSON text of this object
     */
    public String toJSONString();
}
