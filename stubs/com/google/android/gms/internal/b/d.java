package com.google.android.gms.internal.b;

/**
 * Stand-in for an obfuscated Play Services class: b_2 only names it as the type of a field that
 * nothing reads, so it has no members.
 */
public class d {
}
