/*
 * Sorts roles by descending priority: priorities 3 and 7 order as 7, then 3.
 */
package com.lorririx.cargodiscord.utils;

import com.lorririx.cargodiscord.objects.Role;

import java.util.Comparator;

public class RoleComparator implements Comparator<Role> {
    @Override
    public int compare(Role r1, Role r2) {
        return Integer.compare(r2.getPriority(), r1.getPriority());
    }
}
