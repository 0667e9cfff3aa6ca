/*
 * Passed to the controller's constructor; it declares no members.
 */
package com.apptimize;

public class DataSource {
}
