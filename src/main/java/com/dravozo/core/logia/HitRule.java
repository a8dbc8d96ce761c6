/*
 * Three hit rules, declared in the order PASS, PARTIAL, CONNECT.
 */
package com.dravozo.core.logia;

public enum HitRule {
   PASS,
   PARTIAL,
   CONNECT;
}
