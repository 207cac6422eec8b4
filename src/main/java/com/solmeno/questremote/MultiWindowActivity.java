/*
 * Declares a second activity class that inherits all behavior from MainActivity.
 */
package com.solmeno.questremote;

public final class MultiWindowActivity extends MainActivity {}
