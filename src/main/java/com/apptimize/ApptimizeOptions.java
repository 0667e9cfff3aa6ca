/*
 * Options object handed to the controller; it declares no settings itself.
 */
package com.apptimize;

public class ApptimizeOptions {
}
