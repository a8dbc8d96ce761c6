/*
 * Six categories a LogiaBypass.Result can name as its source.
 */
package com.dravozo.core.logia;

public enum LogiaBypassSource {
   DAMAGE_TYPE,
   ITEM,
   SEASTONE_WEAPON,
   ARMAMENT_EFFECT,
   ELEMENT,
   HAKI;
}
