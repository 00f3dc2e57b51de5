/*
 * Three burst states: no action, start and stop.
 */
package com.lorrebex.widget;

enum BurstAction {
    NOPE, START, STOP
}
